/*
 * Posted after an external-IP lookup finishes, to refresh the IP line.
 */
package com.example.myandroid;

final class ExternalIpCallbackTask implements Runnable {
	final ExternalIpTask ipt;
	ExternalIpCallbackTask(ExternalIpTask host) { ipt = host; }

	@Override
	public final void run() {
		ipt.ct.updateIpLine();
	}
}
