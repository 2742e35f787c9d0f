/*
 * Builds diagnostic text about the bundled sheet libraries and the POI and XMLBeans jars the JVM
 * actually loaded. getVersion joins two parts. The first is a fixed banner followed by one
 * manifest block per probe class, produced by getJarInfo. The second lists jar paths taken from
 * class-resource URLs. getPOIVersionD reads the POI core jar's manifest once and keeps a
 * major.minor number in a static cache.
 */
package com.calnelin.ibsheet.util;

import java.io.File;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.xmlbeans.XmlBeans;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbookPr;

/**
 * IBSheet Version 반환 class
 *
 */
public final class Version {

	private static final String jar_version_ = "ibsheet7-2.1.0";
	private static final String sheet_version_ = "IBSheet(H) 7.0.13.61-20160812-16-M~";
	private static final String chart_version_ = "IBCahrt(H) 7.0.0.0-20130808-15~";
	private static final String delim_ = "********************************************************************************\n";
	/**
	 * The banner is assembled once, when the class initialises: a delimiter, three "# " lines and
	 * a closing delimiter.
	 */
	private static final String version_ =
			delim_
			+ "# "+jar_version_+"\n"
			+ "# "+sheet_version_+"\n"
			+ "# "+chart_version_+"\n"
			+ delim_
			;


	/**
	 * The output runs in this order: banner, per-class manifest blocks, then the two POI jar
	 * paths.
	 */
	public static String getVersion() throws Exception{
		return getJarVersion()+getPOIVersion();
	}
	/**
	 * Returns the jar_version_ identifier, not the sheet_version_ text.
	 */
	public static String getSheetVersion() throws Exception{
		return jar_version_;
	}

	public static void main(String[] arg) throws Exception{
	}

	public static String getPOIVersion() throws Exception {
		String ret = "";
		ClassLoader classloader;
		URL res;
		String path;
		Class classDoc;

		//poi jar
		classloader = POIFSFileSystem.class.getClassLoader();
		// For a class inside a jar, the path looks like "file:/lib/poi.jar!/org/apache/poi/...".
		// Cutting just after ".jar" leaves "file:/lib/poi.jar".
		res = classloader.getResource("org/apache/poi/poifs/filesystem/POIFSFileSystem.class");
		path = res.getPath();
		// When there is no ".jar", such as a class loaded from a directory, the full path is kept.
		if(path.indexOf(".jar") > -1) path = path.substring(0,path.indexOf(".jar")+4);
		ret += "POI Core Library "+ path;

		//poi-ooxml jar
		try{
			// Tries the older package location first and falls back to the ooxml subpackage used
			// by newer POI layouts.
			classDoc = Class.forName("org.apache.poi.POIXMLDocument");
			classloader = classDoc.getClassLoader();
			res = classloader.getResource("org/apache/poi/POIXMLDocument.class");
		}catch(Exception e){
			classDoc = Class.forName("org.apache.poi.ooxml.POIXMLDocument");
			classloader = classDoc.getClassLoader();
			res = classloader.getResource("org/apache/poi/ooxml/POIXMLDocument.class");
		}

		path = res.getPath();
		if(path.indexOf(".jar") > -1) path = path.substring(0,path.indexOf(".jar")+4);
		ret += "\nPOI OOXML Library "+ path;

		return ret;
	}

	public static String getJarVersion() throws Exception {
		StringBuilder sb = new StringBuilder();
		String requiredVersion = "";
		Class classDoc = null;

		// These required-version texts are only printed; nothing compares them with the real
		// manifest versions.
		requiredVersion = "POI 3.8 beta3 or later";
		sb.append(
				Version.getJarInfo(requiredVersion, Workbook.class)
				);

		requiredVersion = "POI 3.8 beta3 or later";
		classDoc = null;
		try{
			classDoc = Class.forName("org.apache.poi.POIXMLDocument");
		}catch(ClassNotFoundException e){
			classDoc = Class.forName("org.apache.poi.ooxml.POIXMLDocument");
		}
		sb.append(
				Version.getJarInfo(requiredVersion, classDoc)
				);

		requiredVersion = "POI 3.8 beta3 or later";
		sb.append(
				Version.getJarInfo(requiredVersion, CTWorkbookPr.class)
				);
		requiredVersion = "POI 3.8 beta3 or later";
		sb.append(
				Version.getJarInfo(requiredVersion, CTWorkbook.class)
				);
		requiredVersion = "XMLBeans 2.3.0 or later";
		sb.append(
				Version.getJarInfo(requiredVersion, XmlBeans.class)
				);

		return   version_+ sb.toString() ;

	}

	private static String getJarInfo(String requiredVersion, Class classInfo) throws Exception {
		// The class's code-source location is opened as a jar so that its manifest main attributes
		// can be read.
		String jarPath = classInfo.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		JarFile jarFile = new JarFile(new File(jarPath));
		Manifest manifest = jarFile.getManifest();
		Attributes attributes = manifest.getMainAttributes();
		String jar_version = attributes.getValue("Implementation-Version");
		String jar_title = attributes.getValue("Implementation-Title");
		jarFile.close();

		StringBuilder sb = new StringBuilder();
		// A missing attribute becomes an empty string, so the output never shows "null".
		jar_version = jar_version==null?"":jar_version;
		jar_title = jar_title==null?"":jar_title;
		sb.append("Class Info  : " + classInfo.getName() + "\n");
		sb.append("jar path    : " + jarPath + "\n");
		sb.append("jar Version : " + jar_title +" "+ jar_version + "\n" );
		// Passing an empty requiredVersion leaves out the "Required Version" line.
		if(!requiredVersion.equals(""))
			sb.append("Required Version : " + requiredVersion + "\n");


		sb.append(delim_);
		return sb.toString();
	}

	/**
	 * Cache states: 0.0 means not yet computed and -1.0 means the lookup failed. A failure is
	 * cached too, because -1.0 is not 0.0.
	 */
	private static double poiVersion = 0.0;

	public static double getPOIVersionD() throws Exception{
		if(poiVersion!=0.0) return poiVersion;
		try{
			Class classInfo = Class.forName("org.apache.poi.poifs.filesystem.POIFSFileSystem");
			String jarPath = classInfo.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			JarFile jarFile = new JarFile(new File(jarPath));
			Manifest manifest = jarFile.getManifest();
			Attributes attributes = manifest.getMainAttributes();
			String jar_version = attributes.getValue("Implementation-Version");
			jarFile.close();
			String _p = jar_version;
			// only the digits of the minor version count, e.g. 3.10.1 and 3.10-FINAL give 3.10; a
			// single-digit minor version is zero-padded so that e.g. 3.9 < 3.10 compares correctly
			String _minor = _p.split("[.]")[1].replaceAll("[^0-9].*", "");
			_p = _p.split("[.]")[0] +"."+(_minor.length()==1 ? "0" : "")+_minor ;
			// Example: "5.2.3" gives the minor part "2", padded to "02", so "5.02d" parses to
			// 5.02. The trailing "d" is accepted as a double suffix.
			poiVersion = Double.parseDouble(_p+"d");
		}catch(Exception ex){
			// Any failure ends here, such as no Implementation-Version, no minor part or a parse
			// error.
			poiVersion = -1.0;
		}
		return poiVersion;
	}

}
