/*
 * Shared database fixture for the cache tests: the first setUp drops and recreates database app_c,
 * builds a Druid pool for it and copies src/main/webapp/config into a temp web root. Every call
 * re-registers that pool as "default", points App at the root and runs initSystemTable only when
 * app_c has no tables. The static helpers query through the same pool and write files under the
 * root.
 */
package cachetest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.stream.Stream;

import com.alibaba.druid.pool.DruidDataSource;

import util.DBF;
import webApp.App;

/** A fresh database app_c as pool "default", a web root holding a copy of the shipped config/db, DBInit run once. */
public class CacheBase {
	static String root;
	static DruidDataSource pool;

	static synchronized void setUp() throws Exception {
		App.appName = "config";
		if (root == null) {
			String url = System.getProperty("DB_URL", "jdbc:mariadb://127.0.0.1:3306/app");
			String server = url.substring(0, url.lastIndexOf('/') + 1), user = System.getProperty("DB_USER", "app"),
					pwd = System.getProperty("DB_PASSWORD", "app");
			try (Connection c = DriverManager.getConnection(server, user, pwd); Statement s = c.createStatement()) {
				s.execute("drop database if exists app_c");
				s.execute("create database app_c character set utf8mb4");
			}
			pool = new DruidDataSource();
			pool.setUrl(server + "app_c");
			pool.setUsername(user);
			pool.setPassword(pwd);
			pool.setDriverClassName("org.mariadb.jdbc.Driver");
			Path r = Files.createTempDirectory("cachetest");
			Path src = Paths.get("src/main/webapp/config");
			try (Stream<Path> files = Files.walk(src)) {
				for (Path p : (Iterable<Path>) files::iterator)
					if (!Files.isDirectory(p)) {
						Path to = r.resolve("config").resolve(src.relativize(p).toString());
						Files.createDirectories(to.getParent());
						Files.copy(p, to);
					}
			}
			root = r.toString();
		}
		try {
			// The pool is removed first so that addPool below registers this one pool; an error
			// here is ignored.
			DBF.remove("default");
		} catch (Exception e) {
		}
		DBF.addPool("default", pool);
		App.AppRoot = root;
		App.FileRoot = root + "/files";
		new File(App.FileRoot).mkdirs();
		if (count("select count(*) from information_schema.tables where table_schema='app_c'") == 0)
			App.getInstance().initSystemTable();
	}

	static String str(String sql, Object... args) throws Exception {
		try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				// Returns the first column of the first row, or null when no row matches; count
				// then fails on that null.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	static int count(String sql, Object... args) throws Exception {
		return Integer.parseInt(str(sql, args));
	}

	static void exec(String sql, Object... args) throws Exception {
		try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.execute();
		}
	}

	static boolean tableExists(String t) throws Exception {
		return count("select count(*) from information_schema.tables where table_schema='app_c' and table_name=?", t) > 0;
	}

	static void write(String rel, String text) throws Exception {
		Path p = Paths.get(root, rel);
		Files.createDirectories(p.getParent());
		// Files.write creates or truncates the file, so a test can redefine a file it wrote
		// before.
		Files.write(p, text.getBytes("UTF-8"));
	}
}
