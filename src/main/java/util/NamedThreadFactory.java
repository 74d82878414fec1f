/*
 * Gives each new thread the prefix plus a per-factory counter that starts at 1, e.g. prefix "io"
 * yields io-1, then io-2.
 */
package util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Threads named prefix-1, prefix-2, ... */
public class NamedThreadFactory implements ThreadFactory {

	private final String namePrefix;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public Thread newThread(Runnable r) {
		return new Thread(r, namePrefix + "-" + count.incrementAndGet());
	}
}
