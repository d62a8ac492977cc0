/*
 * Stand-in for Google Maps' TileProvider (play-services-maps is not a dependency here): gives the
 * image of tile (x, y) at a zoom level. NO_TILE means there is no tile there; null means the tile
 * could not be had now.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {

	Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int x, int y, int zoom);
}
