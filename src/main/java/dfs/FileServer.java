/*
 * Serves stored files over HTTP. Each request names an object on one of several configured storage
 * servers, passes access checks, and has the object fetched to a local file. That file may then be
 * decrypted, watermarked or converted before being streamed back. Per-server behaviour (login
 * requirement, IP whitelist, permission script, watermark flags, encryption key) is read from
 * CacheConfig under a path ending in serverIndex. For GET requests, HttpServlet.service calls
 * getLastModified before doGet on the same thread; that method may run the permission script and
 * park the parsed result in a ThreadLocal, which doPost then reads and clears.
 */
package dfs;

import app.User;

import config.CacheConfig;

import gdi.ImageWaterMark;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import org.json.JSONArray;
import org.json.JSONObject;

import pdf.PdfUtil;

import util.AppCache;
import util.BuildParamFromRequest;
import util.FF;
import util.IMG_addstamp;
import util.PdfWaterMark;

import webApp.App;

/**
 * Mapped to /fileServer; GET is forwarded to doPost, so both methods share one handler.
 */
@WebServlet(name = "fileServer", urlPatterns = {"/fileServer",})
public class FileServer extends HttpServlet {

    // Written as the whole response body when login is required; checkDownloadFileValid compares a
    // saved file's content with this exact text, so changing it changes what that check detects.
    public static String ERR_MUST_LOGIN = "必须先登录才能访问";

    static IFileServer ifs = null;

    // The returned IFileServer is used here for three things: local path lookup, download, and
    // deleting one-time objects.
    public static IFileServer getInstance(int serverIndex) {
        return UploadFile.getInstance(serverIndex);  //根据 serverIndex 取对应的文件服务
    }

    // Carries the permission result parsed in getLastModified over to doPost on the same request
    // thread. It is set only when the script returned a non-null value, and doPost removes it
    // whenever a permission script is configured.
    private static ThreadLocal<JSONObject> localVar = new ThreadLocal<>();


    // Returns the permission script for serverIndex, or "" when enabledonserver is false or the
    // script is blank; callers treat "" as no script check. Example: a script configured but
    // enabledonserver false gives "".
    private static String getRrightFunction(int serverIndex) {
        String rightFunction = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/scriptcodeonserver", "");
        if (!CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/enabledonserver", false) || rightFunction.isEmpty()) {
            rightFunction = "";
        }
        return rightFunction;
    }

    // Defaults to true, so PDFs are watermarked unless configured off; while true, getLastModified
    // also refuses caching for .pdf names.
    public static boolean pdfNeedAutoAddWatermark(int serverIndex) {
        boolean b = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/pdfautoaddwatermark", true);
        return b;
    }

    // Defaults to true, so images get the script-driven watermark in doPost unless configured off.
    public static boolean imgNeedAutoAddWatermark(int serverIndex) {
        boolean b = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/imgautoaddwatermark", true);
        return b;
    }

    // Key handed to FileCryptoUtil.decryptedFile; defaults to "" when not configured.
    public static String getFileEncryptKey(int serverIndex) {
        return CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/fileEncryptPwd", "");
    }

    // Defaults to false; when true, doPost decrypts every downloaded file into a temp copy before
    // output.
    public static boolean isFileNeedEncrypt(int serverIndex) {
        boolean b = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/needEncrypt", false);
        return b;
    }




    // True only when neednotlogin is configured true; otherwise anonymous access needs a
    // whitelisted IP or a matching sign.
    private static boolean neednotLogin(int serverIndex) {
        if (CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/neednotlogin", false)) {
            return true;
        }
        return false;
    }

    // The returned string is interpreted by FF.ipInWhitelist; its format is defined there.
    public static String getIPWhiteList(int serverIndex) {
        return CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/ipwhitelist", "");
    }

    // Splits on both '/' and '\' and reports whether any segment is exactly "." or "..". Example:
    // "a/../b" gives segments a, .., b and returns true; "a..b/c" returns false; "" yields one
    // empty segment and returns false.
    private static boolean hasRelativeSegment(String objectName) {
        for (String part : objectName.split("[/\\\\]")) {
            if (part.equals("..") || part.equals(".")) {
                return true;
            }
        }
        return false;
    }



