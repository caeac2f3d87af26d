/*
 * Turns a file into a GeoTileProvider, choosing the implementation from the ending of the file
 * name. Only names ending in "mbtiles" yield a provider, built as an MBTilesReader; every other
 * name gives null. A separate check throws IllegalStateException for a missing or non-regular
 * file, a null provider, absent bounds, or a geographic extent whose corner-to-corner span is too
 * large.
 */
package com.valnera.gxp.mobile.imagetiles.model;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.io.IOException;

/**
 * @desc Factory to create an instance of the GeoTileProvider
 */
public class GeoTileProviderFactory {
	
	private static final long EARTH_CIRCUMFERENCE_METERS = 40075000;
	/**
	 * One eighth of the Earth's circumference: 40,075,000 / 8 = 5,009,375 metres, the largest
	 * allowed distance between an image's north-east and south-west corners.
	 */
	private static final double MAX_IMAGE_HYPOTENUSE = EARTH_CIRCUMFERENCE_METERS / 8.0f;
	private static final String LOG_TAG = GeoTileProviderFactory.class.getSimpleName();
	
	/**
	 * @desc Validate a tile provider
	 * 
	 * @throws IllegalStateException
	 */
	private static void validate(GeoTileProvider provider, File file) 
			throws IllegalStateException {

        if(file == null) {
			throw new IllegalStateException("Image file is null");
		}

		if(!file.exists()) {
            String errorMessage = "File not found: " + file.getName();
            throw new IllegalStateException(errorMessage);
		}

		if(!file.isFile()) {
            String errorMessage = "File not an image file: " + file.getName();
            throw new IllegalStateException(errorMessage);
		}

		if(provider == null) {
            String errorMessage = "Failed to initialize tile provider for "
                    + file.getName();
            throw new IllegalStateException(errorMessage);
		}

		if(provider.getBounds() == null) {
            String errorMessage = "Failed to read geo-coordinates from "
                    + file.getName();
            throw new IllegalStateException(errorMessage);
		}

		LatLngBounds imageBounds = provider.getBounds();
        // The Location objects serve only distanceTo, which gives the corner-to-corner distance in
        // metres; the provider name passed to them is just the log tag.
        Location neCorner = new Location(LOG_TAG);
		neCorner.setLatitude(imageBounds.northeast.latitude);
		neCorner.setLongitude(imageBounds.northeast.longitude);

        Location swCorner = new Location(LOG_TAG);
		swCorner.setLatitude(imageBounds.southwest.latitude);
		swCorner.setLongitude(imageBounds.southwest.longitude);

		if(neCorner.distanceTo(swCorner) > MAX_IMAGE_HYPOTENUSE) {
            String errorMessage = "Image is too large in file "+file.getName();
            Log.w(LOG_TAG, errorMessage);
            String message = "Invalid image file: " + file.getName();
            throw new IllegalStateException(message);
		}
	}
	
	/**
	 * Create an instance of the provider based on the filename extension
	 * 
	 * @throws Exception
	 */
	public static GeoTileProvider build(File file) throws Exception {
		
		// A null file is not an error here; callers get null, just as they do for an unsupported
		// ending.
		if (file == null || file.getName() == null) {
			return null;
		}

        if(!file.exists()) {
			throw new IOException("File not found: " + file.getPath());
		}

        // The test needs no dot, so a name such as "areambtiles" also matches; exceptions from the
        // MBTilesReader constructor reach the caller unchanged.
        if (file.getName().endsWith("mbtiles")) {
			try {
				MBTilesReader provider = new MBTilesReader(file);
				return provider;
			} catch (Exception e) {
				throw e;
			}
		}
		
		return null;
	}
}
