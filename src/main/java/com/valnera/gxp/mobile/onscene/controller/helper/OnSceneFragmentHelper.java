/*
 * Switches, shows and hides fragments for a FragmentActivity, and stores map display toggles.
 * Fragment operations come in pairs of overloads: one handles the platform android.app.Fragment
 * through getFragmentManager, and the other handles the androidx Fragment through
 * getSupportFragmentManager. The Object-typed replaceFragment chooses between them with instanceof
 * checks. The toggle methods follow one pattern: read an OnSceneUserPreferences flag, store its
 * inverse and save, then either call the VisualizationFragment singleton directly or send a local
 * broadcast whose action is in the filters registered by OnSceneLocalBroadcastHelper. Every
 * transaction here uses commit(), so the change runs later on the main thread, not before the
 * method returns.
 */
package com.valnera.gxp.mobile.onscene.controller.helper;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneEventType;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.view.fragment.ProductsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.valnera.gxp.mobile.onscene.view.map.OnSceneMapHandler;
import com.valnera.gxp.mobile.onscene.view.map.ResponderMarkerManager;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * A helper class for switching fragments.
 *
 */

public class OnSceneFragmentHelper {

    private static final String LOG_TAG = "OnSceneFragmentHelper";

    /**
     * Adds the platform fragment to the container and then attaches it, each in its own committed
     * transaction; the two commits are queued in that order. Exceptions from the manager are not
     * caught here and reach the caller, and replaceFragment catches and logs them.
     */
    private static void attachFragment(final FragmentActivity activity, final int containerViewId, final Fragment fragment) {

        // Using native Fragment code.
        final FragmentManager manager = activity.getFragmentManager();

        // Add to the FM
        final FragmentTransaction transactionA = manager.beginTransaction();
        transactionA.add(containerViewId, fragment);
        transactionA.commit();

        // The attach
        final FragmentTransaction transactionB = manager.beginTransaction();
        transactionB.attach(fragment);
        transactionB.commit();
    }

    /**
     * Does the same add-then-attach sequence as the platform overload, but through the support
     * fragment manager, so it takes androidx fragments.
     */
    private static void attachFragment(final FragmentActivity activity, final int containerViewId, final androidx.fragment.app.Fragment fragment) {

        // Support version.
        final androidx.fragment.app.FragmentManager manager = activity.getSupportFragmentManager();

        // Add to the FM
        final androidx.fragment.app.FragmentTransaction transactionA = manager.beginTransaction();
        transactionA.add(containerViewId, fragment);
        transactionA.commit();

        // The attach
        final androidx.fragment.app.FragmentTransaction transactionB = manager.beginTransaction();
        transactionB.attach(fragment);
        transactionB.commit();
    }

    /*
     * Cancel product download
     */
    public static void cancelDownloadProduct(final FragmentActivity activity) {

        // ProductsFragment takes priority: when its singleton exists, only it is asked to cancel.
        // VisualizationFragment is asked only when no ProductsFragment instance exists, and with
        // neither instance nothing happens.
        final ProductsFragment productsFragment = ProductsFragment.getInstance();
        if (productsFragment != null) {
            productsFragment.cancelDownloadProduct();
        } else {
            final VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
            if (visualizationFragment != null) {
                visualizationFragment.cancelDownloadProduct();
            }
        }
    }

    /**
     * Detaches the platform fragment in a single committed transaction; the fragment stays known
     * to the manager, and only its view is taken down.
     */
    private static void detachFragment(final FragmentActivity activity, final Fragment fragment) {

        // Using native Fragment code.
        final FragmentManager manager = activity.getFragmentManager();

        // The detach
        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.detach(fragment);
        transaction.commit();
    }

    /**
     * Support-manager counterpart of the platform detach, used for androidx fragments.
     */
    private static void detachFragment(final FragmentActivity activity, final androidx.fragment.app.Fragment fragment) {

        // Support version.
        final androidx.fragment.app.FragmentManager manager = activity.getSupportFragmentManager();

        // The detach
        final androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
        transaction.detach(fragment);
        transaction.commit();
    }

