// Replacement for the jun.db library's IDPool: a pool of ready GUIDs kept filled by a background thread.
package jun.db.impl;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class IDPool {

	private static volatile LinkedBlockingQueue<String> pool;
	private static Thread filler;

	/** Starts keeping up to size GUIDs ready. */
	public static synchronized void init(int size) {
		shutdown();
		LinkedBlockingQueue<String> q = new LinkedBlockingQueue<>(Math.max(1, size));
		pool = q;
		filler = new Thread(() -> {
			try {
				while (pool == q)
					q.offer(newGUID(), 1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// stopped
			}
		}, "IDPool");
		filler.setDaemon(true);
		filler.start();
	}

	public static synchronized void shutdown() {
		pool = null;
		if (filler != null)
			filler.interrupt();
		filler = null;
	}

	static String newGUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** A GUID from the pool, or a fresh one when the pool is off or empty. */
	static String take() {
		LinkedBlockingQueue<String> q = pool;
		String id = q == null ? null : q.poll();
		return id == null ? newGUID() : id;
	}
}
