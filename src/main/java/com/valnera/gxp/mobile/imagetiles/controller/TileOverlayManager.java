/*
 * Keeps the product shown on a Google Map across activities. The product is either a single image
 * file drawn as a tile overlay through a GeoTileProvider, or a GeoPackage held in a
 * GeoPackageLayer. It is a process-wide singleton whose activity context is replaced on each
 * getInstance(Context) call. Callers pick the product with setImageFile or importGeoPackageFile.
 * onMapReady then rebuilds the overlay for the current map and restores or chooses the camera.
 * onCameraChange keeps the last camera position so it can be reapplied when the map is recreated.
 * removeImageFile and onProductDeletionComplete tear the image overlay down.
 */
package com.valnera.gxp.mobile.imagetiles.controller;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.imagetiles.model.GeoTileProvider;
import com.valnera.gxp.mobile.imagetiles.model.GeoTileProviderFactory;
import com.valnera.gxp.mobile.imagetiles.view.AlertDialogFactory;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.File;

import mil.nga.geopackage.map.tiles.overlay.BoundedOverlay;

public class TileOverlayManager implements GoogleMap.OnCameraChangeListener, OnMapReadyCallback
{
    private static final String LOG_TAG = TileOverlayManager.class.getSimpleName();
    /**
     * Shared instance, which stays null until getInstance(Context) is first called.
     */
    private static TileOverlayManager mInstance;
    private Context mActivityContext;
    private CameraPosition mCameraPosition;
    private GoogleMap mMap;
    private BoundedOverlay mBoundedOverlay;
    private TileOverlay mTileOverlay;
    private GeoTileProvider mGeoTileProvider;
    private GeoPackageLayer mGeoPackageLayer;
    private String mUUID;
    private File mImageFile;
    /**
     * When true, onMapReady builds the image overlay even if a GeoPackage is loaded, and leaves
     * the camera where it is.
     */
    boolean mIncidentSelected = false;
    /**
     * When true, moveCameraToImage ignores the saved zoom and uses one level above the provider's
     * minimum zoom. The flag is also passed on to moveCameraToGeoPackage.
     */
    private boolean mMapZoomDisplayWholeProduct = true;

    private TileOverlayManager(final Context applicationContext)
    {
    }
    public CameraPosition getCameraPosition()
    {
        return mCameraPosition;
    }

    /**
     * Returns null if the Context overload has not yet run.
     */
    public static synchronized TileOverlayManager getInstance()
    {
        return mInstance;
    }

    public static synchronized TileOverlayManager getInstance(final Context context)
    {
        if (mInstance == null)
        {
            mInstance = new TileOverlayManager(context.getApplicationContext());
        }

        // Runs on every call, so even an existing instance ends up holding the latest caller's
        // context.
        mInstance.setActivityContext(context);

        return mInstance;
    }

    public void setIncidentSelected(final boolean incidentSelected)
    {
        mIncidentSelected = incidentSelected;
    }

