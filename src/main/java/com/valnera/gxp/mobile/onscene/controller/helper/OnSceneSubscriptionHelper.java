/*
 * Connects each on-scene component to the app's three event receivers: CoreUiBroadcastReceiver,
 * GXPXplorerBroadcastReceiver and OnSceneBroadcastReceiver. Each static subscribe or unsubscribe
 * overload takes one component type and decides which receivers, and which listener interfaces on
 * them, that component uses. The registrations are held by the receivers, so this class keeps no
 * state of its own. When a component implements several listener interfaces, an explicit cast
 * chooses the matching register or unregister overload. Each unsubscribe is meant to mirror its
 * subscribe so that no registration is left behind once a component is finished.
 */
package com.valnera.gxp.mobile.onscene.controller.helper;

import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiBroadcastReceiver;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiDownloadEventListener;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiMenuEventListener;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiProductEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerServiceEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUploadEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUserEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUserImageEventListener;
import com.valnera.gxp.mobile.onscene.controller.activity.FilesActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.IncidentsActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.MainMenuActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.OverviewActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.ProductsActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.ResponderListActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.VisualizationActivity;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneBroadcastReceiver;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneIncidentsListEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneMapEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneProductEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneProductsListEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneResponderListEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnUserIncidentChangedEventListener;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.OnSceneDownloadManager;
import com.valnera.gxp.mobile.onscene.dataaccess.incidents.IncidentsInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.markers.MarkersInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.products.ProductInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.FilesMetadataPersister;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.MarkerMetadataPersister;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.UsersMetadataPersister;
import com.valnera.gxp.mobile.onscene.view.fragment.FilesFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.IncidentsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.ListViewFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.ProductsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.valnera.gxp.mobile.onscene.view.listview.FilesListRowAdapter;
import com.valnera.gxp.mobile.onscene.view.listview.IncidentsListRowAdapter;
import com.valnera.gxp.mobile.onscene.view.listview.ProductsListRowAdapter;
import com.valnera.gxp.mobile.onscene.view.map.BottomSheetMarkerInfo;
import com.valnera.gxp.mobile.onscene.view.map.FootprintManager;
import com.valnera.gxp.mobile.onscene.view.map.GoogleMapMarkerManager;
import com.valnera.gxp.mobile.onscene.view.map.OnSceneMapHandler;
import com.valnera.gxp.mobile.onscene.view.map.PolygonIncidentList;
import com.valnera.gxp.mobile.onscene.view.map.PolygonProductList;
import com.valnera.gxp.mobile.onscene.view.map.ResponderMarkerManager;
import com.valnera.gxp.mobile.onscene.view.progressbar.DownloadProgressBar;
import com.valnera.gxp.mobile.onscene.view.viewmodel.UserProfileViewModel;

/**
 * Holds only static methods. Java picks the overload from the compile-time type of the argument. A
 * reference typed only as GXPXplorerConnectionEventListener or CoreUiConnectionEventListener
 * therefore reaches the generic overloads below. A reference typed as one of the concrete classes
 * here reaches that class's own overload instead.
 */
public class OnSceneSubscriptionHelper {

    /**
     * Registers the activity for nine listener interfaces spread over all three receivers. Each
     * cast requires the activity to implement that interface, and it tells the receiver which of
     * its overloaded register methods to use. Without the cast, a call on an object that matches
     * several overloads would be ambiguous.
     */
    public static void subscribe(MainMenuActivity mainMenuActivity) {
        CoreUiBroadcastReceiver.register((CoreUiDownloadEventListener) mainMenuActivity);
        CoreUiBroadcastReceiver.register((CoreUiMenuEventListener) mainMenuActivity);

        GXPXplorerBroadcastReceiver.register((GXPXplorerConnectionEventListener) mainMenuActivity);
        GXPXplorerBroadcastReceiver.register((GXPXplorerUploadEventListener) mainMenuActivity);

        GXPXplorerBroadcastReceiver.register((GXPXplorerUserEventListener) mainMenuActivity);
        GXPXplorerBroadcastReceiver.register((GXPXplorerUserImageEventListener) mainMenuActivity);

        OnSceneBroadcastReceiver.register((OnSceneProductEventListener) mainMenuActivity);
        OnSceneBroadcastReceiver.register((OnSceneResponderListEventListener) mainMenuActivity);
        OnSceneBroadcastReceiver.register((OnUserIncidentChangedEventListener) mainMenuActivity);
    }

