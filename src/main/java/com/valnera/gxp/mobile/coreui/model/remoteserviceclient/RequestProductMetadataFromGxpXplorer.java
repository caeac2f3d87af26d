/*
 * Fetches product metadata from a remote catalog service in a background task and passes the
 * results to a ProductMetadataReceiver. The background step only checks its setup, refreshes the
 * client's connection info and sends one request, either starting a new sync with a search query
 * or continuing from a stored sync ID. Replies come back through listener callbacks on the same
 * object. Each sync callback saves the returned sync ID, starts a follow-up task when the server
 * reports more catalog items, and then turns the datasets into ProductInfo objects for the
 * receiver. Runs are linked only through the sync ID and token held in CoreUiUserPreferences.
 */
package com.valnera.gxp.mobile.coreui.model.remoteserviceclient;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.coreui.model.files.ProductFileExtensions;
import com.valnera.gxp.mobile.coreui.model.files.RequestProductMetadataTask;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfoFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetQueryParams;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.FilesMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.HTTPSResponseInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.Incident;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.PublishFileForDownloadResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SyncResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each instance makes one request and is passed as its own listener, so the reply for that request
 * lands in this object's callbacks. Follow-up pages and retries run on new instances that share
 * the same context, clients and receiver.
 */
public class RequestProductMetadataFromGxpXplorer extends RequestProductMetadataTask implements GXPXplorerListener {


    private static final String LOG_TAG = RequestProductMetadataFromGxpXplorer.class.getSimpleName();

    private Context mApplicationContext;
    private GXPXplorerClient mGXPXplorerClient;
    /**
     * Used only to check whether the user asked to disconnect from this data source; each callback
     * and dataset loop stops once that is reported.
     */
    private CoreUiGxpXplorerClient mOnSceneClient;
    /**
     * Controls whether a failure triggers one recovery attempt. Only the retry instance built in
     * onExceptionFromGXPXplorer turns this off, so a failure inside the retry is logged and
     * nothing more.
     */
    private boolean mRetryOnException;


    /**
     * Retry is on by default, so every first-level and follow-up instance may recover once from an
     * exception.
     */
    public RequestProductMetadataFromGxpXplorer(Context applicationContext,
                                                GXPXplorerClient gxpXplorerClient,
                                                CoreUiGxpXplorerClient onSceneClient,
                                                ProductMetadataReceiver productMetadataReceiver){
        super(productMetadataReceiver);
        mApplicationContext = applicationContext;
        mGXPXplorerClient = gxpXplorerClient;
        mOnSceneClient = onSceneClient;
        mRetryOnException = true;
    }

    /**
     * Always returns null because results arrive later through the listener callbacks, not through
     * this return value. An early null return, caused by a missing context, a missing client or
     * preferences that are not ready, means no request is sent and no callback will fire.
     */
    @Override
    protected Set<ProductInfo> doInBackground(Void... params) {

        if (mApplicationContext == null){
            Log.e(LOG_TAG, "Application context not initialized");
            return null;
        }

        if (mGXPXplorerClient == null){
            Log.e(LOG_TAG, "GXPXplorerClient not initialized");
            return null;
        }

        CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(mApplicationContext);
        if (!CoreUiUserPreferences.readyToConnect(coreUiUserPreferences, DataSource.GXP_XPLORER)){
            return null;
        }

        // The connection info is rebuilt from the client's current info and the context, then
        // stored on the client before the request goes out, so both the initializeSync and sync
        // branches use it.
        ConnectionInfo connectionInfo = CoreUiGxpXplorerClient.initConnectionInfo(
                mGXPXplorerClient.getConnectionInfo(), mApplicationContext);
        mGXPXplorerClient.setConnectionInfo(connectionInfo);

        // The same token is passed to whichever request branch runs below.
        String accessToken = TokenManager.getInstance(mApplicationContext).getToken();

        String catalogID = coreUiUserPreferences.getGxpXplorerCatalogId();
        String syncID = coreUiUserPreferences.getGxpXplorerSyncId();

        // A null or empty stored sync ID means no sync has been set up yet, so a full initial sync
        // starts. Otherwise the stored ID, written by onInitializeSync or onSync, is reused for an
        // incremental sync.
        if (syncID == null || syncID.isEmpty()){
            Log.d(LOG_TAG, "syncID is empty");
            DatasetQueryParams datasetQueryParams = new DatasetQueryParams();
            datasetQueryParams.setQueryLanguage("lucene");
            // Limits the returned fields to the ones listed here.
            datasetQueryParams.
                setQuerySelectionFields("identifier,fileSize,fileFormat,readablePrimaryFile," +
                                                "uuid,resource,modified,spatialCoverage");
            // Spaces are already percent-encoded as %20. Decoded, the query matches datasets
            // tagged mbtiles or with gpkg in the identifier, whose import date falls anywhere up
            // to now.
            String luceneQuery = "(tags:mbtiles%20OR%20identifier:gpkg)" +
                    "AND%20libraryImportDate:[*%20TO%20NOW]";
            datasetQueryParams.setQuerySearchString(luceneQuery);
            // Passing this as the listener routes the reply to onInitializeSync, or to
            // onExceptionFromGXPXplorer if the request fails.
            mGXPXplorerClient.initializeSync(this, accessToken, catalogID, datasetQueryParams);
        } else {
            Log.d(LOG_TAG, "Re-using syncID: " + syncID);
            mGXPXplorerClient.sync(this, accessToken, syncID);
        }

        return null;
    }

