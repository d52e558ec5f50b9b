package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** Stand-in for the Google Maps add-on's OverlayItem: a titled point with its own marker. */
public class OverlayItem {
  private final GeoPoint point;
  private final String title;
  private final String snippet;
  private Drawable marker;

  public OverlayItem(GeoPoint point, String title, String snippet) {
    this.point = point;
    this.title = title;
    this.snippet = snippet;
  }

  public GeoPoint getPoint() {
    return point;
  }

  public String getTitle() {
    return title;
  }

  public String getSnippet() {
    return snippet;
  }

  public void setMarker(Drawable marker) {
    this.marker = marker;
  }

  /** The item's own marker; this stand-in draws no states, so the state bits are not used. */
  public Drawable getMarker(int stateBitset) {
    return marker;
  }
}
