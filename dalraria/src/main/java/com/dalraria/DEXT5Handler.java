/*
 * Handles one editor request per DEXTProcess call. InitParams reads the request parameters, either
 * straight from the request or, for a multipart post, through MultipartRequest, which first writes
 * the upload into a temp folder. It also resolves the disk folder and public URL for the result.
 * DEXTProcess then picks one action: a config-file read, a proxy echo, an HTML download, or
 * DEXTFileSave, which moves the temp upload into place and builds the reply string. Request values
 * live in instance fields shared by these methods, so the Set* overrides take effect only if
 * called before DEXTProcess. The int-returning image helpers work on files by path and return 0 or
 * -1, with the cause in LastErrorMessage.
 */
package com.dalraria;

import com.oreilly.servlet.MultipartRequest;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ImageIcon;

import org.apache.commons.codec.binary.Base64;

public class DEXT5Handler {	
	/**
	 * Only echoed back in the reply to a request that carries the dext parameter.
	 */
	private String _serverVersion = "3.5.1057791.0116.01";
	private String _systemSeparator = File.separator;
	
	private String document_domain = "";
	private String proxy_url = "";
	private String upload_type = "";
	private String save_file_name = "";	
	private String save_file_ext = "";
	private String to_save_path_url = "";
	private String save_foldername_rule = "";
	private String save_filename_rule = "";
	/**
	 * For an openfile request, only the last name component of this value is used, resolved inside
	 * the temp folder.
	 */
	private String savefilepath = "";
	private String sub_path = "";
	private String server_domain = "";
	private String save_path = "";
	private String image_convert_format = "";
	private String image_convert_width = "";
	private String image_convert_height = "";
	/**
	 * Parsed from image_convert_width/height in InitParams; DEXTImageResize overwrites both with
	 * the final pixel size it computes.
	 */
	private int resize_width = 0;
	private int resize_height = 0;
	
	/**
	 * Set only for a multipart pluginkey upload; it suppresses the width^height suffix on the
	 * returned URL.
	 */
	private boolean isPluginUpload =  false;
	
	/**
	 * Comma-separated list of allowed extensions, compared trimmed and case-insensitively; reset
	 * from the caller's list on every DEXTProcess call.
	 */
	private String _allowFileExt = "";
	
	private String proxy_server_image_url = "";
	private String dext_install = "";
	/**
	 * Null unless a non-multipart request sends imagedata; any non-null value makes DEXTFileSave
	 * decode Base64 instead of moving an uploaded file.
	 */
	private String paste_image_data = null;
	private String save_real_path = "";
	private String temp_real_path = "";
	private String htmlValue = "";
	private String original_file_name ="";
	
	private String _lastSaveFile = ""; //처리된 마지막 파일명
	private String _lastSaveUrl = "";  //처리된 마지막 Url
	private String _lastErrorMessage = "";
	private boolean _isDebugMode = false;
	private boolean _isImageUpload = false;
	
	private String temp_path = "";
	private String post_file_name = "";	
	/**
	 * Defaults for TextWaterMark; SetFontInfo replaces them only with non-empty names, positive
	 * sizes and non-empty colors.
	 */
	private String _fontName = "굴림";
	private int _fontSize = 50;
	/**
	 * Six hex digits, RRGGBB; TextWaterMark uses black for any other length.
	 */
	private String _fontColor = "000000";
		
	/**
	 * Caller overrides set through the Set* methods; an empty value leaves the request-derived
	 * value in place.
	 */
	private String userServerDomain = "";
	private String userWebPath = "";
	private String userRealPath = "";
	private String userTempRealPath = "";
	private String userSaveFileName = "";
	private String _configPhysicalPath = "";
	
	private String dext5CMD = "";
	private String _configFileName = "";
	
	/**
	 * Folder that a configRequest may read from; while it is empty every configRequest gets the
	 * [FAIL] reply.
	 */
	public void SetConfigPhysicalPath(String configPhysicalPath) {
		_configPhysicalPath = configPhysicalPath;
	}
	
	/**
	 * Replaces the generated save name (without extension) for every later upload this instance
	 * handles.
	 */
	public void SetSaveFileName(String saveFileName)
	{
		userSaveFileName = saveFileName;
	}
	
	public void SetServerDomain(String serverDomain) {
		userServerDomain = serverDomain;
	}
	
	public void SetWebPath(String webPath) {
		userWebPath = webPath;
	}

	/**
	 * Replaces the folder resolved from the web app, and also becomes the root that the save
	 * folder must stay inside.
	 */
	public void SetRealPath(String realPath) {
		userRealPath = realPath;
	}

	/**
	 * InitParams appends "/tempdir/" to this value, so the caller passes the parent folder.
	 */
	public void SetTempRealPath(String realPath) {
		userTempRealPath = realPath;
	}
	
	public String LastSaveFile()
	{
		return _lastSaveFile;
	}
	
	public String LastSaveUrl()
	{	
		return _lastSaveUrl;
	}
	
	public String LastErrorMessage()
	{
		return _lastErrorMessage;
	}
	
	public boolean IsImageUpload()
	{
		return _isImageUpload;
	}	
	
	/**
	 * The original name is filled only from the multipart "originalfilename" field; otherwise the
	 * generated name and extension stand in, and after a resize that extension is already the
	 * converted one.
	 */
	public String OriginalFileName()
	{		
		if (original_file_name.equals(""))
			return save_file_name + "." + save_file_ext;
		else
			return original_file_name;		
	}
	
	public void SetDebugMode(boolean debugMode)
	{
		_isDebugMode = debugMode;
	}
	
	private void ConsoleWrite(String msg)
	{
		if (_isDebugMode)
			System.out.println(msg);
	}
	