    @Override
    public void onExceptionFromGXPXplorer(java.lang.Exception e) {
        Log.e(LOG_TAG, e.toString());
        // Try to recover once by clearing the stored token and requesting again
        if (mRetryOnException){
            CoreUiUserPreferences coreUiUserPreferences =
                    CoreUiUserPreferences.getInstance(mApplicationContext);
            // Nulling and saving the token happens before the retry instance starts, so the
            // cleared value is persisted before that instance runs its background step.
            coreUiUserPreferences.setGxpXplorerToken(null);
            coreUiUserPreferences.save();
            RequestProductMetadataFromGxpXplorer requestProductMetadataFromGxpXplorer =
                    new RequestProductMetadataFromGxpXplorer(mApplicationContext,
                            mGXPXplorerClient, mOnSceneClient,
                            super.getProductMetadataReceiver());
            requestProductMetadataFromGxpXplorer.setRetryOnException(false);
            Log.w(LOG_TAG, "Retrying with new access token");
            requestProductMetadataFromGxpXplorer.execute();
        }
    }

    @Override
    public void onGetDatasetMetadata(DatasetMetadata datasetMetadata) {
        ProductMetadataReceiver productMetadataReceiver = getProductMetadataReceiver();
        if (productMetadataReceiver == null){
            Log.e(LOG_TAG, "ProductMetadataReceiver is null");
            return;
        }
        if (datasetMetadata == null){
            Log.w(LOG_TAG, "Dataset metadata is null");
            return;
        }
        if (mOnSceneClient.isDisconnectedByRequest(DataSource.GXP_XPLORER)){
            return;
        }

        List<String> productFileExtensions =
                ProductFileExtensions.getFileExtensions(mApplicationContext);
        ProductInfo productInfo = ProductInfoFactory.build(datasetMetadata, productFileExtensions);

        if (productInfo != null){
            productMetadataReceiver.receive(productInfo);
        }
    }



    @Override
    public void onInitializeSync(SyncResponse syncResponse) {

        if (syncResponse == null){
            Log.e(LOG_TAG, "Response from GXPXplorerClient.initializeSync is null");
            return;
        }

        Log.d(LOG_TAG, "Retrieved products count: " + syncResponse.getHitCount());

        CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(mApplicationContext);

        // Persist sync ID
        coreUiUserPreferences.setGxpXplorerSyncId(syncResponse.getSyncId());
        coreUiUserPreferences.save();

        // Fetch remaining products with a follow-up request
        if (syncResponse.getHasMoreCatalogItems()){
            RequestProductMetadataFromGxpXplorer requestProductMetadataFromGxpXplorer =
                    new RequestProductMetadataFromGxpXplorer(mApplicationContext,
                            mGXPXplorerClient, mOnSceneClient,
                            super.getProductMetadataReceiver());
            Log.w(LOG_TAG, "Getting more products");
            requestProductMetadataFromGxpXplorer.execute();
        }

        processInitSyncResult(syncResponse);
    }


