package com.example.myandroid;

import android.util.Log;

/**
 * Applies the satellite setting, centres on the current location and forces the configured zoom
 * after the first fix.
 */
final class ZoomFixTask implements Runnable {
	final CellTracker ct;
	ZoomFixTask(CellTracker host) {ct = host;}

	@Override
	public final void run() {
		ct.mapView.setSatellite(ct.satelliteView);
		ct.mapController.animateTo(ct.myLocationOverlay.getMyLocation());
		// lastCounter is reused here to hold the map's current zoom level.
		ct.lastCounter = ct.mapView.getZoomLevel();
		if(ct.lastCounter != ct.zoomLevel){
			ct.mapController.setZoom(ct.zoomLevel);
			if(CellTracker.debugEnabled) Log.e("runOnFirstFix","onFirstLocation: adjusting zoom " + ct.lastCounter + " -> " + ct.zoomLevel);
			ct.lastCounter = ct.zoomLevel;
		}
		ct.mapView.preLoad();
	}
}
