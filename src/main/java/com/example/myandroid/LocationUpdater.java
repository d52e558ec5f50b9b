package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.Locale;

// things to do when a location update arrives
final class LocationUpdater implements LocationListener {
	final CellTracker tracker;
	LocationUpdater(CellTracker t) {
		tracker=t;
	}
	
    @Override
	public final void onLocationChanged(Location location) {
    	// See if this is GPS versus Network
    	boolean bGPS;
    	String locationId = location.getProvider();
    	// Provider names are compared exactly, so any provider other than "gps" (network, passive,
    	// fused) is handled as a fallback source.
    	bGPS = (locationId.compareTo("gps") == 0);   	
    
		Bundle addInfo=location.getExtras();
		// Cleared before reading the extras so a fix without a bundle never keeps the previous
		// update's network type, source and wifi flag.
		tracker.networkLocationSource=null;
		tracker.networkLocationType=null;
		tracker.wifiFix=false;
	    if (addInfo != null) {        
	    	int n=addInfo.size();
	    	if (n > 0) {
	    		if (CellTracker.debugTrace) Log.i("onLocationChanged", "EXTRA BUNDLE for "+locationId+" "+addInfo+" size "+n+" keySet "+addInfo.keySet());
	    		
	    		tracker.travelState=addInfo.getString("travelState");
	    		if (tracker.travelState != null) Log.i("onLocationChanged", "travelState "+tracker.travelState);   			
	    		
	    		tracker.satUsed=addInfo.getInt("satellites");
	    		tracker.networkLocationType=addInfo.getString("networkLocationType");
	    		tracker.networkLocationSource=addInfo.getString("networkLocationSource");
	    		// wifiFix picks WIFI over NETWORK when the update is logged below.
	    		tracker.wifiFix=(tracker.networkLocationType == null) ? false : (tracker.networkLocationType.compareTo("wifi") == 0);
	    		if (CellTracker.debugTrace) Log.i("onLocationChanged", "bWiFi "+tracker.wifiFix+" networkLocationType "+tracker.networkLocationType+" networkLocationSource "+tracker.networkLocationSource);    	
	    	}
	    } else {
	    	if (CellTracker.debugEnabled) Log.e("onLocationChanged", "EXTRA BUNDLE for Provider "+locationId+" is NULL");
	    }
    	    	
	    // Wall-clock time of arrival, kept apart from location.getTime() so the log can show the
	    // gap between fix time and receipt.
	    tracker.nowMs=System.currentTimeMillis();
	    
	    // When a fallback network update arrives shortly after a GPS fix, skip that update,
	    // giving priority to the (preferred) GPS source
	    if ( (!bGPS) && tracker.showMotionDetail && (tracker.nowMs < tracker.lastPositionMs + 100000L) ) { 				
    		if (CellTracker.debugEnabled) Log.w("onLocationChanged", "Got fallback update soon after preferred update, ignoring");

	    } else {
	    
	    	tracker.locationProvider=locationId;
	    	tracker.showMotionDetail=bGPS;
	    
		    // Stored before the dedup check below, so even a skipped repeat fix extends the
		    // 100-second window against network updates.
		    tracker.lastPositionMs=location.getTime();
		    CellTracker.refLatitude=location.getLatitude(); 
		    CellTracker.refLongitude=location.getLongitude();
		          
		    // round to 6 decimal digits
		    CellTracker.refLatitude=(int) Math.round(CellTracker.refLatitude * 1e6) / 1e6;
		    CellTracker.refLongitude=(int) Math.round(CellTracker.refLongitude * 1e6) / 1e6;
	
		    // A network fix sets the recenter point only when none exists yet; a GPS fix always
		    // replaces it.
		    if (tracker.showMotionDetail || (tracker.recenterPoint == null) )
		    	tracker.recenterPoint=CellTracker.toGeoPoint(CellTracker.refLatitude, CellTracker.refLongitude);
		    
	        tracker.altitude=location.getAltitude(); 
	        // accuracy holds the accuracy radius in meters; the movement test below compares
	        // distance against it.
	        tracker.accuracy=location.getAccuracy(); // in meters
	        tracker.speed=location.getSpeed(); // in meters/second
	        tracker.bearing=location.getBearing(); // current bearing (degrees)
	        
	        // Rounds to 3 decimals, e.g. 1.23456 m/s becomes 1.235.
	        tracker.speed=(float) (Math.round(tracker.speed*1000.0f)/1000.0);
	        tracker.bearing=(float) (Math.round(tracker.bearing*10.0f)/10.0);
	        
	        if (tracker.showMotionDetail) {
		        if (CellTracker.gpsWriteEnabled && (tracker.gpsStream!= null)) {
		        	String outputString="GPS LL "+tracker.lastPositionMs+" "+CellTracker.refLatitude+" "+CellTracker.refLongitude+" "+tracker.altitude+" "+tracker.accuracy+" "+tracker.speed+" "+tracker.bearing;
		        	tracker.writeGpsRow(outputString+"\n");
		        }
		        
		        // has enough movement occurred?
		    	if ((tracker.lastLatitude != 0.0) && (tracker.lastLongitude != 0.0)) {
		    		tracker.distanceMoved=CellTracker.distanceMeters(tracker.lastLatitude, tracker.lastLongitude, CellTracker.refLatitude, CellTracker.refLongitude);
		    		if (tracker.distanceMoved < tracker.accuracy) { // one accuracy period
		    			// skip up to 8 repeated fixes within the accuracy radius
		    			if ((tracker.updateCount++ < 8) && tracker.hasFix && (!tracker.baseMode)) {
		    				// Returns before hasFix, the display, the overlay and the track log
		    				// are updated, so a skipped fix leaves no trace apart from the stored
		    				// fields.
		    				return;
		    			}
		    		}
		    	}
		    	tracker.lastLatitude=CellTracker.refLatitude;
		    	tracker.lastLongitude=CellTracker.refLongitude;
		    	tracker.updateCount=0;
	        } else if (CellTracker.debugEnabled) {
	        	String sName = (tracker.networkLocationType == null) ? "NETWORK" : tracker.networkLocationType.toUpperCase(Locale.US);
	        	Log.i("onLocationChanged", sName+" "+CellTracker.refLatitude+" "+CellTracker.refLongitude+" R "+tracker.accuracy+" dT "+(tracker.lastPositionMs-tracker.nowMs));	        	
	        }
		    
		    // Only a GPS fix counts as a fix; a network update clears hasFix, so the next GPS fix
		    // can never be skipped as a repeat.
		    tracker.hasFix=tracker.showMotionDetail;
	
		    if (CellTracker.debugTrace) Log.d("onLocationChanged", "mTime "+tracker.nowMs+" gTime "+tracker.lastPositionMs+" for "+locationId+" ("+(tracker.lastPositionMs - tracker.nowMs)+")");
		
	
		    /*** below here is the common work of updating display and map overlay ***/
		    
		    tracker.updatePositionLine();

		    tracker.updateSatelliteLine(true);
		   
		    tracker.updateCellLine(false);
			
			// only need to compute base station location once
		    if ((!tracker.baseMode) && (tracker.rawLatitude != 0) && (tracker.rawLatitude != Integer.MAX_VALUE)
		    		&& (CellTracker.refLatitude != 0.0) && (CellTracker.refLongitude != 0.0)) {
		    	Pair<Integer, Integer> pair=CellTracker.fixBaseStationLocation(tracker.rawLatitude, CellTracker.refLatitude, CellTracker.refLongitude);
		    	int bsLat=pair.first;
		    	int bsLon=pair.second;
		    	if (CellTracker.debugEnabled) Log.w("onLocationChanged", " bsLat "+bsLat+" bs Lon "+bsLon);
		    	tracker.baseLatitude=CellTracker.quarterArcSecondsToDegrees(bsLat);
		    	tracker.baseLongitude=CellTracker.quarterArcSecondsToDegrees(bsLon);
		    	tracker.baseMode=true;
		    }
			    
			// show status line even though base station icon is out of map view
		    if (tracker.baseMode)
		    	tracker.updateNetworkLine(2);
			tracker.showBaseOverlay(tracker.baseMode, tracker.bearingIndex);
			
			// record every location update to track log file
			if (CellTracker.cellWriteEnabled && (tracker.cellStream != null)) {
				UpdateReason fwRC=tracker.showMotionDetail ? UpdateReason.GPS : (tracker.wifiFix ? UpdateReason.WIFI : UpdateReason.NETWORK);
				tracker.writeCellRow(fwRC);
			}
	
			if (tracker.centering)
				tracker.recenterMap(false);    					
	    }
    }
    
    @Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
        if (CellTracker.debugEnabled) Log.w("onStatusChanged", provider+" status: "+CellTracker.providerStatusName(status)+" "+status);
    }
    @Override
	public final void onProviderEnabled(String provider) {
        if (CellTracker.debugEnabled) Log.w("onProviderEnabled", provider+" enabled");
    }
    @Override
	public final void onProviderDisabled(String provider) {
        if (CellTracker.debugEnabled) Log.w("onProviderDisabled", provider+" disabled");
		// Clears all position state so a later fix starts without a previous position to compare
		// against; the zero coordinates also turn off the dedup check and the base station lookup.
		tracker.locationProvider="none";
		CellTracker.refLatitude=0.0;
		CellTracker.refLongitude=0.0;
		tracker.altitude=0.0;
		tracker.lastLatitude=0.0;
		tracker.lastLongitude=0.0;
		tracker.accuracy=0;
		tracker.speed=0;
		tracker.bearing=0;
		tracker.lastPositionMs=0;
		tracker.resetPositionSpin();
    }
}