    @Override
    public void onSync(SyncResponse syncResponse) {

        if (syncResponse == null){
            Log.e(LOG_TAG, "Response from GXPXplorerClient.sync is null");
            return;
        }

        // A reply without a sync ID is rejected before anything is saved. Saving a null would make
        // the next run start a full initial sync again.
        if (syncResponse.getSyncId() == null){
            Log.e(LOG_TAG, "Response from GXPXplorerClient.sync is missing syncId");
            return;
        }

        CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(mApplicationContext);

        coreUiUserPreferences.setGxpXplorerSyncId(syncResponse.getSyncId());
        coreUiUserPreferences.save();

        if (syncResponse.getHasMoreCatalogItems()){
            RequestProductMetadataFromGxpXplorer requestProductMetadataFromGxpXplorer =
                    new RequestProductMetadataFromGxpXplorer(mApplicationContext,
                            mGXPXplorerClient, mOnSceneClient,
                            super.getProductMetadataReceiver());
            Log.w(LOG_TAG, "debug products: Getting more products");
            requestProductMetadataFromGxpXplorer.execute();
        }

        processSyncResult(syncResponse);
    }

    /**
     * Builds a ProductInfo for each dataset, logs and skips any that need a unique ID but lack
     * one, and delivers the rest as one Set. A null input delivers nothing, while an empty input
     * delivers an empty set. If a disconnect is requested partway, the loop stops but the items
     * gathered so far are still delivered.
     */
    private void processNewInitSyncDatasets(Set<DatasetMetadata> newDatasets) {
        ProductMetadataReceiver productMetadataReceiver = super.getProductMetadataReceiver();
        if (productMetadataReceiver == null){
            Log.e(LOG_TAG, "ProductMetadataReceiver is null");
            return;
        }
        if (newDatasets != null) {
            // Because a HashSet is used, items that are equal under ProductInfo's equals collapse
            // into one before delivery.
            Set<ProductInfo> productInfoSet = new HashSet<>();
            for (DatasetMetadata datasetMetadata : newDatasets) {
                if (mOnSceneClient.isDisconnectedByRequest(DataSource.GXP_XPLORER)){
                    break;
                }
                // No file-extension list is passed here, unlike onGetDatasetMetadata.
                ProductInfo productInfo = ProductInfoFactory.build(datasetMetadata, null);
                // Log and remove any items with no/illegal id
                if (productInfo.isUniqueIdRequiredAndMissing()) {
                    String errorMessage = "Product in " +
                            productInfo.getProductLocation().name() +
                            " has no dataset id; filename = " +
                            productInfo.getFileName();
                    Log.w(LOG_TAG, errorMessage);
                } else {
                    productInfoSet.add(productInfo);
                }

            }
            productMetadataReceiver.receive(productInfoSet);
        }
    }

    /**
     * Works the same way as processNewInitSyncDatasets, but collects into a List, which keeps
     * duplicates, and delivers through receiveNew.
     */
    private void processNewSyncDatasets(Set<DatasetMetadata> newDatasets) {
        ProductMetadataReceiver productMetadataReceiver = super.getProductMetadataReceiver();
        if (productMetadataReceiver == null){
            Log.e(LOG_TAG, "ProductMetadataReceiver is null");
            return;
        }
        if (newDatasets != null) {
            List<ProductInfo> productInfoSet = new ArrayList<>();
            for (DatasetMetadata datasetMetadata : newDatasets) {
                if (mOnSceneClient.isDisconnectedByRequest(DataSource.GXP_XPLORER)){
                    break;
                }
                ProductInfo productInfo = ProductInfoFactory.build(datasetMetadata, null);
                // Log and remove any items with no/illegal id
                if (productInfo.isUniqueIdRequiredAndMissing()) {
                    String errorMessage = "Product in " +
                            productInfo.getProductLocation().name() +
                            " has no dataset id; filename = " +
                            productInfo.getFileName();
                    Log.w(LOG_TAG, errorMessage);
                } else {
                    productInfoSet.add(productInfo);
                }

            }
            productMetadataReceiver.receiveNew(productInfoSet);
        }
    }


