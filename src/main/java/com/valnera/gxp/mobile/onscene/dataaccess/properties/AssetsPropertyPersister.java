package com.valnera.gxp.mobile.onscene.dataaccess.properties;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.utils.StreamUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Class for persisting a string property value in a properties file in
 * the application files path.
 *
 * The context, property file name prefix, name of the property and the
 * value to be persisted should be provided using the respective set
 * methods. When the property file could not be written, the error will
 * be logged.
 *
 * Properties files should be read and written on a background thread.
 */
public class AssetsPropertyPersister implements Runnable
{
    /** Tag used for logging. */
    private static final String LOG_TAG = AssetsPropertyPersister.class.getSimpleName();

    /** Android application context. */
    private Context mContext;

    /** Property file name without a file extension. */
    private String mPropertyFileNamePrefix;

    /** Name of the property in the properties file. */
    private String mPropertyName;

    /** String value of the property to be persisted. */
    private String mPropertyValue;

    /**
     * The checks run in order and only the first unset value is logged. Nothing is written unless
     * all four are set. An empty value string is accepted, unlike an empty file name or property
     * name.
     */
    @Override
    public void run()
    {
        // Sanity checks
        if (mContext == null)
        {
            Log.e(LOG_TAG, "Context not initialized");
        }
        else if ((mPropertyFileNamePrefix == null) || mPropertyFileNamePrefix.isEmpty())
        {
            Log.e(LOG_TAG, "Property file name not initialized");
        }
        else if ((mPropertyName == null) || mPropertyName.isEmpty())
        {
            Log.e(LOG_TAG, "Property name not initialized");
        }
        else if (mPropertyValue == null)
        {
            Log.e(LOG_TAG, "Property value not initialized");
        }
        else
        {
            // This Properties holds only the one key, and the stream below truncates the file, so
            // any other properties previously in that file are replaced.
            final Properties properties = new Properties();
            properties.setProperty(mPropertyName, mPropertyValue);

            FileOutputStream fileOutputStream = null;

            try
            {
                // Written to the internal files directory, not the assets folder, with
                // ".properties" appended to the prefix in the same way as AssetsPropertiesDAO.
                fileOutputStream = new FileOutputStream(mContext.getFilesDir().getPath() + "/" +
                        mPropertyFileNamePrefix + ".properties");
                // With a null comment, store still writes its timestamp header line before the
                // entry.
                properties.store(fileOutputStream, null);
            }
            catch (IOException ioe)
            {
                Log.e(LOG_TAG, ioe.toString());
            }
            finally
            {
                // fileOutputStream is still null here if the constructor threw.
                StreamUtils.close(fileOutputStream);
            }
        }
    }

    /**
     * Sets the android application context.
     * @param context the Context to set
     */
    public void setContext(final Context context)
    {
        mContext = context;
    }

    /**
     * Method for setting the property file name without a file extension
     * or path information.
     * @param propertyFileNamePrefix property file prefix name
     */
    public void setPropertyFileNamePrefix(final String propertyFileNamePrefix)
    {
        mPropertyFileNamePrefix = propertyFileNamePrefix;
    }

    /**
     * Method for setting the name of the property to be persisted.
     * @param propertyName property name
     */
    public void setPropertyName(final String propertyName)
    {
        mPropertyName = propertyName;
    }

    /**
     * Method for setting the String representation of a long
     * value to be persisted.
     * @param propertyValue string representation of a long value
     */
    public void setPropertyValue(final long propertyValue)
    {
        // For example, 42L is stored as the string "42".
        setPropertyValue(Long.toString(propertyValue));
    }

    /**
     * Method for setting the String value to be persisted.
     * @param propertyValue string value to be persisted
     */
    public void setPropertyValue(final String propertyValue)
    {
        mPropertyValue = propertyValue;
    }
}
