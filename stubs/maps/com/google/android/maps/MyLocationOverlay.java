package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps add-on's MyLocationOverlay: while enabled it asks the
 * LocationManager for GPS fixes, runs the runOnFirstFix tasks on the main thread at the first fix,
 * and getMyLocation() gives the last fix.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
  private final LocationManager locationManager;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<Runnable> firstFixTasks = new ArrayList<>();
  private Location lastFix = null;

  public MyLocationOverlay(Context context, MapView mapView) {
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public synchronized boolean enableMyLocation() {
    // Only GPS is used and true is always returned, whereas the library also uses network fixes
    // and returns false when no provider is enabled.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    return true;
  }

  public synchronized void disableMyLocation() {
    locationManager.removeUpdates(this);
  }

  /** Runs the task at the first fix, or at once when there is a fix already; true in that case. */
  public synchronized boolean runOnFirstFix(Runnable task) {
    if (lastFix != null) {
      mainHandler.post(task);
      return true;
    }
    firstFixTasks.add(task);
    return false;
  }

  public synchronized GeoPoint getMyLocation() {
    if (lastFix == null) {
      return null;
    }
    return new GeoPoint((int) Math.round(lastFix.getLatitude() * 1E6), (int) Math.round(lastFix.getLongitude() * 1E6));
  }

  @Override
  public synchronized void onLocationChanged(Location location) {
    lastFix = location;
    for (Runnable task : firstFixTasks) {
      mainHandler.post(task);
    }
    firstFixTasks.clear();
  }
}