	/**
	 * Must run before any other request-dependent method: it sets every per-request field that
	 * DEXTProcess and DEXTFileSave read. The multipart branch also stores the uploaded file in the
	 * temp folder as a side effect of constructing MultipartRequest.
	 */
	private void InitParams(HttpServletRequest request, ServletContext application, int upload_max_size) throws IOException { 
		String AppPath = request.getContextPath();	

		temp_path = "/WEB-INF/tempdir/"; // 올라온 파일은 웹에서 보이지 않는 곳에 받음
		temp_path = temp_path.replace("//","/");		
		temp_real_path = application.getRealPath(temp_path);
		
		if(userTempRealPath.length() > 0) {
			// Overrides the web-app temp folder; note the appended "/tempdir/".
			temp_real_path =  userTempRealPath + "/tempdir/";
		}
		
		File temp_real_file_path = new File(temp_real_path);
		if (temp_real_file_path.exists() == false){
			temp_real_file_path.mkdirs();
		}

		MultipartRequest multi = null;
		proxy_server_image_url = request.getParameter("proxy_server_image_url");
		dext5CMD = request.getParameter("dext5CMD");
		_configFileName = request.getParameter("f");
		
		// A "*" in the echoed URL stands for "?". DEXTFileSave writes "*" before the size suffix
		// when it builds a proxy redirect, and this line turns it back.
		if(proxy_server_image_url!=null) {
			proxy_server_image_url = proxy_server_image_url.replace("*", "?");
		}

		dext_install = request.getParameter("dext");
		String contenttypes = request.getContentType();
		// A request carrying dext, or one that is not multipart, is read as plain parameters, so
		// no file is stored. Only this branch reads imagedata, and only the multipart branch reads
		// originalfilename.
		if((dext_install!= null && dext_install.length()!=0) || 
				(contenttypes == null || contenttypes.indexOf("multipart/form-data") <= -1)) {
			document_domain = request.getParameter("document_domain");
			proxy_url = request.getParameter("proxy_url");
			upload_type = request.getParameter("uploadtype");
			save_file_ext = request.getParameter("savefileext");
			server_domain = request.getParameter("serverdomain");
			to_save_path_url = request.getParameter("tosavepathurl");
			save_foldername_rule = request.getParameter("savafoldernamerule");
			save_filename_rule = request.getParameter("savafilenamerule");
			htmlValue = request.getParameter("htmlstring");
			savefilepath = request.getParameter("savefilepath");
			image_convert_format = request.getParameter("image_convert_format");
			image_convert_width = request.getParameter("image_convert_width");
			image_convert_height = request.getParameter("image_convert_height");
			paste_image_data = request.getParameter("imagedata");

		} else {
			//파라미터를 분석하고 넘어온 정보가 정확한 정보인지 체크해서, 후속 처리를 결정하기 위한 해석루틴, 최대 사이즈를 넘어서부터는 처리 않함
			multi = new MultipartRequest(request, temp_real_path, upload_max_size, "UTF-8");

			document_domain = multi.getParameter("document_domain");
			proxy_url = multi.getParameter("proxy_url");
			upload_type = multi.getParameter("uploadtype");
			save_file_ext = multi.getParameter("savefileext");
			server_domain = multi.getParameter("serverdomain");
			to_save_path_url = multi.getParameter("tosavepathurl");
			save_foldername_rule = multi.getParameter("savafoldernamerule");
			save_filename_rule = multi.getParameter("savafilenamerule");
			htmlValue = multi.getParameter("htmlstring");
			savefilepath = multi.getParameter("savefilepath");
			original_file_name = multi.getParameter("originalfilename");
			image_convert_format = multi.getParameter("image_convert_format");
			image_convert_width = multi.getParameter("image_convert_width");
			image_convert_height = multi.getParameter("image_convert_height");
			
			Enumeration fileNames = multi.getFileNames();
			// Takes only the first file field; any further files in the same post stay in the temp
			// folder under their stored names.
			String formFileName = (String) fileNames.nextElement(); // formData에 설정된 파일 input 이름			
			post_file_name = multi.getFilesystemName(formFileName); // 업로드된 파일 이름, 리네임 된이름
		}
		
		if (document_domain == null) document_domain = "";
		if (proxy_url == null) proxy_url = "";
		if (upload_type == null) upload_type = "";
		if (save_file_ext == null) save_file_ext = "";
		if (server_domain == null) server_domain = "";
		if (to_save_path_url == null) to_save_path_url = "";
		if (save_foldername_rule == null) save_foldername_rule = "";
		if (save_filename_rule == null) save_filename_rule = "";
		if (htmlValue == null) htmlValue = "";
		if (savefilepath == null) savefilepath = "";		
		if (original_file_name == null) original_file_name = "";
		// Any format other than exactly "jpg" is dropped, so conversion can only ever target JPEG.
		if (image_convert_format == null || !image_convert_format.equals("jpg")) image_convert_format = "";
		if (image_convert_width == null || image_convert_width.equals("")) image_convert_width = "0";
		if (image_convert_height == null || image_convert_height.equals("")) image_convert_height = "0";
				
		// Empty values were set to "0" above, but a non-numeric value throws NumberFormatException
		// out of InitParams.
		resize_width = Integer.parseInt(image_convert_width); 
		resize_height = Integer.parseInt(image_convert_height);
		
		save_file_name = GetRandomString();
		
		//plugin
		if (upload_type!=null && upload_type.equals("plugin"))
			upload_type = "image";
		
		//Plugin Add Upload 처리 부분
        if (multi!=null)
        {
            // Only a multipart request can reach this branch; it widens the allowed list with cab
            // for this call and takes the name from savefilename.
            if (upload_type!=null && upload_type.equals("pluginkey"))
            {
            	isPluginUpload = true;            	
            	_allowFileExt = _allowFileExt + ", cab";            	
            	// File.getName keeps only the last path component of savefilename; a missing
            	// parameter becomes the text "null".
            	save_file_name = new File(String.valueOf(multi.getParameter("savefilename"))).getName();
            }
        }	
		
        if (userSaveFileName.equals("")==false)
            save_file_name = userSaveFileName;

        // Rules of two characters or fewer mean no dated subfolder. Otherwise YYYY and DD are
        // lowered to the SimpleDateFormat letters, so a rule such as "YYYYMM" yields a six-digit
        // year-month folder name.
        if (save_foldername_rule != null && save_foldername_rule.length() > 2) {
			save_foldername_rule = save_foldername_rule.replace("YYYY", "yyyy").replace("DD", "dd");// 패턴으로 치환
			Date dt = new Date();// 현재 날짜
			SimpleDateFormat sdf = new SimpleDateFormat(save_foldername_rule);// 패턴 지정			
			sub_path = sdf.format(dt);// 현재 날짜에 지정된 패턴 적용
		} else {
			sub_path = "";
		}
		
		to_save_path_url = to_save_path_url + "/" +sub_path;

		// Example: tosavepathurl "upload", no subfolder, context "/app" gives "upload/", then
		// "/app/upload/", then "/app/upload//" after the next line, and collapsing doubled slashes
		// leaves "/app/upload/".
		if (to_save_path_url.startsWith("/") == true && !to_save_path_url.equals(""))
			save_path = to_save_path_url;
		else
			save_path = AppPath+"/"+ to_save_path_url;

		save_path = save_path + "/";
		save_path = save_path.replace("//", "/");
		
		// getRealPath can return null, for example when the app is not unpacked on disk; the check
		// below turns that into an IOException.
		save_real_path = application.getRealPath(save_path);
		
		if(userRealPath != null && userRealPath.length()> 0) {
			save_real_path = userRealPath + "/" +sub_path;			
		}
		
		// 저장 폴더는 웹 앱(또는 지정한 실제 경로) 밖으로 나갈 수 없음
		String save_root_path = new File((userRealPath != null && userRealPath.length() > 0) ? userRealPath : application.getRealPath("/")).getCanonicalPath() + _systemSeparator;
		if (save_real_path == null || (new File(save_real_path).getCanonicalPath() + _systemSeparator).startsWith(save_root_path) == false)
			throw new IOException("Invalid save path : " + save_path);
		
		if(userServerDomain != null &&  userServerDomain.length()> 0) {
			server_domain = userServerDomain;			
		}
		
		if(userWebPath != null &&  userWebPath.length()> 0) {
			// From here on save_path is only the URL part of the result; the disk folder is
			// already fixed in save_real_path.
			save_path = userWebPath;
		}
		
		if (server_domain.equals("")) {
			// Port 80 is omitted even for https, so an https server on 443 gets an explicit
			// ":443".
			server_domain = request.getScheme()+"://"+request.getServerName();
			if (request.getServerPort() != 80)
				server_domain = server_domain+":"+ request.getServerPort();
		} else {
			// A domain of "/" yields root-relative URLs with no scheme or host.
			if (server_domain.equals("/")) 
				server_domain = "";    			
		}				
		
		ConsoleWrite("document_domain : ["+document_domain+"]");
		ConsoleWrite("proxy_url : ["+proxy_url+"]");
		ConsoleWrite("upload_type : ["+upload_type+"]");
		ConsoleWrite("save_file_ext : ["+save_file_ext+"]");
		ConsoleWrite("server_domain : ["+server_domain+"]");
		ConsoleWrite("to_save_path_url : ["+to_save_path_url+"]");
		ConsoleWrite("save_foldername_rule : ["+save_foldername_rule+"]");
		ConsoleWrite("save_filename_rule : ["+save_filename_rule+"]");
		ConsoleWrite("image_convert_format : ["+image_convert_format+"]");
		ConsoleWrite("image_convert_width : ["+image_convert_width+"]");
		ConsoleWrite("image_convert_height : ["+image_convert_height+"]");
		ConsoleWrite("AppPath : ["+AppPath+"]");
		ConsoleWrite("temp_path : ["+temp_path+"]");
		ConsoleWrite("temp_real_path : ["+temp_real_path+"]");	
	}
		
