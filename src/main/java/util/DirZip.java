/*
 * Zips a directory tree into a stream or a file, and unpacks zip files into a directory. Both zip
 * entry points name the archive's root after the last path segment of the input. A recursive
 * helper then writes a directory entry and recurses for each folder, and copies each file byte by
 * byte. unzip recreates each entry under the output directory after checking that the entry's path
 * stays inside that directory.
 */
package util;

import app.Ilog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 目录压缩工具
 *
 */
public class DirZip {
	/**
	 * 将源目录压缩后写入out输出流中
	 * @param out 输出流
	 * @param inputFile 根目录
	 * @param jtip 日志
	 * @throws Exception 压缩错误
	 */
	public static void zip(OutputStream out, String inputFile ,Ilog jtip) throws Exception {
		ZipOutputStream out1 = new ZipOutputStream(new BufferedOutputStream(out));
		String base = inputFile;
		// Example: "/data/files" gives base "files", so the entries are "files/", "files/a.txt"
		// and so on.
		int p = base.lastIndexOf("/");
		if (p > 0) {
			base = base.substring(p + 1);
		} else {
			p = base.lastIndexOf("\\");
			if (p > 0)
				base = base.substring(p + 1);
		}
		FF.log("base=" + base);
		zip(out1, new File(inputFile), base,jtip);
		// Closing finishes the zip and also closes the caller's stream.
		out1.close();

	}
	
	/**
	 * 将源目录压缩到指定的zip文件中
	 * @param zipFileName zip名称
	 * @param inputFile 根目录
	 * @param jtip 日志
	 * @throws Exception 压缩错误
	 */
	public static void zip(String zipFileName, String inputFile ,Ilog jtip) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFileName));
		String base = inputFile;
		FF.log("压缩 "+inputFile+"到"+zipFileName);
		int p = base.lastIndexOf("/");
		if (p > 0) {
			base = base.substring(p + 1);
		} else {
			p = base.lastIndexOf("\\");
			if (p > 0)
				base = base.substring(p + 1);
		}
		FF.log("base=" + base);
		zip(out, new File(inputFile), base,jtip);
		out.close();

	}

	static void zip(ZipOutputStream out, File f, String base ,Ilog jtip) throws Exception {
		if (f.isDirectory()) {
			File[] fl = f.listFiles();
			out.putNextEntry(new ZipEntry(base + "/"));
			// Children are named under base/, or at top level when base is empty.
			base = base.length() == 0 ? "" : base + "/";

			for (int i = 0; i < fl.length; i++) {
				zip(out, fl[i], base + fl[i].getName(),jtip);
			}

		} else {
			if(jtip!=null)
				jtip.Tip(base);
			out.putNextEntry(new ZipEntry(base));
			BufferedInputStream in = new BufferedInputStream(Files.newInputStream(f.toPath()));

			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}

			in.close();

		}

	}

	/**
	 * 
	 * @param zipFileName 源文件
	 * @param outputDirectory 目标目录
	 * @param jtip 日志
	 * @throws Exception 解压错误
	 */
	public static void unzip(String zipFileName, String outputDirectory,Ilog jtip) throws Exception {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFileName));
		ZipEntry z = in.getNextEntry();

		while (z != null) {
			File f = new File(outputDirectory);
			// Only the last directory level is created, so a file's parent folders must appear as
			// earlier directory entries.
			f.mkdir();
			if (z.isDirectory()) {
				String name = z.getName();
				// Directory entry names end in /, which is dropped before the folder is created.
				name = name.substring(0, name.length() - 1);
				checkEntryPath(outputDirectory, name);
				f = new File(outputDirectory + File.separator + name);
				f.mkdir();
				if(jtip!=null)
					jtip.Tip("创建目录："+outputDirectory + File.separator + name);
			
			} else {
				checkEntryPath(outputDirectory, z.getName());
				// Existing files are deleted and recreated, so unzipped entries overwrite earlier
				// content.
				FF.deleteFile(outputDirectory + File.separator + z.getName()); //先删除
				f = new File(outputDirectory + File.separator + z.getName());
				f.createNewFile();
				if(jtip!=null)
					jtip.Tip("解压文件："+f.getPath());
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(f));

				int b;
				while ((b = in.read()) != -1) {
					out.write(b);
				}

				out.close();
			}

			z = in.getNextEntry();

		}

		in.close();
	}

	private static void checkEntryPath(String outputDirectory, String name) throws IOException {
		// Canonical paths resolve .. segments and links, and Path.startsWith compares whole path
		// elements, so an entry such as "../x" is rejected with an IOException.
		File base = new File(outputDirectory).getCanonicalFile();
		File target = new File(outputDirectory + File.separator + name).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("解压路径超出目标目录：" + name);
		}
	}

	/**
	 * Sample run that unzips into a fixed folder and ignores any error.
	 */
	public static void main(String[] temp) {
		try {
			unzip("D:/WiseOAFileRoot/题库导入导出/a.zip", "D:/WiseOAFileRoot/题库导入导出/aaa",null);
		} catch (Exception ex) {
		}

	}

}
