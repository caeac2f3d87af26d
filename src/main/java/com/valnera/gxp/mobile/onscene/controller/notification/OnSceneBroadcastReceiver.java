/*
 * Turns local broadcasts into calls on registered listeners, into screen changes, or into a
 * snapshot database update. The listener lists are static, so every receiver instance shares them,
 * and components register or unregister through the static methods without holding a receiver.
 * onReceive reads the intent action, pulls typed values out of the extras, and calls the matching
 * listener-interface method on this object; that method then relays the call to every listener in
 * the list for that event family. Navigation actions prefer the running MainMenuActivity instance
 * and fall back to ActivityRouter when there is none.
 */
package com.valnera.gxp.mobile.onscene.controller.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.onscene.controller.activity.MainMenuActivity;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ServerInfoAccessor;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.SnapshotDAOFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class receives GXP On Scene specific local notifications, dispatches them to the registered listeners or
 * routes to the requested screens, and provides methods to register/unregister to receive notifications. The
 * intent action is the name of the event, and extras carry primitive values, enum names, or Serializable or
 * Parcelable objects.
 */
public class OnSceneBroadcastReceiver extends BroadcastReceiver implements OnSceneMapEventListener,
        OnSceneProductEventListener, OnSceneProductsListEventListener, OnSceneIncidentsListEventListener,
        OnSceneResponderListEventListener, OnSceneFilesListEventListener, OnUserIncidentChangedEventListener {

    /** The list of products panel event listeners. */
    private static CopyOnWriteArrayList<OnSceneProductsListEventListener> mProductsListEventListeners = new CopyOnWriteArrayList<>();
    /** The list of incidents panel event listeners. */
    private static CopyOnWriteArrayList<OnSceneIncidentsListEventListener> mIncidentsListEventListeners = new CopyOnWriteArrayList<>();
    /** The list of files panel event listeners. */
    private static CopyOnWriteArrayList<OnSceneFilesListEventListener> mFilesListEventListeners = new CopyOnWriteArrayList<>();
    /** The list of map event listeners. */
    private static CopyOnWriteArrayList<OnSceneMapEventListener> mMapEventListeners = new CopyOnWriteArrayList<>();
    /** The list of product event listeners. */
    private static CopyOnWriteArrayList<OnSceneProductEventListener> mProductEventListeners = new CopyOnWriteArrayList<>();
    /** The list of responder list event listeners. */
    private static CopyOnWriteArrayList<OnSceneResponderListEventListener> mResponderListEventListeners = new CopyOnWriteArrayList<>();
    /** The list of user incident event listeners. */
    private static CopyOnWriteArrayList<OnUserIncidentChangedEventListener> mUserIncidentChangedEventListeners = new CopyOnWriteArrayList<>();

    /**
     * Relays deletion results to product event listeners. Iteration over a CopyOnWriteArrayList
     * walks a snapshot, so a listener that unregisters itself inside the callback does not disturb
     * this loop. A listener added during the loop is not called until the next event.
     */
    @Override
    public void onProductDeletionComplete(final ProductInfo pProduct, final boolean pAllFilesDeleted) {
        // An exception thrown by one listener ends the loop, so listeners later in the list do not
        // get this event.
        for (final OnSceneProductEventListener listener : mProductEventListeners) {
            listener.onProductDeletionComplete(pProduct, pAllFilesDeleted);
        }
    }

    @Override
    public void onProductsListDownloadCancelled() {
        // With no products panel registered the loop is empty and the cancellation has no effect.
        for (final OnSceneProductsListEventListener listener : mProductsListEventListeners) {
            listener.onProductsListDownloadCancelled();
        }
    }

    /**
     * The refresh-panel methods below follow the same fan-out pattern: each panel family has its
     * own list, so a products panel never sees incidents or files panel events.
     */
    @Override
    public void onProductsListRefreshPanelHidden() {
        for (final OnSceneProductsListEventListener listener : mProductsListEventListeners) {
            listener.onProductsListRefreshPanelHidden();
        }
    }

    @Override
    public void onProductsListRefreshPanelShown() {
        for (final OnSceneProductsListEventListener listener : mProductsListEventListeners) {
            listener.onProductsListRefreshPanelShown();
        }
    }

    @Override
    public void onIncidentsListRefreshPanelHidden() {
        for (final OnSceneIncidentsListEventListener listener : mIncidentsListEventListeners) {
            listener.onIncidentsListRefreshPanelHidden();
        }
    }

    @Override
    public void onIncidentsListRefreshPanelShown() {
        for (final OnSceneIncidentsListEventListener listener : mIncidentsListEventListeners) {
            listener.onIncidentsListRefreshPanelShown();
        }
    }

    @Override
    public void onFilesListRefreshPanelHidden() {
        for (final OnSceneFilesListEventListener listener : mFilesListEventListeners) {
            listener.onFilesListRefreshPanelHidden();
        }
    }

    @Override
    public void onFilesListRefreshPanelShown() {
        for (final OnSceneFilesListEventListener listener : mFilesListEventListeners) {
            listener.onFilesListRefreshPanelShown();
        }
    }

    /**
     * Entry point for every local broadcast this receiver is registered for; the action string
     * selects one case, and the case decides between listener dispatch, navigation or database
     * work.
     */
    @Override
    public void onReceive(final Context pContext, final Intent pIntent) {
        // A switch on a null String throws NullPointerException, so a missing action must be
        // rejected before the switch.
        if ((pContext == null) || (pIntent == null) || (pIntent.getAction() == null)) {
            return;
        }
        final String action = pIntent.getAction();
        // The extras may be absent; the cases below that read from bundle need the sender to have
        // attached extras, since only the action is checked above.
        final Bundle bundle = pIntent.getExtras();
        // Used only by the dataset deletion case to reach a content resolver; the navigation cases
        // pass the original pContext to ActivityRouter.
        final Context applicationContext = pContext.getApplicationContext();

        // String cases match by equals, so action names must match exactly, including case;
        // several of them equal OnSceneEventType constant names, which is what
        // OnSceneBroadcastSender puts in the action. Any other action reaches default and is
        // ignored.
        switch (action) {
            // Map
            case "TOGGLE_FOOTPRINTS":
                // Bundle.getBoolean returns false when the key is missing, so a toggle broadcast
                // without its extra hides the feature. Example: showFootprints=true calls
                // onToggleFootprints(true) on every map listener.
                onToggleFootprints(bundle.getBoolean("showFootprints"));
                break;
            case "TOGGLE_INCIDENTS_FOOTPRINTS":
                onToggleIncidentsFootprints(bundle.getBoolean("showIncidentsFootprints"));
                break;
            case "TOGGLE_MARKERS":
                onToggleMarkers(bundle.getBoolean("showMarkers"));
                break;
            case "TOGGLE_CLUSTERS":
                onToggleClusters(bundle.getBoolean("showClusters"));
                break;
            case "TOGGLE_MAP_ZOOM":
                onToggleMapZoom(bundle.getBoolean("mapZoom"));
                break;
            case "MAP_TYPE_CHANGED":
                // Bundle.getInt returns 0 for a missing key, so listeners receive 0 as the map
                // type in that case.
                onMapTypeChanged(bundle.getInt("mapType"));
                break;
            case "USER_INCIDENT_CHANGED":
                // Key names contain spaces and must match the sender's keys exactly; getString
                // yields null for a missing key and that null is passed on to listeners.
                onUserIncidentChanged(bundle.getInt("index"), bundle.getString("message"),
                        bundle.getString("incident name"), bundle.getString("team name"));
                break;

            // Panels
            case "RESPONDER_LIST_ITEM_SELECTED":
                // The key is the simple class name, the same key notifyResponderListItemSelected
                // uses when it puts the person into the intent.
                final GeolocatedPerson person = pIntent.getParcelableExtra(GeolocatedPerson.class.getSimpleName());
                // Listeners receive the selection before the map screen is brought up.
                onResponderListItemSelected(person);
                final MainMenuActivity mainForMap = MainMenuActivity.getInstance();
                // When the main menu activity is alive it switches to the map itself; otherwise
                // the router starts the visualization screen from the receiving context.
                if (mainForMap != null) {
                    mainForMap.onClickMenuItemMap();
                } else {
                    ActivityRouter.onClickVisualizationButton(pContext);
                }
                break;
            case "FILES_LIST_REFRESH_PANEL_SHOWN":
                onFilesListRefreshPanelShown();
                break;
            case "FILES_LIST_REFRESH_PANEL_HIDDEN":
                onFilesListRefreshPanelHidden();
                break;
            case "PRODUCTS_LIST_CANCEL_DOWNLOAD":
                onProductsListDownloadCancelled();
                break;
            case "PRODUCTS_LIST_REFRESH_PANEL_HIDDEN":
                onProductsListRefreshPanelHidden();
                break;
            case "PRODUCTS_LIST_REFRESH_PANEL_SHOWN":
                onProductsListRefreshPanelShown();
                break;
            case "INCIDENTS_LIST_REFRESH_PANEL_SHOWN":
                onIncidentsListRefreshPanelShown();
                break;
            case "INCIDENTS_LIST_REFRESH_PANEL_HIDDEN":
                onIncidentsListRefreshPanelHidden();
                break;
            case "PRODUCT_DELETION_COMPLETE":
                final String classNm = ProductInfo.class.getSimpleName();
                // If the product extra is missing the event is dropped without telling any
                // listener.
                if (bundle.containsKey(classNm)) {
                    final ProductInfo product = (ProductInfo) bundle.get(classNm);
                    // Reads the "success" key written by notifyProductDeletionComplete; a missing
                    // key reads as false, which listeners treat as not all files deleted.
                    final boolean allFilesDeleted = bundle.getBoolean("success");
                    onProductDeletionComplete(product, allFilesDeleted);
                }
                break;

            // Activities
            case "EULA_JUST_ACCEPTED":
                ActivityRouter.onEulaJustAccepted(pContext);
                break;
            case "LOGIN_SUCCESSFUL":
                // Same pattern as the responder selection: reuse the live main menu to show the
                // map, else route there.
                final MainMenuActivity mainForLogin =  MainMenuActivity.getInstance();
                if (mainForLogin != null) {
                    mainForLogin.onClickMenuItemMap();
                } else {
                    ActivityRouter.onClickVisualizationButton(pContext);
                }
                break;
            case "REQUEST_ACCOUNT_SETTINGS":
                final MainMenuActivity mainForAcctSettings = MainMenuActivity.getInstance();
                if (mainForAcctSettings != null) {
                    // Only the live instance has its saved state cleared; the routing below
                    // happens whether or not an instance exists.
                    mainForAcctSettings.setSavedInstanceStateToNull();
                }
                // The active server's unique id chooses the destination: a non-empty id opens
                // account settings, while an empty id, for example "", opens server management.
                final String uniqueId = ServerInfoAccessor.getActiveServer(pContext.getContentResolver()).getUniqueId();
                if (!uniqueId.isEmpty()) {
                    ActivityRouter.routeToAccountSettings(pContext, null);
                } else {
                    ActivityRouter.routeToServerManagement(pContext);
                }
                break;
            case "REQUEST_MAIN_MENU":
                ActivityRouter.onClickMainMenuButton(pContext);
                break;
            case "REQUEST_REPORTING_LIST":
                // The live main menu shows reports in place; without it the router opens the
                // reports screen.
                final MainMenuActivity main = MainMenuActivity.getInstance();
                if (main != null) {
                    main.onClickMenuItemReports();
                } else {
                    ActivityRouter.onClickReportsButton(pContext);
                }
                break;
            case "REQUEST_VISUALIZATION_PANEL":
                final MainMenuActivity menu = MainMenuActivity.getInstance();
                if (menu != null) {
                    menu.setSavedInstanceStateToNull();
                }
                // Unlike the map cases above, this always goes through the router even when a main
                // menu instance exists.
                ActivityRouter.onClickVisualizationButton(pContext);
                break;
            case "VIEW_READONLY_EULA":
                // getInstance is called again inside the branch rather than held in a local as in
                // the other cases.
                if (MainMenuActivity.getInstance() != null) {
                    MainMenuActivity.getInstance().onClickMenuItemEula();
                } else {
                    ActivityRouter.showEulaReadOnly(pContext);
                }
                break;
            case "ACCOUNT_RESET_REQUIRED":
                // Account reset follows the same choice: the live main menu handles it, else the
                // router opens the reset screen.
                final MainMenuActivity mainForReset = MainMenuActivity.getInstance();
                if (mainForReset != null) {
                    mainForReset.onClickMenuItemGxpOnSceneResetAccount();
                } else {
                    ActivityRouter.editGxpOnSceneResetAccount(pContext);
                }
                break;

            // Snapshot database maintenance upon local dataset deletion
            case "DATASET_DELETED":
                // The path identifies which product record to remove from the snapshot database.
                final String path = bundle.getString("path");
                // DataSource.valueOf throws IllegalArgumentException for a name that is not a
                // constant, and NullPointerException if the extra is missing.
                final DataSource source = DataSource.valueOf(bundle.getString(DataSource.class.getSimpleName()));
                // The source chooses which local snapshot DAO is used, while the record deleted is
                // looked up under DataSource.GXP_XPLORER with the given path.
                SnapshotDAOFactory.accessLocalSnapshot(source, applicationContext.getContentResolver())
                        .deleteProductRecord(DataSource.GXP_XPLORER, path, null);
                break;
            default:
                break;
        }
    }

    /**
     * Called from onReceive; each registered responder list listener receives the same selected
     * person.
     */
    @Override
    public void onResponderListItemSelected(final GeolocatedPerson pSelection) {
        for (final OnSceneResponderListEventListener listener : mResponderListEventListeners) {
            listener.onResponderListItemSelected(pSelection);
        }
    }

    /**
     * The map event methods from here to onMapTypeChanged all relay their argument unchanged to
     * every registered map listener.
     */
    @Override
    public void onToggleFootprints(final boolean pShow) {
        for (final OnSceneMapEventListener listener : mMapEventListeners) {
            listener.onToggleFootprints(pShow);
        }
    }

    @Override
    public void onToggleIncidentsFootprints(final boolean pShow) {
        for (final OnSceneMapEventListener listener : mMapEventListeners) {
            listener.onToggleIncidentsFootprints(pShow);
        }
    }

    @Override
    public void onToggleMarkers(final boolean pShow) {
        for (final OnSceneMapEventListener listener : mMapEventListeners) {
            listener.onToggleMarkers(pShow);
        }
    }

    @Override
    public void onToggleClusters(final boolean pShow) {
        for (final OnSceneMapEventListener listener : mMapEventListeners) {
            listener.onToggleClusters(pShow);
        }
    }

    @Override
    public void onToggleMapZoom(final boolean pShow) {
        for (final OnSceneMapEventListener listener : mMapEventListeners) {
            listener.onToggleMapZoom(pShow);
        }
    }

    @Override
    public void onMapTypeChanged(final int pMapType) {
        for (final OnSceneMapEventListener listener : mMapEventListeners) {
            listener.onMapTypeChanged(pMapType);
        }
    }

    /**
     * Called from onReceive with the change code from the "index" extra and the three strings, any
     * of which may be null.
     */
    @Override
    public void onUserIncidentChanged(final int changeCode, final String message, final String incidentName,
                                      final String teamName) {
        for (final OnUserIncidentChangedEventListener listener : mUserIncidentChangedEventListeners) {
            listener.onUserIncidentChanged(changeCode, message, incidentName, teamName);
        }
    }

    /**
     * Register a products panel listener.
     * @param pListener The OnSceneProductsListEventListener to be registered.
     */
    public static void register(final OnSceneProductsListEventListener pListener) {
        // A null listener is ignored, and a listener already present by equals is not added again,
        // so registering twice still delivers each event once.
        if ((pListener != null) && (!mProductsListEventListeners.contains(pListener))) {
            mProductsListEventListeners.add(pListener);
        }
    }

    /**
     * Register an incidents panel listener.
     * @param pListener The OnSceneIncidentsListEventListener to be registered.
     */
    public static void register(final OnSceneIncidentsListEventListener pListener) {
        // Same null and duplicate checks as the other register overloads; registration persists
        // until unregister is called, since the list is static.
        if ((pListener != null) && (!mIncidentsListEventListeners.contains(pListener))) {
            mIncidentsListEventListeners.add(pListener);
        }
    }

    /**
     * Register a files panel listener.
     * @param pListener The OnSceneFilesListEventListener to be registered.
     */
    public static void register(final OnSceneFilesListEventListener pListener) {
        if ((pListener != null) && (!mFilesListEventListeners.contains(pListener))) {
            mFilesListEventListeners.add(pListener);
        }
    }

    /**
     * Register a map event listener.
     * @param pListener The OnSceneMapEventListener to be registered.
     */
    public static void register(final OnSceneMapEventListener pListener) {
        if ((pListener != null) && (!mMapEventListeners.contains(pListener))) {
            mMapEventListeners.add(pListener);
        }
    }

    /**
     * Unregister all map event listeners with the same class as the passed-in pListener.
     * @param pListener OnSceneMapEventListener whose type to unregister.
     */
    public static void unregisterByType(final OnSceneMapEventListener pListener) {
        // Removes listeners whose runtime class equals that of pListener exactly, so instances of
        // subclasses stay registered. Example: two registered instances of one class are both
        // removed when either, or even a third unregistered instance, is passed.
        if (pListener != null) {
            final Class<? extends OnSceneMapEventListener> cls = pListener.getClass();
            // Matches are gathered first and removed in one removeAll, so the copy-on-write list
            // copies its array once instead of once per match.
            final List<OnSceneMapEventListener> list = new ArrayList<>();
            for (final OnSceneMapEventListener listener : mMapEventListeners) {
                if (cls.equals(listener.getClass())) {
                    list.add(listener);
                }
            }
            // Iteration above walked a snapshot, so removing afterwards cannot skip or repeat
            // entries.
            mMapEventListeners.removeAll(list);
        }
    }

    /**
     * Register a product event listener.
     * @param pListener The OnSceneProductEventListener to be registered.
     */
    public static void register(final OnSceneProductEventListener pListener) {
        // Product event listeners follow the same rule: no nulls, no duplicates by equals.
        if ((pListener != null) && (!mProductEventListeners.contains(pListener))) {
            mProductEventListeners.add(pListener);
        }
    }

    /**
     * Register a responder list event listener.
     * @param pListener The OnSceneResponderListEventListener to be registered.
     */
    public static void register(final OnSceneResponderListEventListener pListener) {
        if ((pListener != null) && (!mResponderListEventListeners.contains(pListener))) {
            mResponderListEventListeners.add(pListener);
        }
    }

    /**
     * Register a user incident event listener.
     * @param pListener The OnUserIncidentChangedEventListener to be registered.
     */
    public static void register(final OnUserIncidentChangedEventListener pListener) {
        if ((pListener != null) && (!mUserIncidentChangedEventListeners.contains(pListener))) {
            mUserIncidentChangedEventListeners.add(pListener);
        }
    }

    /**
     * Unregister a products panel listener.
     * @param pListener The OnSceneProductsListEventListener to be unregistered.
     */
    public static void unregister(final OnSceneProductsListEventListener pListener) {
        if (pListener != null) {
            // remove takes out the first entry equal to the listener; if it was never registered
            // the call does nothing.
            mProductsListEventListeners.remove(pListener);
        }
    }

    /**
     * Unregister an incidents panel listener.
     * @param pListener The OnSceneIncidentsListEventListener to be unregistered.
     */
    public static void unregister(final OnSceneIncidentsListEventListener pListener) {
        if (pListener != null) {
            mIncidentsListEventListeners.remove(pListener);
        }
    }

    /**
     * Unregister a files panel listener.
     * @param pListener The OnSceneFilesListEventListener to be unregistered.
     */
    public static void unregister(final OnSceneFilesListEventListener pListener) {
        if (pListener != null) {
            mFilesListEventListeners.remove(pListener);
        }
    }

    /**
     * Unregister all products panel listeners with the same class as the passed-in pListener.
     * @param pListener OnSceneProductsListEventListener whose type to unregister.
     */
    public static void unregisterByType(final OnSceneProductsListEventListener pListener) {
        // Same exact-class rule as the map variant: only instances whose class equals pListener's
        // class are removed from the products panel list.
        if (pListener != null) {
            final Class<? extends OnSceneProductsListEventListener> cls = pListener.getClass();
            final List<OnSceneProductsListEventListener> list = new ArrayList<>();
            for (final OnSceneProductsListEventListener listener : mProductsListEventListeners) {
                if (cls.equals(listener.getClass())) {
                    list.add(listener);
                }
            }
            mProductsListEventListeners.removeAll(list);
        }
    }

    /**
     * Unregister a map event listener.
     * @param pListener The OnSceneMapEventListener to be unregistered.
     */
    public static void unregister(final OnSceneMapEventListener pListener) {
        if (pListener != null) {
            // Removes only this one listener; use unregisterByType to drop every map listener of
            // one class.
            mMapEventListeners.remove(pListener);
        }
    }

    /**
     * Unregister a product event listener.
     * @param pListener The OnSceneProductEventListener to be unregistered.
     */
    public static void unregister(final OnSceneProductEventListener pListener) {
        if (pListener != null) {
            mProductEventListeners.remove(pListener);
        }
    }

    /**
     * Unregister a responder list event listener.
     * @param pListener The OnSceneResponderListEventListener to be unregistered.
     */
    public static void unregister(final OnSceneResponderListEventListener pListener) {
        if (pListener != null) {
            // A responder listener removed here stops receiving selections on the next broadcast,
            // even if a broadcast is already being delivered to a snapshot that includes it.
            mResponderListEventListeners.remove(pListener);
        }
    }

    /**
     * Unregister a user incident event listener.
     * @param pListener The OnUserIncidentChangedEventListener to be unregistered.
     */
    public static void unregister(final OnUserIncidentChangedEventListener pListener) {
        if (pListener != null) {
            // Null is ignored; an unknown listener leaves the list unchanged.
            mUserIncidentChangedEventListeners.remove(pListener);
        }
    }

    /**
     * Unregister all responder list event listeners with the same class as the passed-in pListener.
     * @param pListener OnSceneResponderListEventListener whose type to unregister.
     */
    public static void unregisterByType(final OnSceneResponderListEventListener pListener) {
        // Exact-class removal for the responder list, gathering matches before a single removeAll
        // like the other unregisterByType methods.
        if (pListener != null) {
            final Class<? extends OnSceneResponderListEventListener> cls = pListener.getClass();
            final List<OnSceneResponderListEventListener> list = new ArrayList<>();
            for (final OnSceneResponderListEventListener listener : mResponderListEventListeners) {
                if (cls.equals(listener.getClass())) {
                    list.add(listener);
                }
            }
            mResponderListEventListeners.removeAll(list);
        }
    }
}
