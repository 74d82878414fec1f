/*
 * Decides once, at class load, whether file names must be re-encoded between the charset the
 * server stores them in and the one clients use. On Windows detection is skipped and both flags
 * stay false. Elsewhere it looks in a "charsetdetect" folder under App.FileRoot for a single
 * marker file and finds the charset pair that decodes its listed name to the expected name.
 * FileName4ReadWrite and FileName4Show apply that pair in opposite directions.
 */
package app;

import java.io.File;

import util.FF;

import webApp.App;

public class Encoding {
	public static String osName = System.getProperty("os.name");
	private static boolean isWindow = osName.toLowerCase().indexOf("window")>=0;
	public static String iniFile="";
	
	
	public static boolean FileNameNeedEncoding=false;
	public static String  FileNameCharsetOnServer;
	public static String FileNameCharsetForClient;
	
	public static boolean fileContentNeedEncoding=false;
	public static String readByteWithCharset="";
	
	static {
		// Runs detection before any static method can be used, so the flags are settled on first
		// access.
		init();
	}

	public static boolean isWindows() {
		return isWindow;
	}

	public static void init() {
		if(isWindow) {
			FileNameNeedEncoding = false;
			fileContentNeedEncoding=false;

			return;
		}else {
			try {
				File f=new File(App. FileRoot  + File.separator + "charsetdetect");
				if(f.exists()) {
					FF.log("自动检测文件名称是否需要编码转换");
					String files[] = f.list();
					// Detection needs exactly one file there; zero or several leave the defaults
					// (no encoding).
					if(files.length==1) {
						String[] c= {"ISO8859-1","UTF-8","GBK"};
						for(int m=0;m<c.length;m++) {
							for(int n=0;n<c.length;n++) {
								// Tries all nine pairs: re-encode the listed name with c[m],
								// decode with c[n]. For example, if ISO8859-1 then UTF-8 yields
								// the marker name, the server charset is ISO8859-1 and the client
								// charset is UTF-8.
								if(new String(files[0].getBytes(c[m]),c[n]).equals("字符集检测勿删.txt")) {
									FileNameCharsetOnServer=c[m];
									FileNameCharsetForClient=c[n];
									// A pair of identical charsets means the name already reads
									// correctly, so no conversion is needed.
									FileNameNeedEncoding = !FileNameCharsetOnServer.equals(FileNameCharsetForClient);
									break;
								}
							}
						}
					}
				}
			}catch(Exception e) {
				
			}
		
			FF.log(toStr());  
		}

		
	}

	
	public static String toStr() {
		StringBuilder sb = new StringBuilder();
		sb.append("操作系统是：")     .append(osName)            .append("\r\n<br>");
		sb.append("FileNameNeedEncoding= " ).append(FileNameNeedEncoding)   .append("\r\n<br>");
		sb.append("FileNameCharsetOnServer=" ).append(FileNameCharsetOnServer)   .append("\r\n<br>");
		sb.append("FileNameCharsetForClient=" ).append(FileNameCharsetForClient).append("\r\n<br>");
		sb.append("fileContentNeedEncoding=" ).append(fileContentNeedEncoding)  .append("\r\n<br>");
		sb.append("readByteWithCharset=" ).append(readByteWithCharset)  .append("\r\n<br>");
		return sb.toString();
	}
	

	/**
	 * Turns a client-facing name into the server form; on a conversion error it logs and returns
	 * the input unchanged.
	 */
	public static String FileName4ReadWrite(String fileName) {
		if(!FileNameNeedEncoding) return fileName;
		
		try {
				return new String(fileName.getBytes(FileNameCharsetForClient ), FileNameCharsetOnServer);
		} catch (Exception e) {
			FF.log("FileName4ReadWrite 错误"+e.getMessage());
			return fileName;
		}

	}

	
	/**
	 * Inverse of FileName4ReadWrite, for names listed from disk and shown to clients.
	 */
	public static String FileName4Show(String fileName) {
		if(!FileNameNeedEncoding) return fileName;
		try {

			return  new String(fileName.getBytes( FileNameCharsetOnServer ), FileNameCharsetForClient);
		} catch (Exception e) {
			FF.log("FileName4Show 错误"+e.getMessage());
			return fileName;
		}

	}
	
}
