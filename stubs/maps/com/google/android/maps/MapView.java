package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps add-on's MapView, a View that a layout inflates. It draws no tiles;
 * it keeps the centre, zoom level, satellite flag and overlay list.
 */
public class MapView extends View {
  private final MapController controller = new MapController(this);
  private final List<Overlay> overlays = new ArrayList<>();
  private boolean satellite = false;
  GeoPoint center = new GeoPoint(0, 0);
  int zoomLevel = 1;

  public MapView(Context context, AttributeSet attrs) {
    // Any Context will do here, whereas the library's MapView must be created inside a
    // MapActivity.
    super(context, attrs);
  }

  public MapController getController() {
    return controller;
  }

  public List<Overlay> getOverlays() {
    return overlays;
  }

  /** The zoom buttons are drawn by the maps library; this stand-in has none to show. */
  public void setBuiltInZoomControls(boolean on) {
  }

  public void setSatellite(boolean on) {
    satellite = on;
  }

  public boolean isSatellite() {
    return satellite;
  }

  public int getZoomLevel() {
    return zoomLevel;
  }

  public GeoPoint getMapCenter() {
    return center;
  }

  /** Longitude span of the view in microdegrees: 256 pixel tiles, 2^zoom of them round the world. */
  public int getLongitudeSpan() {
    return (int) (getWidth() * 360E6 / (256L << zoomLevel));
  }

  /** Latitude span of the view in microdegrees, shrunk by the cosine of the centre's latitude. */
  public int getLatitudeSpan() {
    double cosLat = Math.cos(Math.toRadians(center.getLatitudeE6() / 1E6));
    return (int) (getHeight() * 360E6 / (256L << zoomLevel) * cosLat);
  }

  /** Tiles are fetched by the maps library; this stand-in has none to load. */
  public void preLoad() {
  }
}
