/*
 * Serves map tiles from a read-only MBTiles SQLite file. The constructor opens the database,
 * requires at least one tile, and reads the bounds and the zoom range, falling back from the tiles
 * table to the metadata table; on any exception it closes the database and rethrows. getTile
 * answers map requests from the open database by converting the map's top-down rows to the file's
 * bottom-up TMS rows. For zoom levels just above the file's maximum, it enlarges a maximum-zoom
 * tile and cuts out the matching piece. The bounds, zoom range and database handle are set at
 * construction and read by every later call.
 */
package com.valnera.gxp.mobile.imagetiles.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * A TileProvider that generates tiles from a local MBTiles file.
 */
public class MBTilesReader implements GeoTileProvider {

    /**
     * Read once at class load; memoryUsageTooHigh divides the current heap size by it.
     */
    private static final Double APP_MAX_MEMORY = (double)Runtime.getRuntime().maxMemory();
    private static final String LOG_TAG = MBTilesReader.class.getSimpleName();
    /**
     * Compared with the scale factor 2^(z - max), not with the level difference, so at most two
     * levels beyond the maximum zoom are synthesized: factors 2 and 4 pass, 8 does not.
     */
    private static final int MAX_ZOOM_DIFF = 4;
    private static final int TILE_SIZE_PX = 256;

    private LatLngBounds mBounds;
    private SQLiteDatabase mDatabase;
    private File mFile;
    /**
     * Both zoom fields use 0 for "not found". Because the constructor treats 0 for both as a
     * failure, a file whose only zoom level is 0 is rejected unless its metadata names a nonzero
     * zoom.
     */
    private int mMaximumZoom = 0;
    private int mMinimumZoom = 0;

    protected MBTilesReader(File file) throws Exception {

        mFile = file;

        try {
            // OPEN DATABASE
            open();

            // IS DATABASE NO LONGER AVAILABLE? EXIT IMMEDIATELY
            if(!isDatabaseAvailable()) {
                // An unavailable database ends construction without an exception, leaving the
                // bounds null and both zooms at 0, so getTile returns NO_TILE for every request.
                String filePath = file.getCanonicalPath();
                Log.e(LOG_TAG, "Database not available; cannot initialize TileProvider for " + filePath);
                return;
            }

            // EXIT IMMEDIATELY IF THIS MB TILE FILE CONTAINS NO TILES
            if(countTiles() == 0)
                throw new IllegalStateException("File has no tiles: " + file.getName());

            // READ BOUNDS FROM DATABASE
            calculateBounds();

            // CALCULATE MAX ZOOM FROM TILES
            mMaximumZoom = calculateZoomEndpointFromTiles("max");

            // CALCULATE MIN ZOOM FROM TILES
            mMinimumZoom = calculateZoomEndpointFromTiles("min");

            // IF UNABLE TO CALCULATE ZOOM ENDPOINTS FROM TILES, READ FROM METADATA
            if(mMinimumZoom == 0 && mMaximumZoom == 0)
                readZoomConstraintsFromMetadata();

            // Reached only when both tile-derived values were 0 and the metadata gave no nonzero
            // value either; a range such as min 0, max 14 is kept.
            if(mMinimumZoom == 0 && mMaximumZoom == 0)
                throw new IllegalStateException("No min/max zoom levels found for "+file.getName());

        } catch(Exception e) {
            // Closing before rethrowing releases the database handle, since a constructor that
            // throws gives the caller no object on which to call close.
            Log.e(LOG_TAG, e.toString());
            close();
            throw e;
        }
    }

    /**
     * @desc Calculate a zoom level endpoint from the tiles in the database
     * 
     * @param aggregate SQL aggregate to apply to zoom_level ("min" or "max")
     */
    private int calculateZoomEndpointFromTiles(String aggregate) {
        int value = 0;

        if(isDatabaseAvailable()) {
            Cursor tileCursor = null;
            try {
                // The aggregate is spliced into the SQL text, so it must be a function name; the
                // constructor passes only "min" or "max". A query error is logged and yields 0,
                // which the constructor reads as "not found".
                String query = "select distinct " + aggregate
                        + "(zoom_level) from tiles";
                tileCursor = mDatabase.rawQuery(query, null);
                if (tileCursor.moveToFirst() && !tileCursor.isAfterLast()) {
                    value = tileCursor.getInt(0);
                }
            } catch (RuntimeException ex) {
                Log.w(LOG_TAG, ex.toString());
            } finally {
                if (tileCursor != null) {
                    tileCursor.close();
                }
            }
        }

        return value;
    }

