package com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.FilesMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.HTTPSResponseInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.Incident;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.PublishFileForDownloadResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SyncResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;

import java.util.List;
import java.util.Set;

/**
 * Receives the results of the GXP Xplorer tasks and services. Each task calls the one callback
 * that matches its result, and onExceptionFromGXPXplorer when it fails.
 */
public interface GXPXplorerListener {

    /**
     * Called when the connection (system list, login and who-am-I) is done.
     * @param systemInfo the system information, holding the token
     */
    void onConnectToXplorer(SystemInfo systemInfo);

    /**
     * Called when markers were created.
     * @param markerInfo the created markers
     */
    void onCreateMarkers(Set<MarkerInfo> markerInfo);

    /**
     * Called when markers were deleted.
     * @param markerInfo the deleted markers
     */
    void onDeleteMarkers(Set<MarkerInfo> markerInfo);

    /**
     * Called when a user was edited.
     * @param userUUID the UUID of the edited user
     */
    void onEditUser(String userUUID);

    /**
     * Called when a task or service fails.
     * @param exception the failure
     */
    void onExceptionFromGXPXplorer(Exception exception);

    /**
     * Called with the supported API information.
     * @param apiInfo the API information
     */
    void onGetApiInfo(ApiInfo apiInfo);

    /**
     * Called with the metadata of one data set.
     * @param datasetMetadata the metadata
     */
    void onGetDatasetMetadata(DatasetMetadata datasetMetadata);

    /**
     * Called with one page of a file search.
     * @param filesMetadata the files found
     * @param hitCount the total number of hits
     * @param nextOffset the offset of the next page
     */
    void onGetFiles(List<FilesMetadata> filesMetadata, int hitCount, int nextOffset);

    /**
     * Called with the incidents.
     * @param incidents the incidents
     */
    void onGetIncidents(List<Incident> incidents);

    /**
     * Called with the locations of the users.
     * @param geolocatedPersonList the users and their locations
     */
    void onGetLocations(List<GeolocatedPerson> geolocatedPersonList);

    /**
     * Called with the markers.
     * @param markerInfo the markers
     */
    void onGetMarkers(Set<MarkerInfo> markerInfo);

    /**
     * Called with the location of the current user.
     * @param geolocatedPerson the current user and its locations
     */
    void onGetUserLocation(GeolocatedPerson geolocatedPerson);

    /**
     * Called with the current user's identity.
     * @param userWhoAmI the current user
     */
    void onGetWhoAmI(UserWhoAmI userWhoAmI);

    /**
     * Called when a sync was initialized.
     * @param syncResponse the first sync response
     */
    void onInitializeSync(SyncResponse syncResponse);

    /**
     * Called with the system information from the system list.
     * @param systemInfo the system information
     */
    void onListSystems(SystemInfo systemInfo);

    /**
     * Called when a file was published for download.
     * @param fileResponse the publish response
     */
    void onPublishFileForDownload(PublishFileForDownloadResponse fileResponse);

    /**
     * Called when a location was sent.
     * @param httpsResponseInfo the status of the request
     */
    void onSetLocation(HTTPSResponseInfo httpsResponseInfo);

    /**
     * Called when the set location service was started.
     * @param setLocationService the service
     */
    void onStartSetLocationService(SetLocationService setLocationService);

    /**
     * Called with a sync response.
     * @param syncResponse the sync response
     */
    void onSync(SyncResponse syncResponse);
}