	public String DEXTProcess(HttpServletRequest request, HttpServletResponse response, ServletContext application, String user_allowFileExt,  int upload_max_size) throws IOException {
		// Resetting these first keeps the values of a previous call on the same instance out of
		// this reply.
		_lastErrorMessage = "";
		_isImageUpload = false;
		_allowFileExt = user_allowFileExt;		

		InitParams(request, application, upload_max_size);
		
		String rtn_message="";
		
		if (document_domain.equals("") == false) {
			if (request.getServerName().equals(document_domain) == false){
				// The prefix lets a page on a different host set document.domain to match; it is
				// kept in every reply except the openfile types, which overwrite rtn_message.
				rtn_message += ("<script type='text/javascript'>document.domain='"+EscapeScriptString(document_domain)+"';</script>");
			}
    	} 
		
		if (dext5CMD != null && dext5CMD.equals("configRequest")) {
			// Replies are "[OK]" or "[FAIL]" followed by Base64 of UTF-8 text, so the client must
			// strip the tag before decoding.
			if(_configPhysicalPath.equals("") ||
				_configFileName == null ||  _configFileName.equals("")) {
				rtn_message += "[FAIL]" + new String(new Base64().encode("Invalid parameter on server".getBytes("UTF-8")));
				return rtn_message;
			}
			
			String configXmlFullPath = _configPhysicalPath + _systemSeparator + _configFileName;
			File fconfig = new File(configXmlFullPath);
			// 설정 폴더 밖의 파일은 허용하지 않음
			String configRootPath = new File(_configPhysicalPath).getCanonicalPath();
			if (configRootPath.endsWith(_systemSeparator) == false) configRootPath += _systemSeparator;
			// The canonical path must start with the config folder plus a separator, so a name
			// like "../x.xml" that leaves the folder is refused the same way as a missing file.
			if (fconfig.exists() == false || fconfig.getCanonicalPath().startsWith(configRootPath) == false) {
				rtn_message += "[FAIL]" + new String(new Base64().encode("Invalid parameter on server".getBytes("UTF-8")));
			}
			else {
				StringBuilder xmlContents = new StringBuilder();
				try{
					BufferedReader input =  new BufferedReader(new InputStreamReader(new FileInputStream(configXmlFullPath), "UTF-8"));
					  try {
					    String line = null;
					    while (( line = input.readLine()) != null){
					    	// Lines are trimmed and joined with no newline, so the Base64 payload
					    	// is the config flattened onto one line.
					    	xmlContents.append(line.trim());					      
					    }
					  }
					  finally {
					    input.close();
					  }		
				} catch (Exception ex) {
					ex.printStackTrace();
					return rtn_message + "[FAIL]" + new String(new Base64().encode("Config read error on server".getBytes("UTF-8")));
				}
				rtn_message += "[OK]" + new String(new Base64().encode(xmlContents.toString().getBytes("UTF-8")));
			}
			
			return rtn_message;
		}
		
		// The actions below are exclusive and checked in order: proxy echo, install greeting, HTML
		// download, upload. The first non-empty parameter wins.
		if (proxy_server_image_url != null && proxy_server_image_url.length() > 0) {
			_lastSaveUrl = proxy_server_image_url;
			_isImageUpload = true;
			rtn_message += EscapeHtmlString(proxy_server_image_url);
		} else {
			
			if (dext_install != null && dext_install.length() > 0) {
				rtn_message += "Hi, DEXT5 Editor !!!! "+EscapeHtmlString(dext_install)+ "-"+ _serverVersion;
			} else {

				if (htmlValue != null && htmlValue.length() > 0) {
					// SaveAs writes the file straight to the response, so the returned string
					// carries at most the document.domain script.
					SaveAs(response, URLDecoder.decode(htmlValue, "UTF-8"));
				} else {

					if (upload_type != null && upload_type.length() > 0) {
						
						// The open types replace the reply so that only a file name or the
						// streamed text goes back. Every other type appends its reply and is
						// flagged as an image upload, whatever the extension.
						if(upload_type.equals("openfilesave") || upload_type.equals("openfile")) {
							rtn_message = DEXTFileSave(request, response);
						} else {
							rtn_message += DEXTFileSave(request, response);
							_isImageUpload = true;						
						}
					} else if (post_file_name != null && post_file_name.length() > 0) {
						// 처리되지 않은 업로드 파일은 임시 폴더에 남기지 않음
						new File(temp_real_path + _systemSeparator + post_file_name).delete();
					}
				}
			}
		}
		return rtn_message;
	}
	
	/**
	 * Result forms: a URL with "?width^height", a proxy redirect script, a bare file name or
	 * "null" for openfilesave, "" for openfile, "Not Support Extension : ext", or "[FAIL]" with
	 * the exception. Every exception is caught here, so callers see failures only through this
	 * string and LastErrorMessage.
	 */
	private String DEXTFileSave(HttpServletRequest request, HttpServletResponse response) {
		boolean isSaveFileExt = false;		
		String[] checkFileExt = _allowFileExt.split(",");
		int checkCount = checkFileExt.length;
		// An empty extension never matches the list, so such a request falls through to the
		// openfile or unsupported branch.
		if(save_file_ext.trim().length() > 0) {
			for (int i = 0; i < checkCount; i++) {
				if (save_file_ext.equalsIgnoreCase(checkFileExt[i].trim()))		
					isSaveFileExt = true;
			}
		}
		
		//openfilesave link 
		if(upload_type.equals("openfilesave")&& (save_file_ext.equals("htm") || save_file_ext.equals("html") || save_file_ext.equals("txt"))) {
			// Lets openfilesave keep lowercase htm, html and txt even when the caller's list omits
			// them.
			isSaveFileExt = true;
		}

		String rtn_message = "";
		try {
			File post_save_file = new File(temp_real_path + _systemSeparator + post_file_name);
			
			ConsoleWrite("post_save_file : ["+temp_real_path + _systemSeparator +post_file_name+"]");

			if (isSaveFileExt == true) {
				// 열기용 파일은 웹에서 보이지 않는 임시 폴더에 둠
				String save_real_file = (upload_type.equals("openfilesave") ? temp_real_path : save_real_path) + _systemSeparator + save_file_name + "." + save_file_ext;
				ConsoleWrite("save_real_file : ["+save_real_file+"]");
				_lastSaveFile = save_real_file;

				if (paste_image_data != null) {
					//Clipboard Image Data Save
					new File(save_real_path).mkdirs();
					// An empty imagedata decodes to null, which PasteImgSave reports through its
					// catch rather than writing a file.
					DEXT5PasteImgSave(save_real_file,DEXT5DecodeBase64(paste_image_data));
				}
				else {
					File save_real_file_path = new File(save_real_path);
					if (save_real_file_path.exists() == false){
						save_real_file_path.mkdirs();
					}				

					File save_file = new File(save_real_file);
					// Moving with delete set means the temp copy is gone once the target exists.
					fileMoveEx(post_save_file.getPath(), save_real_file, true);
					
					if(save_file_ext.equals("bmp")) {
						// A bmp is always converted, but only when the upload type is image,
						// because the conversion branch below requires that type.
						image_convert_format = "jpg";
					}
	
					if( upload_type.equals("image") && 
							(image_convert_format.equalsIgnoreCase("jpg") || (resize_width > 0 || resize_height > 0)) ) {
						image_convert_format = "jpg";			
						// On success the original is deleted and the name gains "_r" with the jpg
						// extension, so the URL built below points at the converted file.
						if (DEXTImageResize(save_file) == true){
							if (save_file.exists() == true){
								save_file.delete();
							}
	
							save_file_name = save_file_name + "_r";
							save_file_ext = image_convert_format;
						}
					}
				}
								
				//url
				rtn_message = server_domain + save_path + save_file_name + "." + save_file_ext;
				ConsoleWrite("rtn_message 1 : ["+rtn_message+"]");				
				_lastSaveUrl = rtn_message;
				
				if(upload_type.equals("openfilesave")) { //파일 열기
					long openFileSize = GetImageFileSize(save_real_file);
					ConsoleWrite("openFileSize : ["+openFileSize+"]");
					// GetImageFileSize returns -1 for a missing file, so both an empty and a
					// missing file reply "null".
					if(openFileSize > 0 ) {
						rtn_message = new File(save_real_file).getName();
					} else {
						File openFile = new File(save_real_file);
						openFile.delete();
						rtn_message = "null";
					}
					return rtn_message;
				} else {
					int img_width = 0;
					int img_height = 0;
					try {
						// Reads _lastSaveFile, which points at the "_r" file after a conversion.
						// The size stays 0^0 if the lookup throws.
						Dimension imageSize = GetImageSize(_lastSaveFile);
						if(imageSize != null) {
							img_width = imageSize.width;
							img_height = imageSize.height;
						}
					} catch(Exception e) {}					
	
					if (proxy_url.equals("") == false){
						
						if(isPluginUpload == false)	{
							// "*" stands in for "?" so the size does not start a new query string
							// inside proxy_server_image_url; InitParams turns it back when the
							// proxy calls in.
							rtn_message += "*" + img_width + "^" + img_height;
						}
						
						String proxy_message = "window.location.href='"+EscapeScriptString(proxy_url)+"?server_domain="+EscapeScriptString(server_domain)+"&proxy_server_image_url="+EscapeScriptString(rtn_message)+"'; ";
						if (proxy_message.equals("") == false){
							proxy_message = "<script> " + proxy_message + " </script>";
						}
		
						rtn_message = proxy_message;
					}
					else {
						if(isPluginUpload == false) {
							// Example reply: ".../N.jpg?640^480" for a 640 by 480 image.
							rtn_message += "?" + img_width + "^" + img_height;
							ConsoleWrite("rtn_message 2 : ["+rtn_message+"]");							
						}
					}				
				}			
			}
			else {				
				if(upload_type.equals("openfile")) {					
					// Only the last name component is kept, so the read is confined to the temp
					// folder whatever path the client sent.
					savefilepath = temp_real_path + _systemSeparator + new File(savefilepath).getName(); // 임시 폴더의 파일만 엶
									
					long openFileSize = GetImageFileSize(savefilepath);
					ConsoleWrite("openFileSize : ["+openFileSize+"]");
					if(openFileSize > 0) {
						FileInputStream fis = null;
						rtn_message = "";
						try {            
				            fis = new FileInputStream(savefilepath);				            
				            response.setContentType("text/plain");
				            response.setCharacterEncoding("UTF-8");
	
				            BufferedReader fin = null;
				            BufferedWriter outs = null;
				            try {
				            	// The file is decoded with the detected charset and re-encoded as
				            	// UTF-8, so the client always receives UTF-8 text.
				            	String encoding_type = getEncodingType(savefilepath);
				            	ConsoleWrite("encoding_type : ["+encoding_type+"]");
				                fin = new BufferedReader(new InputStreamReader(fis, encoding_type));
				                outs = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
	
				                char[] buffer = new char[10240];
				                int read = 0;
	
				                while ((read = fin.read(buffer)) != -1){				               		              	
				                    outs.write(buffer, 0, read);
				                }
				            } finally {				               
				                outs.close();
				                fin.close();
				            }
				         }finally{
				            fis.close();
				         }
					}
					// The file is deleted whether or not it was streamed, and the return of ""
					// skips the unsupported-extension handling below.
					File delFile = new File(savefilepath);
					delFile.delete();
					return "";
				}	
			
				// The temp upload is removed so that rejected files do not stay on disk.
				post_save_file.delete();			
				_lastErrorMessage = "Not Support Extension : " + save_file_ext;
				rtn_message = _lastErrorMessage;
				System.out.println("Not Support Extension :: "+save_file_ext);
			}
		}
		catch (Exception ex) {
			_lastErrorMessage = "DEXT5 File Save Error : " + ex.toString();
			rtn_message = "[FAIL]" + _lastErrorMessage;
			System.out.println("DEXT File Save Error :: "+ex.toString());
		}	
		ConsoleWrite("rtn_message 3 : ["+rtn_message+"]");
		return rtn_message;
	}