    private void moveCameraToImage(final GoogleMap map,
                                   final GeoTileProvider geoTileProvider)
    {
        if(null != map) {
            if (geoTileProvider == null) {
                Log.w(LOG_TAG, "GeoTileProvider is null");
            } else {
                try {
                    // Zoom starts at 0, is replaced by the saved camera zoom if there is one, and
                    // is overridden by minimum zoom plus one in whole-product mode. For example, a
                    // minimum zoom of 10 gives 11 even when 15 was saved. The camera is centred on
                    // the provider's bounds.
                    float zoom = 0;

                    if (mCameraPosition != null) {
                        zoom = mCameraPosition.zoom;
                    }

                    if (mMapZoomDisplayWholeProduct)
                    {
                        zoom = geoTileProvider.getMinimumZoom() + 1;
                    }

                    final LatLngBounds bounds = geoTileProvider.getBounds();

                    final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), zoom);

                    if (cameraUpdate == null) {
                        Log.e(LOG_TAG, CameraUpdateFactory.class.getSimpleName() + " failed to create " + CameraUpdate.class.getSimpleName());
                    } else {
                        map.moveCamera(cameraUpdate);
                        // This only logs when the resulting target falls outside the bounds; the
                        // camera is not moved back.
                        if (!bounds.contains(map.getCameraPosition().target)) {
                            Log.w(LOG_TAG, GoogleMap.class.getSimpleName() + " panned to " + map.getCameraPosition().target + " not " + bounds.getCenter());
                        }
                    }
                } catch (IllegalStateException e) {
                    // An IllegalStateException from the map calls is logged, not rethrown.
                    Log.e(LOG_TAG, e.toString());
                }
            }
        }
    }

    /**
     * Registered as the map's listener in onMapReady; records every camera move so the view can be
     * restored later.
     */
    public void onCameraChange(final CameraPosition cameraPosition)
    {
        mCameraPosition = cameraPosition;
    }

    public void onMapReady(final GoogleMap map)
    {
        mMap = map;

        // The layer is created once with the first map and afterwards only pointed at each new
        // map, so a loaded GeoPackage survives map recreation.
        if (mGeoPackageLayer == null) {
            mGeoPackageLayer = new GeoPackageLayer(mMap, mActivityContext.getApplicationContext());
        }
        else
        {
            mGeoPackageLayer.setMap(mMap);
        }
        // These checks run in order and only the first failing one is logged. The overlay is
        // rebuilt only in the final else branch.
        if (mActivityContext == null)
        {
            Log.e(LOG_TAG, "Activity Context not initialized");
        }
        else if (mMap == null)
        {
            Log.e(LOG_TAG, "GoogleMap not initialized");
        }
        else if (mImageFile == null && mGeoPackageLayer == null)
        {
            // Nothing to display
        }
        else if (mImageFile != null && !mImageFile.exists())
        {
            Log.e(LOG_TAG, "File not found: " + mImageFile.getPath());
        }
        else if (mGeoPackageLayer != null && mGeoPackageLayer.getGeoPackageFile() != null && !mGeoPackageLayer.getGeoPackageFile().exists())
        {
            Log.e(LOG_TAG, "File not found: " + mGeoPackageLayer.getGeoPackageFile().getPath());
        }
        else
        {
            mMap.setOnCameraChangeListener(this);

            // The previous provider and overlay are released before new ones are built, so
            // repeated onMapReady calls do not stack overlays on the map.
            if (mGeoTileProvider != null)
            {
                mGeoTileProvider.close();
                mGeoTileProvider = null;
            }

            if (mTileOverlay != null)
            {
                mTileOverlay.remove();
                mTileOverlay = null;
            }

            try
            {
                // The image path is taken when an incident is selected or no GeoPackage file is
                // loaded. Otherwise the GeoPackage layer keeps drawing itself and only the camera
                // is restored.
                if (mIncidentSelected || (mGeoPackageLayer == null || mGeoPackageLayer.getGeoPackageFile() == null))
                {
                    // The provider is built even when mImageFile is null. The overlay is added
                    // only if the file exists.
                    mGeoTileProvider = GeoTileProviderFactory.build(mImageFile);

                    if (mMap == null)
                    {
                        Log.e(LOG_TAG, "GoogleMap not initialized");
                    }
                    else if (mImageFile != null && mImageFile.exists())
                    {
                        try
                        {
                            final TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(mGeoTileProvider);
                            mTileOverlay = mMap.addTileOverlay(tileOverlayOptions);

                            if (!mIncidentSelected)
                            {
                                // A saved camera position wins. Only a first display with no saved
                                // position centres on the image, and the resulting position is
                                // saved so later calls restore it.
                                if (mCameraPosition != null)
                                {
                                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
                                }
                                else
                                {
                                    moveCameraToImage(mMap, mGeoTileProvider);
                                    mCameraPosition = mMap.getCameraPosition();
                                }
                            }

                        }
                        catch (NullPointerException e)
                        {
                            Log.e(LOG_TAG, "Error calling onMapReady: " + e.toString());
                        }
                    }
                }
                else if (mGeoPackageLayer != null && !mIncidentSelected && mGeoPackageLayer.getGeoPackageFile() != null)
                {
                    if (mCameraPosition != null)
                    {
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
                    }
                }
            }
            catch (Exception e)
            {
                // On any failure the product in use is dropped (the image file if set, otherwise
                // the GeoPackage layer) so the next onMapReady does not retry it, and the error is
                // shown to the user.
                if (mImageFile != null)
                {
                    removeImageFile(mImageFile.getPath());
                }
                else if (mGeoPackageLayer != null && mGeoPackageLayer.getGeoPackageFile() != null)
                {
                    mGeoPackageLayer.reset();
                }

                AlertDialogFactory.showDialogOnException(mActivityContext, e);
            }
        }
    }

    public void onProductDeletionComplete(final Activity activity, final String filename, final boolean isDeleted) {
        // Acts only on a successful deletion with a non-blank name. A name ending in .gpkg also
        // clears the GeoPackage layer from the map.
        if (isDeleted && filename != null && filename.trim().length() > 0) {

            if (filename.endsWith(".gpkg")) {
                if (mGeoPackageLayer != null) {
                    mGeoPackageLayer.setGeoPackageFile(null);
                    mGeoPackageLayer.cleanMap();
                }
            }

            final String fileSep = System.getProperty("file.separator");
            String filesDir;

            filesDir = activity.getFilesDir().getAbsolutePath();

            // A separator is inserted only when the files directory does not end with one and the
            // name does not start with one. For example, /data/files plus a.tif gives
            // /data/files/a.tif.
            if (!filesDir.endsWith(fileSep)) {
                if (!filename.startsWith(fileSep)) {
                    filesDir = filesDir + fileSep;
                }
            }

            final String fullPath = filesDir + filename;

            // Runs for every successful deletion with a non-blank name, .gpkg names included.
            // mImageFile itself is cleared only when its path equals fullPath.
            removeImageFile(fullPath);
        }
    }

    /**
     * Always removes the current overlay and closes the provider, whatever the path. Only the
     * stored file reference depends on the path, which is compared as an exact string.
     */
    public void removeImageFile(final String fullPath)
    {
        if (mTileOverlay != null)
        {
            mTileOverlay.remove();
            mTileOverlay = null;
        }

        if (mGeoTileProvider != null)
        {
            mGeoTileProvider.close();
            mGeoTileProvider = null;
        }

        if (mImageFile != null && mImageFile.getPath().equals(fullPath))
        {
            mImageFile = null;
        }
    }

    public void setActivityContext(final Context context)
    {
        mActivityContext = context;
    }

    public void setCameraPosition(final CameraPosition cameraPosition)
    {
        mCameraPosition = cameraPosition;
    }

    public void setMapZoomDisplayWholeProduct(final boolean displayWholeProduct)
    {
        mMapZoomDisplayWholeProduct = displayWholeProduct;
    }

    public boolean getMapZoomDisplayWholeProduct()
    {
        return mMapZoomDisplayWholeProduct;
    }

    public File getImageFile()
    {
        return mImageFile;
    }

    public GeoPackageLayer getGeoPackageLayer() {
        return mGeoPackageLayer;
    }

    public void setImageFile(final File imageFile)
    {
        // Names containing .gpkg are ignored and leave mImageFile unchanged. A non-null image file
        // also resets the GeoPackage layer, while null just clears the image.
        if (imageFile == null || !imageFile.getName().contains(".gpkg")) {
            if (imageFile != null) {
                if (mGeoPackageLayer != null) {
                    mGeoPackageLayer.reset();
                }
            }

            mImageFile = imageFile;
        }
    }

    public void setShowProductLayer(final boolean showLayer)
    {
        // The image overlay takes precedence; the GeoPackage layer is toggled only when no image
        // overlay exists.
        if (mTileOverlay != null) {
            mTileOverlay.setVisible(showLayer);
        }
        else if (mGeoPackageLayer != null)
        {
            mGeoPackageLayer.setShowGeoPackageLayer(showLayer);
        }
    }

    public void importGeoPackageFile(final String geoPackageName, final File geoPackageFile)
    {
        // Any image overlay is removed first so the GeoPackage becomes the only product.
        // mGeoPackageLayer must already exist, which is only the case after the first onMapReady.
        if (mImageFile != null)
        {
            removeImageFile(mImageFile.getPath());
        }
        mGeoPackageLayer.importGeoPackageFile(geoPackageName,geoPackageFile);
    }

    public void moveCameraToOverlay(final GoogleMap googleMap)
    {
        // Uses the GeoPackage when one is loaded, otherwise the image provider. moveCameraToImage
        // only logs and does nothing when that provider is null.
        if (mGeoPackageLayer != null && mGeoPackageLayer.getGeoPackageFile() != null)
        {
            mGeoPackageLayer.moveCameraToGeoPackage(googleMap,mMapZoomDisplayWholeProduct);
        }
        else
        {
            moveCameraToImage(googleMap, mGeoTileProvider);
        }
    }
}
