/*
 * Long-press handler that dims the screen immediately, cancels the pending ScreenDimTask and
 * stamps ct.screenDimStartMs with the current time.
 */
package com.example.myandroid;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;

final class ScreenDimLongClickListener implements View.OnLongClickListener {
	final CellTracker ct;
	ScreenDimLongClickListener(CellTracker host) {ct = host;}

	@Override
	public final boolean onLongClick(View v) {
		WindowManager.LayoutParams lp = ct.getWindow().getAttributes();
		lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Brightness 0 is the darkest window setting; FLAG_KEEP_SCREEN_ON keeps the system from
		// turning the display off.
		lp.screenBrightness = 0;
		ct.getWindow().setAttributes(lp);
		ct.handler.removeCallbacks(ct.screenDimTask);
		ct.screenDimStartMs = System.currentTimeMillis();
		if(CellTracker.debugEnabled) Log.w("mLongClickLastListener","Screen Dimmed");
		return true;
	}
}
