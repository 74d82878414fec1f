/*
 * Prints a content hash for a web resource so pages can add it to .js and .css links. cacheFileMD5
 * walks the web root, hashes every .js and .css file into a fresh map and swaps it into md5Map.
 * doEndTag turns the tag body into the same root-relative key and prints the hash found, or
 * nothing. startFileWatch registers every folder under the root with a WatchService and runs a
 * daemon thread that calls the given onChange after each batch of events, so the caller decides
 * when to rehash. Only one watcher exists at a time; stopFileWath closes it, which ends the
 * thread.
 */
package tag;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * The <ss:ver>path</ss:ver> tag: prints the MD5 of a web file (.js/.css), hashed by cacheFileMD5 and kept
 * current by a WatchService over the web root.
 */
public class SourceVersionTag extends BodyTagSupport {

	/**
	 * Replaced whole by cacheFileMD5, so readers see either the old or the new complete map.
	 */
	private static volatile ConcurrentHashMap<String, String> md5Map = new ConcurrentHashMap<String, String>();
	private static WatchService watcher;

	public int doStartTag() throws JspException {
		// Buffering the body lets doEndTag read the path.
		return EVAL_BODY_BUFFERED;
	}

	public int doEndTag() throws JspException {
		try {
			String path = getBodyContent().getString().trim();
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			String ctx = request.getContextPath() + "/";
			if (path.startsWith(ctx)) {
				path = path.substring(ctx.length());
			} else if (!path.startsWith("/")) {
				// A relative reference is resolved against the folder of the page.
				String page = request.getServletPath();
				// Example: body js/a.js on page /mod/list.jsp becomes mod/js/a.js; with context
				// /app, body /app/js/a.js becomes js/a.js.
				path = page.substring(0, page.lastIndexOf('/') + 1) + path;
			}
			// Normalizing folds .. segments, the slash swap covers Windows separators, and
			// dropping the leading slash yields the key form used by cacheFileMD5.
			String key = Paths.get("/" + path).normalize().toString().replace('\\', '/').substring(1);
			pageContext.getOut().print(md5Map.getOrDefault(key, ""));
		} catch (Exception e) {
			try {
				// A failure is written into the page instead of breaking it.
				pageContext.getOut().println(e.getMessage());
			} catch (Exception ee) {
			}
		}
		return SKIP_BODY;
	}

	public static void cacheFileMD5(String root) {
		Path base = Paths.get(root);
		// Built aside so a failed walk leaves the previous map in place.
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		try (Stream<Path> files = Files.walk(base)) {
			files.filter(p -> {
				String n = p.getFileName().toString().toLowerCase();
				return (n.endsWith(".js") || n.endsWith(".css")) && Files.isRegularFile(p);
			}).forEach(p -> {
				try {
					MessageDigest md = MessageDigest.getInstance("MD5");
					StringBuilder sb = new StringBuilder();
					for (byte b : md.digest(Files.readAllBytes(p))) {
						sb.append(String.format("%02x", b));
					}
					// Keys are relative to the root with forward slashes, matching what doEndTag
					// looks up.
					map.put(base.relativize(p).toString().replace(File.separatorChar, '/'), sb.toString());
				} catch (Exception e) {
					// a file removed while walking is skipped
				}
			});
		} catch (Exception e) {
			util.FF.log("资源文件MD5计算失败：" + e.getMessage());
			return;
		}
		md5Map = map;
	}

	public static synchronized void startFileWatch(String root, Runnable onChange) {
		stopFileWath();
		try {
			final WatchService ws = FileSystems.getDefault().newWatchService();
			watcher = ws;
			registerAll(ws, Paths.get(root));
			Thread t = new Thread(() -> {
				try {
					while (true) {
						// take blocks; closing the service makes it throw
						// ClosedWatchServiceException, which ends the loop.
						WatchKey key = ws.take();
						Path dir = (Path) key.watchable();
						for (WatchEvent<?> ev : key.pollEvents()) {
							// Watch registration is not recursive, so each new folder and its
							// subfolders are registered as they appear.
							if (ev.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
								Path p = dir.resolve((Path) ev.context());
								try {
									if (Files.isDirectory(p)) {
										registerAll(ws, p);
									}
								} catch (Exception e) {
									// gone again before it was registered
								}
							}
						}
						// Without reset the key would receive no further events.
						key.reset();
						onChange.run();
					}
				} catch (ClosedWatchServiceException | InterruptedException e) {
					// stopped
				} catch (Exception e) {
					util.FF.log("资源文件监控异常：" + e.getMessage());
				}
			}, "资源文件监控");
			t.setDaemon(true);
			t.start();
		} catch (IOException e) {
			util.FF.log("资源文件监控启动失败：" + e.getMessage());
		}
	}

	private static void registerAll(WatchService ws, Path start) throws IOException {
		try (Stream<Path> dirs = Files.walk(start)) {
			// The cast to Iterable lets register throw IOException out of a plain loop, which a
			// stream lambda would not allow.
			for (Path d : (Iterable<Path>) dirs.filter(Files::isDirectory)::iterator) {
				d.register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
						StandardWatchEventKinds.ENTRY_MODIFY);
			}
		}
	}

	public static synchronized void stopFileWath() {
		if (watcher != null) {
			try {
				watcher.close();
			} catch (IOException e) {
			}
			watcher = null;
		}
	}
}
