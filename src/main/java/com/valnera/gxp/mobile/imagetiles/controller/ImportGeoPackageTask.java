/*
 * Imports a GeoPackage file into the GeoPackage library's manager on a background thread, then
 * tells a receiver on the main thread when it succeeded. The constructor fixes the file and the
 * name to import it under. doInBackground turns any failure into a message string, and
 * onPostExecute only logs that message, so the receiver hears about success alone.
 */
package com.valnera.gxp.mobile.imagetiles.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valnera.gxp.mobile.imagetiles.load.IImportGeoPackageTask;

import java.io.File;

import mil.nga.geopackage.GeoPackageFactory;
import mil.nga.geopackage.GeoPackageManager;

public class ImportGeoPackageTask extends AsyncTask<String, Integer, String>
{
    private static final String LOG_TAG = ImportGeoPackageTask.class.getSimpleName();
    private Context mApplicationContext;
    private GeoPackageManager mGeoPackageManager;
    private IImportGeoPackageTask mReceiver;
    private String mUUID;
    private File mGeoPackageFile;

    public ImportGeoPackageTask(final Context applicationContext, final File geoPackageFile, final String uuid)
    {
        mApplicationContext = applicationContext;
        mGeoPackageManager = GeoPackageFactory.getManager(mApplicationContext);

        mUUID = uuid;
        mGeoPackageFile = geoPackageFile;
    }

    public void setGeoPackageTileReceiver(final IImportGeoPackageTask receiver)
    {
        mReceiver = receiver;
    }

    @Override
    protected String doInBackground(final String... params)
    {
        // Null means success. Any non-null value, either the false-return text or an exception's
        // text, marks failure.
        String successMessage = null;

        try
        {
            final boolean importSuccess = mGeoPackageManager.importGeoPackage(mUUID, mGeoPackageFile);

            if (!importSuccess)
            {
                successMessage = "Failed to import GeoPackage '" + mUUID + "'";
            }
        }
        catch (Exception e)
        {
            successMessage = e.toString();
        }
        return successMessage;
    }

    @Override
    protected void onPostExecute(final String successMessage)
    {
        if (successMessage != null)
        {
            Log.d(LOG_TAG, "Import failed " + mUUID);
        }
        else
        {
            // The receiver must have been set with setGeoPackageTileReceiver before a successful
            // import finishes, or this call throws NullPointerException.
            mReceiver.onImportComplete();
        }
    }
}
