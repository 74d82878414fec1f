/*
 * Walks JSP directory trees and rewrites each page so that double-quoted .css hrefs and .js srcs
 * get a version query wrapped in an ss:ver tag. checkPath recurses into subdirectories and passes
 * files ending in .jsp, in any letter case, to checkFile. checkFile reads the file as UTF-8,
 * rewrites it in memory and saves the result over the original.
 */
package util;

import java.io.File;

import org.apache.regexp.RE;

/**
 * 检查jsp页面中的css/js引用，在其后追加 ss:ver 版本标签
 */
public class CheckJSPForJSCSSVer {

	@SuppressWarnings("all")
	public static void main(String[] arg) {
		//找到所有的jsp文件，并处理之		
		checkPath("/Users/developer/IdeaProjects/project/app/web");
		checkPath("/Users/developer/IdeaProjects/project/config/web");
		checkPath("/Users/developer/IdeaProjects/project/doc/web");
		checkPath("/Users/developer/IdeaProjects/project/fop/web");
		checkPath("/Users/developer/IdeaProjects/project/formEngine/web");
		checkPath("/Users/developer/IdeaProjects/project/log/web");
		checkPath("/Users/developer/IdeaProjects/project/medical/web");
		checkPath("/Users/developer/IdeaProjects/project/mq/web");
		checkPath("/Users/developer/IdeaProjects/project/script/web");
		checkPath("/Users/developer/IdeaProjects/project/sso/web");
		checkPath("/Users/developer/IdeaProjects/project/zbus/web");
	}

	public static void checkPath(String path) {		
		File root = new File(path);
		String files[] = root.list();
		// list() returns null for a missing or unreadable path, so such roots are skipped.
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			String name = files[i].toLowerCase();
			File f = new File(path, files[i]);
			if (f.isDirectory()) {
				checkPath(path + "/" + files[i]);
			}
			if (f.isFile() && name.endsWith(".jsp")) {
				checkFile(path + "/" + files[i]);
			}
		}
	}

	public static void checkFile(String file) {
		System.out.println(file);		
		System.out.println("=====================");
		String t = FF.ReadFile(file, "UTF-8");	
		String [] res= {
				"href=\"([^\"]*[.]css)\"",
				"src=\"([^\"]*[.]js)\""
		}; 
		for(int i=0;i<res.length;i++) { 
			RE re = new RE(res[i]);		
	
			while(re.match(t)) {
				String s = t.substring(re.getParenStart(1), re.getParenEnd(1));
				System.out.println(s);
				// Example: href="a.css" becomes href="a.css?ver=<ss:ver>a.css</ss:ver>"; the
				// attribute no longer ends in .css before its quote, so the next match moves on to
				// the following reference.
				t=t.substring(0,re.getParenEnd(1))+"?ver=<ss:ver>"+s+"</ss:ver>"+t.substring(re.getParenEnd(1));
			}
		}
		FF.SaveToFile(file, t, false);//保存到原有的文件		
	}

	
}
