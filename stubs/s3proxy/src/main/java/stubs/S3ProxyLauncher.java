// Starts s3proxy (the MinIO stand-in) with listing dates in milliseconds, the only form minio 6's Item.lastModified() parses.
package stubs;

import java.lang.reflect.Field;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import sun.misc.Unsafe;

public class S3ProxyLauncher {
	public static void main(String[] args) throws Exception {
		Field f = Class.forName("org.gaul.s3proxy.S3ProxyHandler").getDeclaredField("ISO8601_SECONDS_FORMAT");
		Field uf = Unsafe.class.getDeclaredField("theUnsafe");
		uf.setAccessible(true);
		Unsafe u = (Unsafe) uf.get(null);
		u.putObject(u.staticFieldBase(f), u.staticFieldOffset(f),
				DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC));
		org.gaul.s3proxy.Main.main(args);
	}
}
