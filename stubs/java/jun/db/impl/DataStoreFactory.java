// Replacement for the jun.db library's DataStoreFactory: DataStore/DataAdapter creation, id generators and file charset detection.
package jun.db.impl;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import jun.db.core.DataAdapter;
import jun.db.core.DataStore;

public class DataStoreFactory {

	/** Snowflake layout: 41 bits of milliseconds since 2020-01-01, 10 bits worker id, 12 bits counter. */
	private static final long EPOCH = 1577836800000L;
	private static int workerId;
	private static long lastMillis = -1;
	private static long counter;

	/** Detects UTF-8 (with or without BOM); anything else is taken as GBK. */
	public static String charsetDetect(String file) throws Exception {
		byte[] b = Files.readAllBytes(Paths.get(file));
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b));
			return "UTF-8";
		} catch (CharacterCodingException e) {
			return "GBK";
		}
	}

	public static DataAdapter createDataAdapter(Connection con) {
		return new DataAdapter(con);
	}

	/** A DataStore working on the given connection. */
	public static DataStore newDataStore(Connection con, String sql) {
		return new DataStore(null, con, sql);
	}

	/** A DataStore taking a connection from pool dsn of util.DBF ("" = default) for each retrieve/update. */
	public static DataStore newDataStore(String dsn, String sql) {
		return new DataStore(dsn, null, sql);
	}

	public static String newGUID() {
		return IDPool.take();
	}

	/** A unique id as text, carrying the worker id set by setUidGeneratorWorkerId. */
	public static synchronized String newLongID2String() throws Exception {
		long now = System.currentTimeMillis();
		if (now < lastMillis)
			now = lastMillis;
		if (now == lastMillis) {
			counter = (counter + 1) & 0xFFF;
			if (counter == 0) {
				while (now <= lastMillis)
					now = System.currentTimeMillis();
			}
		} else
			counter = 0;
		lastMillis = now;
		return Long.toString(((now - EPOCH) << 22) | ((long) (workerId & 0x3FF) << 12) | counter);
	}

	public static synchronized void setUidGeneratorWorkerId(int id) {
		workerId = id;
	}

	public static synchronized void uidGeneratorDestroy() {
		workerId = 0;
	}
}
