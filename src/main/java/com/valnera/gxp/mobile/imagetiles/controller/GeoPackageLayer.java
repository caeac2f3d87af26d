/*
 * Loads a GeoPackage database into the Android GeoPackage manager and turns its tile tables and
 * feature tables into Google Maps overlays and shapes. An import either opens a package already
 * stored under the given name or starts an import task that calls back into onImportComplete. Both
 * paths then count the package's rows against a 3000 cap, build one tile provider per tile table
 * and one styled shape list per feature table, and report either a ready zoom range or an
 * over-limit event to the listener. Callers then draw the active layers, toggle their visibility,
 * move the camera to their combined bounds, or recompute bounds and zoom for a chosen subset of
 * layers; reset clears all of it before the next import.
 */
package com.valnera.gxp.mobile.imagetiles.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.valnera.gxp.mobile.imagetiles.R;
import com.valnera.gxp.mobile.imagetiles.controller.notification.GeoPackageEventListener;
import com.valnera.gxp.mobile.imagetiles.load.IImportGeoPackageTask;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mil.nga.geopackage.BoundingBox;
import mil.nga.geopackage.GeoPackage;
import mil.nga.geopackage.GeoPackageCache;
import mil.nga.geopackage.GeoPackageFactory;
import mil.nga.geopackage.GeoPackageManager;
import mil.nga.geopackage.contents.Contents;
import mil.nga.geopackage.extension.nga.scale.TileScaling;
import mil.nga.geopackage.extension.nga.scale.TileTableScaling;
import mil.nga.geopackage.extension.nga.style.FeatureStyle;
import mil.nga.geopackage.features.user.FeatureCursor;
import mil.nga.geopackage.features.user.FeatureDao;
import mil.nga.geopackage.features.user.FeatureRow;
import mil.nga.geopackage.geom.GeoPackageGeometryData;
import mil.nga.geopackage.map.features.StyleCache;
import mil.nga.geopackage.map.geom.GoogleMapShape;
import mil.nga.geopackage.map.geom.GoogleMapShapeConverter;
import mil.nga.geopackage.map.geom.GoogleMapShapeType;
import mil.nga.geopackage.map.geom.MultiLatLng;
import mil.nga.geopackage.map.geom.MultiPolygonOptions;
import mil.nga.geopackage.map.geom.MultiPolylineOptions;
import mil.nga.geopackage.map.tiles.overlay.BoundedOverlay;
import mil.nga.geopackage.map.tiles.overlay.GeoPackageOverlayFactory;
import mil.nga.geopackage.srs.SpatialReferenceSystem;
import mil.nga.geopackage.tiles.TileBoundingBoxUtils;
import mil.nga.geopackage.tiles.matrixset.TileMatrixSet;
import mil.nga.geopackage.tiles.user.TileDao;
import mil.nga.sf.GeometryType;
import mil.nga.proj.Projection;
import mil.nga.proj.ProjectionFactory;
import mil.nga.proj.ProjectionTransform;

import org.locationtech.proj4j.units.Units;

/**
 * Keeps every result in fields, so the expected call order is importGeoPackageFile, then a ready
 * callback, then addActiveOverlaysToMap and the camera or visibility calls; cleanMap and reset
 * undo the drawing and the loaded state.
 */
public class GeoPackageLayer implements IImportGeoPackageTask {

    /**
     * Used as the starting value of the minimum zoom, so that any real table minimum below 30
     * replaces it; it is also the result when no usable minimum is found.
     */
    public static final int MAX_ZOOM_DEFAULT = 30;

    /**
     * Used as the starting value of the maximum zoom, so the first real table maximum above 0
     * replaces it.
     */
    public static final int MIN_ZOOM_DEFAULT = 0;

    public static final String GEOPACKAGE_EXTENSION = ".gpkg";

    private static final String LOG_TAG = "GeoPackageLayer";

    /**
     * Cap on the summed row count of all tile and feature tables; a package that sums to more than
     * this is reported and not displayed.
     */
    private static final int MAX_NUM_FEATURES_TO_DISPLAY = 3000;

    private Context mApplicationContext;

    GoogleMap mMap;

    private GeoPackageManager mManager;

    private File mFile;

    private GeoPackage mGeoPackage;

    /**
     * Name the package is stored and opened under in the GeoPackage manager.
     */
    private String mUUID;

    /**
     * Union of every converted feature shape's bounds, grown while shapes are built and rebuilt by
     * computeNewBoundingBoxes.
     */
    private BoundingBox featuresBoundingBox;

    /**
     * Union of the WGS84 bounds of every drawable tile table, used with the feature bounds to
     * place the camera.
     */
    private BoundingBox tilesBoundingBox;

    private GeoPackageEventListener mCallback;

