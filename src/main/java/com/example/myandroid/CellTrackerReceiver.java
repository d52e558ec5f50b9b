package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

/**
 * Listens for battery, connectivity and airplane mode broadcasts.
 */
final class CellTrackerReceiver extends BroadcastReceiver
{
	final CellTracker tracker;
	
	/**
	 * Listens for battery, connectivity and airplane mode broadcasts.
	 * 
	 * @param caller calling main activity.
	 */
	CellTrackerReceiver(final CellTracker caller)
	{
		// hook for callbacks
		this.tracker = caller;
	}
	/**
	 * Receives event callback from Android OS.
	 * 
	 * @param context Android application context.
	 * @param intent broadcast intent.
	 */
	@Override
	final public void onReceive(Context context, Intent intent)
	{
		final String IMTAG = "onReceive";
	    String msg;
	    String action = intent.getAction();
	    final String actext = CellTracker.lastSegment(action);
	    NetworkInfo ni;
	    String extraReason;
	    String extraExtra;
	    boolean isFailover;
	    boolean noConn;
	    int netType;
			
		// The action must not be null, because a switch on a null String throws
		// NullPointerException.
		switch (action)
		{
		case Intent.ACTION_BATTERY_CHANGED:
			tracker.batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
			tracker.batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			tracker.batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			tracker.batteryRawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			tracker.batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			// Level is scaled to a percentage only when a positive scale is given; for example
			// level 45 of scale 50 gives 90%.
			if (tracker.batteryScale > 0)
			{
				tracker.batteryLevel = (tracker.batteryRawLevel * 100) / tracker.batteryScale;
			}
			else
			{
				// With no usable scale, a raw level between 0 and 100 is taken as a percentage,
				// and anything outside that range becomes 50.
				if (tracker.batteryRawLevel < 0 || tracker.batteryRawLevel > 100)
				{
					tracker.batteryLevel = 50;
				}
				else
				{
					tracker.batteryLevel = tracker.batteryRawLevel;
				}
			}
			// Voltage arrives in millivolts and temperature in tenths of a degree, so 4150 becomes
			// 4.15 V and 312 becomes 31.2 C.
			tracker.batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0f;
			tracker.batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
			tracker.batteryTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			if (CellTracker.debugEnabled)
			{
				Log.d(IMTAG, actext + " " + tracker.batteryLevel + "% " + tracker.batteryVoltage + " V " + tracker.batteryTemperature + " C " + tracker.batteryTechnology);
			}
			tracker.updateBatteryLine();
			if (CellTracker.debugEnabled)
			{
				Log.d(IMTAG, actext + " health: " + CellTracker.batteryHealthName(tracker.batteryHealth) + " status: " + CellTracker.batteryStatusName(tracker.batteryStatus) + " plugged: " + CellTracker.powerSourceName(tracker.batteryPlugged));
			}
			// The low level, overheat health and 55 C checks are tried in turn; the first that
			// holds stops the listeners and calls exitApp, once for one broadcast.
			if (tracker.batteryLevel <= 9)
			{
				tracker.stopListeners();
				msg = "Battery low (" + tracker.batteryLevel + "% " + tracker.batteryVoltage + " V)";
				tracker.showMessage(msg, Toast.LENGTH_SHORT);
				tracker.exitApp(msg, UpdateReason.BLOW);
			}
			else if (tracker.batteryHealth == BatteryManager.BATTERY_HEALTH_OVERHEAT)
			{
				tracker.stopListeners();
				msg = "Battery overheat (" + tracker.batteryTemperature + " C)";
				tracker.showMessage(msg, Toast.LENGTH_SHORT);
				tracker.exitApp(msg, UpdateReason.THIGH);
			}
			else if (tracker.batteryTemperature >= 55.0f)
			{
				tracker.stopListeners();
				msg = "Battery too hot (" + tracker.batteryTemperature + " C)";
				tracker.showMessage(msg, Toast.LENGTH_SHORT);
				tracker.exitApp(msg, UpdateReason.THIGH);
			}
			break;
			
		case Intent.ACTION_BATTERY_OKAY:
			// OK to start up again
			tracker.showMessage("Battery OKAY", Toast.LENGTH_SHORT);
			// Listeners stopped by the low battery checks are started again here.
			tracker.startListeners();
			break;
		
		case Intent.ACTION_BATTERY_LOW:
			tracker.stopListeners();
			tracker.showMessage("Battery low", Toast.LENGTH_SHORT);
			tracker.exitApp("Battery low", UpdateReason.VLOW);
			break;
		
		case ConnectivityManager.CONNECTIVITY_ACTION:
			// NB might occur with no connectivity
			isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
			noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			extraReason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
			extraExtra = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
			msg = actext + " FailOver: " + isFailover + " NoConnectivity: " + noConn;
			msg += " ExtraReason: " + extraReason + " ExtraExtra: " + extraExtra;
			if (CellTracker.debugEnabled)
			{
				Log.e(IMTAG, msg);
			}
			
			// The other network info is optional and only logged when it is present.
			ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
			if (ni != null)
			{
				msg = actext + " Other network " + CellTracker.describeNetwork(ni);
				if (CellTracker.debugEnabled)
				{
					Log.e(IMTAG, msg);
				}
			}
			
			// now also check current state of active network
			ni = tracker.connectivityManager.getActiveNetworkInfo();
			// The active network can be null when there is no connectivity, and it is passed to
			// describeNetwork as it is.
			msg = actext + " " + CellTracker.describeNetwork(ni);
			if (CellTracker.debugEnabled)
			{
				Log.e(IMTAG, msg);
			}
				
			// The network type extra is read only on API 17 and later; if it is missing, type 0 is
			// used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				netType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 0);
				ni = tracker.connectivityManager.getNetworkInfo(netType);
				msg = actext + " Action caused by " + CellTracker.describeNetwork(ni);
				if (CellTracker.debugEnabled)
				{
					Log.e(IMTAG, msg);
				}
			}
				
			// Each connectivity change starts a fresh IP lookup and then reports the current cell
			// again.
			tracker.startIpLookup();
				
			if (tracker.gsmPhone)
			{
				tracker.requestMmapLocation(tracker.mcc, tracker.mnc, tracker.gsmLac, tracker.gsmCid, true);
			}
			else
			{
				// For CDMA phones the SID, NID and BID take the slots that GSM uses for MNC, LAC
				// and CID, and the last argument is false.
				tracker.requestMmapLocation(tracker.mcc, tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid, false);
			}
			break;
			
		case Intent.ACTION_POWER_CONNECTED:
			break;
		
		case Intent.ACTION_POWER_DISCONNECTED:
			break;

		case Intent.ACTION_AIRPLANE_MODE_CHANGED:
			// The "state" extra is true when airplane mode is on and defaults to false, and it is
			// stored in airplaneMode.
			tracker.airplaneMode = intent.getBooleanExtra("state", false);
			msg = actext + " " + (tracker.airplaneMode ? "ON" : "OFF");
			tracker.showMessage(msg, Toast.LENGTH_LONG);
			if (CellTracker.debugEnabled)
			{
				Log.i(IMTAG, msg);
			}
			tracker.readPhoneInfo();
			break;
			
		default:
			Log.e(IMTAG, "Unknown broadcast action " + action);
			break;
		}
	}
}