    /**
     * Removes the same nine registrations that subscribe adds, in the same grouping. An interface
     * added to subscribe needs a matching line here, or the activity stays registered for it after
     * it unsubscribes.
     */
    public static void unsubscribe(MainMenuActivity mainMenuActivity) {
        CoreUiBroadcastReceiver.unregister((CoreUiDownloadEventListener) mainMenuActivity);
        CoreUiBroadcastReceiver.unregister((CoreUiMenuEventListener) mainMenuActivity);

        GXPXplorerBroadcastReceiver.unregister((GXPXplorerConnectionEventListener) mainMenuActivity);
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerUploadEventListener) mainMenuActivity);

        GXPXplorerBroadcastReceiver.unregister((GXPXplorerUserEventListener) mainMenuActivity);
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerUserImageEventListener) mainMenuActivity);

        OnSceneBroadcastReceiver.unregister((OnSceneProductEventListener) mainMenuActivity);
        OnSceneBroadcastReceiver.unregister((OnSceneResponderListEventListener) mainMenuActivity);
        OnSceneBroadcastReceiver.unregister((OnUserIncidentChangedEventListener) mainMenuActivity);
    }

    /**
     * The view model listens only to GXPXplorer user and user-image events. Both casts are needed
     * because a single object matches both register overloads.
     */
    public static void subscribe(UserProfileViewModel userProfileViewModel) {
        GXPXplorerBroadcastReceiver.register((GXPXplorerUserEventListener) userProfileViewModel);
        GXPXplorerBroadcastReceiver.register((GXPXplorerUserImageEventListener) userProfileViewModel);
    }

    public static void unsubscribe(UserProfileViewModel userProfileViewModel) {
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerUserEventListener) userProfileViewModel);
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerUserImageEventListener) userProfileViewModel);
    }

    /**
     * Gives the responder list activity the same user and user-image pair as the view model above.
     * The unsubscribe below removes exactly that pair.
     */
    public static void subscribe(ResponderListActivity responderListActivity) {
        GXPXplorerBroadcastReceiver.register((GXPXplorerUserEventListener) responderListActivity);
        GXPXplorerBroadcastReceiver.register((GXPXplorerUserImageEventListener) responderListActivity);
    }

    public static void unsubscribe(ResponderListActivity responderListActivity) {
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerUserEventListener) responderListActivity);
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerUserImageEventListener) responderListActivity);
    }

    /**
     * Makes five registrations, and each one is preceded by unregisterByType for the same listener
     * interface. The receiver therefore applies its type-based removal before this instance is
     * added. The first CoreUi pair has no cast, so the manager's type resolves to a single CoreUi
     * overload.
     */
    public static void subscribe(ResponderMarkerManager responderMarkerManager) {
        CoreUiBroadcastReceiver.unregisterByType(responderMarkerManager);
        CoreUiBroadcastReceiver.register(responderMarkerManager);

        // The same cast is applied to unregisterByType and to register, so the removal and the
        // addition both target the connection-listener slot. The service-listener pair on the next
        // lines follows the same pattern.
        GXPXplorerBroadcastReceiver.unregisterByType((GXPXplorerConnectionEventListener) responderMarkerManager);
        GXPXplorerBroadcastReceiver.register((GXPXplorerConnectionEventListener) responderMarkerManager);
        GXPXplorerBroadcastReceiver.unregisterByType((GXPXplorerServiceEventListener) responderMarkerManager);
        GXPXplorerBroadcastReceiver.register((GXPXplorerServiceEventListener) responderMarkerManager);

        // Both OnScene registrations, for map events and for responder-list events, are reset by
        // type before the manager is registered again.
        OnSceneBroadcastReceiver.unregisterByType((OnSceneMapEventListener) responderMarkerManager);
        OnSceneBroadcastReceiver.register((OnSceneMapEventListener) responderMarkerManager);
        OnSceneBroadcastReceiver.unregisterByType((OnSceneResponderListEventListener) responderMarkerManager);
        OnSceneBroadcastReceiver.register((OnSceneResponderListEventListener) responderMarkerManager);
    }

    /**
     * Removes this persister instance and then registers it again. Calling subscribe a second time
     * therefore goes through a removal first and does not simply add another entry.
     */
    public static void subscribe(MarkerMetadataPersister markerMetadataPersister) {
        // The extra parentheses around the argument have no effect.
        GXPXplorerBroadcastReceiver.unregister((markerMetadataPersister));
        GXPXplorerBroadcastReceiver.register((markerMetadataPersister));
    }

    /**
     * Goes straight to register on two receivers without removing anything first. This differs
     * from the persisters, so each call here adds a registration without any prior removal.
     */
    public static void subscribe(MarkersInfoManager markersInfoManager) {
        CoreUiBroadcastReceiver.register(markersInfoManager);
        GXPXplorerBroadcastReceiver.register(markersInfoManager);
    }

    /**
     * The generic overload. It is chosen when the argument's compile-time type is this interface,
     * or a type with no more specific overload in this class.
     */
    public static void unsubscribe(GXPXplorerConnectionEventListener listener) {
        GXPXplorerBroadcastReceiver.unregister(listener);
    }

    /**
     * Uses the same remove-then-add sequence as the persisters, applied to any connection
     * listener.
     */
    public static void subscribe(GXPXplorerConnectionEventListener listener) {
        GXPXplorerBroadcastReceiver.unregister(listener);
        GXPXplorerBroadcastReceiver.register(listener);
    }

    /**
     * The generic CoreUi counterpart to the GXPXplorer connection overloads above.
     */
    public static void unsubscribe(CoreUiConnectionEventListener listener) {
        CoreUiBroadcastReceiver.unregister(listener);
    }

    /**
     * Unlike the GXPXplorer connection overload, this subscribe does not unregister first.
     */
    public static void subscribe(CoreUiConnectionEventListener listener) {
        CoreUiBroadcastReceiver.register(listener);
    }

    /**
     * Removes and re-adds the files persister on the GXPXplorer receiver so that a repeated call
     * starts from a removal.
     */
    public static void subscribe(FilesMetadataPersister metadataPersister) {
        GXPXplorerBroadcastReceiver.unregister(metadataPersister);
        GXPXplorerBroadcastReceiver.register(metadataPersister);
    }

    /**
     * Follows the same remove-then-register sequence for the users persister, on the GXPXplorer
     * receiver only.
     */
    public static void subscribe(UsersMetadataPersister usersMetadataPersister) {
        GXPXplorerBroadcastReceiver.unregister(usersMetadataPersister);
        GXPXplorerBroadcastReceiver.register(usersMetadataPersister);
    }

    /**
     * The map marker manager uses the same remove-then-register sequence on the GXPXplorer
     * receiver.
     */
    public static void subscribe(GoogleMapMarkerManager googleMapMarkerManager) {
        GXPXplorerBroadcastReceiver.unregister(googleMapMarkerManager);
        GXPXplorerBroadcastReceiver.register(googleMapMarkerManager);
    }

    /**
     * The bottom sheet is reset on the GXPXplorer receiver before it is registered. The
     * unsubscribe below removes it with the same plain unregister call.
     */
    public static void subscribe(BottomSheetMarkerInfo bottomSheetMarkerInfo) {
        GXPXplorerBroadcastReceiver.unregister(bottomSheetMarkerInfo);
        GXPXplorerBroadcastReceiver.register(bottomSheetMarkerInfo);
    }

    public static void unsubscribe(BottomSheetMarkerInfo bottomSheetMarkerInfo) {
        GXPXplorerBroadcastReceiver.unregister(bottomSheetMarkerInfo);
    }

    /**
     * The CoreUi call needs no cast because the adapter's type matches one CoreUi overload. The
     * two OnScene calls are cast so that the adapter gets both product and product-list events.
     */
    public static void subscribe(ProductsListRowAdapter productsListRowAdapter) {
        CoreUiBroadcastReceiver.register(productsListRowAdapter);

        OnSceneBroadcastReceiver.register((OnSceneProductEventListener) productsListRowAdapter);
        OnSceneBroadcastReceiver.register((OnSceneProductsListEventListener) productsListRowAdapter);
    }

    /**
     * Mirrors subscribe: one CoreUi registration and two OnScene registrations are removed.
     */
    public static void unsubscribe(ProductsListRowAdapter productsListRowAdapter) {
        CoreUiBroadcastReceiver.unregister(productsListRowAdapter);

        OnSceneBroadcastReceiver.unregister((OnSceneProductEventListener) productsListRowAdapter);
        OnSceneBroadcastReceiver.unregister((OnSceneProductsListEventListener) productsListRowAdapter);
    }

    /**
     * The fragment registers on all three receivers. It uses three CoreUi interfaces (connection,
     * download and product), one GXPXplorer overload that resolves without a cast, and two OnScene
     * interfaces.
     */
    public static void subscribe(ProductsFragment productsFragment) {
        CoreUiBroadcastReceiver.register((CoreUiConnectionEventListener) productsFragment);
        CoreUiBroadcastReceiver.register((CoreUiDownloadEventListener) productsFragment);
        CoreUiBroadcastReceiver.register((CoreUiProductEventListener) productsFragment);

        GXPXplorerBroadcastReceiver.register(productsFragment);

        OnSceneBroadcastReceiver.register((OnSceneProductEventListener) productsFragment);
        OnSceneBroadcastReceiver.register((OnSceneProductsListEventListener) productsFragment);
    }

    /**
     * Removes all six registrations made by subscribe, with the same casts, so each removal
     * targets the same listener interface that was added.
     */
    public static void unsubscribe(ProductsFragment productsFragment) {
        CoreUiBroadcastReceiver.unregister((CoreUiConnectionEventListener) productsFragment);
        CoreUiBroadcastReceiver.unregister((CoreUiDownloadEventListener) productsFragment);
        CoreUiBroadcastReceiver.unregister((CoreUiProductEventListener) productsFragment);

        GXPXplorerBroadcastReceiver.unregister(productsFragment);

        OnSceneBroadcastReceiver.unregister((OnSceneProductEventListener) productsFragment);
        OnSceneBroadcastReceiver.unregister((OnSceneProductsListEventListener) productsFragment);
    }

    /**
     * Registers the list fragment on the CoreUi and GXPXplorer receivers, with no removal
     * beforehand.
     */
    public static void subscribe(ListViewFragment listViewFragment) {
        CoreUiBroadcastReceiver.register(listViewFragment);
        GXPXplorerBroadcastReceiver.register(listViewFragment);
    }

    /**
     * The row adapter hears only incident-list events from the OnScene receiver.
     */
    public static void subscribe(IncidentsListRowAdapter incidentsListRowAdapter) {
        OnSceneBroadcastReceiver.register((OnSceneIncidentsListEventListener) incidentsListRowAdapter);
    }

    /**
     * Removes the single OnScene registration that subscribe adds.
     */
    public static void unsubscribe(IncidentsListRowAdapter incidentsListRowAdapter) {
        OnSceneBroadcastReceiver.unregister((OnSceneIncidentsListEventListener) incidentsListRowAdapter);
    }

    /**
     * The parameter is named listViewFragment but has type IncidentsFragment. None of the three
     * calls needs a cast, so the fragment's type matches one overload on each receiver.
     */
    public static void subscribe(IncidentsFragment listViewFragment) {
        CoreUiBroadcastReceiver.register(listViewFragment);
        OnSceneBroadcastReceiver.register(listViewFragment);
        GXPXplorerBroadcastReceiver.register(listViewFragment);
    }

    /**
     * Unregisters from the same three receivers that subscribe registered it with.
     */
    public static void unsubscribe(IncidentsFragment listViewFragment) {
        CoreUiBroadcastReceiver.unregister(listViewFragment);
        OnSceneBroadcastReceiver.unregister(listViewFragment);
        GXPXplorerBroadcastReceiver.unregister(listViewFragment);
    }

    /**
     * The activity uses only the OnScene receiver. The unsubscribe below removes it there.
     */
    public static void subscribe(IncidentsActivity listViewActivity) {
        OnSceneBroadcastReceiver.register(listViewActivity);
    }

    public static void unsubscribe(IncidentsActivity incidentsActivity) {
        OnSceneBroadcastReceiver.unregister(incidentsActivity);
    }

    /**
     * The files row adapter listens only on the CoreUi receiver.
     */
    public static void subscribe(FilesListRowAdapter filesListRowAdapter) {
        CoreUiBroadcastReceiver.register(filesListRowAdapter);
    }

    public static void unsubscribe(FilesListRowAdapter filesListRowAdapter) {
        CoreUiBroadcastReceiver.unregister(filesListRowAdapter);
    }

    /**
     * The CoreUi registration is narrowed by the cast to connection events. The OnScene and
     * GXPXplorer registrations resolve without casts.
     */
    public static void subscribe(FilesFragment listViewFragment) {
        CoreUiBroadcastReceiver.register((CoreUiConnectionEventListener) listViewFragment);
        OnSceneBroadcastReceiver.register(listViewFragment);
        GXPXplorerBroadcastReceiver.register(listViewFragment);
    }

    /**
     * Undoes the three registrations made by subscribe. The CoreUi removal uses the same
     * connection-listener cast.
     */
    public static void unsubscribe(FilesFragment listViewFragment) {
        CoreUiBroadcastReceiver.unregister((CoreUiConnectionEventListener) listViewFragment);
        OnSceneBroadcastReceiver.unregister(listViewFragment);
        // Removal on the GXPXplorer receiver goes through unregisterByType rather than unregister,
        // so what it removes follows that method's type-based matching.
        GXPXplorerBroadcastReceiver.unregisterByType(listViewFragment);
    }

    /**
     * The files activity uses one CoreUi registration. The unsubscribe below removes it.
     */
    public static void subscribe(FilesActivity listViewActivity) {
        CoreUiBroadcastReceiver.register(listViewActivity);
    }

    public static void unsubscribe(FilesActivity filesActivity) {
        CoreUiBroadcastReceiver.unregister(filesActivity);
    }

    /**
     * Resets the map handler on the OnScene receiver by type before registering it. The
     * unsubscribe below uses plain unregister on the instance.
     */
    public static void subscribe(OnSceneMapHandler onSceneMapHandler) {
        OnSceneBroadcastReceiver.unregisterByType(onSceneMapHandler);
        OnSceneBroadcastReceiver.register(onSceneMapHandler);
    }

    public static void unsubscribe(OnSceneMapHandler onSceneMapHandler) {
        OnSceneBroadcastReceiver.unregister(onSceneMapHandler);
    }

    /**
     * The footprint manager uses one uncast CoreUi registration and three OnScene interfaces, for
     * product, product-list and map events.
     */
    public static void subscribe(FootprintManager footprintManager) {
        CoreUiBroadcastReceiver.register(footprintManager);

        OnSceneBroadcastReceiver.register((OnSceneProductEventListener) footprintManager);
        OnSceneBroadcastReceiver.register((OnSceneProductsListEventListener) footprintManager);
        OnSceneBroadcastReceiver.register((OnSceneMapEventListener) footprintManager);
    }

    /**
     * Removes the four registrations made by subscribe, with the same OnScene casts.
     */
    public static void unsubscribe(FootprintManager footprintManager) {
        CoreUiBroadcastReceiver.unregister(footprintManager);

        OnSceneBroadcastReceiver.unregister((OnSceneProductEventListener) footprintManager);
        OnSceneBroadcastReceiver.unregister((OnSceneProductsListEventListener) footprintManager);
        OnSceneBroadcastReceiver.unregister((OnSceneMapEventListener) footprintManager);
    }

    /**
     * Both casts pick the CoreUi connection and download slots. These are the same two slots that
     * subscribe fills below.
     */
    public static void unsubscribe(DownloadProgressBar downloadProgressBar) {
        CoreUiBroadcastReceiver.unregister((CoreUiConnectionEventListener) downloadProgressBar);
        CoreUiBroadcastReceiver.unregister((CoreUiDownloadEventListener) downloadProgressBar);
    }

    /**
     * Registers the progress bar for CoreUi connection and download events. Nothing is removed
     * first.
     */
    public static void subscribe(DownloadProgressBar downloadProgressBar) {
        CoreUiBroadcastReceiver.register((CoreUiConnectionEventListener) downloadProgressBar);
        CoreUiBroadcastReceiver.register((CoreUiDownloadEventListener) downloadProgressBar);
    }

    /**
     * The download manager listens only on the CoreUi receiver.
     */
    public static void subscribe(OnSceneDownloadManager onSceneDownloadManager) {
        CoreUiBroadcastReceiver.register(onSceneDownloadManager);
    }

    public static void unsubscribe(OnSceneDownloadManager onSceneDownloadManager) {
        CoreUiBroadcastReceiver.unregister(onSceneDownloadManager);
    }

    /**
     * Registers the products activity on the CoreUi and GXPXplorer receivers without casts. It is
     * cast twice on the OnScene receiver so it gets both product and product-list events.
     */
    public static void subscribe(ProductsActivity productsActivity) {
        CoreUiBroadcastReceiver.register(productsActivity);
        GXPXplorerBroadcastReceiver.register(productsActivity);

        OnSceneBroadcastReceiver.register((OnSceneProductEventListener) productsActivity);
        OnSceneBroadcastReceiver.register((OnSceneProductsListEventListener) productsActivity);
    }

    /**
     * Mirrors subscribe across all three receivers, removing four registrations.
     */
    public static void unsubscribe(ProductsActivity productsActivity) {
        CoreUiBroadcastReceiver.unregister(productsActivity);
        GXPXplorerBroadcastReceiver.unregister(productsActivity);

        OnSceneBroadcastReceiver.unregister((OnSceneProductEventListener) productsActivity);
        OnSceneBroadcastReceiver.unregister((OnSceneProductsListEventListener) productsActivity);
    }

    /**
     * The product info manager's type resolves to one overload on each of the three receivers, so
     * no casts are needed.
     */
    public static void subscribe(ProductInfoManager productInfoManager) {
        CoreUiBroadcastReceiver.register(productInfoManager);
        GXPXplorerBroadcastReceiver.register(productInfoManager);
        OnSceneBroadcastReceiver.register(productInfoManager);
    }

    /**
     * The incidents info manager listens only on the GXPXplorer receiver.
     */
    public static void subscribe(IncidentsInfoManager incidentsInfoManager) {
        GXPXplorerBroadcastReceiver.register(incidentsInfoManager);
    }

    /**
     * The user preferences object is registered only for OnScene product-list events, selected by
     * the cast.
     */
    public static void subscribe(OnSceneUserPreferences onSceneUserPreferences) {
        OnSceneBroadcastReceiver.register((OnSceneProductsListEventListener) onSceneUserPreferences);
    }

    /**
     * Each receiver is cleared by type for this list before it is registered, so a repeated call
     * passes through unregisterByType first.
     */
    public static void subscribe(PolygonProductList polygonProductList) {
        //Subscribe to CoreUI events
        CoreUiBroadcastReceiver.unregisterByType(polygonProductList);
        CoreUiBroadcastReceiver.register(polygonProductList);

        //Subscribe to GXP Explorer broadcasts
        GXPXplorerBroadcastReceiver.unregisterByType(polygonProductList);
        GXPXplorerBroadcastReceiver.register(polygonProductList);
    }

    /**
     * Follows the same reset-then-register sequence on CoreUi and GXPXplorer as the product
     * polygon list above.
     */
    public static void subscribe(PolygonIncidentList polygonIncidentList) {
        //Subscribe to CoreUI events
        CoreUiBroadcastReceiver.unregisterByType(polygonIncidentList);
        CoreUiBroadcastReceiver.register(polygonIncidentList);

        //Subscribe to GXP Explorer broadcasts
        GXPXplorerBroadcastReceiver.unregisterByType(polygonIncidentList);
        GXPXplorerBroadcastReceiver.register(polygonIncidentList);
    }

    /**
     * Subscribe a visualization view to events generated by on scene
     *
     * @param visualizationActivity the activity which needs to be subscribed
     */
    public static void subscribe(VisualizationActivity visualizationActivity) {
        // No cast is needed, so the activity's type matches a single OnScene register overload.
        OnSceneBroadcastReceiver.register(visualizationActivity);
    }

    /**
     * Unsubscribe a visualization view from events generated by on scene
     *
     * @param visualizationActivity the activity which needs to be unsubscribed
     */
    public static void unsubscribe(VisualizationActivity visualizationActivity) {
        // Removes the one OnScene registration made by subscribe.
        OnSceneBroadcastReceiver.unregister(visualizationActivity);
    }

    /**
     * Subscribe a visualization view to events generated by on scene
     *
     * @param visualizationFragment the fragment which needs to be subscribed
     */
    public static void subscribe(VisualizationFragment visualizationFragment) {
        // The fragment is registered on the OnScene receiver twice, once for each cast interface,
        // so it receives both user-incident-changed and map events.
        OnSceneBroadcastReceiver.register((OnUserIncidentChangedEventListener) visualizationFragment);

        GXPXplorerBroadcastReceiver.register((visualizationFragment));
        CoreUiBroadcastReceiver.register(visualizationFragment);
        OnSceneBroadcastReceiver.register((OnSceneMapEventListener) visualizationFragment);
    }

    /**
     * Removes the same four registrations in a different order. No removal here depends on another
     * being done first.
     */
    public static void unsubscribe(VisualizationFragment visualizationFragment) {
        CoreUiBroadcastReceiver.unregister((visualizationFragment));

        OnSceneBroadcastReceiver.unregister((OnUserIncidentChangedEventListener) visualizationFragment);

        GXPXplorerBroadcastReceiver.unregister((visualizationFragment));
        OnSceneBroadcastReceiver.unregister((OnSceneMapEventListener) visualizationFragment);
    }

    /**
     * The overview activity uses a single CoreUi registration. The unsubscribe that follows
     * removes it.
     */
    public static void subscribe(OverviewActivity activity) {
        CoreUiBroadcastReceiver.register((activity));
    }
    public static void unsubscribe(OverviewActivity activity) {
        CoreUiBroadcastReceiver.unregister((activity));
    }
}
