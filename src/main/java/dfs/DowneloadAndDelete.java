/*
 * Streams one file from the auto-delete temp directory to the client and then deletes it. Both the
 * stored path and the download name arrive as encrypted request parameters that are decrypted with
 * pwd. The response is typed from the name's extension and sent as an attachment, and GET is
 * handled the same as POST.
 */
package dfs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.FF;

import webApp.App;

/**
 * @Summary 下载文件，下载后就从服务器删除。
 *  
 *
 */

@WebServlet(name = "deleteAfterDownloaded", urlPatterns = "/deleteAfterDownloaded")
public class DowneloadAndDelete extends HttpServlet{
	/**
	 * Key passed to FF.decryptString for both parameters; the links that reach this servlet must
	 * be encrypted with the same value.
	 */
	public static String pwd = "download";

	@Override
	protected long getLastModified(HttpServletRequest req) {
		// Returning -1 tells the container the modification time is unknown, so no Last-Modified
		// or conditional 304 handling applies.
		return -1;
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse res)
			throws ServletException, IOException {   
			    	  
	  // Must run before any parameter is read so the values are decoded as UTF-8.
	  req.setCharacterEncoding("UTF-8");
	  
      //所有响应都支持CORS
	  res.setHeader("Access-Control-Allow-Origin", "*");
		res.setHeader("Access-Control-Allow-Methods", "*");
		res.setHeader("Access-Control-Max-Age", "36000"); //max_time
		res.setHeader("Access-Control-Allow-Headers", "*");
		res.setHeader("Access-Control-Allow-Credentials", "false");
		
			
      //========================= 解密部分 =========================
		String fileName = FF.decryptString(FF.getStringFromRequest(req,"filename",""),pwd);
		String sourceFileName = FF.decryptString(FF.getStringFromRequest(req,"sourcename",""),pwd);
		// Only files under this directory may be served; the path check below compares against it.
		String tempPath = App.FileRoot + "/FileServer/autoDeleteAfterOneHour/";
		
		//取得文件扩展名
		String extName = ".pdf";
		// No dot, or a dot at index 0, keeps the .pdf default; for example 'report.docx' yields
		// '.docx'.
		int dotIndex = fileName.lastIndexOf(".");
		if(dotIndex>0){
			extName = fileName.substring(dotIndex);
		}
		//取得文件MIME类型
		String mimeType = req.getSession().getServletContext().getMimeType(extName); //取得文件类型
		if(mimeType==null)mimeType="";
		if(mimeType.isEmpty())mimeType="APPLICATION/OCTET-STREAM";
		
		res.setContentType(mimeType); //设置媒体类型
		// The name is URL-encoded so non-ASCII characters survive in the header; URLEncoder turns
		// spaces into '+'.
		fileName = URLEncoder.encode(fileName, "UTF-8");       
		res.setHeader("Content-Disposition", "attachment; filename=\""+fileName+"\""); //设置 http 响应头

		//开始读取文件，并输出
		FF.log("开始下载文件" + sourceFileName);
		try{
			try(BufferedInputStream bis = new BufferedInputStream(Files.newInputStream( Paths.get(sourceFileName) ))){
				try(BufferedOutputStream bos = new BufferedOutputStream(res.getOutputStream())){
					int bufferSize = 32768;
					byte[] buffer = new byte[bufferSize];
					int bytesRead = 0;
					// 规范化路径后再检查，防止用 ".." 跳出目录
					if(!sourceFileName.startsWith(tempPath)
							|| !Paths.get(sourceFileName).normalize().startsWith(Paths.get(tempPath).normalize())){
						throw new Exception("非法访问除 autoDeleteAfterOneHour 目录之外的文件");
					}
					// Copies in 32 KB chunks until the end of the stream.
					while( (bytesRead=bis.read(buffer)) > 0 ){
						bos.write(buffer, 0, bytesRead);
					}
					bis.close();
					bos.flush(); 
					bos.close();
					// The file is deleted only after it was fully written and flushed; an
					// exception before this point leaves it on disk.
					FF.log("下载文件完成");
					
					//删除文件
					FF.deleteFile(sourceFileName);		
				}
			}
		}catch(Exception e){
			// Errors are only logged; headers may already be sent, so the client can get a
			// truncated or empty body.
			FF.log("下载异常：" + e.getMessage());
		}
	}  
}
