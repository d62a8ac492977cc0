/*
 * Stand-in for Google Maps' Tile (play-services-maps is not a dependency here): one map tile image as
 * encoded bytes (PNG or JPEG) with its size in pixels.
 */
package com.google.android.gms.maps.model;

public final class Tile {

	public final int width;
	public final int height;
	public final byte[] data;

	public Tile(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}