	/**
	 * Fills a missing or oversize target from the image: a zero side follows the other side's
	 * ratio, and a side larger than the image falls back to the image size, so nothing is
	 * enlarged. Example: a 1000x500 image with width 0 and height 250 gives width 1000*250/500 =
	 * 500. With width 2000 and height 0, width falls back to 1000 and height stays 500.
	 */
	private boolean DEXTImageResize(File save_file) {	
		boolean is_convert = false;
		String resize_file_path = save_real_path + _systemSeparator + save_file_name + "_r" + "." + image_convert_format;
		
		try {
			BufferedImage img = ImageIO.read(save_file);
			if (img != null) {
				int img_width = img.getWidth();
				int img_height = img.getHeight();
			
				if(resize_width == 0 || resize_width > img_width) {
					if(resize_width == 0 && (resize_height > 0 &&  resize_height < img_height)) {
						resize_width = (int)((float)img_width * (float)(resize_height / (img_height * 1.0)));		
					} else {
						resize_width = img_width;
					}
				}
			
				if(resize_height == 0 || resize_height > img_height) {
					if(resize_height == 0 && (resize_width > 0 &&  resize_width < img_width)) {
						resize_height = (int)((float)img_height * (float)(resize_width / (img_width * 1.0)));		
					} else {
						resize_height = img_height;
					}
				}
			
				File resize_file = new File(resize_file_path);
				// TYPE_INT_RGB drops any alpha channel, which JPEG output cannot hold anyway.
				BufferedImage bimg = new BufferedImage(resize_width, resize_height, BufferedImage.TYPE_INT_RGB);    			    				
			
				Graphics2D g2d = bimg.createGraphics();
				g2d.drawImage(img, 0, 0, resize_width, resize_height, null);
				
				// ImageIO.write returns false when no writer exists for the format; a false result
				// leaves _lastSaveFile on the original.
				is_convert = ImageIO.write(bimg, image_convert_format, resize_file);
				g2d.dispose();
			}
			
			if (is_convert) _lastSaveFile = resize_file_path;
		}
		catch (Exception ex) {
			_lastErrorMessage = "DextImageConvert Error : " + ex.toString();
			System.out.println("DextImageConvert Exception - " + ex.toString());		
		}
		return is_convert;
	}
	
	/**
	 * Writes the HTML to a temp file under a generated name, sends it as a UTF-8 attachment named
	 * DEXT5.html, then removes the file unless debug mode is on.
	 */
	private void SaveAs(HttpServletResponse response, String html) {
		String temp_file_name = GetRandomString();

		try {
			// 폴더 체크
			File save_real_file_path = new File(save_real_path);						
			if (save_real_file_path.exists() == false) {
				save_real_file_path.mkdirs();				
			}
			String real_file_path = save_real_path + _systemSeparator + temp_file_name + ".html";
			
			// Escaping "%" and "+" first means this decode gives back the text unchanged, with
			// literal "%" and "+" kept instead of being read as escapes or spaces.
			html = html.replace("%", "%25");
			html = html.replace("+", "%2b");// +를 서버가 공백으로 인식 하여 적용			
			html = URLDecoder.decode(html, "UTF-8"); // URL 디코딩			
			ConsoleWrite("saveAs real_file_path : ["+real_file_path+"]");			
			try {
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(real_file_path), "UTF-8"));
                bw.write(html);
                bw.flush();					
                bw.close();
            } catch (Exception ex) {
            	ConsoleWrite("saveAs error : ["+ex.toString()+"]");
            }			
			
			File file = new File(real_file_path);
			response.setHeader("Content-Type", "application/octet-stream");
			response.setHeader("Content-disposition", "attachment; filename=" + "DEXT5.html");
			// The BOM character U+FEFF takes three bytes in UTF-8, which the file length does not
			// include.
			response.setHeader("content-length", Long.toString(file.length() + 3)); // BOM 길이가 추가됨
			response.setHeader("content-transfer-encoding", "binary");
			
