// Replacement for the jun.db library's TimeMark: logs the time taken between stamps.
package jun.db.util;

import org.slf4j.LoggerFactory;

public class TimeMark {

	private final long start = System.currentTimeMillis();
	private long last = start;

	public TimeMark() {
	}

	/** Logs the text with the milliseconds since the last stamp and since creation. */
	public void stamp(String text) throws Exception {
		long now = System.currentTimeMillis();
		LoggerFactory.getLogger(TimeMark.class).info(text + " (+" + (now - last) + " ms, " + (now - start) + " ms)");
		last = now;
	}
}
