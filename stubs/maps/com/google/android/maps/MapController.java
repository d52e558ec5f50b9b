package com.google.android.maps;

/** Stand-in for the Google Maps add-on's MapController: moves and zooms its MapView. */
public class MapController {
  private final MapView mapView;

  MapController(MapView mapView) {
    this.mapView = mapView;
  }

  public void animateTo(GeoPoint point) {
    // Centres at once, unlike the library, which animates the move.
    mapView.center = point;
  }

  /** Sets the zoom level, kept within 1..21 as the maps do, and returns the level set. */
  public int setZoom(int zoomLevel) {
    mapView.zoomLevel = Math.max(1, Math.min(21, zoomLevel));
    return mapView.zoomLevel;
  }
}