    /**
     * @desc Calculate the bounds of the map range from the database
     */
    private void calculateBounds() {
        if(isDatabaseAvailable()) {
            Cursor boundsCursor = null;
            try {
                String[] columns = {"value"};
                String[] selectionArgs = {"bounds"};
                // Reads the MBTiles "bounds" metadata row, expected as "minX,minY,maxX,maxY" in
                // longitude/latitude degrees.
                boundsCursor = mDatabase.query("metadata", columns, "name = ?", selectionArgs, null, null, null);
                boundsCursor.moveToFirst();
                if (!boundsCursor.isAfterLast()) {
                    String bboxString = boundsCursor.getString(0);
                    // Splits on commas followed by optional whitespace. For "-10.5, 40.0, -9.5,
                    // 41.0" the south-west corner becomes (lat 40.0, lon -10.5) and the north-east
                    // corner (lat 41.0, lon -9.5). Fewer than four parts, or a non-numeric part,
                    // throws a RuntimeException, which is logged and leaves mBounds null.
                    String[] bbox = bboxString.split(",\\s*");
                    double minX = Double.parseDouble(bbox[0]);
                    double minY = Double.parseDouble(bbox[1]);
                    double maxX = Double.parseDouble(bbox[2]);
                    double maxY = Double.parseDouble(bbox[3]);
                    LatLng ne = new LatLng(maxY, maxX);
                    LatLng sw = new LatLng(minY, minX);
                    mBounds = new LatLngBounds(sw, ne);
                }
            } catch (RuntimeException ex) {
                Log.w(LOG_TAG, ex.toString());
            } finally {
                if (boundsCursor != null) {
                    boundsCursor.close();
                }
            }
        }
    }

    @Override
    public void close() {
        // Closes only the database; the bounds and zoom fields keep their values, but later
        // getTile calls return NO_TILE because the database is no longer open.
        if(mDatabase != null)
            mDatabase.close();
    }

    /**
     * @desc Count the tiles in the database
     */
    private int countTiles() {
        int int_count = 0;
        if(isDatabaseAvailable()) {
            // count(tile_data) counts only rows whose tile_data is not NULL, so a file with rows
            // but no blobs reports 0 and the constructor throws.
            String[] columns = {"count(tile_data)"};
            Cursor countQueryCursor = mDatabase.query("tiles", columns, null, null, null, null, null);
            if(countQueryCursor != null) {
                countQueryCursor.moveToFirst();
                if(!countQueryCursor.isAfterLast())
                    int_count = countQueryCursor.getInt(0);
                countQueryCursor.close();
            }
        } else {
            Log.w(LOG_TAG, "Database not available; cannot count tiles");
        }
        return int_count;
    }

    /**
     * Runs a garbage collection on every call, then compares the heap currently claimed with the
     * maximum heap. With a 256 MB maximum, 140 MB claimed gives 0.55, which is above the 0.5
     * limit, so tile requests return NO_TILE.
     */
    private boolean memoryUsageTooHigh() {
        // RAISE RED FLAGS BEFORE MAX MEMORY SUBSTANTIALLY IMPACTS APP
        System.gc();
        double currentMem = Runtime.getRuntime().totalMemory();
        currentMem = currentMem / APP_MAX_MEMORY;

        if(currentMem > 0.5f) return true;
        else return false;
    }

    /**
     * @desc If no zoom levels could be read from the tiles, check mbtiles metadata table for "minzoom" and "maxzoom"
     */
    private void readZoomConstraintsFromMetadata() {
        String[] columns = {"value"};
        String[] minzoomSelectionArgs = {"minzoom"};
        String[] maxzoomSelectionArgs = {"maxzoom"};

        // There is no availability check here because only the constructor calls this, after
        // confirming the database is open. If only one of the minzoom and maxzoom rows exists, the
        // other field keeps 0.
        Cursor minZoomCursor = mDatabase.query("metadata", columns, "name = ?", minzoomSelectionArgs, null, null, null);
        if(minZoomCursor.moveToFirst()) {
            if(!minZoomCursor.isAfterLast())
                mMinimumZoom = minZoomCursor.getInt(0);
        }
        minZoomCursor.close();

        Cursor maxZoomCursor = mDatabase.query("metadata", columns, "name = ?", maxzoomSelectionArgs, null, null, null);
        if(maxZoomCursor.moveToFirst()) {
            if(!maxZoomCursor.isAfterLast())
                mMaximumZoom = maxZoomCursor.getInt(0);
        }
        maxZoomCursor.close();
    }

    @Override
    public LatLngBounds getBounds() {
        return mBounds;
    }

    @Override
    public int getMaximumZoom() { return mMaximumZoom; }

    @Override
    public int getMinimumZoom() {
        return mMinimumZoom;
    }

