/*
 * Looks up one meta-data value declared in the manifest for the calling app's own package and
 * returns it as an untyped Object, or null if it is missing or the package lookup fails; both
 * cases are logged rather than thrown.
 */
package com.valnera.gxp.mobile.coreui.model.appmetadata;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppMetadataDAO {
	
	private final static String LOG_TAG = AppMetadataDAO.class.getSimpleName();
	
    public static Object getApplicationMetadata(final Activity context, final String name){     
    	Object value = null;  
    	PackageManager packageManager = context.getPackageManager();  
    	final String packageName = context.getPackageName();   
    	ApplicationInfo applicationInfo;  
    	try {  
    		applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);  
    		// The value keeps the type the manifest gave it, such as Integer or Boolean, so
    		// callers must cast.
    		value = applicationInfo.metaData.get(name);  
    		if (value == null) {
	    		final String message = "Metadata not found in AndroidManifest.xml for key \"" + name + "\"";
	    		Log.w(LOG_TAG, message);
    		}  
        } catch (final PackageManager.NameNotFoundException e) {  
          	Log.e(LOG_TAG, e.toString());
        }   
    	return value;  
    }
}