			if (file.exists()) {
				BufferedReader fin = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));	// 입력흐름
				BufferedWriter outs = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8")); // 출력흐름
				
				try{			              
					char[] buffer = new char[10240];
					int read = 0;
					// 65279 is U+FEFF, the byte-order mark, written before the content.
					outs.write(65279);
					while ((read = fin.read(buffer)) != -1) { //모두 읽으면 -1 반환
						outs.write(buffer, 0, read);
					}
					outs.close();
					fin.close();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				} finally {
					if (outs != null)
						outs.close();

					if (fin != null)
						fin.close();
				}
			}
			
			// 삭제
			File del_file = new File(real_file_path);
			// In debug mode the file is kept in the save folder for inspection.
			if (_isDebugMode == false) {
				del_file.delete();
			}
		}
		catch (Exception e) {
			_lastErrorMessage = "SaveAs Error : " + e.getMessage();			
			System.out.println("저장 중 오류가 발생했습니다.입력하신 소스는 다음과 같습니다.\n\n"+html);
		}
	}
	
	/**
	 * Copies the decoded bytes to file_name through a 1 KB buffer; any failure, including null
	 * bytes, is only recorded in _lastErrorMessage.
	 */
	private void DEXT5PasteImgSave(String file_name, byte[] value) {
		try {
			InputStream in = new ByteArrayInputStream(value);
			FileOutputStream fos = new FileOutputStream(file_name);
			BufferedInputStream bis = new BufferedInputStream(in);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			int len = 0;
			byte[] buf = new byte[1024];
			
			while ((len = bis.read(buf, 0, 1024)) != -1) {
				bos.write(buf, 0, len);
			}
			bos.close();
			bis.close();
			fos.close();
			in.close();
		}
		catch (Exception e) {
			_lastErrorMessage = "PasteImgSave Error : " + e.getMessage();			
			e.printStackTrace();
		}
	}	
	
	/**
	 * Returns null for null or empty input instead of an empty array.
	 */
	private static byte[] DEXT5DecodeBase64(String str) throws IOException {
		byte[] result = null;

		if (str != null && str.equals("") == false) {
			result = Base64.decodeBase64(str.getBytes());				
		}
		
		return result;
	}
	
	//============== util ================================	
	private String GetRandomString() {
		//같은 시간대 일경우 방지 
		try {
			// The 1 ms pause puts consecutive calls on different millisecond stamps; the random
			// part covers calls that still collide.
			Thread.sleep(1);
		} catch (InterruptedException e) {}
		
		Random rand = new Random();
		// nextInt(99999) gives 0..99998, so the suffix runs 00001..99999; for example 41 becomes
		// "00042".
		String rnd = String.format("%05d", rand.nextInt(99999) +1);
		Date dt = new Date();// 현재 날짜
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS_");// 패턴 지정
		rnd = sdf.format(dt) + rnd; // 현재 날짜에 지정된 패턴 적용
		
		return rnd;
	}
	
	/**
	 * Any type other than TIME (any case) gives a 32-character hex UUID. Example: ("png", "UUID")
	 * returns the hex string followed by ".png"; an empty extension returns the bare name.
	 */
	public String GetNewFileNameEx(String sExtension,String sType) {
		String rtn_value = "";
		if (sType.equalsIgnoreCase("TIME"))
		{
			Date dt = new Date();// 현재 날짜
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");// 패턴 지정
			rtn_value = sdf.format(dt);
		}
		else{
			String s = UUID.randomUUID().toString();
			s = s.replace("-","");
			rtn_value = s;
		}
		if (sExtension.length() > 0)
			rtn_value = String.format("%s.%s", rtn_value,sExtension);
		return rtn_value;
	}
	
	/**
	 * Never enlarges, because GetImageNewSize runs with isSizeOver false. The output keeps the
	 * format and gets the suffix before the extension, for example "/img/a.jpg" with "_t" gives
	 * "/img/a_t.jpg".
	 */
	public int ImageThumbnail(String strSourceFile, String strSuffix, int nNewWidth, int nNewHeight) {
		int rtn_value = -1;
		
		try {				
			Dimension newSize = GetImageNewSize(strSourceFile,nNewWidth,nNewHeight,false);
			
			String fileExt = GetFileExtension(strSourceFile);
			String newFilePathName = strSourceFile.replace("."+fileExt, strSuffix + "."+fileExt);
			
			if(DEXTImageConvertResize(strSourceFile, newFilePathName, newSize, fileExt)) {
				rtn_value = 0;
			}	
		}
		catch (Exception ex) {
			_lastErrorMessage = ex.toString();
		}		
		return rtn_value;
	}

	/**
	 * Unlike ImageThumbnail, the given sizes are used even when larger than the image, and the
	 * output format comes from the new file's extension. The source is deleted only when
	 * nDeleteOldFile is exactly 1.
	 */
	public int GetImageThumbOrNewEx(String strSourceFile, String strNewFileName, int nNewWidth, int nNewHeight, int nDeleteOldFile) {
		int rtn_value = -1;
		
		String convertFormat = GetFileExtension(strNewFileName);
		convertFormat = convertFormat.toLowerCase();
		
		try {				
			Dimension newSize = GetImageNewSize(strSourceFile,nNewWidth,nNewHeight,true);
			if(DEXTImageConvertResize(strSourceFile, strNewFileName, newSize, convertFormat)) {
				if(nDeleteOldFile == 1 ) {
					File orgFile = new File(strSourceFile);
					orgFile.delete();
				}
				
				rtn_value = 0;
			}	
		}
		catch (Exception ex) {
			_lastErrorMessage = ex.toString();
		}		
		return rtn_value;
	}
	
	public int ImageConvertFormat(String strSourceFile, String sNewFormat, int nSkipSameFormat) {		
		int rtn_value = -1;
		
		sNewFormat = sNewFormat.toLowerCase();
		
		// Only png and jpg targets are handled; any other format returns -1 without touching the
		// file.
		if (sNewFormat.equals("png")|| sNewFormat.equals("jpg")) {
			String orgFileExt = GetFileExtension(strSourceFile);
			
			// Case-insensitive match of the current extension; the skip returns 0 as if converted.
			if (nSkipSameFormat == 1 && orgFileExt.toLowerCase().equals(sNewFormat)) {
				return 0;
			}
						
			// Example: "a.PNG" to jpg gives "a_new.jpg". The new file keeps the "_new" name and
			// the original is deleted.
			String newFilePathName = strSourceFile.replace("."+orgFileExt, "_new." + sNewFormat);
						
			try {				
				Dimension newSize = GetImageNewSize(strSourceFile,0,0,false);

				if(DEXTImageConvertResize(strSourceFile, newFilePathName, newSize, sNewFormat)) {				
					File file = new File(strSourceFile);								
					file.delete();
					rtn_value = 0;
				}
			}
			catch (Exception ex) {
				_lastErrorMessage = ex.toString();
			}
		}
		
		return rtn_value;
	}
	
	/**
	 * The result is written as "_new" and then moved over the original path, so a source that is
	 * neither png nor jpg keeps its name while its content becomes JPEG.
	 */
	public int ImageConvertSize(String strSourceFile, int nNewWidth, int nNewHeight) {
		int rtn_value = -1;	
		String orgFileExt = GetFileExtension(strSourceFile);
		String convertFormat = "jpg";
				
		if (orgFileExt.equalsIgnoreCase("png")) {
			convertFormat = "png";
		}
		
		String newFilePathName = strSourceFile.replace("."+orgFileExt, "_new." + convertFormat);
		// Unlike the other helpers, this call is outside the try, yet GetImageNewSize catches its
		// own exceptions.
		Dimension newSize = GetImageNewSize(strSourceFile, nNewWidth, nNewHeight,true);
		
		if(DEXTImageConvertResize(strSourceFile, newFilePathName, newSize, convertFormat)) {
			try {
				File orgFile = new File(strSourceFile);								
				orgFile.delete();
				
				fileMoveEx(newFilePathName, strSourceFile, true);
				_lastSaveFile = strSourceFile;
				rtn_value = 0;
			}
			catch (Exception ex) {
				_lastErrorMessage = ex.toString();
			}
		}
		
		return rtn_value;
	}
	
	public int ImageConvertSizeByPercent(String strSourceFile, float nPercent) {
		int rtn_value = -1;	
		String orgFileExt = GetFileExtension(strSourceFile);
		String convertFormat = "jpg";
				
		if (orgFileExt.equalsIgnoreCase("png")) {
			convertFormat = "png";
		}
		
		String newFilePathName = strSourceFile.replace("."+orgFileExt, "_new." + convertFormat);
		try {				
			// Example: a 1000x500 image at 50 gives 500x250. A size that truncates to 0 makes
			// BufferedImage throw inside DEXTImageConvertResize, which returns false, so -1.
			Dimension newSize = GetImageSizeByPercent(strSourceFile, nPercent);
			if(DEXTImageConvertResize(strSourceFile, newFilePathName, newSize, convertFormat)) {
				File orgFile = new File(strSourceFile);								
				orgFile.delete();
				
				fileMoveEx(newFilePathName, strSourceFile, true);
				_lastSaveFile = strSourceFile;
				rtn_value = 0;
			}	
		}
		catch (Exception ex) {
			_lastErrorMessage = ex.toString();
		}
		
		return rtn_value;
	}	
		
	/**
	 * Rewrites the file in place in its detected format. Angle 90 turns the image a quarter
	 * counterclockwise and 270 turns it clockwise, with width and height swapped; 0 and 360 copy
	 * the image unchanged.
	 */
	public int ImageRotate(String strSourceFile, int nAngle) {
		int rtn_value = -1;
		
		BufferedImage image = null;
		
		try {
			image = ImageIO.read(new File(strSourceFile));
		} catch (IOException ex) {
			_lastErrorMessage = ex.toString();
			return rtn_value;
		}
		
		int width = image.getWidth();
		int height = image.getHeight();
		int imgTyp =  image.getType();
		
		BufferedImage bfimg = null;
		
		// Only these five angles allocate a target image.
		switch(nAngle) {
			case 0: bfimg = new BufferedImage(width, height, imgTyp); break;
			case 90: bfimg = new BufferedImage(height,  width, imgTyp); break;
			case 180: bfimg = new BufferedImage(width, height, imgTyp); break;
			case 270: bfimg = new BufferedImage(height,  width, imgTyp); break;
			case 360: bfimg = new BufferedImage(width, height, imgTyp);break;
		}
		
		for(int x = 0; x < width; x++){
			for(int y = 0; y < height; y++){
				switch(nAngle) {
					case 0: bfimg.setRGB(x, y, image.getRGB(x, y));break;
					// The top-right pixel (width-1, 0) lands at (0, 0), which is a
					// counterclockwise quarter turn.
					case 90: bfimg.setRGB(y, width - x - 1, image.getRGB(x, y));break;
					case 180: bfimg.setRGB(width - x - 1, height - y - 1, image.getRGB(x, y));break;
					case 270: bfimg.setRGB(height - y - 1, x, image.getRGB(x, y)); break;
					case 360: bfimg.setRGB(x, y, image.getRGB(x, y));break;
				}
			}		
		}
		
		File outputfile = new File(strSourceFile);
		// Written back in the format detected from the file content, not from its extension.
		String imgFmt = GetImageFormat(strSourceFile);
		
		try {
			ImageIO.write(bfimg, imgFmt, outputfile);
			rtn_value = 0;
		} catch (IOException ex) {
			_lastErrorMessage = ex.toString();
		}		
		
		return rtn_value;
	}
	
	/**
	 * Redraws the image and, if the watermark file exists, blends it at the given spot; with no
	 * watermark file the image is still re-encoded. Output is png for a .png source and jpg
	 * otherwise, written to a "New_" side file and then moved over the source.
	 */
	public int ImageWaterMark(String strSourceFile, String strWaterMarkFile, 
			String strVAlignFrom, int nVMargin, String strHAlignFrom, int nHMargin, float nTransparency) {
		int rtn_value = -1;
		
		File org_file = new File(strSourceFile);		
		if( org_file.exists() ) {
			Graphics2D g2d = null;
			int watermarkWidth = 0, watermarkHeight = 0;
			try { 
				Image img = ImageIO.read(org_file);
				Dimension _size = GetImageSize(strSourceFile);
				int imgWidth = _size.width;
				int imgHeight = _size.height;
				
				if( img != null   ) {	
					String sOrgFileExt = GetFileExtension(strSourceFile);
					BufferedImage bImage = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
					g2d = bImage.createGraphics();										
					g2d.drawImage(img, 0, 0, imgWidth, imgHeight, null);
					
					File watermarkFile = new File(strWaterMarkFile);
					if(watermarkFile.exists()) {						
						Dimension watermark_size = GetImageSize(strWaterMarkFile);
						watermarkWidth = watermark_size.width;				
						watermarkHeight = watermark_size.height;
					
						//Transparency				
						Image imgWatermark = ImageIO.read(watermarkFile);				
						if (nTransparency > 100) nTransparency = 100;
						// nTransparency is a percentage of see-through: 30 gives an alpha of 0.7.
						// A negative input pushes alpha above 1, which AlphaComposite rejects, so
						// the method returns -1.
						nTransparency = 100 - nTransparency;
						g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, nTransparency / 100));
						
						// Margins count from the named edge; any other alignment value uses the
						// margin as a distance from the top or left. Example: an 800x600 image
						// with a 100x50 mark, BOTTOM and RIGHT with 10 each, gives y 540 and x
						// 690.
						if (strVAlignFrom.equals("BOTTOM"))
							nVMargin = imgHeight-nVMargin-watermarkHeight;
						else if (strVAlignFrom.equals("MIDDLE"))
							nVMargin = (imgHeight / 2)-(watermarkHeight / 2);
						if (strHAlignFrom.equals("RIGHT"))
							nHMargin = imgWidth-nHMargin-watermarkWidth;
						else if (strHAlignFrom.equals("CENTER"))
							nHMargin = (imgWidth / 2)-(watermarkWidth / 2);
							
						g2d.drawImage(imgWatermark, nHMargin, nVMargin, watermarkWidth, watermarkHeight, null);
					}
					
					String sNewFileFullPathName = strSourceFile + "New_";
					File of = new File(sNewFileFullPathName);					
					
					if (sOrgFileExt.equalsIgnoreCase("png")) {
						ImageIO.write(bImage, "png", of);
					} else {
						ImageIO.write(bImage, "jpg", of);
					}
					
					org_file.delete();
					fileMoveEx(sNewFileFullPathName, strSourceFile, true);
					
					rtn_value = 0;
				}	
			}
			catch (Exception ex) {
				_lastErrorMessage = ex.toString();
			} finally {
				if( g2d != null) g2d.dispose();
			}
		}
		
		return rtn_value;
	}
	
	/**
	 * Same save flow as ImageWaterMark, drawing bold text in the configured font and color. A
	 * non-zero nDegree centres the rotated text on the image and ignores both alignments and
	 * margins.
	 */
	public int TextWaterMark(String strSourceFile, String strTextDesc, 
			String strVAlignFrom, int nVMargin, String strHAlignFrom, int nHMargin, int nTransparency, int nDegree) {
		int rtn_value = -1;
		
		if( strTextDesc.length() == 0 ) return rtn_value;
		
		File org_file = new File(strSourceFile);		
		if( org_file.exists() ) {
			Graphics2D g2d = null;			
			try { 
				Image img = ImageIO.read(org_file);
				
				Dimension _size = GetImageSize(strSourceFile);
				int imgWidth = _size.width;
				int imgHeight = _size.height;
				
				if( img != null   ) {	
					String sOrgFileExt = GetFileExtension(strSourceFile);
					BufferedImage bImage = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
					g2d = bImage.createGraphics();										
					g2d.drawImage(img, 0, 0, imgWidth, imgHeight, null);
					
					if( strTextDesc.length() > 0 ) {
						//Font						
						if(_fontSize <= 0) _fontSize = 20;
						g2d.setFont(new Font(_fontName, Font.BOLD, _fontSize));
						
						//Transparency
						if (nTransparency > 100) nTransparency = 100;
						// Percent of see-through becomes a 0..255 alpha with integer math: 30
						// gives 255 - 7650/100 = 179.
						nTransparency = 255 - (255*nTransparency/100);
						
						//Color
						int nB = 0, nG = 0, nR = 0;
						if( _fontColor != null && _fontColor.length() == 6 ) {							
							// Example: "FF8000" gives 255, 128, 0. A non-hex digit throws
							// NumberFormatException, which the outer catch turns into -1.
							nR = HexToInt(_fontColor.substring(0, 2));
							nG = HexToInt(_fontColor.substring(2, 4));
							nB = HexToInt(_fontColor.substring(4, 6));
						}
						
						Color fontC = new Color(nR, nG, nB, nTransparency);
						
						FontMetrics fm = g2d.getFontMetrics();
						
						int fontWidth = fm.stringWidth(strTextDesc);
						int fontHeight = fm.getHeight();
						
						// Margins refer to the top-left of the text box; the translate by the
						// ascent below turns that into the baseline drawString expects.
						if (strVAlignFrom.equals("BOTTOM"))
							nVMargin = imgHeight-nVMargin-fontHeight;
						else if (strVAlignFrom.equals("MIDDLE"))
							nVMargin = (imgHeight-fontHeight)/2;
						if (strHAlignFrom.equals("RIGHT"))
							nHMargin = imgWidth-nHMargin-fontWidth;
						else if (strHAlignFrom.equals("CENTER"))
							nHMargin = (imgWidth-fontWidth)/2;
						
						if( nDegree != 0 )  { // 회전 일 경우
							// With the origin moved to the image centre, these offsets centre the
							// text box on it before rotating.
							nHMargin = -(fontWidth/2);
							nVMargin = fm.getAscent() - (fontHeight/2);						
							
							double angle = nDegree;
							int nDe = (int)(nDegree / 90);
							// For 45 plus a multiple of 90, the angle is replaced by the image
							// diagonal. Example: an 800x600 image at 45 gives atan(0.75) = 36.87
							// degrees, and at 135 gives 180 - 36.87 = 143.13.
							if( nDegree == 45 || nDegree == (45+(nDe * 90))) {
								if(nDe % 2 == 0){						
									angle = (nDe * 90) + (Math.atan((double)imgHeight / imgWidth)*180 / Math.PI );
								} else {						
									angle = ((nDe+1) * 90) - (Math.atan((double)imgHeight / imgWidth)*180 / Math.PI );
								}
							}
							
							// Java2D's y axis points down, so a positive angle turns the text
							// clockwise on screen.
							g2d.translate((float)imgWidth/2, (float)imgHeight/2);
							g2d.rotate((float) (angle*Math.PI/180));
						} else {						
							g2d.translate(0, fm.getAscent());
						}
						
						g2d.setColor(fontC);
						g2d.drawString(strTextDesc, nHMargin, nVMargin);						
					}
					
					String sNewFileFullPathName =  strSourceFile + "New_";
					File of = new File(sNewFileFullPathName);
					
					if (sOrgFileExt.equalsIgnoreCase("png")) {
						ImageIO.write(bImage, "png", of);
					} else {
						ImageIO.write(bImage, "jpg", of);
					}
					
					org_file.delete();
					fileMoveEx(sNewFileFullPathName, strSourceFile, true);
					
					rtn_value = 0;
				}	
			}
			catch (Exception ex) {
				_lastErrorMessage = ex.toString();
			} finally {
				if( g2d != null) g2d.dispose();
			}
		}
		
		return rtn_value;
	}
	
	/**
	 * An empty string gives 0. Non-hex input throws NumberFormatException to the caller.
	 */
	private int HexToInt(String hex) {
		int rtn_value = 0;
		
		if( hex.length() > 0  ) {			
			rtn_value = Integer.parseInt(hex, 16);
		}
		
		return rtn_value;
	}
	
	public void SetFontInfo(String fontName, int fontSize, String fontColor) {
		if( fontName != null && fontName.length() > 0 ) _fontName =  fontName;		
		if( fontSize > 0  ) _fontSize = fontSize;		
		if( fontColor != null && fontColor.length() > 0 ) _fontColor = fontColor;		
	}
	
	public int GetImageWidth(String strSourceFile)
	{		
		// Both getters read image headers through GetImageSize, which reports 0 when reading
		// throws.
		return GetImageSize(strSourceFile).width;
	}

	public int GetImageHeight(String strSourceFile)
	{
		return GetImageSize(strSourceFile).height;
	}
	
	/**
	 * Detects the format from the file bytes through the ImageIO readers and reports "jpeg" as
	 * "jpg". Returns "" when no reader matches or the file is missing.
	 */
	public String GetImageFormat(String strSourceFile) {		
		String rtn_value = "";
		try {
			File _file = new File(strSourceFile);
			if( _file.exists() ) {
				String formatName = "";				
				
				ImageInputStream iis = ImageIO.createImageInputStream(_file);
				
				Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
				if (iter.hasNext()) {
					ImageReader reader = iter.next();
					formatName = reader.getFormatName();
					if( formatName != null ) formatName = formatName.toLowerCase();
				}
				iis.close();
				
				rtn_value = formatName;
				if( rtn_value.equals("jpeg")) rtn_value = "jpg";
			} else {
				_lastErrorMessage = String.format("[%s] File Not Found",strSourceFile);
			}
		} catch(Exception ex) {
			_lastErrorMessage = ex.toString();
		}
		return rtn_value;
	}
	
	private Dimension GetImageSize(String strSourceFile)
	{		
		Dimension _size = new Dimension(0,0);
        try {
        	// createImage reads the file each time; ImageIcon(String) would keep the size of a file rewritten since
        	Image bimg = new ImageIcon(Toolkit.getDefaultToolkit().createImage(strSourceFile)).getImage();
        	// ImageIcon waits for the image to load, so these sizes are final.
        	int width = bimg.getWidth(null);
        	int height = bimg.getHeight(null);
     
            bimg = null;
            
            _size.setSize(width, height);
        }catch(Exception e) {}
		return _size;
	}
	
	/**
	 * -1 means the file is missing, kept apart from 0 for an empty file; the open-file paths treat
	 * both as nothing to open.
	 */
	public long GetImageFileSize(String strSourceFile) {
		long rtn_value = -1;		
		try {
			File _file = new File(strSourceFile);
			if( _file.exists() ) {
				rtn_value = _file.length();
			} else {
				_lastErrorMessage = String.format("[%s] File Not Found",strSourceFile);
			}
		} catch(Exception ex) {
			_lastErrorMessage = ex.toString();
		}
		
		return rtn_value;
	}
	
	/**
	 * 0 only when the file existed and File.delete reported success.
	 */
	public int DeleteFile(String strSourceFile) {
		int rtn_value = -1;		
		File _file = new File(strSourceFile);
		if( _file.exists() ) {
			try {
				if( _file.delete() ) {
					rtn_value = 0;
				}				
			} catch(Exception ex) {
				_lastErrorMessage = ex.toString();
			}
		} else {
			_lastErrorMessage = String.format("[%s] File Not Found",strSourceFile);
		}
		
		return rtn_value;
	}
	
	/**
	 * A zero width and height returns the original size. With isSizeOver true a single zero side
	 * follows the ratio and given sides are kept as is; with false the rules match DEXTImageResize
	 * and never enlarge. Example: 1000x500 with width 200 and height 0 gives height 500*200/1000 =
	 * 100.
	 */
	private Dimension GetImageNewSize(String strSourceFile, int newWidth, int newHeight, boolean isSizeOver) {
		Dimension _size = new Dimension(0,0);
		try {
			_size = GetImageSize(strSourceFile);
			int img_width = _size.width;
			int img_height = _size.height;
			
			// This early return hands back the size GetImageSize produced, or 0x0 if reading
			// failed.
			if (newWidth + newHeight == 0) return _size;
			
			if(isSizeOver) {
				if(newWidth == 0) {
					newWidth = (int)((float)img_width * (float)(newHeight / (img_height * 1.0)));		
					}
				
				if(newHeight == 0) {
					newHeight = (int)((float)img_height * (float)(newWidth / (img_width * 1.0)));
				}
				
			} else {
				if(newWidth == 0 || newWidth > img_width ) {
					if(newWidth == 0 && (newHeight > 0 &&  newHeight < img_height)) {
						newWidth = (int)((float)img_width * (float)(newHeight / (img_height * 1.0)));		
					} else {
						newWidth = img_width;
					}
				}
			
				if(newHeight == 0 || newHeight > img_height ) {
					if(newHeight == 0 && (newWidth > 0 &&  newWidth < img_width)) {
						newHeight = (int)((float)img_height * (float)(newWidth / (img_width * 1.0)));		
					} else {
						newHeight = img_height;
					}
				}
			}
			_size.width = newWidth;
			_size.height =  newHeight;
		}
		catch (Exception ex) {
			_lastErrorMessage = ex.toString();
		}
		
		return _size;
	}
	
	/**
	 * Scales the source to newSize and writes it in strConvertFormat. On success _lastSaveFile
	 * points at the new file; every failure gives false, with exceptions recorded in
	 * _lastErrorMessage.
	 */
	private boolean DEXTImageConvertResize(String strSourceFile, String strNewFileName, Dimension newSize, String strConvertFormat) {
		boolean is_convert = false;
		
		try {
			File orgFile = new File(strSourceFile);
			BufferedImage img = ImageIO.read(orgFile);
			if (img != null) {
				File resize_file = new File(strNewFileName);
				BufferedImage bimg = new BufferedImage(newSize.width, newSize.height, BufferedImage.TYPE_INT_RGB);    			    							 	    				
				Graphics2D g2d = bimg.createGraphics();
				g2d.drawImage(img, 0, 0, newSize.width, newSize.height, null);
				is_convert = ImageIO.write(bimg, strConvertFormat, resize_file);
				g2d.dispose();
			}
			
			if (is_convert) _lastSaveFile = strNewFileName;
		}
		catch (Exception ex) {
			_lastErrorMessage = "DextImageConvert Error : " + ex.toString();
		}
		return is_convert;
	}
	
	/**
	 * newPercent is in percent, so 50 halves each side. Values below 0.1 are raised to 0.1, and
	 * results are truncated toward zero.
	 */
	private Dimension GetImageSizeByPercent(String strSourceFile, float nPercent) {
		 _lastErrorMessage = "";
		 Dimension _size = new Dimension(0,0);
		
		 if(nPercent < 0.1) nPercent = 0.1f;
		 
		 File _file = new File(strSourceFile);
		 try {
			if( _file.exists() ) {
				_size = GetImageSize(strSourceFile);
				_size.width = (int)(_size.width *nPercent /100);
				_size.height = (int)(_size.height *nPercent /100);
			} else {
				_lastErrorMessage = String.format("[%s] File Not Found",strSourceFile);
			}
		} catch(Exception ex) {
			_lastErrorMessage = ex.toString();
		}
		return _size;
	}	
	
	/**
	 * Text after the last dot, in its original case; no dot gives "".
	 */
	private String GetFileExtension(String strSourceFile) {
		String rtn_value = "";
		if( strSourceFile.length() > 0  ) {
			int idx = strSourceFile.lastIndexOf(".");
			if(idx > -1 ) {
				rtn_value = strSourceFile.substring(idx + 1);
			}
		}
		return rtn_value;
	}
	
	// 스크립트의 작은따옴표 문자열 안에 넣을 값을 이스케이프
	private String EscapeScriptString(String value) {
		// Backslashes are doubled first so the backslashes added for quotes are not doubled again.
		// Angle brackets become \x3c and \x3e, so the value cannot close the surrounding script
		// element.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c").replace(">", "\\x3e");
	}
	
	// HTML 본문에 넣을 값의 태그 문자를 이스케이프
	private String EscapeHtmlString(String value) {
		// Only angle brackets are replaced; quotes and ampersands pass through unchanged.
		return value.replace("<", "&lt;").replace(">", "&gt;");
	}
	
	@SuppressWarnings("resource")
	private String getEncodingType(String filePath) throws Exception {
		FileInputStream fis = null;
		BufferedInputStream bin = null;
		String encoding_type = "EUC-KR"; // default
		
		try {           
			fis = new FileInputStream(filePath);
			byte[] BOM = new byte[4];
			fis.read(BOM, 0, 4);
			if ((BOM[0]&0xFF) == 0xEF && (BOM[1]&0xFF) == 0xBB && (BOM[2]&0xFF) == 0xBF) { 
				encoding_type = "UTF-8";
			}  
			else if ((BOM[0]&0xFF) == 0xFE && (BOM[1]&0xFF) == 0xFF) { 
				encoding_type = "UTF-16BE";
			} 
			else if ((BOM[0]&0xFF) == 0xFF && (BOM[1]&0xFF) == 0xFE && !((BOM[2]&0xFF) == 0x00 && (BOM[3]&0xFF) == 0x00)) {
				encoding_type = "UTF-16LE";
			} 
			else if ((BOM[0]&0xFF) == 0x00 && (BOM[1]&0xFF) == 0x00 && (BOM[2]&0xFF) == 0xFE && (BOM[3]&0xFF) == 0xFF) {
				encoding_type = "UTF-32BE";
			} 
			else if ((BOM[0]&0xFF) == 0xFF && (BOM[1]&0xFF) == 0xFE && (BOM[2]&0xFF) == 0x00 && (BOM[3]&0xFF) == 0x00) {
				encoding_type = "UTF-32LE";
			} 
			else {
				boolean check = false;
				// The stream is already past the four bytes read above, so the scan starts at byte
				// five.
				bin = new BufferedInputStream(fis);
				byte[] buffer = new byte[1024];
				
				while (bin.read(buffer, 0, buffer.length) != -1) {
					for (int i=0; i<buffer.length; i++) {
						if ((buffer[i]&0xFF) == 0xC0 || (buffer[i]&0xFF) == 0xC1 || ((buffer[i]&0xFF) >= 0xF5 && (buffer[i]&0xFF) <= 0xFF)){
							check = true;
							break;
						}
					}
				}
				if (check) {
					encoding_type = "EUC-KR";
				} else {
					encoding_type = "UTF-8";
				}
			}
		} 
		finally {
			if(fis != null) fis.close();
		}
		
		return encoding_type;
	}
	
	/**
	 * Tries a rename first, then a FileChannel copy, then a buffered stream copy. Each step runs
	 * only if the one before failed, and the source is deleted only after one of them succeeds and
	 * bOldFileDelete is true.
	 */
	private void fileMoveEx(String sInFileName, String sOutFileName, boolean bOldFileDelete) {
		File file = new File(sInFileName);	
		boolean move_flag = file.renameTo(new File(sOutFileName));
		if (move_flag == false) {
			ConsoleWrite("fileMoveEx - renameto");
			
			try {
				FileInputStream fis = new FileInputStream(sInFileName);
				FileOutputStream fos = new FileOutputStream(sOutFileName);
				FileChannel fci = fis.getChannel();
				FileChannel fco = fos.getChannel();
				
				long size = fci.size();
				fci.transferTo(0, size, fco);
				
				fis.close();
				fos.close();			
				
				move_flag = true;
			} catch (Exception ex1) {
				ConsoleWrite("fileMoveEx - FileChannel - "+ex1.getMessage());
				
				try{
					FileInputStream fis = new FileInputStream(sInFileName); // 입력흐름
					FileOutputStream fos = new FileOutputStream(sOutFileName); // 출력흐름
					
					BufferedInputStream bin = new BufferedInputStream(fis);
					BufferedOutputStream bout = new BufferedOutputStream(fos);
					
					int bytesRead = 0;
					byte[] buffer = new byte[1024];
					
					while ((bytesRead = bin.read(buffer, 0, buffer.length)) != -1) { //모두 읽으면 -1 반환
						bout.write(buffer, 0, bytesRead);
					}
					
					bout.close();
					bin.close();
					
					fos.close();
					fis.close();
					
					move_flag = true;
				} catch (Exception ex2){
					ConsoleWrite("fileMoveEx - FileStream - "+ex2.getMessage());
				}		
			}
		}
		
		if(move_flag) {
			if (bOldFileDelete) {
				// After a successful rename the source is already gone, so this delete only
				// matters for the copy paths.
				new File(sInFileName).delete();
			}
		}		
	}
}
