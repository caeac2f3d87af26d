/*
 * Draws product footprints, incident footprints and GXP markers on a GoogleMap, and turns map taps
 * into a list of the footprints under the tap. init must run first: it builds the polygon lists,
 * the shared GoogleMapMarkerManager and two ClusterManagers (incidents and markers), reads the
 * visibility preferences, then pulls current data through retrieveProducts, retrieveIncidents and
 * retrieveGXPMarkers. After that, data arrives through the receiver callbacks. Product footprints
 * become polygons held in mPolygonProducts, while incidents and markers become items in their
 * cluster managers. Download and deletion callbacks replace a product's footprint with its new
 * state. Visibility flags set by init and the toggle callbacks gate the receive callbacks that add
 * items, and changes to cluster items are usually followed by a forced re-cluster.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.valnera.gxp.mobile.coreui.controller.files.IncidentMetadataReceiver;
import com.valnera.gxp.mobile.coreui.controller.files.MarkerMetadataReceiver;
import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadRequester;
import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiDownloadEventListener;
import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.coreui.model.location.GeospatialHelper;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.imagetiles.model.GeoTileProvider;
import com.valnera.gxp.mobile.imagetiles.model.GeoTileProviderFactory;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneMapEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneProductEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneProductsListEventListener;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.dataaccess.incidents.IncidentsInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.markers.MarkersInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.products.ProductInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ProductMetadataAccessor;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.RemoteFileDAOFactory;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.valnera.gxp.mobile.onscene.view.listview.FootprintsListRow;
import com.valnera.gxp.mobile.onscene.view.listview.FootprintsListRowAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.clustering.ClusterManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FootprintManager
        implements
            GoogleMap.OnMapClickListener,
            CoreUiDownloadEventListener,
            OnSceneProductEventListener,
            OnSceneProductsListEventListener,
            OnSceneMapEventListener,
            ProductMetadataReceiver,
            IncidentMetadataReceiver,
            MarkerMetadataReceiver
{

    private static final String LOG_TAG = FootprintManager.class.getSimpleName();

    /**
     * Product footprints currently drawn, each pairing a ProductInfo with its map Polygon; rebuilt
     * on every init call and subscribed through OnSceneSubscriptionHelper.
     */
    private PolygonProductList mPolygonProducts;
    private GoogleMap mMap;
    private boolean mShowFootprints;
    private boolean mShowIncidentFootprints;
    private boolean mShowOpsViewMarkers = true;
    /**
     * Unique id of the product last chosen for display or download;
     * showFootprintOnMap(ProductInfo, boolean) checks against it, and it is set to an empty string
     * on cancel or when a download request throws.
     */
    private String currentlySelectedFootprint;
    /**
     * Set by onProductDownloadStarted and by status updates below 95 percent, cleared only in
     * onProductDownloadComplete; while it is true, onMapClick ignores taps.
     */
    private boolean mDownloadInProgress;
    private Activity mActivity;
    /**
     * Markers kept by id; clearUnassignedIncidentMarkers removes entries from the map and from
     * this map together.
     */
    public Map<String, Marker> mIncidentMarkers;
    /**
     * An id present as a key here makes receiveMarker skip that marker; clearAllMarkers removes
     * each Marker from the map before emptying it.
     */
    public HashMap<String, Marker> mGXPMarkers;
    private IncidentsInfoManager mIncidentsInfoManager;
    private MarkersInfoManager mMarkersInfoManager;
    private Context mApplicationContext;
    private IncidentInfo mSelectedIncident;
    private GoogleMapMarkerManager mGoogleMapMarkerManager;

    /**
     * Smallest item count the renderers group into one cluster; with 2, any two nearby items can
     * merge.
     */
    public static final int mMinClusterSize = 2;
    private boolean mShowClusters = true;

    ClusterManager<OnSceneClusterItemMarker> mOnSceneMarkerClusterManager;
    OnSceneClusterRendererMarker mMarkerRenderer;
    ClusterManager<OnSceneClusterItemIncident> mIncidentClusterManager;
    /**
     * Last incident passed to receiveUserAssignedIncident, used to tell a repeat of the same
     * incident from a switch to another one or from clearing the assignment.
     */
    private IncidentInfo mUserAssignedIncident = null;
    OnSceneClusterRendererIncident mIncidentRender;
    /**
     * Id for the throwaway cluster items that are added and at once removed to force a re-cluster;
     * it has to differ from every real incident and marker id.
     */
    private String uniqueDummyID = "uniqueDummyID111";

    /**
     * Highlight colors for polygons under a tap, used in order and wrapping by modulo; e.g. a
     * counter value of 8 picks colorList[0] again.
     */
    private String[] colorList = {"#2A17CD", "#FF7F00", "#FFC700", "#059DC1", "#8509C9", "#D90092", "#593416", "#1A4646"};

    public PolygonIncidentList mPolygonIncidents;

    /**
     * Call this before the callbacks, because they rely on the map, activity and managers set
     * here. The polygon lists are rebuilt on every call. The marker manager, cluster managers and
     * renderers are built only while still null, so a later call keeps them. Preferences are read
     * before the retrieve calls because those calls, and the receive paths they use, check the
     * visibility flags.
     */
    public void init(GoogleMap map, Activity activity)
    {
        mMap = map;
        mActivity = activity;
        mApplicationContext = activity.getApplicationContext();
        mPolygonProducts = new PolygonProductList(mApplicationContext);
        mPolygonIncidents = new PolygonIncidentList(mApplicationContext);
        mIncidentMarkers = new HashMap<>();
        mGXPMarkers = new HashMap<>();
        mIncidentsInfoManager = IncidentsInfoManager.getInstance(mApplicationContext);
        mMarkersInfoManager = MarkersInfoManager.getInstance(mApplicationContext);
        OnSceneSubscriptionHelper.subscribe(mPolygonProducts);
        OnSceneSubscriptionHelper.subscribe(mPolygonIncidents);
        OnSceneUserPreferences prefs = OnSceneUserPreferences.getInstance(activity.getApplicationContext());
        mShowFootprints = prefs.getProductFootprintsVisible();
        mShowIncidentFootprints = prefs.getIncidentsFootprintsVisible();
        mShowOpsViewMarkers = prefs.getMarkersVisible();
        mShowClusters = prefs.getClusterVisibility();
        if(mGoogleMapMarkerManager == null) {
            mGoogleMapMarkerManager = new GoogleMapMarkerManager(mApplicationContext, mMap, this);
            OnSceneSubscriptionHelper.subscribe(mGoogleMapMarkerManager);
        }
        if (mIncidentClusterManager == null) {
            mIncidentClusterManager = new ClusterManager<OnSceneClusterItemIncident>(mApplicationContext, mMap,
                    mGoogleMapMarkerManager);
            mIncidentRender = new OnSceneClusterRendererIncident(mApplicationContext, mMap, mIncidentClusterManager, mShowClusters);
            mIncidentRender.setAnimation(false);
            mIncidentRender.setMinClusterSize(mMinClusterSize);
            mIncidentClusterManager.setRenderer(mIncidentRender);
        }
        // The connectivity check picks the marker cluster color. It is orange when
        // validateInternetConnectivity returns normally and marker_disconnected_gray when it
        // throws SocketException. In both cases the manager is built only once.
        try {
            HTTPSHelper.validateInternetConnectivity(mApplicationContext);
            if(mOnSceneMarkerClusterManager == null) {
                mOnSceneMarkerClusterManager = new ClusterManager<OnSceneClusterItemMarker>(mApplicationContext, mMap, mGoogleMapMarkerManager);
                mMarkerRenderer = new OnSceneClusterRendererMarker(mApplicationContext, mMap, mOnSceneMarkerClusterManager, mShowClusters, R.color.orange);
                mMarkerRenderer.setMinClusterSize(mMinClusterSize);
                mOnSceneMarkerClusterManager.setRenderer(mMarkerRenderer);
            }
        } catch(SocketException warn) {
            if(mOnSceneMarkerClusterManager == null) {
                mOnSceneMarkerClusterManager = new ClusterManager<OnSceneClusterItemMarker>(mApplicationContext, mMap, mGoogleMapMarkerManager);
                mMarkerRenderer = new OnSceneClusterRendererMarker(mApplicationContext, mMap, mOnSceneMarkerClusterManager, mShowClusters, R.color.marker_disconnected_gray);
                mMarkerRenderer.setMinClusterSize(mMinClusterSize);
                mOnSceneMarkerClusterManager.setRenderer(mMarkerRenderer);
            }
        }

        if (mShowFootprints)
        {
            retrieveProducts();
        }

        if (mShowIncidentFootprints) {
            retrieveIncidents();
        }

        if(mShowOpsViewMarkers) {
            retrieveGXPMarkers();
        }
    }

    @Override
    public void onMapClick(LatLng latLng)
    {
        // Taps belong to the measure tool while it is enabled, so footprint selection is skipped.
        boolean isMeasuring = MeasureToolManager.getInstance(mApplicationContext).getIsMeasureEnabled().getValue();
        if(isMeasuring){
            return;
        }

        // No footprint dialog or download request starts from a tap until
        // onProductDownloadComplete clears the flag.
        if (!mDownloadInProgress)
        {

            List<FootprintsListRow> incidentsData = new ArrayList<>();
            List<FootprintsListRow> productsData = new ArrayList<>();
            List<FootprintsListRow> data = new ArrayList<>();

            // One color counter runs over incidents and then products, so each matched polygon
            // gets its own color; e.g. two incident hits and one product hit use colorList indexes
            // 0, 1 and 2.
            int ixColor = 0;
            //check all incident markers and populate list
            HashMap<String,Polygon> polygons = mIncidentRender.getPolygons();
            IncidentsInfoManager mIncidentsInfoManager = IncidentsInfoManager.getInstance(mApplicationContext);
            for(Map.Entry<String, Polygon> polygon : polygons.entrySet()) {
                Polygon polygonOfInterest = polygon.getValue();
                // An incident is listed and recolored only if its polygon contains the tap and the
                // manager still finds it by unique id.
                if(GeospatialHelper.pointInPolygon(latLng, polygonOfInterest)) {
                    IncidentInfo incidentInfo = mIncidentsInfoManager.findIncidentByUniqueID(polygon.getKey());
                    if(incidentInfo != null) {
                        polygonOfInterest.setStrokeColor(Color.parseColor(colorList[ixColor % colorList.length]));
                        incidentsData.add(new FootprintsListRow(mActivity.getResources(), incidentInfo));
                        ixColor++;
                    }
                }
            }

            //adding Incidents header
            if(incidentsData.size() > 0) {
                incidentsData.add(0, new FootprintsListRow(mActivity.getResources(), "Incidents"));
            }

            // The tap is tested against each drawn product polygon, and every hit is recolored
            // with the next color in the shared sequence.
            for (PolygonProductInfo product : mPolygonProducts)
            {
                Polygon polygon = product.getPolygon();
                if (GeospatialHelper.pointInPolygon(latLng, polygon))
                {
                    polygon.setStrokeColor(Color.parseColor(colorList[ixColor % colorList.length]));
                    productsData.add(new FootprintsListRow(mActivity.getResources(), product));
                    ixColor++;
                }
            }

            //adding Products header
            if(productsData.size() > 0) {
                productsData.add(0, new FootprintsListRow(mActivity.getResources(), mActivity.getResources().getString(R.string.main_menu_view_products)));
            }

            data.addAll(incidentsData);
            data.addAll(productsData);
            // The last argument is the number of product rows without their header, e.g. 2 for a
            // header plus two products, and -1 when no product matched.
            FootprintsListRowAdapter adapter = new FootprintsListRowAdapter(mActivity, data, productsData.size()-1);
            // A single row is handled as a product. buildProductInfo yields the product, and
            // showFootprintOnMap(product, true) selects it or asks to confirm a download. A
            // locally stored product is also handed to the fragment.
            if (adapter.getCount() == 1)
            {
                final FootprintsListRow listRow = adapter.getItem(0);
                ProductInfo product = listRow.buildProductInfo();
                showFootprintOnMap(product, true);
                if(product.inLocalStorage()) {
                    VisualizationFragment fragment = VisualizationFragment.getInstance();
                    if (fragment != null)
                    {
                        fragment.onProductSelectedForMap(product);
                    }
                }
            }
            else if (adapter.getCount() > 0)
            {
                // With several rows a list dialog opens. The dim flag is cleared after show so the
                // map stays undimmed behind it. The dismiss listener restores both product and
                // incident polygon colors however the dialog closes.
                AlertDialog dialog = buildFootprintDialog(adapter);
                dialog.show();
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mPolygonProducts.resetPolygonColors();
                        mIncidentRender.resetPolygonColors();
                    }
                });
                View mapView = mActivity.findViewById(R.id.map);
                int dialogWidth = mapView.getWidth()/3;
                int currentWidth = dialog.getWindow().getAttributes().width;
                int currentHeight = dialog.getWindow().getAttributes().height;
                dialog.getWindow().setLayout(currentWidth, currentHeight);
            }
        }
    }

    @Override
    public void onProductDeletionComplete(ProductInfo product, boolean isOK)
    {
        // Only a successful deletion changes the map. The footprint is dropped, and the product is
        // reloaded from the content provider by unique id, marked as not downloaded with location
        // GXP_XPLORER, and drawn again.
        if (isOK)
        {
            mPolygonProducts.removeProduct(product);
            ProductInfo refreshedProduct = (ProductInfo) ProductMetadataAccessor.getProductInfo(mActivity.getApplication().getContentResolver(), product.getUniqueId());
            if (refreshedProduct != null)
            {
                refreshedProduct.setProductIsDownloaded(false);
                refreshedProduct.setProductLocation(ProductLocation.GXP_XPLORER);
                showFootprintOnMap(refreshedProduct);
            }

            mPolygonProducts.resetPolygonColors();
        }
    }

    @Override
    public void onProductDownloadComplete(ProductInfo originalProduct, ProductInfo downloadedProduct, Exception error, boolean displayOnMap)
    {
        // The flag is cleared first, so taps work again even when the download failed or was a
        // file product.
        mDownloadInProgress = false;
        // For file products the method stops here, skipping the footprint swap and the
        // ProductInfoManager update below.
        if (OnSceneActivityHelper.isFileProduct(downloadedProduct))
        {
            return;
        }

        // On success the original product's footprint is replaced by the downloaded one's. With
        // displayOnMap, the product also becomes the current selection and, when stored locally,
        // is handed to the fragment.
        if (error == null)
        {
            mPolygonProducts.removeProduct(originalProduct);
            showFootprintOnMap(downloadedProduct);
            mPolygonProducts.resetPolygonColors();
            if (displayOnMap)
            {
                currentlySelectedFootprint = downloadedProduct.getUniqueId();
                if(downloadedProduct.inLocalStorage()) {
                    VisualizationFragment fragment = VisualizationFragment.getInstance();
                    if (fragment != null)
                    {
                        fragment.onProductSelectedForMap(downloadedProduct);
                    }
                }
            }
        }
        // Runs whether or not error is null: a non-null downloaded product is marked as downloaded
        // and takes the original's place in ProductInfoManager.
        if (mActivity != null) {
            if(downloadedProduct != null) {
                downloadedProduct.setProductIsDownloaded(true);
                ProductInfoManager productInfoManager = ProductInfoManager.getInstance(mActivity.getApplicationContext());
                productInfoManager.removeProduct(originalProduct);
                productInfoManager.addProduct(downloadedProduct);
            }
        }
        mPolygonProducts.resetPolygonColors();

    }

    @Override
    public void onProductDownloadStarted()
    {
        mDownloadInProgress = true;
    }

    @Override
    public void onProductDownloadStatusUpdate(ProductDownloadStatus downloadStatus)
    {
        if (downloadStatus != null)
        {
            int percent = downloadStatus.calculatePercentComplete();
            // Only updates below 95 percent set the flag; from 95 on it stays as it was until
            // onProductDownloadComplete.
            if (percent < 95)
            {
                mDownloadInProgress = true;
            }
        }
    }

    @Override
    public void onProductsListDownloadCancelled()
    {
        mPolygonProducts.resetPolygonColors();
        // An empty selection makes the next showFootprintOnMap(ProductInfo, boolean) call treat
        // its product as a new selection.
        currentlySelectedFootprint = "";
    }

    @Override
    public void onToggleFootprints(boolean showFootprints)
    {
        // Showing redraws all product footprints from ProductInfoManager; hiding calls
        // clearFootprints on the polygon list.
        mShowFootprints = showFootprints;
        if (mShowFootprints)
        {
            retrieveProducts();
        }
        else
        {
            mPolygonProducts.clearFootprints();
        }
    }

    @Override
    public void onToggleIncidentsFootprints(boolean mShowIncidentFootprints ) {
        // The parameter shares the field's name, so the field is set through this; the checks
        // below read the parameter, which holds the same value.
        this.mShowIncidentFootprints = mShowIncidentFootprints;
        if( mShowIncidentFootprints ) {
            // After retrieving, a dummy item is added and removed and cluster() runs, so the
            // renderer redraws even when no item changed. Hiding removes the renderer's polygons
            // and all cluster items.
            retrieveIncidents();
            addAndRemoveDummyClusterItemIncident();
            mIncidentClusterManager.cluster();
        } else {
            mIncidentRender.removeAllPolygons();
            clearAllIncidentsMarkers();
        }
    }

    @Override
    public void onToggleMarkers(boolean display)
    {
        mShowOpsViewMarkers = display;
        // Showing adds markers, forces a redraw and re-clusters; hiding removes map markers and
        // all cluster items.
        if(mShowOpsViewMarkers) {
            retrieveGXPMarkers();
            addAndRemoveDummyClusterItemMarker();
            mOnSceneMarkerClusterManager.cluster();
        } else {
            clearAllMarkers();
        }
    }

    @Override
    public void onToggleClusters(boolean toggle) {
        mShowClusters = toggle;
        toggleClusters(toggle);
    }

    @Override
    public void onToggleMapZoom(boolean toggle) {

    }

    @Override
    public void receive(ProductInfo newProduct)
    {
        // Ignored for null or while footprints are hidden. A locally stored product replaces any
        // footprint with the same unique id. A product not stored locally is drawn only if no
        // footprint with that id exists, so repeated deliveries do not stack polygons.
        if ((newProduct != null) && mShowFootprints)
        {
            if (newProduct.inLocalStorage())
            {
                mPolygonProducts.removeByUniqueId(newProduct);
                showFootprintOnMap(newProduct);
            }
            else
            {
                PolygonProductInfo polygon = mPolygonProducts.findByUniqueId(newProduct);
                if (polygon == null)
                {
                    showFootprintOnMap(newProduct);
                }
            }
        }
    }

    @Override
    public void receive(Set<ProductInfo> allProducts)
    {

        if (!mShowFootprints)
        {
            return;
        }

        // Connectivity is checked once, using the first product. If that product is not stored
        // locally and its data source's remote service is not connected, nothing in the set is
        // drawn. Later products are not checked, and no check runs when the first is local. An
        // empty set draws nothing.
        DataSource dataSource = null;

        for (ProductInfo newProduct : allProducts)
        {
            if (dataSource == null)
            {
                dataSource = newProduct.getDataSource();
                if (!newProduct.inLocalStorage())
                {
                    if (!RemoteFileDAOFactory.accessRemoteService(mApplicationContext, dataSource).isConnected(dataSource))
                    {
                        return;
                    }
                }
            }
            receive(newProduct);
        }
    }

    @Override
    public void receiveNew(List<ProductInfo> newObjects)
    {

        if (!mShowFootprints)
        {
            return;
        }

        DataSource dataSource = null;

        // Same rule as receive(Set): only the first product decides the connectivity check, then
        // each product goes through receive(ProductInfo).
        for (ProductInfo newProduct : newObjects)
        {
            if (dataSource == null)
            {
                dataSource = newProduct.getDataSource();
                if (!newProduct.inLocalStorage())
                {
                    if (!RemoteFileDAOFactory.accessRemoteService(mApplicationContext, dataSource).isConnected(dataSource))
                    {
                        return;
                    }
                }
            }
            receive(newProduct);
        }
    }

    @Override
    public void receiveModified(List<ProductInfo> modifiedObjects)
    {
    }

    @Override
    public void receiveDeleted(List<String> deletedObjects)
    {
    }

    @Override
    public void receiveDeletedProducts(List<ProductInfo> productsList)
    {

        // Deleted products lose their footprints one by one; a null or empty list, or a polygon
        // list not yet built by init, does nothing.
        if (mPolygonProducts != null)
        {
            if (productsList != null && !productsList.isEmpty())
            {
                for (ProductInfo deletedProduct : productsList)
                {
                    mPolygonProducts.removeProduct(deletedProduct);
                }
            }
        }
    }

    public void removeProducts(ProductLocation productLocation)
    {
        mPolygonProducts.removeProducts(productLocation);

    }

    public void resetPolygonColors() {
        mPolygonProducts.resetPolygonColors();
    }

    /**
     * Footprints are cleared before redrawing so stale ones do not remain. While hidden, the
     * method only clears; otherwise receive(Set) applies its connectivity and duplicate checks.
     */
    public void retrieveProducts() {
        ProductInfoManager productInfoManager = ProductInfoManager.getInstance(mApplicationContext);
        Set<ProductInfo> modified = productInfoManager.getProducts();
        mPolygonProducts.clearFootprints();
        if (mShowFootprints)
        {
            receive(modified);
        }
    }

    /**
     * When a user-assigned incident exists, only it is drawn, with status 0, instead of the full
     * set. Otherwise all incidents are drawn if incident footprints are shown.
     * receiveIncident(IncidentInfo, int) still checks the flag, so nothing is drawn while hidden.
     */
    public void retrieveIncidents() {
        Set<IncidentInfo> modified = mIncidentsInfoManager.getIncidents();
        mPolygonIncidents.clearFootprints();
        IncidentInfo userAssignedIncident = mIncidentsInfoManager.getUserAssignedIncident();
        if(userAssignedIncident == null) {
            if(mShowIncidentFootprints) {
                receiveIncident(modified);
            }
        } else {
            receiveIncident(userAssignedIncident, 0);
        }
    }

    /**
     * Markers go through receiveMarkers, which skips ids already kept in mGXPMarkers and leaves
     * the cluster() call to the caller.
     */
    public void retrieveGXPMarkers() {
        Set<MarkerInfo> modified = mMarkersInfoManager.getMarkers();
        if(mShowOpsViewMarkers) {
            receiveMarkers(modified);
        }
    }

    /**
     * copies the polygon from product info and adds to showing on the map
     *
     * @param productInfo
     */
    private void showFootprintOnMap(ProductInfo productInfo)
    {

        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.strokeWidth(3);
        int zIndex;
        // Locally stored products are outlined in green at z-index 500 from the raster's bounds.
        // Other products are outlined in blue at z-index 100 from their GeoJSON spatial coverage,
        // so local outlines draw above the others.
        if (productInfo.inLocalStorage())
        {
            polygonOptions.strokeColor(Color.GREEN);
            GeoTileProvider geoTileProvider = null;
            zIndex = 500;
            File imageFile;
            try
            {
                // The product path is appended to the app's files directory; if that file is
                // missing, the error is logged and no polygon is drawn.
                String filename = mActivity.getFilesDir().getCanonicalPath() + productInfo.getPath();
                imageFile = new File(filename);

                if (!imageFile.exists())
                {
                    throw new FileNotFoundException(filename);
                }
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, e.toString());
                return;
            }

            try
            {
                // A failure to build the tile provider is only logged; the polygon then has no
                // points and is not added below.
                geoTileProvider = GeoTileProviderFactory.build(imageFile);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, e.toString());
            }

            if (geoTileProvider != null)
            {
                if (geoTileProvider.getBounds() != null)
                {
                    // Example: southwest (10, 20) and northeast (11, 21) give (10,20), (10,21),
                    // (11,21), (11,20) and (10,20) again, five points in all.
                    LatLngBounds bounds = geoTileProvider.getBounds();
                    LatLng northeast = bounds.northeast;
                    LatLng southwest = bounds.southwest;
                    // add five points to draw a polygon around the rectangle
                    // starting with southwest(4) , southeast (3), northeast(2)
                    // , northwest(1), continuing to southwest (4)
                    polygonOptions.add(new LatLng(southwest.latitude, southwest.longitude), new LatLng(southwest.latitude, northeast.longitude), new LatLng(northeast.latitude,
                            northeast.longitude), new LatLng(northeast.latitude, southwest.longitude), new LatLng(southwest.latitude, southwest.longitude));
                }
            }

            if (geoTileProvider != null)
            {
                // Release any acquired resources.
                geoTileProvider.close();
            }
        }
        else
        {
            polygonOptions.strokeColor(Color.BLUE);

            JSONObject spatialCoverage = null;
            // Coverage is parsed as a GeoJSON object whose geometry.coordinates holds rings of
            // [longitude, latitude] pairs; a parse failure is only logged.
            String location = productInfo.getSpatialCoverage();
            try
            {
                spatialCoverage = new JSONObject(location);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, e.toString());
            }

            if (location != null)
            {
                try
                {
                    // Only the first ring is used, and an empty coordinates array returns without
                    // drawing.
                    JSONArray coordinates = spatialCoverage.getJSONObject("geometry").getJSONArray("coordinates");
                    if (coordinates.length() <= 0)
                    {
                        return;
                    }
                    JSONArray element = coordinates.getJSONArray(0);
                    for (int i = 0; i < element.length(); i++)
                    {
                        JSONArray point = element.getJSONArray(i);
                        // GeoJSON puts longitude first, so index 1 is the latitude and index 0 the
                        // longitude; e.g. [-77.0, 38.9] becomes LatLng(38.9, -77.0).
                        polygonOptions.add(new LatLng(point.getDouble(1), point.getDouble(0)));
                    }
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, e.toString());
                }
            }
            zIndex = 100;
        }

        // More than three points are required. The closed rectangle has five, while a ring of
        // three or fewer points, or one that failed to parse, leaves the product without a
        // footprint.
        if( polygonOptions.getPoints().size() > 3 ) {
            // The map polygon is stored with its product so tap tests, removal and color resets
            // can find it later.
            Polygon polygon = mMap.addPolygon(polygonOptions);
            polygon.setZIndex(zIndex);
            PolygonProductInfo newPolygon = new PolygonProductInfo(productInfo);
            newPolygon.setPolygon(polygon);
            mPolygonProducts.add(newPolygon);
        }
    }

    /**
     * if the product selected is not currently downloaded, then opens a confirm
     * download remote product dialog
     *
     * @param productInfo
     * @param selectedProduct
     *            true when product selected from table of contents
     */
    protected void showFootprintOnMap(ProductInfo productInfo, boolean selectedProduct)
    {
        // When the product's id is the current selection, only the polygon colors are reset. A
        // locally stored product becomes the selection at once. Any other product becomes the
        // selection and triggers a request through the activity as a ProductDownloadRequester:
        // selectedProduct true asks for confirmation, false downloads directly with display on the
        // map. With no fragment instance no request is made, though the selection stays set, and
        // any exception is logged and clears the selection.
        if (productInfo.getUniqueId() == currentlySelectedFootprint)
        {
            mPolygonProducts.resetPolygonColors();
        }
        else
        {
            if (productInfo.inLocalStorage())
            {
                currentlySelectedFootprint = productInfo.getUniqueId();
                mPolygonProducts.resetPolygonColors();
            }
            else
            {
                try {
                    currentlySelectedFootprint = productInfo.getUniqueId();
                    ProductDownloadRequester downloadRequester = (ProductDownloadRequester) mActivity;
                    VisualizationFragment fragment = VisualizationFragment.getInstance();
                    if (fragment != null) {
                        if (selectedProduct) {
                            downloadRequester.confirmProductDownloadRequest(fragment, productInfo);
                        } else {
                            downloadRequester.downloadProduct(fragment, productInfo, true);
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                    currentlySelectedFootprint = "";
                }
            }
        }
    }

    private void showFootprintOnMap(IncidentInfo incidentInfo, int status) {

        // The cluster item is flagged when this incident is the manager's selected incident,
        // compared by unique id.
        IncidentInfo selectedIncident = mIncidentsInfoManager.getSelectedIncident();

        Boolean selectedFlag = false;

        if (selectedIncident != null) {
            selectedFlag = selectedIncident.getUniqueId().equals(incidentInfo.getUniqueId()) ;
        }

        // status goes to IncidentInfo.createPolygonOptions; callers pass 0 for the user-assigned
        // incident and 0x4DFF0000 otherwise. The item sits at the polygon's center point and
        // carries the polygon options.
        PolygonOptions polygonOptions =  IncidentInfo.createPolygonOptions(incidentInfo, status);
        LatLng centerPoint = IncidentInfo.getCenterPoint(polygonOptions);
        OnSceneClusterItemIncident incidentItem = new OnSceneClusterItemIncident(centerPoint, "Incident", "Incident", incidentInfo.getUniqueId(), R.drawable.ic_warning_black_24dp, selectedFlag, incidentInfo, polygonOptions);
        // updateItem replaces a matching existing item; when it returns false the item is added.
        // No cluster() call is made here, so callers can add several incidents before one redraw.
        boolean update = mIncidentClusterManager.updateItem(incidentItem);
        //Will add another item if it fails to update the old incident item
        if(!update){
            Log.d(LOG_TAG, "cluster: added a new onscene incident marker");
            mIncidentClusterManager.addItem(incidentItem);
        }
    }

    private void showGXPMarkerOnMap(MarkerInfo markerInfo) {
        // Position comes from the marker's location point, and the icon from its resource id.
        LatLng markerPosn = new LatLng(markerInfo.getLocationPoint().getLatitude(), markerInfo.getLocationPoint().getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(markerPosn);
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.snippet("GXPMarker");
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(mActivity.getResources(), markerInfo.getMarkerIconId())));
        // The cluster item is keyed by marker id; a matching existing item is updated, otherwise
        // the item is added, and no cluster() call is made here.
        OnSceneClusterItemMarker onSceneClusterItemMarker = new OnSceneClusterItemMarker(markerPosn, "GXPMarker", "GXPMarker", markerInfo.getMarkerId(), markerInfo.getMarkerIconId(), false, markerInfo);
        boolean update = mOnSceneMarkerClusterManager.updateItem(onSceneClusterItemMarker);
        if(!update){
            Log.d(LOG_TAG, "cluster: added a new onscene marker");
            mOnSceneMarkerClusterManager.addItem(onSceneClusterItemMarker);
        }
    }

    public ClusterManager<OnSceneClusterItemMarker> getMarkerClusterManager() { return mOnSceneMarkerClusterManager; }

    public ClusterManager<OnSceneClusterItemIncident> getIncidentClusterManager() { return mIncidentClusterManager; }

    public OnSceneClusterRendererMarker getRendererMarker() { return mMarkerRenderer; }

    public OnSceneClusterRendererIncident getRendererIncident() { return mIncidentRender; }

    private void startDownload(ProductInfo selectedProduct)
    {

        // The activity is checked with instanceof before the cast. A mismatch only logs, a missing
        // fragment does nothing, and a SocketException from the request is logged.
        if (mActivity instanceof ProductDownloadRequester)
        {
            ProductDownloadRequester downloadRequestor = (ProductDownloadRequester) mActivity;
            VisualizationFragment fragment = VisualizationFragment.getInstance();
            if (fragment != null)
            {

                try {
                    downloadRequestor.downloadProduct(fragment, selectedProduct, true);
                } catch (SocketException warn) {
                    Log.e(LOG_TAG, warn.toString());
                }

            }
        }
        else
        {
            String msg = mActivity.getClass().getSimpleName() + " is not a " + ProductDownloadRequester.class.getSimpleName();
            Log.e(LOG_TAG, msg);
        }
    }

    private AlertDialog buildFootprintDialog(final FootprintsListRowAdapter adapter)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        // A tap on an incident row hands the incident to the fragment. A tap on a product row
        // shows a locally stored product or starts its download. The dialog closes for both kinds,
        // a row with neither leaves it open, and product colors are reset after any row tap.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                final FootprintsListRow listRow = adapter.getItem(id);
                if (listRow.mIncident != null) {
                    IncidentInfo incidentInfo = listRow.getIncidentInfo();
                    VisualizationFragment fragment = VisualizationFragment.getInstance();
                    if (fragment != null)
                    {
                        fragment.onIncidentSelectedForMap(incidentInfo);
                    }
                    dialog.dismiss();
                } else if (listRow.mProduct != null) {
                    ProductInfo product = listRow.buildProductInfo();
                    if (product.inLocalStorage()) {
                        VisualizationFragment fragment = VisualizationFragment.getInstance();
                        if (fragment != null) {
                            fragment.onProductSelectedForMap(product);
                        }
                    } else {
                        startDownload(product);
                    }
                    dialog.dismiss();
                }
                //reset all colors after use
                mPolygonProducts.resetPolygonColors();

            }
        });
        // Cancel restores both product and incident highlight colors.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                mPolygonProducts.resetPolygonColors();
                mIncidentRender.resetPolygonColors();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();

    }

    /**
     * Draws one incident with the given status unless it is null, incident footprints are hidden,
     * or the incident list already has a polygon with that unique id.
     */
    public void receiveIncident(final IncidentInfo incidentInfo, int status)
    {
        if (incidentInfo != null && mShowIncidentFootprints)
        {
            PolygonIncidentInfo polygon = mPolygonIncidents.findByUniqueId(incidentInfo);
            if (polygon == null) {
                showFootprintOnMap(incidentInfo, status);
            }
        }
    }

    @Override
    public void receiveIncident(final IncidentInfo incidentInfo)
    {
        if (incidentInfo != null && mShowIncidentFootprints)
        {
            PolygonIncidentInfo polygon = mPolygonIncidents.findByUniqueId(incidentInfo);
            if (polygon == null) {
                showFootprintOnMap(incidentInfo, 0x4DFF0000);
            }
        }
    }

    @Override
    public void receiveIncident(final Set<IncidentInfo> incidentsInfo)
    {
        // Each incident is added without a redraw, and then one cluster() call redraws them all.
        if (!mShowIncidentFootprints)
        {
            return;
        }else {
            // add all new incident markers
            for (IncidentInfo newIncidentInfo : incidentsInfo) {
                receiveIncident(newIncidentInfo);
            }
            mIncidentClusterManager.cluster();
        }
    }

    @Override
    public void receiveIncident(final Set<IncidentInfo> removedIncidents, final  Set<IncidentInfo> newIncidents) {

        // Removed incidents are matched by items holding only unique id and center point. An
        // incident without a center point skips the item removal, but its id is still collected so
        // the renderer drops its polygon.
        if(removedIncidents != null && !removedIncidents.isEmpty()) {
            ArrayList<String> removedUUID = new ArrayList<>();
            for (IncidentInfo incidentInfo : removedIncidents) {
                LatLng centerPoint = IncidentInfo.getCenterPoint(incidentInfo);
                if(centerPoint != null) {
                    OnSceneClusterItemIncident incidentItem = new OnSceneClusterItemIncident(incidentInfo.getUniqueId(), centerPoint);
                    if(mIncidentClusterManager.removeItem(incidentItem)) {
                        Log.d(LOG_TAG, "cluster: removed onscene incident uuid: " + incidentItem.getUUID());
                    } else {
                        Log.d(LOG_TAG, "cluster: failed to remove onscene incident uuid: " + incidentItem.getUUID());
                    }
                }
                removedUUID.add(incidentInfo.getUniqueId());
            }
            mIncidentRender.removePolygons(removedUUID);
            mIncidentClusterManager.cluster();
        }
        // New incidents are added only while no user-assigned incident exists, so an assigned
        // incident stays the only one shown.
        if( mIncidentsInfoManager != null && mIncidentsInfoManager.getUserAssignedIncident() == null && newIncidents != null && !newIncidents.isEmpty() ) {
            for (IncidentInfo newIncidentInfo : newIncidents) {
                receiveIncident(newIncidentInfo);
            }
            mIncidentClusterManager.cluster();
        }
    }

    @Override
    public void receiveUserAssignedIncident(final IncidentInfo userAssignedIncident) {
        // Skipped entirely while incident footprints are hidden. A first assignment clears all
        // incident items and draws only the assigned one. The same incident again is redrawn in
        // place through updateItem. A different incident removes the previous item by id and
        // center point and draws the new one. A null argument after an assignment clears the map
        // and asks the manager for incident metadata with this as the receiver.
        if (mShowIncidentFootprints)
        {
            if(userAssignedIncident != null) {
                if(mUserAssignedIncident == null) {
                    clearAllIncidentsMarkers();
                    showFootprintOnMap(userAssignedIncident, 0);
                    mIncidentClusterManager.cluster();
                }
                else if (mUserAssignedIncident.getUniqueId().equals(userAssignedIncident.getUniqueId())) {
                    showFootprintOnMap(userAssignedIncident, 0);
                }
                else {
                    OnSceneClusterItemIncident removeIncidentItem = new OnSceneClusterItemIncident(mUserAssignedIncident.getUniqueId(), IncidentInfo.getCenterPoint(mUserAssignedIncident));
                    mIncidentClusterManager.removeItem(removeIncidentItem);
                    showFootprintOnMap(userAssignedIncident, 0);
                    mIncidentClusterManager.cluster();
                }
                // Recorded only after drawing, so the comparisons above see the previous
                // assignment.
                mUserAssignedIncident = userAssignedIncident;
            } else {
                if(mUserAssignedIncident != null) {
                    clearAllIncidentsMarkers();
                    mIncidentsInfoManager.requestIncidentMetadata(this);
                    mUserAssignedIncident = null;
                }
            }
        }
    }

    /**
     * Returns the polygon entry matching the incident's unique id, or null for a null incident or
     * no match.
     */
    public PolygonIncidentInfo getIncidentInfoPolygon(IncidentInfo incidentInfo) {
        PolygonIncidentInfo polygonMatch = null;

        if(incidentInfo != null) {
            PolygonIncidentInfo polygon = mPolygonIncidents.findByUniqueId(incidentInfo);
            if (polygon != null) {
                polygonMatch = polygon;
            }
        }
        return polygonMatch;
    }

    /**
     * Returns the first incident polygon in list order that contains the point, or null; the entry
     * itself is returned as the IncidentInfo.
     */
    public IncidentInfo isPointInIncidentPolygon(LatLng point) {
        for (PolygonIncidentInfo incidentPolygon : mPolygonIncidents)
        {
            if (GeospatialHelper.pointInPolygon(point, incidentPolygon.getPolygon()))
            {
                return incidentPolygon;
            }
        }

        return null;
    }

    /**
     * Keeps only the given marker, compared by reference. Every other entry is removed from the
     * map and from mIncidentMarkers through the iterator, which allows removal during iteration.
     */
    public void clearUnassignedIncidentMarkers(Marker incidentMarker) {
        Iterator it = mIncidentMarkers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry markerPair = (Map.Entry) it.next();
            Marker gxpMarker = (Marker) markerPair.getValue();
            if (gxpMarker != incidentMarker) {
                gxpMarker.remove();
                it.remove();
            }
        }
    }

    /**
     * Forces a redraw, removes the renderer's polygons and all items, then re-clusters; does
     * nothing before init has built the manager.
     */
    public void clearAllIncidentsMarkers() {
        if(mIncidentClusterManager != null) {
            addAndRemoveDummyClusterItemIncident();
            mIncidentRender.removeAllPolygons();
            mIncidentClusterManager.clearItems();
            mIncidentClusterManager.cluster();
        }
    }

    public void clearAllMarkers() {
        // Each Marker is removed from the map before its entry is dropped; after that the cluster
        // items are cleared and re-clustered.
        Iterator it = mGXPMarkers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry markerPair = (Map.Entry) it.next();
            Marker gxpMarker = (Marker) markerPair.getValue();
            gxpMarker.remove();
            it.remove();
        }

        mGXPMarkers.clear();
        if(mOnSceneMarkerClusterManager != null) {
            addAndRemoveDummyClusterItemMarker();
            mOnSceneMarkerClusterManager.clearItems();
            mOnSceneMarkerClusterManager.cluster();
        }
    }

    /**
     * Both renderers get the new option, and each manager re-clusters so the change shows at once;
     * either side is skipped while still null.
     */
    public void toggleClusters(boolean toggle) {
        if(mIncidentRender != null) {
            mIncidentRender.setClusterVisibilityOption(toggle);
            if(mIncidentClusterManager != null) {
                addAndRemoveDummyClusterItemIncident();
                mIncidentClusterManager.cluster();
            }
        }

        if(mMarkerRenderer != null) {
            mMarkerRenderer.setClusterVisibilityOption(toggle);
            if(mOnSceneMarkerClusterManager != null) {
                addAndRemoveDummyClusterItemMarker();
                mOnSceneMarkerClusterManager.cluster();
            }
        }
    }

    /**
     * The item set ends as it started; callers follow this with cluster().
     */
    public void addAndRemoveDummyClusterItemMarker() {
        if (mOnSceneMarkerClusterManager != null) {
            //Creates dummy clusterItemMarkers (with an id not already given)  to force cluster manager to force a cluster.
            final LatLng testPosition = new LatLng(0, 0);
            final OnSceneClusterItemMarker testClusterItem = new OnSceneClusterItemMarker(testPosition, "GXPMarker", "GXPMarker", uniqueDummyID, R.drawable.ic_warning_black_24dp, false, null);
            mOnSceneMarkerClusterManager.addItem(testClusterItem);
            mOnSceneMarkerClusterManager.removeItem(testClusterItem);
        }
    }

    /**
     * Incident version of the marker method; the dummy item carries no incident and no polygon
     * options.
     */
    public void addAndRemoveDummyClusterItemIncident() {
        if (mIncidentClusterManager != null) {
            //Creates dummy clusterItemMarkers (with an id not already given)  to force cluster manager to force a cluster.
            final LatLng testPosition = new LatLng(0, 0);
            final OnSceneClusterItemIncident testClusterItem = new OnSceneClusterItemIncident(testPosition, "Incident", "Incident", uniqueDummyID, R.drawable.ic_warning_black_24dp, false, null, null);
            mIncidentClusterManager.addItem(testClusterItem);
            mIncidentClusterManager.removeItem(testClusterItem);
        }
    }

    @Override
    public void receiveMarker(MarkerInfo markerInfo)
    {
        // Skips null markers, hidden markers and ids already kept as keys in mGXPMarkers.
        if (markerInfo != null && mShowOpsViewMarkers)
        {
                if(!mGXPMarkers.containsKey(markerInfo.getMarkerId())) {
                    showGXPMarkerOnMap(markerInfo);
                }
        }
    }

    @Override
    public void receiveMarkers(Set<MarkerInfo> markersInfo) {
        // Each marker is added without a cluster() call; onToggleMarkers clusters afterwards.
        if (!mShowOpsViewMarkers)
        {
            return;
        }
        for(MarkerInfo markerInfo : markersInfo) {
            receiveMarker(markerInfo);
        }
    }
    @Override
    public void receiveMarker(final Set<MarkerInfo> removedMarkers, final Set<MarkerInfo> updatedMarkers, final Set<MarkerInfo> newMarkers) {
        mOnSceneMarkerClusterManager.getClusterMarkerCollection().getMarkers();


        // Removed markers are matched by items holding only marker id and position; each failed
        // removal is logged, and one cluster() follows the batch.
        if(removedMarkers != null && !removedMarkers.isEmpty()) {
            VisualizationFragment fragment = VisualizationFragment.getInstance();
            if (fragment != null) {
                fragment.getBottomSheetMarkerInfo();
            }
            for (MarkerInfo markerInfo : removedMarkers) {
                LatLng markerPosn = new LatLng(markerInfo.getLocationPoint().getLatitude(), markerInfo.getLocationPoint().getLongitude());
                OnSceneClusterItemMarker gxpMarker = new OnSceneClusterItemMarker(markerInfo.getMarkerId(), markerPosn);
                if(mOnSceneMarkerClusterManager.removeItem(gxpMarker)) {
                    Log.d(LOG_TAG, "cluster: removed onscene marker uuid: " + gxpMarker.getUUID());
                } else {
                    Log.d(LOG_TAG, "cluster: failed to remove onscene marker uuid: " + gxpMarker.getUUID());
                }
            }
            mOnSceneMarkerClusterManager.cluster();
        }

        // Updated and new markers both go through receiveMarker, followed by one cluster() per
        // non-empty group.
        if(updatedMarkers != null && !updatedMarkers.isEmpty()) {
            for (MarkerInfo markerInfo : updatedMarkers) {
                receiveMarker(markerInfo);
            }
            mOnSceneMarkerClusterManager.cluster();
        }

        if(newMarkers != null && !newMarkers.isEmpty()) {
            for (MarkerInfo markerInfo : newMarkers) {
                receiveMarker(markerInfo);
            }
            mOnSceneMarkerClusterManager.cluster();
        }

        // For each new marker, the renderer's map Marker, when it has one, is tagged with its
        // MarkerInfo. All new items go to the fragment for new-marker messages, including those
        // without a rendered Marker.
        Vector<OnSceneClusterItemMarker> newMarkersAdded = new Vector<>();

        if(newMarkers != null) {
            for(MarkerInfo newMarker : newMarkers) {
                LatLng markerPosn = new LatLng(newMarker.getLocationPoint().getLatitude(), newMarker.getLocationPoint().getLongitude());
                OnSceneClusterItemMarker gxpMarker = new OnSceneClusterItemMarker(newMarker.getMarkerId(), markerPosn, newMarker);
                Marker updateToolbarMarker = mMarkerRenderer.getMarker(gxpMarker);

                newMarkersAdded.add(gxpMarker);
                if (updateToolbarMarker != null) {
                    updateToolbarMarker.setTag(newMarker);
                }
            }
            if(!newMarkersAdded.isEmpty()){
                VisualizationFragment fragment = VisualizationFragment.getInstance();
                if (fragment != null) {
                    fragment.displayNewMarkerMessages(newMarkersAdded);
                }
            }
        }
    }

    public GoogleMapMarkerManager getGoogleMapMarkerManager() { return mGoogleMapMarkerManager; }

    /**
     * Gray while location services are off, orange otherwise; the forced re-cluster makes the
     * renderer redraw in the new color, and nothing happens before init builds the renderer.
     */
    public void updateMarkerClusterColor(boolean isLocationServicesEnabled) {
        if(mMarkerRenderer != null) {
            if( !isLocationServicesEnabled ) {
                mMarkerRenderer.setColor(mApplicationContext.getResources().getColor(R.color.marker_disconnected_gray));
            } else {
                mMarkerRenderer.setColor(mApplicationContext.getResources().getColor(R.color.orange));
            }
            addAndRemoveDummyClusterItemMarker();
            mOnSceneMarkerClusterManager.cluster();
        }
    }

    @Override
    public void onMapTypeChanged(int mapTypeNone){

    }

    @Override
    public void setUserAssignedIncident(GeolocatedPerson userAssignedIncident)
    {

    }

    @Override
    public void onProductsListRefreshPanelHidden()
    {
    }

    @Override
    public void onProductsListRefreshPanelShown()
    {
    }

}
