package com.valnera.gxp.mobile.onscene.dataaccess.properties;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Class for getting a value from a properties file in the application
 * assets path.
 */
public class AssetsPropertiesDAO
{
    /** Tag used for logging. */
    private static final String LOG_TAG = AssetsPropertiesDAO.class.getSimpleName();

    /**
     * Method for getting a property value from a properties file in
     * the application assets path. Note that the property value is
     * expected to be a string in the properties file.
     * @param context android application context
     * @param propertyFileName name of the properties file without a file extension
     * @param propertyName name of the property in the properties file
     * @return property value retrieved from properties file
     */
    public static final Object getPropertyValue(final Context context, final String propertyFileName,
            final String propertyName)
    {
        // Stays null when the file cannot be opened or read, or when the key is absent, so callers
        // receive null in all of these cases.
        Object result = null;

        final AssetManager assetManager = context.getAssets();
        final Properties properties = new Properties();

        InputStream inputStream = null;

        try
        {
            // AssetManager.open takes a path relative to the assets root, so callers pass the bare
            // name and the extension is added here.
            inputStream = assetManager.open(propertyFileName + ".properties");
            properties.load(inputStream);

            // Get value
            result = properties.getProperty(propertyName);
        }
        catch (IOException ioe)
        {
            Log.e(LOG_TAG, ioe.toString());
        }
        finally
        {
            // inputStream is still null here if open threw.
            StreamUtils.close(inputStream);
        }

        // One message covers both a missing file and a missing key, since both leave result null.
        if (result == null)
        {
            Log.e(LOG_TAG, "Property \"" + propertyName + "\" not found in " +
                    "main/assets/" + propertyFileName + ".properties");
        }

        return result;
    }
}
