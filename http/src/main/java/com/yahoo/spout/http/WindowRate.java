/*
 * Measures events per millisecond over the current window plus the previous finished one. The
 * previous window's count and length are added in, so the rate does not fall to zero at each
 * rollover. Callers use it to compute throttling delays.
 */
package com.yahoo.spout.http;

import java.io.Serializable;

public class WindowRate implements Serializable {

	private final long window;

	private long start = -1;
	private long count = 0;
	private long previousCount = 0;
	private long previousDiff = 0;

	public WindowRate(long window) {
		this.window = window;
	}

	public synchronized double getMSRate() {
		long now = System.currentTimeMillis();
		// Before any inc, start is set to one millisecond ago, so the divisor is at least 1 and
		// the rate is 0.
		if (start < 0)
			start = now - 1;

		double totalCount = count + previousCount;
		double timeDiff = now - start + previousDiff;
		return totalCount / timeDiff;
	}

	public long calcDelayMS(long amount) {
		double rate = getMSRate();
		return (long) (amount / rate);
	}

	/**
	 * Returns 0 while the measured rate is at or below the desired rate, otherwise amount/desired;
	 * for example, 100 at 2 per ms gives 50 ms.
	 */
	public long calcDelayMS(double desired, long amount) {
		double measuredRate = getMSRate();
		if (measuredRate <= desired)
			return 0;
		else
			return (long) (amount / desired);
	}

	public synchronized void inc(long amount) {
		long now = System.currentTimeMillis();
		if (start <= 0)
			start = now;

		// Roll the current window over into the previous one once it has elapsed
		if (now >= (start + window)) {
			previousDiff = now - start;
			start = now;
			previousCount = count;
			count = 0;
		}
		count += amount;
	}
}