    /**
     * Cleared by processAllLayers when the row count exceeds the cap, so that setCallback can
     * still report that result to a listener attached later.
     */
    private boolean mShouldDisplayPackage;

    private GeoPackageCache mGeoPackages;

    private List<String> mAllFeatureLayers = new ArrayList<>();

    private List<String> mAllRasterLayers = new ArrayList<>();

    /**
     * Subset of table names that addActiveOverlaysToMap draws and computeNewBoundingBoxes
     * measures; processAllLayers starts it as every table.
     */
    private List<String> mActiveFeatureLayers = new ArrayList<>();

    private List<String> mActiveRasterLayers = new ArrayList<>();

    /**
     * Tile overlays currently on the map, kept so cleanMap can remove them and
     * setShowGeoPackageLayer can hide them.
     */
    private List<TileOverlay> mRasterTileOverlays = new ArrayList<>();

    /**
     * Shapes returned by the map when drawn, as opposed to the prepared option shapes in
     * mFeatureGoogleMapShapes, which stay reusable after cleanMap.
     */
    ArrayList<GoogleMapShape> mGoogleShapes = new ArrayList<>();

    private List<TileOverlay> mFeatureTileOverlays = new ArrayList<>();

    /**
     * Prepared, styled shapes per feature table name; each feature table gets a key, possibly with
     * an empty list.
     */
    private Map<String, List<GoogleMapShape>> mFeatureGoogleMapShapes = new HashMap<>();

    /**
     * Tile provider, WGS84 bounds and zoom range per tile table name; tables that could not be
     * drawn still have an entry with a null provider.
     */
    private Map<String, TileInfo> mBoundedOverlays = new HashMap<>();

    private long mMinTileZoom = 0;

    private long mMaxTileZoom = 0;

    public GeoPackageLayer(GoogleMap map, Context context) {
        mMap = map;
        mApplicationContext = context;
        mManager = GeoPackageFactory.getManager(context);
        mGeoPackages = new GeoPackageCache(mManager);
        mShouldDisplayPackage = true;

        // Inverted sentinels (min 30, max 0) so the first compared table zoom always replaces each
        // of them.
        mMinTileZoom = MAX_ZOOM_DEFAULT;
        mMaxTileZoom = MIN_ZOOM_DEFAULT;
    }

    /**
     * Replays the latest load result to a listener that arrives after loading: with a file loaded
     * and the package over the cap it reports the cap and resets; otherwise it reports the current
     * zoom range.
     */
    public void setCallback(GeoPackageEventListener callback) {
        this.mCallback = callback;
        if (callback != null && mFile != null) {
            if (!mShouldDisplayPackage) {
                callback.onGeoPackageExceedsFeatureCount(MAX_NUM_FEATURES_TO_DISPLAY);
                reset();
            } else {
                Log.d(LOG_TAG, "GEOPACKAGE Calling onGeoPackageReadyToDisplay from setCallback");
                mCallback.onGeoPackageReadyToDisplay(mMinTileZoom, mMaxTileZoom);
            }
        }
    }

    /**
     * Clears earlier state first, so overlays of a previous package are removed and its database
     * closed before the new one is used.
     */
    public void importGeoPackageFile(String fileName, File file) {
        reset();
        mUUID = fileName;
        mFile = file;
        // A package already stored under this name is opened directly without re-importing the
        // file.
        if (mManager.exists(mUUID)) {
            Log.d(LOG_TAG, "Geopackage database exists : " + fileName);
            handleExistingGeoPackage();
        } else {
            // The task receives this object as its receiver, so handleExistingGeoPackage runs
            // through onImportComplete once the import ends.
            final ImportGeoPackageTask geoPackageTask =
                new ImportGeoPackageTask(mApplicationContext, file, fileName);
            geoPackageTask.setGeoPackageTileReceiver(this);
            geoPackageTask.execute();
        }
    }

    @Override
    public void onImportComplete() {
        handleExistingGeoPackage();
    }

    /**
     * Builds all layers, then reports the zoom range; when processAllLayers has already reset an
     * over-limit package, the reported values are the reset sentinels 30 and 0.
     */
    private void handleExistingGeoPackage() {
        processAllLayers();
        if (mCallback != null) {
            mCallback.onGeoPackageReadyToDisplay(mMinTileZoom, mMaxTileZoom);
        }
    }

    /**
     * Deletes the stored database by name from the manager; the open package, overlays and fields
     * here are left as they are.
     */
    public void removeDatabase(String geoPackageName) {
        mManager.delete(geoPackageName);
    }