    @Override
    public Tile getTile(int x, int y, int z) {

        // NO_TILE is the TileProvider value for "no tile at this position"; it is returned for
        // every refusal below, including a zoom below the minimum, which takes neither branch.
        Tile tile = NO_TILE;

        if(memoryUsageTooHigh())
            return tile;

        // IS DATABASE AVAILABLE?
        if(!isDatabaseAvailable())
            return tile;

        // IS THE REQUESTED ZOOM LEVEL IN THIS FILE?
        if(isZoomLevelAvailable(z)) {

            String[] columns = {"tile_data"};
            // The map numbers rows from the top and MBTiles from the bottom; at z = 3, y = 2 gives
            // 8 - 2 - 1 = 5.
            int tmsY = (int) (Math.pow(2, z) - y) - 1;
            String[] selectionArgs = {String.valueOf(tmsY), String.valueOf(x), String.valueOf(z)};

            Cursor cursor = mDatabase.query("tiles", columns, "tile_row = ? AND tile_column = ? AND zoom_level = ?", selectionArgs, null, null, null);

            if(cursor != null) {
                cursor.moveToFirst();
                if(!cursor.isAfterLast()) {
                    byte[] byteArray = cursor.getBlob(0);
                    tile = new Tile(TILE_SIZE_PX, TILE_SIZE_PX, byteArray);
                }
                cursor.close();
            }
        } else {
            // Build the tile from the max zoom level
            if(z > mMaximumZoom) { // The requested zoom level is more than the max possible
                int zDiff = Math.abs(z - mMaximumZoom);
                // Shift binds more loosely than subtraction, so this is 1 << (z - max): a scale
                // factor of 2 one level above the maximum, and 4 two levels above.
                int zDiff2 = 1 << z - mMaximumZoom;
                Log.d(LOG_TAG, "reqZ: " + z + " fetchZ: " + mMaximumZoom + " zDiff: " + zDiff + " zDiff_2: " + zDiff2 );
                if(zDiff2 <= MAX_ZOOM_DIFF) {
                    // Calculate Y for the TMS
                    int tmsY = (int) (Math.pow(2, z) - y) - 1;
                    // Locate the max zoom tile that covers the requested tile
                    int zoomScaledX = (x / zDiff2);
                    // Integer division finds the covering maximum-zoom tile; at factor 2, column 9
                    // maps to 4 and TMS row 5 maps to 2.
                    int zoomScaledY = (tmsY / zDiff2);

                    String[] columns = {"tile_data"};
                    String[] selectionArgs = {String.valueOf(zoomScaledY), String.valueOf(zoomScaledX), String.valueOf(getMaximumZoom())};

                    Cursor cursor = mDatabase.query("tiles", columns, "tile_row = ? AND tile_column = ? AND zoom_level = ?", selectionArgs, null, null, null);

                    if(cursor != null) {
                        cursor.moveToFirst();
                        ByteArrayInputStream inStream = null;
                        if(!cursor.isAfterLast()) {
                            byte[] byteArray = cursor.getBlob(0);
                            inStream = new ByteArrayInputStream(byteArray);
                        }
                        cursor.close();
                        // If we have data to work with
                        if(inStream != null) {
                            // What tile are we at for this zoom sub level?
                            int zoomSubX = (x % zDiff2);
                            // The row within the parent uses the top-down y rather than tmsY
                            // because bitmap rows also run top-down; with factor 2, x = 9 and y =
                            // 3 select the right column of the lower row.
                            int zoomSubY = (y % zDiff2);
                            // Size of one sub tile in the scaled bitmap
                            int sourceSize = TILE_SIZE_PX * zDiff2;
                            // Load the max zoom source tile
                            BitmapFactory.Options bo = new BitmapFactory.Options();
                            bo.inSampleSize = 1;
                            bo.inMutable = true;
                            Bitmap destBM;
                            // decodeStream returns null for bytes it cannot decode, in which case
                            // NO_TILE is returned.
                            destBM = BitmapFactory.decodeStream(inStream, null, bo);
                            if(destBM != null) {// Scale the source tile up, then cut out the sub tile that matches x, y
                                // With factor 2 the parent is scaled to 1024 x 1024 and a 512 x
                                // 512 piece is cut at (512 * subX, 512 * subY). The resulting Tile
                                // therefore reports 512 pixels per side, not TILE_SIZE_PX.
                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(destBM, sourceSize * zDiff2, sourceSize * zDiff2, true);
                                Bitmap subBitmap = Bitmap.createBitmap(scaledBitmap, zoomSubX * sourceSize, zoomSubY * sourceSize, sourceSize, sourceSize);
                                if(subBitmap != null) {
                                    try {
                                        ByteArrayOutputStream blob = new ByteArrayOutputStream();
                                        // The piece is re-encoded as PNG because a Tile carries
                                        // encoded image bytes, not a Bitmap.
                                        subBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, blob);
                                        byte[] bitMapData = blob.toByteArray();
                                        tile = new Tile(subBitmap.getWidth(), subBitmap.getHeight(), bitMapData);
                                        blob.flush();
                                        blob.close();
                                    } catch (IOException e) {
                                        Log.d(LOG_TAG, "IO EX: "+e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return tile;
    }

    private boolean isDatabaseAvailable() {
        // Guards every query; this is true only after open has succeeded and before close.
        return mDatabase != null && mDatabase.isOpen();
    }

    public boolean isZoomLevelAvailable(int zoomLevel) {
        // Inclusive at both ends; with min 5 and max 12, level 12 is served directly while 13
        // takes the enlarge path in getTile.
        return zoomLevel >= mMinimumZoom && zoomLevel <= mMaximumZoom;
    }

    public void open() throws Exception {
        // Opened read-only, so nothing is written to the file. A failure to open throws into the
        // constructor, which logs it, closes and rethrows.
        mDatabase = SQLiteDatabase.openDatabase(mFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
    }
}
