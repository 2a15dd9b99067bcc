/*
 * An atomic counter shared across the process hands out 1, 2, 3 and so on, with no repeats even
 * under concurrent calls.
 */
package com.bralavio.indihitsong2018;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents that must not replace one another: each call gives a new one. */
public class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
