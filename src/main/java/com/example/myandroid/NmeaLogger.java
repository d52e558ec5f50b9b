package com.example.myandroid;

import android.location.GpsStatus;

// NMEA string listener, writes the strings to the GPS log
final class NmeaLogger implements GpsStatus.NmeaListener {
	final CellTracker tracker;
	NmeaLogger(CellTracker t) {
		tracker=t;
	}
	
    @Override
    public final void onNmeaReceived(long timeStamp, String msg) {
    	String outputString="NMEA "+timeStamp+" "+msg;
        if (CellTracker.nmeaWriteEnabled && (tracker.gpsStream != null)) {
        	// Carriage returns become spaces so each NMEA sentence keeps just its own line ending
        	// in the log.
        	tracker.writeGpsRow(outputString.replace('\r',' '));
        }
    }
}
