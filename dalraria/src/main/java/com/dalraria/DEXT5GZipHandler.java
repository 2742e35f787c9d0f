/*
 * Serves one JavaScript file to the client, gzip-compressed when the Accept-Encoding header allows
 * it, and plain UTF-8 with a leading BOM otherwise. Process stores the request, response and
 * context in fields and then calls StreamGzipContents, so the helpers rely on those fields being
 * set first. The path parameter is resolved against the servlet's directory. If that file is
 * missing or under WEB-INF/META-INF, a copy is fetched over HTTP from this same server and kept in
 * a cache folder. With useCache, the compressed bytes are also saved as a .gz file and sent on
 * later requests.
 */
package com.dalraria;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DEXT5GZipHandler {
	protected String sPathChar = File.separator;
	protected static String UTF8_BOM = "\uFEFF";
	private String servletPath = "";
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	private ServletContext application = null;
	
	public String Process(HttpServletRequest request, HttpServletResponse response, ServletContext application) throws Exception{
		this.request = request;
		this.response = response;
		this.application = application;
		
		return StreamGzipContents();
	}
			
	/**
	 * Sends the response body directly and always returns an empty string; the String result is
	 * not the script text.
	 */
	private String StreamGzipContents() throws Exception{

		String cacheKey = "";
		String cacheFile = "";
		String directoryPath = "";
		String content = "";
		String jsVersion = getParam(request, "ver", "").replace("/", ""); // 캐시 파일 이름의 일부이므로 폴더 구분자는 뺌
		boolean useCache = getParam(request, "useCache", "").equals("true");
		String jsPath = getParam(request, "path", "");
		boolean supportsGzip = false;
		String enc = request.getHeader("Accept-Encoding");
		if(enc != null){
			// Whitespace is removed and the value lowercased before matching, so "GZip, deflate"
			// becomes "gzip,deflate". x-gzip is echoed back only when the client lists it,
			// otherwise gzip.
			enc = enc.replaceAll("\\s+","").toLowerCase();
			supportsGzip = (enc.indexOf("gzip") != -1) || (request.getHeader("---------------") != null);
			enc = enc.indexOf("x-gzip") != -1 ? "x-gzip" : "gzip";
		}
		this.servletPath = request.getServletPath();
		// Real filesystem path of the servlet's directory; for servlet path
		// "/editor/handler/gzip.jsp" the directory is "/editor/handler".
		String cachePath = request.getSession().getServletContext().getRealPath(this.servletPath.substring(0,this.servletPath.lastIndexOf("/")));
		// Cache names carry the sanitised version, so ver "3.5/1" gives "editor_core.gzip-3.51.gz"
		// and "editor_core-3.51.js".
		cacheFile = cachePath + sPathChar + "cache" + sPathChar + "editor_core.gzip-" + jsVersion + ".gz";
		directoryPath = cachePath + sPathChar + "cache" + sPathChar;
		String tempJsPath = cachePath + sPathChar + "cache" + sPathChar + "editor_core-" + jsVersion + ".js";
		response.setContentType("text/javascript; charset=UTF-8");
		// 지원하지 않는 경우
		if ( !supportsGzip ) {

		    // Yields either the file inside the web app or the downloaded copy at tempJsPath; the
		    // file is then streamed as characters without being loaded whole.
		    String jPath = this.getFileJsPath(jsPath, tempJsPath);
		    // file size plus the 3-byte UTF-8 BOM written first
		    response.addHeader( "Content-Length", Long.toString(new File(jPath).length() + 3));
		  
		    BufferedReader fin = new BufferedReader(new InputStreamReader(new FileInputStream(jPath), "UTF-8"));
		    BufferedWriter outs = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
		  
		    try{
		        char buffer[] = new char[10240];
		        int read_length = 0;
		        
		        outs.write(UTF8_BOM);
		        
		        while ((read_length = fin.read(buffer)) != -1) {
		            outs.write(buffer, 0, read_length);
		        }
		        
		        outs.close();
		        fin.close();
		        return content;
		    }catch(Exception e){
		        System.out.println(e.getMessage());
		        throw e;
		    }finally{
		        if(outs != null) outs.close();
		        if(fin != null) fin.close();
		    }
		}

		/**
		 * 결과를 GZip 인코딩하여 반환
		 */
		int expiresOffset = 10;
		ServletOutputStream outStream = response.getOutputStream();
		// expires headers
		response.addHeader("Vary", "Accept-Encoding");	// Handle proxies
		// With an offset of 10, Expires is set 10000 ms after the current time.
		response.setDateHeader( "Expires", System.currentTimeMillis() + (expiresOffset * 1000) );
		// A non-empty key is what later enables writing the cache file, so it is set only when
		// useCache is true.
		if(useCache) cacheKey = "dext5editor." + jsVersion;
		
		// 캐시된 내용을 전송
		if ( useCache && supportsGzip && new File(cacheFile).exists() ) { 	    
			response.addHeader("Content-Encoding", enc);
			FileInputStream fin = new FileInputStream(cacheFile);		
			byte[] buff = new byte[1024];
			int bytes = 0;
			try {
				while ((bytes = fin.read(buff, 0, buff.length)) !=-1) {	
					outStream.write(buff, 0, bytes);
				}
			} finally {
				fin.close();
			}
			outStream.close();
			return "";
		}
		
		// Loads the whole script into memory, without a BOM, because the cache branch must
		// compress it to a byte array first.
		content = this.getFileContents(jsPath, tempJsPath);
		
		response.addHeader("Content-Encoding", enc);
		if ( useCache && !cacheKey.equals("")) {
		  //if output directory does not exist, create one
		  if(!new File(directoryPath).exists()){
			  new File(directoryPath).mkdirs();
		  }
		  ByteArrayOutputStream bos = new ByteArrayOutputStream();
		  GZIPOutputStream gzipStream = new GZIPOutputStream(bos);
		  // Compressing into memory lets the same bytes go to both the cache file and the
		  // response.
		  gzipStream.write(content.getBytes("utf-8"));
		  gzipStream.close();
		  // write out the cache
		  
		  try{
			  FileOutputStream fout = new FileOutputStream(cacheFile);		
			  fout.write(bos.toByteArray());
			  fout.close();
		  }catch(IOException e){ }
		  
		  outStream.write(bos.toByteArray());
		} else {
		  // Without caching, the compressed bytes are written straight to the response and nothing
		  // is kept.
		  GZIPOutputStream gzipStream = new GZIPOutputStream(outStream);
		  gzipStream.write(content.getBytes("utf-8"));
		  gzipStream.close();
		}
		return "";
	}
	
	/**
	 * A missing parameter yields def. Every character outside letters, digits and "-_,./" is
	 * removed, so "a b<c>.js" becomes "abc.js".
	 */
	private String getParam(HttpServletRequest request, String name, String def){
		String value = (request.getParameter(name) != null) ? ""+request.getParameter(name) : def;
		//Allow alphanumeric, - _ , . and / characters only!
		value = value.replaceAll("[^0-9a-zA-Z\\-_,./]+","");
		return value;
	}

	/**
	 * Precondition: path has at least three characters, since substring(0,3) is taken before any
	 * check. Each leading "../" drops one directory from the servlet directory, so "../js/core.js"
	 * under "/editor/handler" becomes "/editor/js/core.js".
	 */
	private String getFileJsPath(String path, String tempJsPath) throws Exception{
		String tempPath = path;
		String physicalPath = this.servletPath.substring(0, this.servletPath.lastIndexOf("/"));
		
		while(tempPath.substring(0,3).equals("../")){
			tempPath = tempPath.substring(3);
			physicalPath = physicalPath.substring(0, physicalPath.lastIndexOf("/"));
		}
		
		if(tempPath.substring(0,2).equals("./")){
			tempPath = tempPath.substring(2);
		}

		String virtualPath = physicalPath + "/" +tempPath;
		physicalPath = isServableJsPath(virtualPath) ? request.getSession().getServletContext().getRealPath(virtualPath) : null;
		String retJSPath = "";
		
		if(physicalPath != null && new File(physicalPath).exists()){
			retJSPath = physicalPath;
		} else {
			// An existing downloaded copy is reused and never refreshed here; the fetch runs only
			// when tempJsPath is absent.
			if(!new File(tempJsPath).exists()){
				String OriginalString = request.getHeader("referer");
				OriginalString = OriginalString.substring(0, OriginalString.lastIndexOf("/"));
				OriginalString = OriginalString.substring(0, OriginalString.lastIndexOf("/"));
				OriginalString += path.replaceAll("\\.\\.", "");
				// referer의 경로로, 이 서버에서만 받아옴
				URL url = new URL(request.getScheme(), request.getLocalAddr(), request.getLocalPort(), new URL(OriginalString).getFile());
				HttpURLConnection con = (HttpURLConnection)url.openConnection();

				FileOutputStream fos = null;
			    BufferedInputStream bin = null;
			    BufferedOutputStream bout = null;
			    File partFile = null;

				try{
					new File(tempJsPath).getParentFile().mkdirs();
					// 다 받은 뒤에야 스크립트 이름으로 옮기므로, 동시에 받거나 받다가 실패해도 반쪽 스크립트가 남지 않음
					partFile = File.createTempFile("editor_core-", ".part", new File(tempJsPath).getParentFile());
					fos = new FileOutputStream(partFile);
					bin = new BufferedInputStream(con.getInputStream());
					bout = new BufferedOutputStream(fos);
					
					int bytesRead = 0;
					byte[] buffer = new byte[1024];
					while((bytesRead = bin.read(buffer, 0, 1024)) != -1){
						bout.write(buffer, 0, bytesRead);
					}
					bout.close();
					// The final name appears only after the full body has been written.
					partFile.renameTo(new File(tempJsPath));
				} catch(Exception ex){
					throw new Exception(ex.toString());
				} finally{
					if(bout != null) bout.close();
					if(bin != null) bin.close();
					if(fos != null) fos.close();
					if(bin != null) con.getInputStream().close();
					if(partFile != null) partFile.delete();
				}
			}
			retJSPath = tempJsPath;
		}
		
		return retJSPath;
	}
	
	/**
	 * Resolves the file the same way as getFileJsPath, including the download fallback, but
	 * returns the decoded text instead of a path.
	 */
	private String getFileContents(String path, String tempJsPath) throws Exception{
		String tempPath = path;
		String physicalPath = this.servletPath.substring(0, this.servletPath.lastIndexOf("/"));	// servletPath
		
		while(tempPath.substring(0,3).equals("../")){
			tempPath = tempPath.substring(3);
			physicalPath = physicalPath.substring(0, physicalPath.lastIndexOf("/"));
		}
		
		if(tempPath.substring(0,2).equals("./")){
			tempPath = tempPath.substring(2);
		}

		String virtualPath = physicalPath + "/" +tempPath;
		physicalPath = isServableJsPath(virtualPath) ? request.getSession().getServletContext().getRealPath(virtualPath) : null;

		if(physicalPath != null && new File(physicalPath).exists()){
	        FileInputStream fis = new FileInputStream(physicalPath);
	        
	        try {
	            // available() is taken as the full file size; the byte arrays below are sized from
	            // it.
	            int x = fis.available();
	            byte[] bom = new byte[3];
	            fis.read(bom, 0 , 3);
	            String result = "";
	            // The first three bytes are checked for the UTF-8 BOM EF BB BF. If they match,
	            // only the remaining x-3 bytes are decoded. If not, the stream is reopened so
	            // those three bytes are read again as content.
	            if (DEXT5GZipHandler.byteToHex(bom).equals("EFBBBF")) {
	                byte b[] = new byte[x - 3];
	                fis.read(b);
	                result = new String(b, "UTF-8");
	            } else {
	                fis.close();
	                fis = new FileInputStream(physicalPath);
	                byte b[] = new byte[x];
	                fis.read(b);
	                result = new String(b, "UTF-8");
	            }
	            return result;
	        } catch (IOException e) {
	            throw e;
	        } finally {
	            fis.close();
	        }
        } else {
			if(!new File(tempJsPath).exists()){
				String OriginalString = request.getHeader("referer");
				OriginalString = OriginalString.substring(0, OriginalString.lastIndexOf("/"));
				OriginalString = OriginalString.substring(0, OriginalString.lastIndexOf("/"));
				OriginalString += path.replaceAll("\\.\\.", "");
				// referer의 경로로, 이 서버에서만 받아옴
				URL url = new URL(request.getScheme(), request.getLocalAddr(), request.getLocalPort(), new URL(OriginalString).getFile());
				HttpURLConnection con = (HttpURLConnection)url.openConnection();

				FileOutputStream fos = null;
			    BufferedInputStream bin = null;
			    BufferedOutputStream bout = null;
			    File partFile = null;

				try{
					new File(tempJsPath).getParentFile().mkdirs();
					// 다 받은 뒤에야 스크립트 이름으로 옮기므로, 동시에 받거나 받다가 실패해도 반쪽 스크립트가 남지 않음
					partFile = File.createTempFile("editor_core-", ".part", new File(tempJsPath).getParentFile());
					fos = new FileOutputStream(partFile);
					bin = new BufferedInputStream(con.getInputStream());
					bout = new BufferedOutputStream(fos);
					
					int bytesRead = 0;
					byte[] buffer = new byte[1024];
					while((bytesRead = bin.read(buffer, 0, 1024)) != -1){
						bout.write(buffer, 0, bytesRead);
					}
					bout.close();
					partFile.renameTo(new File(tempJsPath));
				} catch(Exception ex){
					throw new Exception(ex.toString());
				} finally{
					if(bout != null) bout.close();
					if(bin != null) bin.close();
					if(fos != null) fos.close();
					if(bin != null) con.getInputStream().close();
					if(partFile != null) partFile.delete();
				}
			}
			
			FileInputStream fis = new FileInputStream(tempJsPath);

	        try {
	            int x = fis.available();
	            byte[] bom = new byte[3];
	            fis.read(bom, 0 , 3);
	            String result = "";
	            if (DEXT5GZipHandler.byteToHex(bom).equals("EFBBBF")) {
	                byte b[] = new byte[x - 3];
	                fis.read(b);
	                result = new String(b, "UTF-8");
	            } else {
	                fis.close();
	                fis = new FileInputStream(tempJsPath);
	                byte b[] = new byte[x];
	                fis.read(b);
	                result = new String(b, "UTF-8");
	            }
	            return result;
	        } catch (IOException e) {
	            throw e;
	        } finally {
	            fis.close();
	        }
        }
	}

	/**
	 * Normalises the path segment by segment: empty and "." segments are skipped and ".." pops
	 * one. Any ".." that would climb above the root rejects the path. "/a/../WEB-INF./x.js" leaves
	 * [WEB-INF., x.js]. Trailing dots are stripped from the first segment, giving "WEB-INF", so
	 * the path is refused case-insensitively.
	 */
	private static boolean isServableJsPath(String virtualPath) {
		List<String> segments = new ArrayList<String>();
		for (String seg : virtualPath.split("/")) {
			if (seg.length() == 0 || seg.equals(".")) continue;
			if (seg.equals("..")) {
				if (segments.isEmpty()) return false;
				segments.remove(segments.size() - 1);
				continue;
			}
			segments.add(seg);
		}
		if (segments.isEmpty()) return true;
		String first = segments.get(0).replaceAll("\\.+$", "");
		return !first.equalsIgnoreCase("WEB-INF") && !first.equalsIgnoreCase("META-INF");
	}

	/**
	 * Maps 0–9 to '0'–'9' and 10–15 to 'a'–'f'; callers pass only masked nibbles.
	 */
	private static synchronized char toHexChar(int i) {
		if ((0 <= i) && (i <= 9)) {
			return (char) ('0' + i);
		} else {
			return (char) ('a' + (i-10));
		}
	}
	
    // byte[]를 hex 문자열로 변환
    private static synchronized String byteToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            buf.append(byteToHex(data[i]).toUpperCase());
        }
        return buf.toString();
    }
    
    // byte를 hex 문자열로 변환
    private static synchronized String byteToHex(byte data) {
        StringBuffer buf = new StringBuffer();
        // The byte is sign-extended to int before the shift, and the 0x0F mask discards the extra
        // bits. For 0xEF (-17) the high nibble is 14 and the low nibble 15, giving "ef".
        buf.append(toHexChar((data >>> 4) & 0x0F));
        buf.append(toHexChar(data & 0x0F));
        return buf.toString();
    }
}