    /**
     * Returns null in three cases: there is no VisualizationFragment instance; nothing is under
     * R.id.map, which is logged as a warning; or a fragment of another type is there, which is
     * logged as an error.
     */
    public static SupportMapFragment getSupportMapFragment(final FragmentActivity activity) {
        final VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
        SupportMapFragment mapFragment = null;
        if (visualizationFragment != null) {
            final androidx.fragment.app.FragmentManager fragmentManager = visualizationFragment.getChildFragmentManager();
            // The lookup goes through VisualizationFragment's child fragment manager; the activity
            // is used only to name the caller in the log messages.
            final androidx.fragment.app.Fragment fragment = fragmentManager.findFragmentById(R.id.map);
            if (fragment instanceof SupportMapFragment) {
                mapFragment = (SupportMapFragment) fragment;
            } else if (fragment != null) {
                String message = "Tried to get SupportMapFragment";
                message += " from " + activity.getClass().getSimpleName();
                message += " but instead got " + fragment.getClass().getName();
                Log.e(LOG_TAG, message);
            } else {
                String message = "Did not find SupportMapFragment";
                message += " from " + activity.getClass().getSimpleName();
                Log.w(LOG_TAG, message);
            }
        }
        return mapFragment;
    }

    /**
     * Swaps whatever platform fragment is in the container for newFragment in one transaction,
     * without the class-name check that the Object overload does.
     */
    public static void replaceFragment(final FragmentActivity activity, final Fragment newFragment, final int containerViewId) {
        final FragmentManager manager = activity.getFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(containerViewId, newFragment);
        transaction.commit();
    }

    /**
     * Support-manager version; the compiler picks it when newFragment is statically an androidx
     * Fragment.
     */
    public static void replaceFragment(final FragmentActivity activity, final androidx.fragment.app.Fragment newFragment, final int containerViewId) {
        final androidx.fragment.app.FragmentManager manager = activity.getSupportFragmentManager();
        final androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(containerViewId, newFragment);
        transaction.commit();
    }

    /**
     * Detaches currentFragment and adds and attaches newFragment, but does nothing when
     * newFragment is null or when both have the same class name. For example, a current
     * ProductsFragment and a new ProductsFragment instance leave the screen unchanged, while a
     * null current and a new VisualizationFragment only attach the new one. Either argument may be
     * a platform or an androidx fragment; any other type is logged and skipped.
     */
    public static void replaceFragment(final FragmentActivity activity, final Object currentFragment, final Object newFragment, final int containerViewId) {
        boolean processRequired;
        if (newFragment == null) {
            processRequired = false;
        } else if (currentFragment == null || !currentFragment.getClass().getName().equals(newFragment.getClass().getName())) {
            processRequired = true;
        } else {
            processRequired = false;
        }

        if (processRequired) {
            try {
                // Detach and attach sit in separate try blocks, so a RuntimeException while
                // detaching is logged and the new fragment is still attached.
                if (currentFragment instanceof Fragment) {
                    detachFragment(activity, (Fragment) currentFragment);
                } else if (currentFragment instanceof androidx.fragment.app.Fragment) {
                    detachFragment(activity, (androidx.fragment.app.Fragment) currentFragment);
                } else if (currentFragment != null) {
                    final String message = "Cannot detach unknown Fragment type: " + currentFragment.getClass().getSimpleName();
                    Log.w(LOG_TAG, message);
                }
            } catch (final RuntimeException re) {
                // currentFragment is non-null here: when it is null, no branch above runs, so
                // nothing can throw.
                String message = "Failed to detach " + currentFragment.getClass().getSimpleName();
                message += " - " + re.toString();
                Log.w(LOG_TAG, message);
            }

            try {
                if (newFragment instanceof Fragment) {
                    attachFragment(activity, containerViewId, (Fragment) newFragment);
                } else if (newFragment instanceof androidx.fragment.app.Fragment) {
                    attachFragment(activity, containerViewId, (androidx.fragment.app.Fragment) newFragment);
                } else if (newFragment != null) {
                    final String message = "Cannot attach unknown Fragment type: "
                            + newFragment.getClass().getSimpleName();
                    Log.w(LOG_TAG, message);
                }
            } catch (final RuntimeException re) {
                // newFragment is non-null here, because processRequired is true only for a
                // non-null newFragment.
                String message = "Failed to attach " + newFragment.getClass().getSimpleName();
                message += " - " + re.toString();
                Log.w(LOG_TAG, message);
            }
        }
    }

