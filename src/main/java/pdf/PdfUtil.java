/*
 * Converts documents by running external programs through run. run waits at most 180 seconds,
 * kills the process on timeout and logs its merged output from a temp file. Office files go
 * through soffice into a fresh temp directory, and the result is moved to the requested path. DWG
 * files go to the CAD_CONVERTER command. In both cases success is judged by the output file
 * existing, not by an exit code.
 */
package pdf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import util.FF;

/**
 * 文档转换：Office 文件经 LibreOffice（soffice --headless）转 PDF；DWG 交给设置 CAD_CONVERTER 指定的外部转换程序
 */
public class PdfUtil {

	public static void excel2pdf(String source, String pdfFile) throws Exception {
		office2pdf(source, pdfFile);
	}

	public static void word2pdf(String source, String pdfFile) throws Exception {
		office2pdf(source, pdfFile);
	}

	/**
	 * 调用 CAD_CONVERTER 设置的命令（可带参数），追加参数：输入文件 输出文件 格式(svg|pdf)
	 */
	public static void cad2other(String dwgFile, String outFile, String format) throws Exception {
		String cmd = FF.getVMProperty("CAD_CONVERTER", "").trim();
		if (cmd.isEmpty()) {
			throw new Exception("未设置 CAD 转换程序 CAD_CONVERTER");
		}
		// The setting is split on whitespace, so its own arguments cannot contain spaces. Example:
		// "conv -q" with a.dwg, b.svg and "SVG" runs [conv, -q, a.dwg, b.svg, svg].
		List<String> args = new ArrayList<>(Arrays.asList(cmd.split("\\s+")));
		args.add(dwgFile);
		args.add(outFile);
		args.add(format.toLowerCase());
		run(args, null);
		if (!new File(outFile).isFile()) {
			throw new Exception("CAD 转换失败：" + dwgFile);
		}
	}

	/**
	 * Synchronized so only one soffice conversion runs at a time in this JVM, since all of them
	 * share one profile directory.
	 */
	private static synchronized void office2pdf(String source, String pdfFile) throws Exception {
		Path outDir = Files.createTempDirectory("office2pdf");
		try {
			// Each JVM process gets its own soffice user profile, named by pid under
			// java.io.tmpdir and passed as a file URI.
			String profile = Paths.get(System.getProperty("java.io.tmpdir"), "soffice-profile-" + ProcessHandle.current().pid()).toUri().toString();
			run(Arrays.asList("soffice", "-env:UserInstallation=" + profile, "--headless", "--convert-to", "pdf",
					"--outdir", outDir.toString(), source), outDir.toFile());
			String name = new File(source).getName();
			int p = name.lastIndexOf(".");
			// soffice names the output after the source's base name: "report.v2.xlsx" becomes
			// "report.v2.pdf". A name like ".xlsx" (p = 0) keeps its full name.
			Path result = outDir.resolve((p > 0 ? name.substring(0, p) : name) + ".pdf");
			if (!Files.isRegularFile(result)) {
				throw new Exception("转换为PDF失败：" + source);
			}
			FF.makeSurePathOfFileExists(pdfFile);
			Files.move(result, Paths.get(pdfFile), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// Only files directly in the temp directory are deleted before the directory itself.
			File[] files = outDir.toFile().listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
			outDir.toFile().delete();
		}
	}

	private static void run(List<String> args, File dir) throws Exception {
		File log = File.createTempFile("convert", ".log");
		try {
			ProcessBuilder pb = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(log);
			if (dir != null) {
				pb.directory(dir);
			}
			Process p = pb.start();
			if (!p.waitFor(180, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				throw new Exception("转换超时：" + args);
			}
			// The exit code is not checked; callers decide success from the output file.
			FF.log(args.get(0) + "：" + new String(Files.readAllBytes(log.toPath())).trim());
		} finally {
			log.delete();
		}
	}
}
