package com.google.android.maps;

/** Stand-in for the Google Maps add-on's Overlay: something a MapView keeps in its overlay list. */
public abstract class Overlay {
}