    /**
     * Recomputes tile bounds, feature bounds and the zoom range from only the given layers,
     * reusing the tile providers and shapes that processAllLayers built. The given lists become
     * the active lists themselves, so later changes through either side are shared. Each feature
     * layer name must be a key of mFeatureGoogleMapShapes.
     */
    public void computeNewBoundingBoxes(ArrayList<String> activeFeatureLayers, ArrayList<String> activeRasterLayers) {

        mActiveFeatureLayers = activeFeatureLayers;
        mActiveRasterLayers = activeRasterLayers;

        featuresBoundingBox = null;
        tilesBoundingBox = null;

        mMinTileZoom = MAX_ZOOM_DEFAULT;

        mMaxTileZoom = MIN_ZOOM_DEFAULT;

        if (mBoundedOverlays != null) {
            // Smallest maximum zoom among the chosen tables, used below when some table starts at
            // zoom 0.
            long minMaxZoom = MAX_ZOOM_DEFAULT;

            for (String layer : activeRasterLayers) {
                TileInfo tileInfo = mBoundedOverlays.get(layer);
                if (tileInfo != null) {
                    // Tables whose contents did not overlap their tile matrix set have no provider
                    // and add neither zoom nor bounds.
                    if (tileInfo.tileProvider != null) {
                        if (tileInfo.minZoom < mMinTileZoom) {
                            mMinTileZoom = tileInfo.minZoom;
                        }

                        if (tileInfo.maxZoom > mMaxTileZoom) {
                            mMaxTileZoom = tileInfo.maxZoom;
                        }

                        if (tileInfo.maxZoom < minMaxZoom) {
                            minMaxZoom = tileInfo.maxZoom;
                        }

                        if (tilesBoundingBox != null) {
                            tilesBoundingBox = tilesBoundingBox.union(tileInfo.boundingBox);
                        } else {
                            tilesBoundingBox = tileInfo.boundingBox;
                        }
                    }
                }
            }

            // When a table starts at zoom 0, the minimum is lifted to the smallest table maximum
            // if that is below the overall maximum. Example: tables 0–10 and 3–14 give min 0 and
            // max 14, minMaxZoom 10, so min becomes 10; a single table 0–10 gives minMaxZoom 10,
            // not below max 10, so min becomes 30.
            if (mMinTileZoom == MIN_ZOOM_DEFAULT) {
                if (minMaxZoom != MAX_ZOOM_DEFAULT && minMaxZoom < mMaxTileZoom) {
                    mMinTileZoom = minMaxZoom;
                } else {
                    mMinTileZoom = MAX_ZOOM_DEFAULT;
                }
            }
        }

        for (String layer : activeFeatureLayers) {
            for (GoogleMapShape googleMapShape : mFeatureGoogleMapShapes.get(layer)) {
                if (googleMapShape != null) {
                    if (featuresBoundingBox != null) {
                        // Widens the existing feature box in place to cover this shape; the first
                        // shape seeds the box with its own bounds.
                        googleMapShape.expandBoundingBox(featuresBoundingBox);
                    } else {
                        featuresBoundingBox = googleMapShape.boundingBox();
                    }
                }
            }
        }

        Log.d(LOG_TAG, "Min zoom calculated: " + mMinTileZoom);
        Log.d(LOG_TAG, "Max zoom calculated: " + mMaxTileZoom);

        // Listeners receive the new range; with no active tile tables they receive the sentinels
        // 30 and 0.
        if (mCallback != null) {
            mCallback.onGeoPackageReadyToDisplay(mMinTileZoom, mMaxTileZoom);
        }
    }


    /**
     * Takes drawn overlays and shapes off the map and forgets them, but keeps the prepared tile
     * providers and shapes so addActiveOverlaysToMap can draw them again.
     */
    public void cleanMap() {
        if (mRasterTileOverlays != null && !mRasterTileOverlays.isEmpty()) {

            for (TileOverlay tileOverlay : mRasterTileOverlays) {
                tileOverlay.remove();
            }
            mRasterTileOverlays.clear();
        }

        if (mGoogleShapes != null && !mGoogleShapes.isEmpty()) {
            for (GoogleMapShape googleMapShape : mGoogleShapes) {
                if (googleMapShape != null) {
                    googleMapShape.remove();
                }
            }
            mGoogleShapes.clear();
        }
    }

    /**
     * Returns the object to its state before any import: removes drawings, closes the open
     * package, drops bounds, active layers, prepared overlays and the file, and restores the zoom
     * sentinels. The all-layer name lists are kept until the next processAllLayers. After
     * computeNewBoundingBoxes the active lists are the caller's own lists, so clearing here
     * empties those too.
     */
    public void reset() {
        cleanMap();

        if (mGeoPackage != null) {
            mGeoPackage.close();
        }

        featuresBoundingBox = null;

        tilesBoundingBox = null;

        mActiveRasterLayers.clear();

        mActiveFeatureLayers.clear();

        mShouldDisplayPackage = true;

        mFeatureGoogleMapShapes.clear();

        mBoundedOverlays.clear();

        mMinTileZoom = MAX_ZOOM_DEFAULT;

        mMaxTileZoom = MIN_ZOOM_DEFAULT;

        mFile = null;
    }