    // Returning -1 makes the container always run doGet; a real timestamp lets it answer
    // If-Modified-Since with 304 and skip doGet entirely. So every case where output depends on
    // the user or is rewritten by the server must return -1 before the final file check.
    @Override
    protected long getLastModified(HttpServletRequest req) {
        int serverIndex = FF.getIntFromRequest(req, "serverIndex", 1);

        if (neednotLogin(serverIndex) == false) return -1;  //需要登录时不使用缓存


        String objectName = FF.getStringFromRequest(req, "objectName", "");
        if (hasRelativeSegment(objectName)) {
            return -1;
        }
        // The extension comes from the last dot and defaults to ".pdf" when there is no dot or the
        // dot is the first character. Example: "a/b.png" gives ".png", while "readme" and ".env"
        // both give ".pdf".
        String fileName = FF.getStringFromRequest(req, "fileName", objectName);
        String extName = ".pdf";
        int p = fileName.lastIndexOf(".");
        if (p > 0) {
            extName = fileName.substring(p);
        }

        if (objectName.startsWith("网盘根目录")) {//个人网盘只允许本人访问
            User user = User.getUserFromRequest(req);
            // The second path segment is taken as the owner. Example: "网盘根目录/u1/x.txt" gives t[1]
            // = "u1".
            String[] t = objectName.split("/");
            String userName = t[1];
            if (!userName.equals(user.getName())) {
                return -1;
            }
        }

        if (extName.equalsIgnoreCase(".pdf")
                && pdfNeedAutoAddWatermark(serverIndex)
        ) {
            return -1;//pdf 服务器要处理水印
        }

        // The permit is stored in localVar before success is tested, so doPost can reuse it
        // without running the script again. Any exception from building parameters, running the
        // script or parsing its JSON is caught, and the method goes on to the later checks.
        String rightFunction = getRrightFunction(serverIndex);
        if (!rightFunction.isEmpty()) {
            try {
                JSONObject queryParam = BuildParamFromRequest.buildParam(req, null);
                Object obj = FF.runScript(rightFunction, queryParam, req, null);
                if (obj != null) {
                    String t = obj.toString();
                    JSONObject permit = new JSONObject(t);
                    localVar.set(permit);//临时保存

                    boolean success = permit.getBoolean("success");
                    if (success == false) {
                        return -1;
                    }
                }
            } catch (Exception e) {

            }
        }


        // Forced-watermark output is stamped per user and time, so it is never cacheable.
        if (FF.getStringFromRequest(req, "imageForceWatermark", "").equalsIgnoreCase("true")) {
            return -1;//强制水印时由服务器输出
        }

        // Only looks up where the object would be downloaded locally and does not fetch it; if
        // that file is not there yet, caching is refused.
        IFileServer fileServer = getInstance(serverIndex);
        String file = fileServer.getDownloadToLocalFileName(objectName);


        File f = new File(file);
        if (f.exists()) {
            return f.lastModified();//返回文件的最后修改时间，客户端据此使用本地缓存
        }
        return -1;//表示不缓存（或者如果没有这个文件，也要返回，防止后续的下载出错）
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {

        // The CORS headers accept any origin, method and header without credentials; 36000 seconds
        // lets browsers reuse the preflight answer for ten hours.
        req.setCharacterEncoding("UTF-8");
        res.setHeader("Access-Control-Allow-Origin", "*"); //跨域
        res.setHeader("Access-Control-Allow-Methods", "*");
        res.setHeader("Access-Control-Max-Age", "36000");
        res.setHeader("Access-Control-Allow-Headers", "*");
        res.setHeader("Access-Control-Allow-Credentials", "false");

        String bucketName = FF.getStringFromRequest(req, "bucketName", "");
        String objectName = FF.getStringFromRequest(req, "objectName", "");
        User user = User.getUserFromRequest(req);

        String fileName = FF.getStringFromRequest(req, "fileName", objectName);

        int serverIndex = FF.getIntFromRequest(req, "serverIndex", 1);


        String viewAs = FF.getStringFromRequest(req, "viewas", "svg");//dwg viewas svg or pdf
        // Names the conversion cache files, so the same bucket, object and server always map to
        // the same cached PDF or SVG. Example: bucket "", object "x.dwg", server 1 hashes
        // "-x.dwg-1".
        String key = FF.MD5(bucketName + "-" + objectName + "-" + serverIndex);

        String sign = FF.getStringFromRequest(req, "sign", "");
        // A request whose sign equals the encryption of "serverIndex.objectName" skips login,
        // permission and watermark handling. Example: server 2 and object "a/b.pdf" encrypt the
        // string "2.a/b.pdf".
        String sign0 = FF.encryptString(serverIndex + "." + objectName, "SIGN_KEY_PLACEHOLDER");
        FF.log("objectName=" + objectName);

        String action = FF.getStringFromRequest(req, "action", "");
        String skipWatermarkTokenName = FF.getStringFromRequest(req, "skipWatermarkTokenName", ""); //与后台缓存的 token 一致时跳过水印
        String skipWatermarkToken = FF.getStringFromRequest(req, "skipWatermarkToken", "");

        boolean skipWatermark = false;
        // skipWatermark becomes true only when both parameters are non-empty and the token matches
        // the AppCache entry "token:" + name.
        if (!skipWatermarkTokenName.isEmpty() && !skipWatermarkToken.isEmpty()) {
            skipWatermark = AppCache.getCache("token:" + skipWatermarkTokenName, "").equals(skipWatermarkToken);
        }
        if(skipWatermark){
            FF.log("水印强制忽略");
        }

        // Every refusal is written into this same stream as plain text and the method returns, so
        // the client sees an error message as the body, not an error status. The text/html type
        // set here is replaced by the file's MIME type once output starts.
        try (BufferedOutputStream bos = new BufferedOutputStream(res.getOutputStream())) {
            res.setContentType("text/html;charset = UTF-8");// 指定返回类型
            res.setCharacterEncoding("UTF-8");

            // Relative segments are rejected before any storage access, so objectName cannot step
            // outside its directory.
            if (hasRelativeSegment(objectName)) {
                String err = "禁止访问";
                FF.log(err + "：" + objectName);
                bos.write(err.getBytes("UTF-8"));
                return;
            }

            if (objectName.startsWith("网盘根目录")) {//个人网盘只允许本人或管理员访问
                String[] t = objectName.split("/");
                String userName = t[1];
                // Access is allowed to the owner named in the path or to a system user; everyone
                // else gets the refusal text.
                if (!userName.equals(user.getName()) && !user.isSysUser()) {
                    String err = "禁止访问他人网盘中的文件（管理员除外)";
                    FF.log(err);
                    bos.write(err.getBytes("UTF-8"));
                    return;
                }
            }


            // The login and permission checks run only when sign does not match.
            if (!sign.equals(sign0)) {
                FF.log("下载文件前的权限校验");
                //未认证先认证--------------------------------------------------------------------------
                if (neednotLogin(serverIndex) == false && user.getId() < 0) {
                    String thisIP = FF.getClientIpAddr(req);
                    String appwhiteip = getIPWhiteList(serverIndex);
                    if (FF.ipInWhitelist(thisIP, appwhiteip)) {  //白名单中的 IP 可免登录
                        FF.log("来自:" + thisIP + " 的访问(未登录，但在白名单上) ");
                    } else {

                        FF.log("queryString= " + req.getQueryString() + "  来自:" + thisIP + " 的访问(未登录，且不在白名单上)。必须先登录才能访问");
                        String err = ERR_MUST_LOGIN;
                        bos.write(err.getBytes("UTF-8"));
                        return;
                    }
                }


                //再查询权限----------------------------------------------------------------------------------

                String rightFunction = getRrightFunction(serverIndex);
                if (!rightFunction.isEmpty()) {
                    // Removing the value straight away keeps a pooled thread from handing this
                    // permit to a later request.
                    JSONObject permit = localVar.get();
                    localVar.remove();
                    if (permit == null) {//防止步骤 getLastModified 中已经执行了
                        JSONObject queryParam = BuildParamFromRequest.buildParam(req, null);
                        Object obj = FF.runScript(rightFunction, queryParam, req, res);
                        if (obj != null) {
                            String t = obj.toString();

                            permit = new JSONObject(t);
                        }
                    }


                    // When the permit's success flag is false, its message, or a default refusal,
                    // becomes the response body.
                    boolean success = permit.getBoolean("success");
                    if (success == false) {
                        String err = permit.getString("message", "禁止访问");
                        FF.log(err);
                        bos.write(err.getBytes("UTF-8"));
                        return;
                    }
                }
            } else {
                FF.log("服务端脚本直接下载，忽略水印");
                skipWatermark=true;
            }
            //下载文件----------------------------------------------------------------------------------
            IFileServer fileServer = getInstance(serverIndex);
            String file = "";
            try {
                file = fileServer.download(objectName);
            } catch (Exception e) {
                String err = e.getMessage();
                bos.write(err.getBytes("UTF-8"));
                return;
            }


            //加密文件解密----------------------------------------------------------------------------
            FF.MkDirs(App.FileRoot + "/FileServer/autoDeleteAfterOneHour");
            if (isFileNeedEncrypt(serverIndex)) {
                String fkey = getFileEncryptKey(serverIndex);
                String[] s = FF.splitFileName(file);
                // The decrypted copy gets a fresh long ID plus the original extension from s[2].
                // If decryption fails, the exception is caught and file keeps the original path.
                String tempFileNameEncrypted = App.FileRoot + "/FileServer/autoDeleteAfterOneHour/" + DataStoreFactory.newLongID2String() + "." + s[2];
                try (FileInputStream fis = new FileInputStream(file);
                     FileOutputStream fos = new FileOutputStream(tempFileNameEncrypted);) {
                    FileCryptoUtil.decryptedFile(fis, fos, fkey);

                    fis.close();
                    fos.close();
                    file = tempFileNameEncrypted;
                } catch (Exception e) {

                }
            }





            //输出文件

            String extName = ".pdf";
            // Same extension rule as getLastModified, but taken from fileName, which defaults to
            // objectName.
            int p = fileName.lastIndexOf(".");
            if (p > 0) {
                extName = fileName.substring(p);
            }

            // Looks up the MIME type from the extension; a null or empty result falls back to a
            // generic binary stream type.
            String mimeType = req.getSession().getServletContext().getMimeType(extName); // 获取文件的MIME类型;
            if (mimeType == null) {
                mimeType = "";//防止下面的mimeType.isEmpty() 发生空指针异常
            }
            if (mimeType.isEmpty()) {
                mimeType = "APPLICATION/OCTET-STREAM";
            }

            if (action.equals("view")){//注意文件有可能不是图片，不是pdf
                // For a view of office, PDF, DWG or SVG files without a viewer parameter, the
                // response redirects to a viewer page. DWG and SVG always go to viewSVG; the other
                // types go to the pdf.js viewer only when viewByPDFjs is configured true, and
                // otherwise fall through to inline output.
                if(extName.equalsIgnoreCase(".xlsx")||extName.equalsIgnoreCase(".xls")||extName.equalsIgnoreCase(".docx")||extName.equalsIgnoreCase(".doc")||extName.equalsIgnoreCase(".pdf")||extName.equalsIgnoreCase(".dwg")||extName.equalsIgnoreCase(".svg")){
                    String viewer=FF.getStringFromRequest(req,"viewer","");

                    if(viewer.isEmpty()){
                        String viewerPage="";
                        if(extName.equalsIgnoreCase(".dwg")||extName.equalsIgnoreCase(".svg")){
                            viewerPage="viewSVG";
                        }else{
                            boolean viewByPDFjs= CacheConfig.get("/文件服务/文件服务器."+serverIndex+"/viewByPDFjs", false);
                            if(viewByPDFjs){
                                viewerPage="pdf.js/web/viewPDF";
                            }
                        }
                        if(!viewerPage.isEmpty() ){
                            String homneURL=FF.getHomeURL(req);

                            String url = req.getRequestURL().toString(); // 获取当前请求的 URL
                            String qs = req.getQueryString(); // 获取当前请求的查询字符串

                            // Marks the viewer's own fetch with viewer=raw so it is served
                            // directly rather than redirected again. Example:
                            // "objectName=a.pdf&action=view" becomes
                            // "objectName=a.pdf&action=view&viewer=raw", and the full URL is
                            // Base32-encoded into the url parameter.
                            qs=FF.replaceAll(qs,"&viewer=","&viewer=raw");
                            if(qs.indexOf("&viewer=")<0){
                                qs=qs+"&viewer=raw";
                            }

                            String newURL=homneURL+"/"+viewerPage+"?url="+Base32Coder.encode(url+"?"+qs);

                            res.sendRedirect(newURL);
                            return;
                        }
                    }
                }
            }


            // Converted views send PDF or SVG, so the content type must describe the converted
            // output, not the source file.
            if (action.equals("view") && (extName.equalsIgnoreCase(".xlsx") || extName.equalsIgnoreCase(".xls"))) {
                mimeType = req.getSession().getServletContext().getMimeType(".pdf"); // 最终输出的是pdf
            }
            if (action.equals("view") && (extName.equalsIgnoreCase(".docx") || extName.equalsIgnoreCase(".doc"))) {
                mimeType = req.getSession().getServletContext().getMimeType(".pdf"); // 最终输出的是pdf
            }

            if (action.equals("view") && extName.equalsIgnoreCase(".dwg")) {
                if (viewAs.equalsIgnoreCase("pdf")) {
                    mimeType = req.getSession().getServletContext().getMimeType(".pdf"); // 最终输出的是pdf
                } else {
                    mimeType = req.getSession().getServletContext().getMimeType(".svg"); // 最终输出的是svg
                }

            }

            res.setContentType(mimeType);

            // URL-encodes the name so non-ASCII names survive the header; spaces become "+".
            fileName = URLEncoder.encode(fileName, "UTF-8"); // 解决中文乱码问题
            // Downloads are sent as attachments; everything else is inline. Office views get
            // ".pdf" appended to the name, and DWG views get "." + viewAs, which overrides the
            // header set just before. Example: "plan.dwg" viewed as svg becomes "plan.dwg.svg".
            if (action.equals("download")) {
                res.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            } else {
                // 注意最终输出的是pdf
                if (action.equals("view") && (extName.equalsIgnoreCase(".xlsx") || extName.equalsIgnoreCase(".xls") || extName.equalsIgnoreCase(".docx") || extName.equalsIgnoreCase(".doc"))) {
                    res.setHeader("Content-Disposition", "inline; filename=\"" + fileName + ".pdf\"");
                } else {
                    res.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "\"");
                }

                if (action.equals("view") && extName.equalsIgnoreCase(".dwg")) {
                    res.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "." + viewAs + "\"");
                }

            }



            // Runs whether or not needEncrypt is set and works the same way as the earlier
            // decryption step, so a file FileCryptoUtil still reports as encrypted is decrypted
            // into another temp copy.
            if(FileCryptoUtil.fileIsEncrypted(file)){
                //已加密的文件先解密
                String fkey = getFileEncryptKey(serverIndex);
                String[] s = FF.splitFileName(file);
                String tempFileNameEncrypted = App.FileRoot + "/FileServer/autoDeleteAfterOneHour/" + DataStoreFactory.newLongID2String() + "." + s[2];
                try (FileInputStream fis = new FileInputStream(file);
                     FileOutputStream fos = new FileOutputStream(tempFileNameEncrypted);) {
                    FileCryptoUtil.decryptedFile(fis, fos, fkey);

                    fis.close();
                    fos.close();
                    file = tempFileNameEncrypted;
                } catch (Exception e) {

                }
            }


            FF.log("开始下载文件" + file);
            //自动加水印
            if (isImage(extName) && !skipWatermark && imgNeedAutoAddWatermark(serverIndex)) {
                String tempPath = App.FileRoot + "/FileServer/autoDeleteAfterOneHour";
                FF.MkDirs(tempPath);
                String tempFile = tempPath + "/" + DataStoreFactory.newGUID() + extName;
                String info = "";

                String script = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/imgscriptcodeonserver", "");

                JSONObject queryParam = BuildParamFromRequest.buildParam(req, null);

                Object sv = FF.runScript(script, queryParam, req, res);
                if (sv != null && sv.toString().equalsIgnoreCase("null") == false) {
                    info = sv.toString();
                }

                // The script's text is parsed as one JSON object. A non-empty object becomes the
                // only entry of the watermark array; "{}" means no watermark. If ImageWaterMark
                // does not produce its output file, the unmarked file is served.
                Object v = new JSONObject(info);
                JSONArray watermarkArray = null;
                if (v != null && v instanceof JSONObject) {
                    if (((JSONObject) v).length() > 0) {
                        watermarkArray = new JSONArray();
                        watermarkArray.put(v);
                    }
                }
                if (watermarkArray != null) {
                    String tempFileName3 = tempPath + "/" + DataStoreFactory.newGUID() + extName;
                    FF.log("打水印：" + tempFileName3);
                    ImageWaterMark.addWaterMark(file, tempFileName3, watermarkArray);
                    if (FF.fileExists(tempFileName3)) {
                        file = tempFileName3;
                    }
                }else{
                    FF.log("水印配置返回结果：无需加水印");
                }
            }

            if (extName.equalsIgnoreCase(".pdf")) {//加水印后再输出流    ---------------------pdf文件处理-------------------------
                if (!skipWatermark && pdfNeedAutoAddWatermark(serverIndex)) {
                    FF.log("加水印");
                    String tempPath = App.FileRoot + "/FileServer/autoDeleteAfterOneHour";
                    FF.MkDirs(tempPath);
                    String tempFile = tempPath + "/" + DataStoreFactory.newGUID() + ".pdf";

                    // The default watermark text is the user's display name plus the current date
                    // and time; a script result other than null or "null" replaces it.
                    String info = user.getShowName() + " " + FF.get_yyyyMMdd_HHmm_FormatedDate(new Date());//默认的水印内容

                    String script = CacheConfig.get("/文件服务/文件服务器." + serverIndex + "/pdfscriptcodeonserver", "");

                    JSONObject queryParam = BuildParamFromRequest.buildParam(req, null);

                    Object v = FF.runScript(script, queryParam, req, res);
                    if (v != null && v.toString().equalsIgnoreCase("null") == false) {
                        info = v.toString();
                    }

                    PdfWaterMark.addWaterMark(file, tempFile, 0, info);

                    file = tempFile;
                }else{
                    FF.log("无需加水印");
                }
            }

            // The forced stamp ignores skipWatermark and covers only jpg, jpeg and png. It runs
            // after the automatic image watermark, so such an image can carry both.
            if (FF.getStringFromRequest(req, "imageForceWatermark", "").equalsIgnoreCase("true")
                    && (extName.equalsIgnoreCase(".jpg")
                    || extName.equalsIgnoreCase(".jpeg")
                    || extName.equalsIgnoreCase(".png")
            )
            ) {//---------------------图片文件处理-------------------------
                String tempPath = App.FileRoot + "/FileServer/autoDeleteAfterOneHour";
                FF.MkDirs(tempPath);
                String tempFile = tempPath + "/" + DataStoreFactory.newGUID() + extName;

                String info = User.getUserFromRequest(req).getShowName() + " " + FF.get_yyyyMMdd_HHmm_FormatedDate(new Date());
                IMG_addstamp.addStamp(file, info, tempPath, tempFile);

                file = tempFile;
            }


            // Conversions take the already processed file as input and write to key-named cache
            // files. Excel and Word are converted again on every view, overwriting the cache file.
            if (action.equals("view") && (extName.equalsIgnoreCase(".xlsx") || extName.equalsIgnoreCase(".xls"))) {
                String tempPath = App.FileRoot + "/FileServer/excel_cache";
                FF.MkDirs(tempPath);
                String tempFile = tempPath + "/" + key + ".pdf";

                PdfUtil.excel2pdf(file, tempFile);
                file = tempFile;
            }

            if (action.equals("view") && (extName.equalsIgnoreCase(".docx") || extName.equalsIgnoreCase(".doc"))) {
                String tempPath = App.FileRoot + "/FileServer/word_cache";
                FF.MkDirs(tempPath);
                String tempFile = tempPath + "/" + key + ".pdf";

                PdfUtil.word2pdf(file, tempFile);
                file = tempFile;
            }

            if (action.equals("view") && extName.equalsIgnoreCase(".dwg")) {
                String tempPath = App.FileRoot + "/FileServer/cad_cache";
                FF.MkDirs(tempPath);
                String tempFile = tempPath + "/" + key + "." + viewAs;

                // A DWG conversion is reused when its cache file already exists, so a changed
                // source keeps its old rendering until that file is removed.
                if (!FF.fileExists(tempFile)) {
                    PdfUtil.cad2other(file, tempFile, viewAs);
                }
                file = tempFile;
            }


            // Streams in 32 KB chunks, writing only the bytes actually read. read returns -1 at
            // end of file, which ends the loop.
            try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(Paths.get(file)))) {
                int once = 1024 * 32; //指定每次读取的字节数
                byte[] buffer = new byte[once];
                int actually = 0; //实际每次读取的字节数

                while (true) {
                    actually = bis.read(buffer);
                    if (actually <= 0) {
                        break;
                    }
                    bos.write(buffer, 0, actually); //从字节数组中写入文件，这是要注意，写入的是从0到实际读取数目，而不是整个数组的长度
                }

                bis.close();

                bos.flush();// 必须
                bos.close();
                FF.log("下载文件完成");


                // Deletion from storage happens only after a complete stream, and only when
                // "deleteafterdownloaded" appears past index 0. Example:
                // "tmp/deleteafterdownloaded/x.zip" matches at index 4 and is deleted; a name
                // starting with that text is not.
                if (objectName.indexOf("deleteafterdownloaded") > 0) {
                    FF.log(objectName + "属于一次性下载文件，现在删除");
                    fileServer.delete(objectName);
                }
            } catch (Exception e) {
                FF.log(FF.exceptionMessage(e));
            }
        } catch (Exception e) {
            FF.log("下载异常：" + e.getMessage());
        }


    }


    // Catches a saved download that is really the login-required message. A file under 100 bytes
    // whose text equals ERR_MUST_LOGIN is deleted, and an exception carrying that text is thrown;
    // missing files and larger files pass.
    public static void checkDownloadFileValid(String file) throws Exception{
        File f = new File(file);
        if (f.exists() && f.length() < 100) {
            String ct = FF.readFile(file);
            if (ct.equals(FileServer.ERR_MUST_LOGIN)) {
                FF.deleteFile(file); //删除缓存
                throw new Exception(ct);
            }
        }
    }


    // Matches six image extensions, ignoring case and requiring the leading dot. Example: ".JPG"
    // is true, while "jpg" and ".webp" are false.
    public static boolean isImage(String extName) {
        if (extName.equalsIgnoreCase(".jpg")
                || extName.equalsIgnoreCase(".jpeg")
                || extName.equalsIgnoreCase(".png")
                || extName.equalsIgnoreCase(".gif")
                || extName.equalsIgnoreCase(".bmp")
                || extName.equalsIgnoreCase(".tiff")
        ) {
            return true;
        }
        return false;
    }
}