    /**
     * Same filtering and early stop on disconnect as the new-dataset path, but the result goes to
     * receiveModified.
     */
    private void processModifiedDatasets(Set<DatasetMetadata> modifiedDatasets) {
        ProductMetadataReceiver productMetadataReceiver = super.getProductMetadataReceiver();
        if (productMetadataReceiver == null){
            Log.e(LOG_TAG, "ProductMetadataReceiver is null");
            return;
        }
        if (modifiedDatasets != null) {
            List<ProductInfo> productInfoSet = new ArrayList<>();
            for (DatasetMetadata datasetMetadata : modifiedDatasets) {
                if (mOnSceneClient.isDisconnectedByRequest(DataSource.GXP_XPLORER)){
                    break;
                }
                ProductInfo productInfo = ProductInfoFactory.build(datasetMetadata, null);
                // Log and remove any items with no/illegal id
                if (productInfo.isUniqueIdRequiredAndMissing()) {
                    String errorMessage = "Product in " +
                            productInfo.getProductLocation().name() +
                            " has no dataset id; filename = " +
                            productInfo.getFileName();
                    Log.w(LOG_TAG, errorMessage);
                } else {
                    productInfoSet.add(productInfo);
                }

            }
            productMetadataReceiver.receiveModified(productInfoSet);
        }
    }

    /**
     * Deletions carry only IDs. Each ID is parsed from the dataset's universally unique ID with
     * ProductInfo.getParsedUniqueID, and no ProductInfo is built. Unlike the other paths, entries
     * are not filtered for a missing ID, so every parsed value is added.
     */
    private void processDeletedDatasets(Set<DatasetMetadata> deletedDatasets) {
        ProductMetadataReceiver productMetadataReceiver = super.getProductMetadataReceiver();
        if (productMetadataReceiver == null){
            Log.e(LOG_TAG, "ProductMetadataReceiver is null");
            return;
        }
        if (deletedDatasets != null) {
            List<String> datasetIDList = new ArrayList<>();
            for (DatasetMetadata datasetMetadata : deletedDatasets) {
                if (mOnSceneClient.isDisconnectedByRequest(DataSource.GXP_XPLORER)){
                    break;
                }
                String universallyUniqueIdString = datasetMetadata.getUniversallyUniqueId();
                String datasetID = ProductInfo.getParsedUniqueID(universallyUniqueIdString);

                datasetIDList.add(datasetID);
            }
            productMetadataReceiver.receiveDeleted(datasetIDList);
        }
    }

    /**
     * An initial sync delivers only its new datasets; modified and deleted sets are not read on
     * this path.
     */
    private void processInitSyncResult(SyncResponse syncResponse){
            processNewInitSyncDatasets(syncResponse.getNewDatasets());
    }

    /**
     * New datasets are delivered before modified ones and deletions for each sync response.
     */
    private void processSyncResult(SyncResponse syncResponse){
        // Each step checks for a null receiver on its own, so a missing receiver causes three log
        // entries and no delivery.
        processNewSyncDatasets(syncResponse.getNewDatasets());
        processModifiedDatasets(syncResponse.getModifiedDatasets());
        processDeletedDatasets(syncResponse.getDeletedDatasets());
    }


    //
    // Unused GXPXplorerListener interface methods
    //
    @Override
    public void onGetMarkers(Set<MarkerInfo> set) {
    }

    @Override
    public void onStartSetLocationService(SetLocationService setLocationService) {
    }

    @Override
    public void onCreateMarkers(Set<MarkerInfo> set) {
    }
    @Override
    public void onDeleteMarkers(Set<MarkerInfo> set) {
    }
    @Override
    public void onEditUser(String s) {
    }
    @Override
    public void onSetLocation(HTTPSResponseInfo httpsResponseInfo) {
    }
    @Override
    public void onListSystems(SystemInfo systemInfo) {
    }
    @Override
    public void onGetLocations(List<GeolocatedPerson> list) {
    }
    @Override
    public void onGetIncidents(List<Incident> list) {
    }
    @Override
    public void onGetUserLocation(GeolocatedPerson geolocatedPerson) {
    }
    @Override
    public void onConnectToXplorer(SystemInfo systemInfo) {
    }
    @Override
    public void onGetFiles(List<FilesMetadata> list, int i, int i1) {
    }
    @Override
    public void onGetApiInfo(ApiInfo apiInfo) {
    }
    @Override
    public void onGetWhoAmI(UserWhoAmI userWhoAmI) {
    }

    /**
     * Called only on the retry instance created in onExceptionFromGXPXplorer.
     */
    private void setRetryOnException(boolean retryOnException) {
        mRetryOnException = retryOnException;
    }

    @Override
    public void onPublishFileForDownload(PublishFileForDownloadResponse response) {

    }
}
