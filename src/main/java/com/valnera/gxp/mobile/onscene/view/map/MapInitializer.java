/*
 * Prepares a GoogleMap for the scene screen and returns its handler. init first applies the map
 * settings: the location dot when fine location is granted, no default buttons, toolbar or 3D
 * buildings, a map type from user preferences, and a custom info window. Then it creates an
 * OnSceneMapHandler and calls its init with the same map, activity, permission flag and person.
 * The map is therefore fully configured before the handler receives it.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public  class MapInitializer {

    public static OnSceneMapHandler init(GoogleMap map, Activity activity, boolean scenePermissionsGranted,
            GeolocatedPerson mySelf) {
        configureMap(map, activity);
        return setupHandler(map, activity, scenePermissionsGranted, mySelf);
    }

    private static void configureMap(GoogleMap map, Activity activity) {
        // Enabling the location layer without the fine location permission would throw a
        // SecurityException, so it is only turned on after the check.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        // Disable Google map default location button and zoom buttons
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        // don't display toolbar that has direction
        map.getUiSettings().setMapToolbarEnabled(false);
        // disable the 3D buildings
        map.setBuildingsEnabled(false);

        int mapType = OnSceneUserPreferences.getInstance(activity.getApplicationContext()).getMapType();
        // Preference 0 maps to normal and 1 to hybrid. Any other value, such as 2 or -1, gives
        // terrain.
        if (mapType == 0) {
            // Set normal map type
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (mapType == 1) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }

        // the popup window is a view which shows when the user taps on the marker
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // A non-null result replaces the whole default info window. A fresh view is inflated
            // for each marker, showing its title and its snippet.
            @Override
            public View getInfoWindow(Marker marker) {
                LayoutInflater layoutInflater = activity.getLayoutInflater();
                // With a null parent, the layout's root parameters are not applied.
                View view = layoutInflater.inflate(R.layout.custom_map_popup, null);
                TextView titleTextView = view.findViewById(R.id.map_title);
                titleTextView.setText(marker.getTitle());
                TextView distanceTextView = view.findViewById(R.id.map_distance);
                distanceTextView.setText(marker.getSnippet());
                return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // We use the getInfoWindow() method
                return null;
            }
        });
    }

    private static OnSceneMapHandler setupHandler(GoogleMap map, Activity activity, boolean scenePermissionsGranted,
            GeolocatedPerson mySelf) {
        // The handler is built only after configureMap has run, so its init sees the final map
        // settings.
        OnSceneMapHandler mapHandler = new OnSceneMapHandler();
        mapHandler.init(map, activity, scenePermissionsGranted, mySelf);
        return mapHandler;
    }

}
