/*
 * Holds map markers in a list that the maps overlay reads through size and createItem, and shows a
 * toast when a marker is tapped. Adding or removing a marker resets the focused index and calls
 * populate, so the overlay rebuilds from the list. On tap, the first two space-separated parts of
 * the snippet are read as latitude and longitude, and the distance from base in meters is
 * appended.
 */
package com.example.myandroid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public final class MarkerOverlay extends ItemizedOverlay {
	
	private ArrayList<OverlayItem> items=new ArrayList<OverlayItem>();
	private Context context=null;
	
	public MarkerOverlay(Drawable marker, Context context) {
		super(boundCenter(marker));
		this.context=context;
		// The overlay must be populated before it is drawn, even while the list is empty.
		populate();
	}

	public final synchronized void addItem(OverlayItem item, Drawable icon) {
		item.setMarker(boundCenter(icon));
		items.add(item);	
		// Clearing the focus first keeps it from pointing at a shifted or removed entry.
		setLastFocusedIndex(-1);
		populate();
	}

	public final synchronized void removeItem(OverlayItem item) {
		items.remove(item);	
		setLastFocusedIndex(-1);
		populate();
	}

	// this method is required
	@Override
	protected final synchronized OverlayItem createItem(int i) {
		return items.get(i);
	}

	// this method is required
	@Override
	public final synchronized int size() {
		return items.size();
	}
	
	// called whenever a tap occurs on the OverlayItem
	@Override
	protected final synchronized boolean onTap(int i) {
	  OverlayItem item=getItem(i);
	  String iTitle=item.getTitle();
	  String iSnippet=item.getSnippet();
	  String [] displaySubstrings=iSnippet.split(" ");
	  if (displaySubstrings.length < 2) {
		  iSnippet=iTitle+"\n"+iSnippet;
	  } else {
		    int distanceMeters=0;
		    try {
		    	distanceMeters=(int) CellTracker.distanceFromBase(Double.parseDouble(displaySubstrings[0]), Double.parseDouble(displaySubstrings[1]));
		    } catch (Exception e) {
		    	Log.e("onTap", e.toString());
		    }
		  iSnippet=iTitle+"\n"+iSnippet+"\n"+distanceMeters+" m";
	  }
	  Toast.makeText(context, iSnippet, Toast.LENGTH_LONG).show();
	  return true;
    }

}