    /**
     * Flips the stored subtitle flag instead of setting it to true, so two calls restore the first
     * state. The preference is saved even when VisualizationFragment is absent; only the on-screen
     * update is skipped then.
     */
    public static void showMapSubtitle(final Context context) {

        final OnSceneUserPreferences uiPreferences = OnSceneUserPreferences.getInstance(context);
        uiPreferences.setShowMapSubtitle(!uiPreferences.getShowMapSubtitle());
        uiPreferences.save();
        final VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
        if (visualizationFragment != null) {
            visualizationFragment.updateMapSubtitle();
        } else {
            final String message = "Failed to access " + VisualizationFragment.class.getSimpleName();
            Log.e(LOG_TAG, message);
        }
    }

    /**
     * Follows the same flip, save and apply pattern as the subtitle. The value passed to
     * showProductLayer is read back after save, so it matches what was stored.
     */
    public static void toggleProductLayer(final Context context) {

        final OnSceneUserPreferences uiPreferences = OnSceneUserPreferences.getInstance(context);
        uiPreferences.setShowProductLayer(!uiPreferences.getShowProductLayer());
        uiPreferences.save();
        final VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
        if (visualizationFragment != null) {
            visualizationFragment.showProductLayer(uiPreferences.getShowProductLayer());
        } else {
            final String message = "Failed to access " + VisualizationFragment.class.getSimpleName();
            Log.e(LOG_TAG, message);
        }
    }

