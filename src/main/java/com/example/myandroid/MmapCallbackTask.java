/*
 * Posted after an MMAP request ends; shows its status line, and shows the overlay only when
 * ct.mmapStatus is 0.
 */
package com.example.myandroid;

final class MmapCallbackTask implements Runnable {
	final MmapRequestTask mrt;
	private final boolean cellInfo;

	MmapCallbackTask(MmapRequestTask host, boolean pinfo) {mrt = host; cellInfo = pinfo;}

	@Override
	public final void run() {
		mrt.ct.showMmapLine(mrt.ct.mmapStatus, cellInfo);
		mrt.ct.showMmapOverlay(mrt.ct.mmapStatus == 0, mrt.ct.bearingIndex);
	}
}
