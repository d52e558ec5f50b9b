/*
 * Long-press handler that shows the host's action bar if it is hidden; on platforms older than
 * Honeycomb it does nothing and reports the press unhandled.
 */
package com.example.myandroid;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

final class DialogLongClickListener implements View.OnLongClickListener {
	final CellTracker ct;
	DialogLongClickListener(CellTracker host) {ct = host;}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final boolean onLongClick(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (!ct.actionBar.isShowing())
				ct.actionBar.show();
			return true;
		}
		else
			return false;
	}
}
