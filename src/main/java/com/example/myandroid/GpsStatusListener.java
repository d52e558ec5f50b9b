/*
 * Reacts to GPS engine events by resetting or refreshing the tracker's shared satellite counts,
 * pending and timeout counters and time to first fix. Each event also writes text rows to the GPS
 * log when GPS logging is on and a stream is open. Start and stop events zero the same state, and
 * the first fix event records the fix time. Each satellite status event counts tracked and used
 * satellites, logs one formatted row per satellite, and redraws the satellite line only when the
 * counts differ from the last ones drawn.
 */
package com.example.myandroid;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.util.Log;

// things to do when GPS status changes, includes counting satellites
final class GpsStatusListener implements GpsStatus.Listener {
	final CellTracker tracker;
	GpsStatusListener(CellTracker t) {
		tracker=t;
	}
	
    @Override
	public final void onGpsStatusChanged(int event) {
    	// The status is fetched for every event, though only the first fix and satellite status
    	// cases read it; passing null makes the location manager return a new status object.
    	GpsStatus gpsStatus = tracker.locationManager.getGpsStatus(null);
        switch (event) {
        case GpsStatus.GPS_EVENT_STARTED:
            tracker.satUsed=0;
            tracker.satTracked=0;        	
        	tracker.resetPendingCount();
        	tracker.resetTimeoutCount();
        	// -1 marks that no time to first fix is known; the first fix event stores that
        	// time in milliseconds in this same field.
        	tracker.timeToFirstFixMs=-1;
            if (CellTracker.debugEnabled) Log.i("onGpsStatusChanged", "GPS Status Listener STARTED");
            if (CellTracker.gpsWriteEnabled && (tracker.gpsStream != null)) {
            	String outputString="GPS Status Listener STARTED";
            	tracker.writeGpsRow(outputString+"\n");
            }
            break;
        // Stop clears the same state as start, so counts and fix time from the previous session
        // are not kept.
        case GpsStatus.GPS_EVENT_STOPPED:
            tracker.satUsed=0;
            tracker.satTracked=0;   	
        	tracker.resetPendingCount();
        	tracker.resetTimeoutCount();
        	tracker.timeToFirstFixMs=-1;
            if (CellTracker.gpsWriteEnabled && (tracker.gpsStream != null)) {
            	String outputString="GPS SL STOPPED";
            	tracker.writeGpsRow(outputString+"\n");
            }            	            
            if (CellTracker.debugEnabled) Log.w("onGpsStatusChanged", "GPS SL STOPPED");
            break;      
        case GpsStatus.GPS_EVENT_FIRST_FIX:            	           	
        	tracker.timeToFirstFixMs=gpsStatus.getTimeToFirstFix();
        	// Dividing by 1000.0 forces floating point, so a fix time of 2500 ms prints as 2.5 sec
        	// rather than 2.
        	String outputString="GPS SL TimetoFirstFix "+(tracker.timeToFirstFixMs / 1000.0)+ " sec";
            if (CellTracker.debugEnabled) Log.w("onGpsStatusChanged", outputString);
            if (CellTracker.gpsWriteEnabled && (tracker.gpsStream != null)) {
            	tracker.writeGpsRow(outputString+"\n");
            }
            break;
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
            int nSats = 0, nUsed = 0;
            // This first pass only counts; the rows are built in a second pass below, after the
            // count line is written.
            for (GpsSatellite satellite : satellites) {
                if (satellite.usedInFix()) nUsed++;
                satellite.hasAlmanac();
                satellite.hasEphemeris();
                nSats++;
            }
            tracker.satTracked=nSats;
            tracker.satUsed=nUsed;
            String outputString2="GPS SL List of "+tracker.satTracked+" satellites ("+nUsed+" used in fix):";            	
            if (CellTracker.gpsWriteEnabled && (tracker.gpsStream != null)) {
            	tracker.writeGpsRow(outputString2+"\n");
            }
            // The second pass takes a fresh iterable from the status and builds one column-aligned
            // row per satellite.
            for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                int prn=satellite.getPrn();
                float snr=satellite.getSnr();
                float azi=satellite.getAzimuth();
                float ele=satellite.getElevation();
                boolean used=satellite.usedInFix();
                boolean alma=satellite.hasAlmanac();
                boolean ephe=satellite.hasEphemeris();

                // Leading spaces pad small numbers into columns: PRN 7 prints as " 7", azimuth
                // 45.0 as " 45.0" and 5.0 as "  5.0". When isWhole holds, the SNR is cast to int
                // and padded, so 7.0 prints as " 7"; otherwise the float prints unpadded.
                String satelliteText="GPS PRN "+((prn<10) ? " " : "")+prn
                		+" A="+CellTracker.yesNo(alma)
                		+" E="+CellTracker.yesNo(ephe)
                		+" U="+CellTracker.yesNo(used)
                		+(CellTracker.isWhole(snr) ? (" SNR "+(snr<10.0f ? " " : "")+(int)snr) : " SNR "+snr)                		
                		+" azi "+(azi<10.0f ? " " : "")+(azi<100.0f ? " " : "")+azi
                		+" ele "+(ele<10.0f ? " " : "")+ele;
                if (CellTracker.gpsWriteEnabled && (tracker.gpsStream != null)) {
                	tracker.writeGpsRow(satelliteText+"\n");
                }
            }
            // refresh the satellite line only when the satellite counts changed
            if ((tracker.satTracked != tracker.lastSatTracked) || (tracker.satUsed != tracker.lastSatUsed) ) {
            	tracker.updateSatelliteLine(false);
            	// Storing the drawn counts makes a later event with the same counts skip the
            	// redraw.
            	tracker.lastSatTracked=tracker.satTracked;
            	tracker.lastSatUsed=tracker.satUsed;
            }
            break;
        default:
            break;
        }
    }
}
