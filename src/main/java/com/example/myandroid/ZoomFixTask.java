/*
 * Applies the satellite setting, centres the map on the current location and forces the zoom to
 * ct.zoomLevel, caching the applied level in ct.mapZoomLevel.
 */
package com.example.myandroid;

import android.util.Log;

final class ZoomFixTask implements Runnable {
	final CellTracker ct;
	ZoomFixTask(CellTracker host) {ct = host;}

	@Override
	public final void run() {
		ct.mapView.setSatellite(ct.satelliteView);
		ct.mapController.animateTo(ct.myLocationOverlay.getMyLocation());
		ct.mapZoomLevel = ct.mapView.getZoomLevel();
		// The zoom is reset only when the map's level differs from ct.zoomLevel.
		if(ct.mapZoomLevel != ct.zoomLevel){
			ct.mapController.setZoom(ct.zoomLevel);
			if(CellTracker.debugEnabled) Log.e("runOnFirstFix","onFirstLocation: adjusting zoom " + ct.mapZoomLevel + " -> " + ct.zoomLevel);
			ct.mapZoomLevel = ct.zoomLevel;
		}
		ct.mapView.preLoad();
	}
}
