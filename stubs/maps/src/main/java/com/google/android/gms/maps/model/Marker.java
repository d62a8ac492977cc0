/*
 * Stand-in for Google Maps' Marker (play-services-maps is not a dependency here): a marker on a
 * GoogleMap, with its values and info-window state. Made by GoogleMap.addMarker.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> mapMarkers;
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;
	private boolean infoWindowShown;

	/**
	 * Made by GoogleMap.addMarker; mapMarkers is the map's list of markers, which this marker is in
	 * until it is removed.
	 */
	public Marker(MarkerOptions options, List<Marker> mapMarkers) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("no position is set for the marker");
		}
		this.mapMarkers = mapMarkers;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	/**
	 * Takes the marker off its map. Calling it again does nothing.
	 */
	public void remove() {
		infoWindowShown = false;
		mapMarkers.remove(this);
	}

	/**
	 * Opens this marker's info window; a map shows one info window at a time, so any other one is
	 * closed. Nothing happens for a removed marker.
	 */
	public void showInfoWindow() {
		if (!mapMarkers.contains(this)) {
			return;
		}
		for (Marker other : mapMarkers) {
			other.infoWindowShown = false;
		}
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
