package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps add-on's ItemizedOverlay: populate() takes createItem(i) for each
 * i below size(), and getItem(i) returns them.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
  private final List<Item> items = new ArrayList<>();

  /** This stand-in draws nothing, so neither the default marker nor the focus is kept. */
  public ItemizedOverlay(Drawable defaultMarker) {
  }

  /** Centres the drawable's bounds on the point it marks. */
  protected static Drawable boundCenter(Drawable marker) {
    int width = marker.getIntrinsicWidth();
    int height = marker.getIntrinsicHeight();
    marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
    return marker;
  }

  protected abstract Item createItem(int i);

  public abstract int size();

  protected final void populate() {
    items.clear();
    for (int i = 0; i < size(); i++) {
      items.add(createItem(i));
    }
  }

  public final Item getItem(int position) {
    return items.get(position);
  }

  /**
   * Does nothing here, whereas the maps library records this item as the focused one.
   */
  protected void setLastFocusedIndex(int lastFocusedIndex) {
  }

  protected boolean onTap(int index) {
    return false;
  }
}
