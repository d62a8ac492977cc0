package fr.caldarix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

/**
 * HD tiles for dense screens: tile (x, y) at zoom z is drawn on a canvas from the four tiles of zoom
 * z + 1 that cover it, taken from the wrapped provider. The tile then has twice the width and height
 * of the wrapped provider's tiles, so the map shows four times the detail at the same size.
 */
public class CanvasTileProvider implements TileProvider {

	private final TileProvider provider;

	public CanvasTileProvider(TileProvider provider) {
		this.provider = provider;
	}

	/**
	 * A quarter with no tile (NO_TILE, a failed download or unreadable data) stays transparent.
	 * When no quarter could be drawn, the result is null (try again later) if a download failed,
	 * NO_TILE otherwise.
	 */
	@Override
	public Tile getTile(int x, int y, int zoom) {
		Bitmap result = null;
		Canvas canvas = null;
		boolean failed = false;
		for (int i = 0; i < 4; i++) {
			int dx = i % 2;
			int dy = i / 2;
			Tile part = provider.getTile(2 * x + dx, 2 * y + dy, zoom + 1);
			if (part == null) {
				failed = true;
				continue;
			}
			if (part.data == null || part.width <= 0 || part.height <= 0) {
				continue;
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(part.data, 0, part.data.length);
			if (bitmap == null) {
				continue;
			}
			if (result == null) {
				result = Bitmap.createBitmap(2 * part.width, 2 * part.height, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(result);
			}
			int quarterWidth = result.getWidth() / 2;
			int quarterHeight = result.getHeight() / 2;
			Rect dest = new Rect(dx * quarterWidth, dy * quarterHeight, (dx + 1) * quarterWidth, (dy + 1) * quarterHeight);
			canvas.drawBitmap(bitmap, null, dest, null);
			bitmap.recycle();
		}
		if (result == null) {
			return failed ? null : NO_TILE;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		result.compress(Bitmap.CompressFormat.PNG, 100, out);
		Tile tile = new Tile(result.getWidth(), result.getHeight(), out.toByteArray());
		result.recycle();
		return tile;
	}
}
