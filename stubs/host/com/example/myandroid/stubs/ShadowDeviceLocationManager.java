package com.example.myandroid.stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the device's part of LocationManager: a device of the app's target SDK (22) keeps
 * GpsStatus and NMEA listeners and answers getGpsStatus, which Robolectric's SDK 35 host refuses
 * or ignores. Registered in robolectric.properties; all else is Robolectric's own shadow.
 * sendGpsStatus and sendNmea are the GPS engine's part: they report to the kept listeners.
 */
@Implements(LocationManager.class)
public class ShadowDeviceLocationManager extends ShadowLocationManager {
  private final Set<GpsStatus.Listener> statusListeners = new LinkedHashSet<>();
  private final Set<GpsStatus.NmeaListener> nmeaListeners = new LinkedHashSet<>();
  private GnssStatus satellites = new GnssStatus.Builder().build();
  private int timeToFirstFixMs = 0;

  @Implementation
  @Override
  protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
    statusListeners.add(listener);
    return true;
  }

  @Implementation
  @Override
  protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    statusListeners.remove(listener);
  }

  @Implementation
  protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
    nmeaListeners.add(listener);
    return true;
  }

  @Implementation
  protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
    nmeaListeners.remove(listener);
  }

  @Implementation
  protected GpsStatus getGpsStatus(GpsStatus status) {
    // The status argument is ignored and a new GpsStatus is built each call, unlike Android, which
    // fills and returns the one passed when not null.
    return GpsStatus.create(satellites, timeToFirstFixMs);
  }

  /** Reports a GpsStatus.GPS_EVENT_* with the satellites and time to first fix the engine has. */
  public void sendGpsStatus(int event, GnssStatus satellites, int timeToFirstFixMs) {
    this.satellites = satellites;
    this.timeToFirstFixMs = timeToFirstFixMs;
    for (GpsStatus.Listener listener : new ArrayList<>(statusListeners)) {
      listener.onGpsStatusChanged(event);
    }
  }

  public void sendNmea(long timestamp, String sentence) {
    for (GpsStatus.NmeaListener listener : new ArrayList<>(nmeaListeners)) {
      listener.onNmeaReceived(timestamp, sentence);
    }
  }
}
