package com.google.android.maps;

import android.app.Activity;

/** Stand-in for the Google Maps add-on's MapActivity: an Activity that hosts a MapView. */
public abstract class MapActivity extends Activity {
  protected abstract boolean isRouteDisplayed();

  protected boolean isLocationDisplayed() {
    return false;
  }
}
