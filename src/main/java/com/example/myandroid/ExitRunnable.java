/*
 * Runs pending finalizers, then ends the process with status zero.
 */
package com.example.myandroid;

final class ExitRunnable implements Runnable {
	final CellTracker tracker;
	ExitRunnable(CellTracker t) {
		tracker=t;
	}	
	
    @Override
	public final void run() {
    	System.runFinalization();
    	Runtime.getRuntime().exit(0);
    }
}
