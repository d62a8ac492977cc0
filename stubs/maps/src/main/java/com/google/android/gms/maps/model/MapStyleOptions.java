/*
 * Stand-in for Google Maps' MapStyleOptions (play-services-maps is not a dependency here): a map
 * style given as JSON text.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {

	private final String json;

	public MapStyleOptions(String json) {
		this.json = json;
	}

	/**
	 * Reads the style JSON from a raw resource. Throws Resources.NotFoundException when the resource
	 * cannot be read.
	 */
	public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
		try (InputStream in = context.getResources().openRawResource(resourceId)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			return new MapStyleOptions(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			Resources.NotFoundException notFound = new Resources.NotFoundException("failed to read resource " + resourceId);
			notFound.initCause(e);
			throw notFound;
		}
	}

	/**
	 * The style JSON.
	 */
	public String getJson() {
		return json;
	}
}