    /**
     * Draws every active layer from the prepared data; each active raster name must have an entry
     * in mBoundedOverlays. The null test is on the argument; tile overlays are added to the field
     * map and shapes to the argument map.
     */
    public void addActiveOverlaysToMap(GoogleMap mMap) {
        if (mMap != null) {
            if (!mActiveRasterLayers.isEmpty()) {
                for (String rLayer : mActiveRasterLayers) {
                    TileInfo boundedOverlay = mBoundedOverlays.get(rLayer);

                    if (boundedOverlay.tileProvider != null) {
                        TileOverlayOptions options = new TileOverlayOptions();
                        options.tileProvider(boundedOverlay.tileProvider);
                        // Negative z-index places raster tiles beneath overlays drawn at the
                        // default z-index of 0.
                        options.zIndex(-2);
                        mRasterTileOverlays.add(this.mMap.addTileOverlay(options));
                    }
                }
            }

            if (!mActiveFeatureLayers.isEmpty()) {
                for (String fLayer : mActiveFeatureLayers) {
                    for (GoogleMapShape shape : mFeatureGoogleMapShapes.get(fLayer)) {
                        if (shape != null) {
                            // The prepared shape holds option objects; the map returns a new shape
                            // holding the drawn objects, and that one is tracked for removal and
                            // visibility.
                            GoogleMapShape googleMapShape = GoogleMapShapeConverter.addShapeToMap(mMap, shape);
                            mGoogleShapes.add(googleMapShape);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws every non-null tile overlay and shape from the given maps onto the field map, with
     * rasters at z-index 1, and tracks them in the same lists that cleanMap clears.
     */
    private void addOverlaysToMap(Map<String, List<BoundedOverlay>> tileOvls,
                                  Map<String, List<GoogleMapShape>> gShapeOvls) {
        if (mMap != null) {
            if (tileOvls != null && !tileOvls.isEmpty()) {
                for (Map.Entry<String, List<BoundedOverlay>> entry : tileOvls.entrySet()) {
                    for (BoundedOverlay overlay : entry.getValue()) {
                        if (overlay != null) {
                            TileOverlayOptions options = new TileOverlayOptions();
                            options.tileProvider(overlay);
                            options.zIndex(1);
                            mRasterTileOverlays.add(mMap.addTileOverlay(options));
                        }
                    }
                }
            }

            if (gShapeOvls != null && !gShapeOvls.isEmpty()) {
                for (Map.Entry<String, List<GoogleMapShape>> entry : gShapeOvls.entrySet()) {
                    for (GoogleMapShape shape : entry.getValue()) {
                        if (shape != null) {
                            GoogleMapShape googleMapShape = GoogleMapShapeConverter.addShapeToMap(mMap, shape);
                            mGoogleShapes.add(googleMapShape);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the stored package, records all table names and checks the row cap; under the cap it
     * makes every table active and prepares tile providers and feature shapes. Over the cap it
     * reset only when a listener is set; otherwise the package stays open with
     * mShouldDisplayPackage false, for setCallback to report later.
     */
    private void processAllLayers() {

        mGeoPackage = mManager.open(mUUID);

        if (mGeoPackage != null) {
            Log.d(LOG_TAG, "Successfully opened database " + mUUID);
            mAllRasterLayers = mGeoPackage.getTileTables();
            mAllFeatureLayers = mGeoPackage.getFeatureTables();

            if (!shouldDisplayGeoPackage(mAllFeatureLayers, mAllRasterLayers)) {
                mShouldDisplayPackage = false;
                if (mCallback != null) {
                    mCallback.onGeoPackageExceedsFeatureCount(MAX_NUM_FEATURES_TO_DISPLAY);
                    reset();
                }
            } else {
                mActiveRasterLayers.addAll(mAllRasterLayers);
                mActiveFeatureLayers.addAll(mAllFeatureLayers);

                mBoundedOverlays.putAll(createTileOverlays(mActiveRasterLayers, mGeoPackage));
                mFeatureGoogleMapShapes = createFeatureOverlays(mActiveFeatureLayers, mGeoPackage);
            }
        }

    }

    /**
     * Builds one TileInfo per tile table and, as a side effect, grows the zoom range and tile
     * bounds fields. It does not reset those fields, so it relies on reset having restored the
     * sentinels and cleared the bounds before the load.
     */
    private Map<String, TileInfo> createTileOverlays(List<String> allTileLayers, GeoPackage geoPackage) {
        Map<String, TileInfo> overlays = new HashMap<>();
        if (!allTileLayers.isEmpty()) {
            long minMaxZoom = MAX_ZOOM_DEFAULT;
            for (String tableName : allTileLayers) {

                TileInfo tileInfo = new TileInfo();
                TileDao tileDao = geoPackage.getTileDao(tableName);

                TileMatrixSet tileMatrixSet = tileDao.getTileMatrixSet();
                BoundingBox tilesBoundingBox = tileMatrixSet.getBoundingBox();
                Contents contents = tileMatrixSet.getContents();
                BoundingBox contentsBoundingBox = contents.getBoundingBox();

                // Without a contents bounding box the table keeps an empty TileInfo with a null
                // provider and is never drawn.
                if (contentsBoundingBox != null) {
                    // Converts the contents bounds into the tile matrix set's projection so the
                    // two boxes can be intersected in the same units.
                    ProjectionTransform transformToWebMercator =
                        contents.getSrs().getProjection().getTransformation(
                            tileMatrixSet.getSrs().getProjection());
                    if (!transformToWebMercator.isSameProjection()) {
                        contentsBoundingBox = contentsBoundingBox.transform(transformToWebMercator);
                    }
                    // Only the part of the tile grid that the contents cover is used; no overlap
                    // leaves the provider null.
                    BoundingBox overlappingBoundingBox = tilesBoundingBox.overlap(contentsBoundingBox);

                    if (overlappingBoundingBox != null) {
                        TileScaling tileScaling = new TileTableScaling(geoPackage, tileDao).get();

                        // Screen density is passed so tiles are scaled for the device's pixel
                        // density.
                        BoundedOverlay tileProvider = GeoPackageOverlayFactory.getBoundedOverlay(
                            tileDao, mApplicationContext.getResources().getDisplayMetrics().density, tileScaling);

                        // Bounds are stored in WGS84 degrees, the form the camera code later turns
                        // into LatLng corners.
                        BoundingBox wgs84BoundingBox = transformBoundingBoxToWgs84(overlappingBoundingBox, tileMatrixSet.getSrs());

                        tileInfo.boundingBox = wgs84BoundingBox;
                        tileInfo.tileProvider = tileProvider;
                        tileInfo.minZoom = tileDao.getMinZoom();
                        tileInfo.maxZoom = tileDao.getMaxZoom();

                        Log.d(LOG_TAG, "max zoom is " + tileInfo.maxZoom);

                        if (tileInfo.maxZoom > mMaxTileZoom) {
                            mMaxTileZoom = tileInfo.maxZoom;
                        }

                        if (tileInfo.maxZoom < minMaxZoom) {
                            minMaxZoom = tileInfo.maxZoom;
                        }

                        if (tileInfo.minZoom < mMinTileZoom) {
                            mMinTileZoom = tileInfo.minZoom;
                        }

                        if (this.tilesBoundingBox != null) {
                            this.tilesBoundingBox = this.tilesBoundingBox.union(wgs84BoundingBox);
                        } else {
                            this.tilesBoundingBox = wgs84BoundingBox;
                        }
                    }
                }
                overlays.put(tableName, tileInfo);
            }

            // Same zoom-0 fallback as in computeNewBoundingBoxes, applied to the range built
            // across all tile tables.
            if (mMinTileZoom == MIN_ZOOM_DEFAULT) {
                if (minMaxZoom != MAX_ZOOM_DEFAULT && minMaxZoom < mMaxTileZoom) {
                    mMinTileZoom = minMaxZoom;
                } else {
                    mMinTileZoom = MAX_ZOOM_DEFAULT;
                }
            }
        }
        return overlays;
    }

    /**
     * Reads every row of each feature table, converts its geometry into map shape options in the
     * table's projection, styles them, and grows the feature bounds. Rows with no or empty
     * geometry are skipped. The cursor is closed even when a row fails, but that layer then gets
     * no entry in the result.
     */
    private Map<String, List<GoogleMapShape>> createFeatureOverlays(
        List<String> allFeatureLayers, GeoPackage geoPackage) {
        Map<String, List<GoogleMapShape>> boundedOverlays = new HashMap<>();

        // One style cache serves every table; it is built from the open package field and density.
        StyleCache styleCache = new StyleCache(mGeoPackage, mApplicationContext.getResources().getDisplayMetrics().density);

        if (!allFeatureLayers.isEmpty()) {
            for (String fLayer : allFeatureLayers) {
                List<GoogleMapShape> shapes = new ArrayList<>();
                FeatureDao featureDao = geoPackage.getFeatureDao(fLayer);
                GoogleMapShapeConverter converter = new GoogleMapShapeConverter(featureDao.getProjection());
                FeatureCursor cursor = featureDao.queryForAll();
                try {
                    while (cursor.moveToNext()) {
                        FeatureRow featureRow = cursor.getRow();
                        if (featureRow.getGeometryType() == GeometryType.POINT) {
                            Log.d(LOG_TAG, "Found a point");
                        }
                        GeoPackageGeometryData geometryData = featureRow.getGeometry();
                        if (geometryData != null && !geometryData.isEmpty()) {
                            GoogleMapShape shape = converter.toShape(geometryData.getGeometry());
                            if (featuresBoundingBox != null) {
                                shape.expandBoundingBox(featuresBoundingBox);
                            } else {
                                featuresBoundingBox = shape.boundingBox();
                            }
                            prepareShapeOptions(shape, featureRow, styleCache);
                            shapes.add(shape);
                        }
                    }
                    boundedOverlays.put(fLayer, shapes);
                } finally {
                    cursor.close();
                }
            }
        }

        return boundedOverlays;
    }

    /**
     * Sums row counts of tile tables, then of feature tables, stopping as soon as the total passes
     * the cap. Example: tiles 2500 plus features 600 give 3100, so the package is refused; a total
     * of exactly 3000 is allowed. Feature tables are counted only while the total is still at or
     * under the cap. The log line reads mFile, which importGeoPackageFile sets before loading.
     */
    private boolean shouldDisplayGeoPackage(List<String> featureLayers, List<String> tileLayers) {
        boolean shouldDisplay = true;
        int totalFeatureAndTileCount = 0;
        if (mGeoPackage != null) {
            if (!tileLayers.isEmpty()) {
                for (String tableName : tileLayers) {
                    TileDao rTileDao = mGeoPackage.getTileDao(tableName);
                    totalFeatureAndTileCount += rTileDao.count();
                    if (totalFeatureAndTileCount > MAX_NUM_FEATURES_TO_DISPLAY) {
                        shouldDisplay = false;
                        break;
                    }
                }
            }

            if (shouldDisplay && !featureLayers.isEmpty()) {
                for (String tableName : featureLayers) {
                    FeatureDao featureDao = mGeoPackage.getFeatureDao(tableName);
                    FeatureCursor featureCursor = featureDao.queryForAll();
                    featureCursor.close();
                    totalFeatureAndTileCount += featureDao.count();

                    if (totalFeatureAndTileCount > MAX_NUM_FEATURES_TO_DISPLAY) {
                        shouldDisplay = false;
                        break;
                    }
                }
            }
            Log.d(LOG_TAG, "TOTAL COUNT IS " + mFile.getName() + " " + totalFeatureAndTileCount);
        }
        //strict cap of 3000
        return shouldDisplay;
    }

    /**
     * False only between processAllLayers finding the package over the cap and the next reset.
     */
    public boolean getShouldDisplayGeoPackage() {
        return mShouldDisplayPackage;
    }

    public long getMinTileZoom() {
        return mMinTileZoom;
    }

    public long getMaxTileZoom() {
        return mMaxTileZoom;
    }

    /**
     * Moves the camera to the union of tile and feature bounds, or to whichever of them exists;
     * nothing happens when neither exists or the map is null.
     */
    public void moveCameraToGeoPackage(GoogleMap googleMap, boolean zoom) {
        if (googleMap != null) {
            BoundingBox boundingBox = null;

            if (tilesBoundingBox != null && featuresBoundingBox != null) {
                boundingBox = featuresBoundingBox.union(tilesBoundingBox);
            }

            if (boundingBox == null) {
                boundingBox = featuresBoundingBox != null ? featuresBoundingBox : tilesBoundingBox;
            }

            if (boundingBox != null) {
                Log.d(LOG_TAG, "bounding box is not null");
                // Clamp the latitudes to the web mercator limits
                double unwrappedMinLatitude =
                    Math.max(boundingBox.getMinLatitude(), -85.05112877980659);
                double unwrappedMaxLatitude =
                    Math.min(boundingBox.getMaxLatitude(), 85.0511287798066);
                // Four corners are fed to the builder so the resulting LatLngBounds spans both
                // longitude edges and both clamped latitude edges.
                LatLng southwest = new LatLng(unwrappedMinLatitude, boundingBox.getMinLongitude());
                LatLng southeast = new LatLng(unwrappedMinLatitude, boundingBox.getMaxLongitude());
                LatLng northwest = new LatLng(unwrappedMaxLatitude, boundingBox.getMinLongitude());
                LatLng northeast = new LatLng(unwrappedMaxLatitude, boundingBox.getMaxLongitude());

                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                boundsBuilder.include(southwest);
                boundsBuilder.include(southeast);
                boundsBuilder.include(northwest);
                boundsBuilder.include(northeast);
                LatLngBounds bounds = boundsBuilder.build();

                // min(1080, 1912) is 1080; multiplied by the factor and floored, the padding comes
                // to 107 pixels.
                int minSize = Math.min(1080, 1912);
                int viewRadius = (int) Math.floor(minSize * 0.099999994f);
                int horizontalPadding = mApplicationContext.getResources().getDisplayMetrics().widthPixels;
                int verticalPadding = mApplicationContext.getResources().getDisplayMetrics().heightPixels;
                CameraUpdate update = null;

                if (zoom) {
                    // Fits the bounds into an area sized by the display's pixel width and height,
                    // with viewRadius pixels of padding on each side.
                    update = CameraUpdateFactory.newLatLngBounds(bounds, horizontalPadding, verticalPadding, viewRadius);
                } else {
                    // Without zooming, the camera recentres on the bounds and keeps the current
                    // zoom, or zoom 0 when no camera position is available.
                    float currentZoom = 0;
                    if (googleMap.getCameraPosition() != null) {
                        currentZoom = googleMap.getCameraPosition().zoom;
                    }
                    update = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), currentZoom);
                }

                if (update == null) {
                    Log.e(LOG_TAG, CameraUpdateFactory.class.getSimpleName() + " failed to create "
                        + CameraUpdate.class.getSimpleName());
                } else {
                    googleMap.animateCamera(update);

                    // Logs a warning when the camera target read back after the animation starts
                    // lies outside the bounds.
                    if (!bounds.contains(googleMap.getCameraPosition().target)) {
                        Log.w(LOG_TAG, GoogleMap.class.getSimpleName() + " panned to " + googleMap.getCameraPosition().target
                            + " not " + bounds.getCenter());
                    }
                }
            }
        }
    }

    /**
     * Degree-based bounds are first clamped to Web Mercator's latitude range, since Mercator
     * coordinates grow without limit toward the poles. The box then goes through Web Mercator
     * (EPSG:3857) and on to WGS84 (EPSG:4326), so the result is in degrees within
     * mercator-displayable latitudes.
     */
    private BoundingBox transformBoundingBoxToWgs84(BoundingBox boundingBox, SpatialReferenceSystem srs) {

        Projection projection = srs.getProjection();
        BoundingBox transformedBoundingBox = boundingBox;

        if (projection.isUnit(Units.DEGREES)) {
            transformedBoundingBox =
                TileBoundingBoxUtils.boundDegreesBoundingBoxWithWebMercatorLimits(transformedBoundingBox);
        }

        // Transform the bounding box to web mercator
        ProjectionTransform toWebMercator = projection
            .getTransformation(3857L);
        transformedBoundingBox = transformedBoundingBox.transform(toWebMercator);

        // Transform to wgs84
        ProjectionTransform toWgs84 = ProjectionFactory.getProjection(3857L)
            .getTransformation(4326L);
        transformedBoundingBox = transformedBoundingBox.transform(toWgs84);

        return transformedBoundingBox;
    }

    /**
     * Applies styling to the option objects inside a converted shape. Single points become marker
     * options and change the shape type to MARKER_OPTIONS; multi shapes get one shared option
     * object for all parts; collections are styled by recursing into each member. No feature style
     * is passed, so whenever the style cache does not apply one the fallback colours from
     * resources are used. Shape types without a case are left unchanged.
     */
    private void prepareShapeOptions(GoogleMapShape shape, FeatureRow row,
                                     StyleCache styleCache) {
        switch (shape.getShapeType()) {
            case LAT_LNG:
                LatLng latLng = (LatLng) shape.getShape();
                MarkerOptions markerOptions = getMarkerOptions(styleCache, null);
                markerOptions.position(latLng);
                shape.setShape(markerOptions);
                shape.setShapeType(GoogleMapShapeType.MARKER_OPTIONS);
                break;
            case POLYLINE_OPTIONS:
                PolylineOptions polylineOptions = (PolylineOptions) shape.getShape();
                polylineOptions.color(R.color.polyline_color);
                setPolylineOptions(styleCache, null, polylineOptions);
                break;
            case POLYGON_OPTIONS:
                PolygonOptions polygonOptions = (PolygonOptions) shape.getShape();
                setPolygonOptions(styleCache, null, polygonOptions);
                break;
            case MULTI_LAT_LNG:
                MultiLatLng multiLatLng = (MultiLatLng) shape.getShape();
                markerOptions = getMarkerOptions(styleCache, null);
                multiLatLng.setMarkerOptions(markerOptions);
                break;
            case MULTI_POLYLINE_OPTIONS:
                MultiPolylineOptions multiPolylineOptions = (MultiPolylineOptions) shape.getShape();
                polylineOptions = new PolylineOptions();
                setPolylineOptions(styleCache, null, polylineOptions);
                multiPolylineOptions.setOptions(polylineOptions);
                break;
            case MULTI_POLYGON_OPTIONS:
                MultiPolygonOptions multiPolygonOptions = (MultiPolygonOptions) shape.getShape();
                polygonOptions = new PolygonOptions();
                setPolygonOptions(styleCache, null, polygonOptions);
                multiPolygonOptions.setOptions(polygonOptions);
                break;
            case COLLECTION:
                List<GoogleMapShape> shapes = (List<GoogleMapShape>) shape.getShape();
                for (int i = 0; i < shapes.size(); i++) {
                    prepareShapeOptions(shapes.get(i), row, styleCache);
                }
                break;
            default:
        }

    }

    /**
     * Falls back to a tinted dot icon when the style cache does not set the marker style.
     */
    private MarkerOptions getMarkerOptions(StyleCache styleCache, FeatureStyle featureStyle) {
        MarkerOptions markerOptions = new MarkerOptions();
        if (styleCache == null || !styleCache.setFeatureStyle(markerOptions, featureStyle)) {
            TypedValue typedValue = new TypedValue();
            mApplicationContext.getResources().getValue(R.dimen.marker_color, typedValue, true);
            Bitmap bm = BitmapFactory.decodeResource(mApplicationContext.getResources(),
                R.drawable.dot_18dp);
            // Resource bitmaps decode as immutable, so a mutable copy is needed before a Canvas
            // can draw on it.
            Bitmap bm_mutable = bm.copy(bm.getConfig(), true);

            Canvas canvas = new Canvas(bm_mutable);
            canvas.drawBitmap(bm_mutable, 0, 0, new Paint());
            // SRC_ATOP paints the colour only where the dot already has opaque pixels, keeping the
            // icon's shape and transparent surroundings.
            canvas.drawColor(mApplicationContext.getResources().getColor(R.color.polyline_color),
                PorterDuff.Mode.SRC_ATOP);

            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bm_mutable));
        }
        return markerOptions;
    }

    /**
     * Uses the polyline colour resource when the style cache does not set the line style.
     */
    private void setPolylineOptions(StyleCache styleCache, FeatureStyle featureStyle,
                                    PolylineOptions polylineOptions) {
        if (styleCache == null || !styleCache.setFeatureStyle(polylineOptions, featureStyle)) {
            int color = ContextCompat.getColor(mApplicationContext, R.color.polyline_color);
            polylineOptions.color(color);
        }
    }

    /**
     * Uses the polygon stroke and fill colour resources when the style cache does not set the
     * polygon style.
     */
    private void setPolygonOptions(StyleCache styleCache, FeatureStyle featureStyle,
                                   PolygonOptions polygonOptions) {
        if (styleCache == null || !styleCache.setFeatureStyle(polygonOptions, featureStyle)) {
            int strokeColor = ContextCompat.getColor(mApplicationContext, R.color.polygon_color);
            polygonOptions.strokeColor(strokeColor);
            int fillColor = ContextCompat.getColor(mApplicationContext, R.color.polygon_fill_color);
            polygonOptions.fillColor(fillColor);
        }
    }

    /**
     * Shows or hides only what is currently drawn; layers not yet added, or already removed by
     * cleanMap, are unaffected.
     */
    public void setShowGeoPackageLayer(boolean show) {

        if (mRasterTileOverlays != null && !mRasterTileOverlays.isEmpty()) {
            for (TileOverlay tileOvly : mRasterTileOverlays) {
                tileOvly.setVisible(show);
            }
        }

        if (mGoogleShapes != null && !mGoogleShapes.isEmpty()) {
            for (GoogleMapShape gShape : mGoogleShapes) {
                if (gShape != null) {
                    gShape.setVisible(show);
                }
            }
        }

    }

    public List<TileOverlay> getFeatureTileOverlay() {
        return mFeatureTileOverlays;
    }

    public List<TileOverlay> geRasterLayers() {
        return mRasterTileOverlays;
    }

    public File getGeoPackageFile() {
        return mFile;
    }

    /**
     * Returns the live list, so changes made by the caller alter what addActiveOverlaysToMap
     * draws.
     */
    public List<String> getActiveFeatureLayers() {
        return mActiveFeatureLayers;
    }

    public List<String> getActiveRasterLayers() {
        return mActiveRasterLayers;
    }

    public List<String> getAllFeatureLayers() {
        return mAllFeatureLayers;
    }

    public List<String> getAllRasterLayers() {
        return mAllRasterLayers;
    }

    /**
     * Changes only the file reference; setCallback treats a non-null file as a loaded package.
     */
    public void setGeoPackageFile(File file) {
        this.mFile = file;
    }

    /**
     * Replaces the map that raster overlays in addActiveOverlaysToMap and all overlays in
     * addOverlaysToMap are added to.
     */
    public void setMap(GoogleMap mMap) {
        this.mMap = mMap;
    }

    /**
     * Per tile table result of createTileOverlays; bounds are WGS84, zooms come from the tile DAO,
     * and a null provider marks a table that cannot be drawn.
     */
    private class TileInfo {
        BoundingBox boundingBox;
        BoundedOverlay tileProvider;
        long minZoom = 0;
        long maxZoom = 0;
    }
}
