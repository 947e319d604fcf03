package com.mivorio.dev710560.app880775;

import java.util.concurrent.atomic.AtomicInteger;

/** Distinct request codes, so PendingIntents that differ only in extras stay apart. */
public class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