    /**
     * Looks up whichever fragment now fills the container, in the support manager only, so a
     * platform fragment placed with the native overloads is not found and the call just logs an
     * error. Hide and show keep the fragment in place and only fade it out or in.
     */
    public static void toggleFragmentVisibility(final FragmentActivity activity, final int containerViewId, final boolean show) {
        final androidx.fragment.app.FragmentManager manager = activity.getSupportFragmentManager();
        final androidx.fragment.app.Fragment fragment = manager.findFragmentById(containerViewId);
        if (fragment == null) {
            final String message = "Failed to find requested Fragment"
                    + " from " + activity.getClass().getSimpleName();
            Log.e(LOG_TAG, message);
        } else {
            final androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            if (show) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }

            transaction.commit();
        }
    }

    /**
     * Flips and saves the product footprint flag, then broadcasts TOGGLE_FOOTPRINTS with the new
     * value under "showFootprints". OnSceneLocalBroadcastHelper adds this action to its filter,
     * and LocalBroadcastManager delivers it only while that receiver is registered.
     */
    public static void toggleProductFootprints(final Context context) {
        // Get footprint visibility from shared preferences.
        final OnSceneUserPreferences uiPreferences = OnSceneUserPreferences.getInstance(context);
        uiPreferences.setProductFootprintsVisible(!uiPreferences.getProductFootprintsVisible());
        uiPreferences.save(); // Persist the change for future sessions

        // Broadcast information of footprint visibility to components interested.
        final Intent intent = new Intent();
        intent.setAction(OnSceneEventType.TOGGLE_FOOTPRINTS.name());
        intent.putExtra("showFootprints", uiPreferences.getProductFootprintsVisible());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Works like the product footprint toggle, but for incident footprints, with action
     * TOGGLE_INCIDENTS_FOOTPRINTS and extra "showIncidentsFootprints".
     */
    public static void toggleIncidentFootprints(final Context context) {
        final OnSceneUserPreferences uiPreferences = OnSceneUserPreferences.getInstance(context);

        uiPreferences.setIncidentsFootprintsVisible(!uiPreferences.getIncidentsFootprintsVisible());
        uiPreferences.save();

        final Intent intent = new Intent();
        intent.setAction(OnSceneEventType.TOGGLE_INCIDENTS_FOOTPRINTS.name());
        intent.putExtra("showIncidentsFootprints", uiPreferences.getIncidentsFootprintsVisible());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Marker toggle; receivers read the new value from the "showMarkers" boolean extra.
     */
    public static void toggleMarkers(final Context context) {

        final OnSceneUserPreferences uiPreferences = OnSceneUserPreferences.getInstance(context);
        uiPreferences.setMarkersVisible(!uiPreferences.getMarkersVisible());
        uiPreferences.save();
        final Intent intent = new Intent();
        intent.setAction(OnSceneEventType.TOGGLE_MARKERS.name());
        intent.putExtra("showMarkers", uiPreferences.getMarkersVisible());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Cluster toggle; the broadcast carries the flipped value under "showClusters".
     */
    public static void toggleClusters(final Context context) {
        final OnSceneUserPreferences uiPreferences = OnSceneUserPreferences.getInstance(context);
        uiPreferences.setClusterVisibility(!uiPreferences.getClusterVisibility());
        uiPreferences.save();
        final Intent intent = new Intent();
        intent.setAction(OnSceneEventType.TOGGLE_CLUSTERS.name());
        intent.putExtra("showClusters", uiPreferences.getClusterVisibility());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Flips the map zoom visibility flag and broadcasts it under "mapZoom" with action
     * TOGGLE_MAP_ZOOM.
     */
    public static void toggleMapZoom(final Context context) {
        final OnSceneUserPreferences uiPreferences = OnSceneUserPreferences.getInstance(context);
        uiPreferences.setMapZoomVisibility(!uiPreferences.getMapZoomVisibility());
        uiPreferences.save();
        final Intent intent = new Intent();
        intent.setAction(OnSceneEventType.TOGGLE_MAP_ZOOM.name());
        intent.putExtra("mapZoom", uiPreferences.getMapZoomVisibility());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Stores mapType as given, with no range check, and broadcasts MAP_TYPE_CHANGED. Unlike the
     * toggles, it sets a value instead of flipping one, so repeating a call with the same type
     * changes nothing.
     */
    public static void changeMapType(final Context context, final int mapType) {
        final OnSceneUserPreferences uiPreferences = OnSceneUserPreferences.getInstance(context);
        uiPreferences.setMapType(mapType);
        uiPreferences.save();
        final Intent intent = new Intent();
        intent.setAction(OnSceneEventType.MAP_TYPE_CHANGED.name());
        // The extra is read back from preferences after save, not taken from the parameter.
        intent.putExtra("mapType", uiPreferences.getMapType());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Applies the flipped label flag through VisualizationFragment, then its OnSceneMapHandler,
     * then that handler's ResponderMarkerManager. Each link is null-checked and a missing one is
     * logged by name, but the preference has already been saved by then.
     */
    public static void toggleResponderMarkerLabels(final Context context) {
        final OnSceneUserPreferences uiPreferences = OnSceneUserPreferences.getInstance(context);
        uiPreferences.setMapMarkerLabelsVisible(!uiPreferences.getMapMarkerLabelsVisible());
        uiPreferences.save();
        final VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
        if (visualizationFragment != null) {
            final OnSceneMapHandler onSceneMapHandler = visualizationFragment.getOnSceneMapHandler();
            if (onSceneMapHandler != null) {
                final ResponderMarkerManager markerManager = onSceneMapHandler.getMarkerManager();
                if (markerManager != null) {
                    markerManager.showMarkerLabels(uiPreferences.getMapMarkerLabelsVisible());
                } else {
                    String message = "Failed to get " + ResponderMarkerManager.class.getSimpleName();
                    message += " from " + OnSceneMapHandler.class.getSimpleName();
                    Log.e(LOG_TAG, message);
                }
            } else {
                String message = "Failed to get " + OnSceneMapHandler.class.getSimpleName();
                message += " from " + VisualizationFragment.class.getSimpleName();
                Log.e(LOG_TAG, message);
            }
        } else {
            final String message = "Failed to access " + VisualizationFragment.class.getSimpleName();
            Log.e(LOG_TAG, message);
        }
    }
}
