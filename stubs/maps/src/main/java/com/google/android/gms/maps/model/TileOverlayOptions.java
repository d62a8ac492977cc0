/*
 * Stand-in for Google Maps' TileOverlayOptions (play-services-maps is not a dependency here): the
 * values a tile overlay is added with, set through chained calls.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

	private TileProvider tileProvider;
	private float zIndex;
	private boolean visible = true;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
		return this;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public TileOverlayOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public TileProvider getTileProvider() {
		return tileProvider;
	}

	public float getZIndex() {
		return zIndex;
	}

	public boolean isVisible() {
		return visible;
	}
}
