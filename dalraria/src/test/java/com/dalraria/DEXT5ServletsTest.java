/*
 * Starts both editor servlets in an embedded Jetty server on a free local port. The temporary web
 * root holds a config file, a private file under WEB-INF and a script, and a second context at
 * /site serves a remote script. Helpers build GET, form and multipart requests with
 * HttpURLConnection and read replies as bytes or UTF-8 text. The tests drive upload, paste,
 * save-as, open-file, config, proxy-URL and gzip script requests, checking both the reply and the
 * files left on disk. All tests share the server and folders, which are removed after the class.
 */
package com.dalraria;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.*;
import javax.imageio.ImageIO;
import javax.servlet.annotation.WebServlet;
import org.apache.commons.codec.binary.Base64;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.*;
import org.junit.*;

/** Both servlets in an embedded Jetty on 127.0.0.1, driven by plain HTTP requests. */
public class DEXT5ServletsTest {
	/**
	 * JS holds Hangul text, so its byte-for-byte matches below also check that the script keeps
	 * its UTF-8 encoding.
	 */
	static final String FORM = "application/x-www-form-urlencoded", JS = "var editorScript = '로컬';",
			REMOTE = "var remote = 1;";
	static Server server;
	static File web, site;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Real paths are used so that file locations compared here are not thrown off by a
		// symlinked temp folder.
		web = Files.createTempDirectory("web").toRealPath().toFile();
		site = Files.createTempDirectory("site").toRealPath().toFile();
		// The indentation and spaces in c.xml let configRequest show that it strips whitespace
		// between tags.
		write(new File(web, "WEB-INF/config/c.xml"), "<a>\n  <b>x</b>  \n</a>\n".getBytes("UTF-8"));
		// A file beside the config folder that a ../ path must not reach.
		write(new File(web, "WEB-INF/x"), "secret".getBytes("UTF-8"));
		write(new File(web, "js/editor.js"), JS.getBytes("UTF-8"));
		write(new File(site, "remote/r.js"), REMOTE.getBytes("UTF-8"));
		// Port 0 lets the system pick a free port; the actual port is read into base once the
		// server has started.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler app = new ServletContextHandler(ServletContextHandler.SESSIONS);
		app.setResourceBase(web.getPath());
		// Each servlet is mounted by hand at the first path in its own WebServlet annotation.
		for (Class<?> c : new Class<?>[] { DEXT5HandlerServlet.class, DEXT5GZipHandlerServlet.class })
			app.addServlet(c.getName(), c.getAnnotation(WebServlet.class).value()[0]);
		ServletContextHandler other = new ServletContextHandler();
		other.setContextPath("/site");
		other.setResourceBase(site.getPath());
		other.addServlet(DefaultServlet.class, "/");
		server.setHandler(new ContextHandlerCollection(other, app));
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		rm(web);
		rm(site);
	}

	static void rm(File f) {
		File[] kids = f.listFiles();
		// Children go first, since File.delete does not remove a non-empty directory.
		if (kids != null) for (File k : kids) rm(k);
		f.delete();
	}

	static void write(File f, byte[] b) throws IOException {
		// Parent directories are created first so nested paths such as WEB-INF/config/c.xml can be
		// written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		// Copies until read returns 0 or -1, then closes the stream.
		for (int n; (n = in.read(b)) > 0;) o.write(b, 0, n);
		in.close();
		return o.toByteArray();
	}

	static HttpURLConnection open(String path, String type, byte[] body, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Headers must come as name, value pairs.
		for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
		// A body turns the request into a POST with the given content type; without one it stays a
		// GET.
		if (body != null) {
			c.setRequestProperty("Content-Type", type);
			c.setDoOutput(true);
			c.getOutputStream().write(body);
		}
		return c;
	}

	static byte[] body(HttpURLConnection c) throws IOException {
		return read(c.getInputStream());
	}

	static String text(HttpURLConnection c) throws IOException {
		return new String(body(c), "UTF-8");
	}

	static String get(String query) throws IOException {
		return text(open("/handler/upload?" + query, null, null));
	}

	/** Multipart post of one file plus the fields of an a=b&c=d string. */
	static String upload(String name, byte[] data, String fields) throws IOException {
		// b is the boundary with its two leading dashes; the Content-Type header gets it without
		// them through substring(2).
		String b = "--xYzBoundary", head = "\r\nContent-Disposition: form-data; name=\"";
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (String kv : fields.split("&"))
			o.write((b + head + kv.replaceFirst("=", "\"\r\n\r\n") + "\r\n").getBytes("UTF-8"));
		o.write((b + head + "file\"; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		o.write(data);
		// The closing boundary carries two extra trailing dashes.
		o.write(("\r\n" + b + "--\r\n").getBytes("UTF-8"));
		return text(open("/handler/upload", "multipart/form-data; boundary=" + b.substring(2), o.toByteArray()));
	}

	static byte[] png(int w, int h) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", o);
		return o.toByteArray();
	}

	static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	static File saved(String url) {
		// Maps a returned URL to its file under the web root by dropping base and everything from
		// the ? on.
		return new File(web, url.substring(base.length(), url.indexOf('?')));
	}

	static String gunzip(byte[] b) throws IOException {
		return new String(read(new GZIPInputStream(new ByteArrayInputStream(b))), "UTF-8");
	}

	/**
	 * Expected shape of plain replies: UTF-8 with a leading byte order mark.
	 */
	static byte[] bom(String s) throws IOException {
		return ("\uFEFF" + s).getBytes("UTF-8");
	}

	@Test
	public void greets() throws Exception {
		assertEquals("Hi, DEXT5 Editor !!!! 1-3.5.1057791.0116.01", get("dext=1"));
		// A document_domain parameter puts a script that sets document.domain ahead of the same
		// greeting.
		assertEquals("<script type='text/javascript'>document.domain='x.org';</script>Hi, DEXT5 Editor !!!! 1-3.5.1057791.0116.01",
				get("dext=1&document_domain=x.org"));
	}

	@Test
	public void configRequest() throws Exception {
		// The reply is [OK] plus the Base64 of the config with the whitespace between tags
		// removed; a path that climbs out of the config folder fails.
		assertEquals("[OK]" + Base64.encodeBase64String("<a><b>x</b></a>".getBytes("UTF-8")),
				get("dext5CMD=configRequest&f=c.xml"));
		assertTrue(get("dext5CMD=configRequest&f=../x").startsWith("[FAIL]"));
	}

	@Test
	public void uploadImage() throws Exception {
		// Files go under /upload/<today>/, and the reply is the file URL followed by
		// ?width^height.
		String rule = "uploadtype=image&tosavepathurl=/upload&savafoldernamerule=YYYYMMDD&savefileext=";
		String pre = Pattern.quote(base + "/upload/" + today() + "/"), a = upload("a.png", png(40, 20), rule + "png");
		assertTrue(a, a.matches(pre + "\\w+\\.png\\?40\\^20") && saved(a).isFile());
		// Asking for width 20 converts to jpg with an _r suffix at 20x10 and removes the original
		// png.
		a = upload("a.png", png(40, 20), rule + "png&image_convert_width=20");
		assertTrue(a, a.matches(pre + "\\w+_r\\.jpg\\?20\\^10"));
		assertEquals(10, ImageIO.read(saved(a)).getHeight());
		assertFalse(new File(saved(a).getPath().replace("_r.jpg", ".png")).exists());
		// A rejected extension must leave the folder's file count unchanged.
		int files = saved(a).getParentFile().list().length;
		assertEquals("Not Support Extension : exe", upload("b.exe", png(4, 4), rule + "exe"));
		assertEquals(files, saved(a).getParentFile().list().length);
		// Without uploadtype the reply is empty, and the temp folder must be empty again.
		assertEquals("", upload("c.png", png(4, 4), "savefileext=png")); // no upload type: nothing kept
		assertEquals(0, new File(web, "WEB-INF/tempdir").list().length);
		assertFalse(new File(web, "tempdir").exists()); // uploads never land where the web serves them
		a = upload("bad.png", "not an image".getBytes(), rule + "png&image_convert_width=20");
		assertTrue(a, a.matches(pre + "\\w+\\.png\\?-1\\^-1") && saved(a).isFile()); // kept, as it can't be resized
		// With proxy_url the reply is a redirect script carrying the server and image URL, with *
		// written in place of the ? before the size.
		a = upload("a.png", png(40, 20), rule + "png&proxy_url=http://x/p.html");
		assertTrue(a, a.matches(Pattern.quote("<script> window.location.href='http://x/p.html?server_domain=" + base
				+ "&proxy_server_image_url=") + pre + "\\w+" + Pattern.quote(".png*40^20';  </script>")));
	}

	@Test
	public void pasteImage() throws Exception {
		// A pasted image arrives as Base64 in a form field, URL-encoded because Base64 contains +
		// and /.
		String a = text(open("/handler/upload", FORM, ("uploadtype=image&savefileext=png&tosavepathurl=/paste"
				+ "&savafoldernamerule=YYYYMMDD&imagedata=" + enc(Base64.encodeBase64String(png(30, 10)))).getBytes()));
		assertTrue(a, a.matches(Pattern.quote(base + "/paste/" + today() + "/") + "\\w+\\.png\\?30\\^10"));
		assertEquals(30, ImageIO.read(saved(a)).getWidth());
	}

	@Test
	public void saveAsHtml() throws Exception {
		String html = "<p>a+b 100% &amp; 저장</p>";
		// The HTML is sent URL-encoded twice, and the reply must be the original HTML with a BOM,
		// served as an attachment.
		HttpURLConnection c = open("/handler/upload", FORM, ("htmlstring=" + enc(enc(html))).getBytes());
		assertEquals("attachment; filename=DEXT5.html", c.getHeaderField("Content-disposition"));
		assertArrayEquals(bom(html), body(c));
	}

	@Test
	public void openFile() throws Exception {
		String t = "open 저장 file";
		for (String charset : new String[] { "UTF-8", "EUC-KR", "UTF-32BE" }) {
			// Only UTF-32BE gets a BOM, so UTF-8 and EUC-KR must be told apart without one.
			String s = charset.equals("UTF-32BE") ? "\uFEFF" + t : t; // the byte order mark tells the encoding
			// The openfilesave reply is the stored file's name under WEB-INF/tempdir.
			String name = upload("o.txt", s.getBytes(charset), "uploadtype=openfilesave&savefileext=txt");
			File f = new File(web, "WEB-INF/tempdir/" + name);
			assertTrue(name, f.isFile());
			assertEquals(t, get("uploadtype=openfile&savefilepath=" + enc(name)));
			// Polls for up to about two seconds, since removal happens only once the reply is
			// finished.
			for (int i = 0; i < 100 && f.exists(); i++) Thread.sleep(20); // deleted after the reply ends
			assertFalse(f.exists());
		}
	}

	@Test
	public void proxyServerImageUrl() throws Exception {
		// A * in the proxy image URL comes back as ?.
		assertEquals("a?b", get("proxy_server_image_url=a*b"));
	}

	@Test
	public void gzipScript() throws Exception {
		// path is relative to /handler, so ../js/editor.js is the script in the web root.
		String g = "/handler/gzip?path=../js/editor.js";
		HttpURLConnection c = open(g, null, null, "Accept-Encoding", "gzip");
		assertEquals("gzip", c.getHeaderField("Content-Encoding"));
		assertEquals(JS, gunzip(body(c)));
		// With useCache and ver, the compressed copy is kept under handler/cache with ver in its
		// name.
		File cache = new File(web, "handler/cache/editor_core.gzip-7.gz");
		assertEquals(JS, gunzip(body(open(g + "&useCache=true&ver=7", null, null, "Accept-Encoding", "gzip"))));
		assertEquals(JS, gunzip(Files.readAllBytes(cache.toPath())));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(o)) {
			z.write("cached".getBytes());
		}
		// Overwriting the cached file shows that the next reply is served from it and not
		// recompressed.
		write(cache, o.toByteArray());
		assertEquals("cached", gunzip(body(open(g + "&useCache=true&ver=7", null, null, "Accept-Encoding", "gzip"))));
		// Without Accept-Encoding gzip the script comes back uncompressed, with a UTF-8 BOM.
		assertArrayEquals(bom(JS), body(open(g, null, null)));
	}

	@Test
	public void gzipFetchesMissingScriptFromReferer() throws Exception {
		File cache = new File(web, "handler/cache");
		// the page's own address may not be reachable from the server: the script comes from this server
		String g = "/handler/gzip?path=../remote/r.js&ver=", ref = "http://localhost:1/site/page/editor.html";
		// The cache is cleared before each request so the script has to be fetched again.
		rm(cache);
		// r.js is missing from the web root and exists only under /site, which matches the
		// referer's path.
		assertArrayEquals(bom(REMOTE), body(open(g + "1", null, null, "Referer", ref)));
		rm(cache);
		assertEquals(REMOTE, gunzip(body(open(g + "2", null, null, "Referer", ref, "Accept-Encoding", "gzip"))));
		// A gzip request with ver also stores the fetched script uncompressed as
		// editor_core-<ver>.js.
		assertEquals(REMOTE, new String(Files.readAllBytes(new File(cache, "editor_core-2.js").toPath()), "UTF-8"));
		for (int i = 0; i < 2; i++) // a failed fetch leaves no empty script behind
			assertEquals(500, open("/handler/gzip?path=../remote/none.js&ver=3", null, null, "Referer", ref).getResponseCode());
	}
}
