/*
 * Scheduled runnable that dims the window to brightness 0 with the screen kept on, then clears
 * ct.screenDimStartMs to 0, whereas the long-press path stores the current time.
 */
package com.example.myandroid;

import android.util.Log;
import android.view.WindowManager;

final class ScreenDimTask implements Runnable {
	final CellTracker ct;
	ScreenDimTask(CellTracker host) {ct = host;}

	@Override
	public final void run() {
		WindowManager.LayoutParams lp = ct.getWindow().getAttributes();
		lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		lp.screenBrightness = 0;
		ct.getWindow().setAttributes(lp);
		ct.screenDimStartMs = 0;
		if(CellTracker.debugEnabled) Log.w("mScreenDimTask","Screen dimmed");
	}
}
