/*
 * Gives GXPXplorerListener a base class whose callbacks do nothing, so a class such as
 * GetLocationsService can pass itself to a task as its listener and handle only the results it
 * cares about. Any callback left un-overridden drops its result without error. The class keeps no
 * state, and each call returns at once.
 */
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
 * Implements every {@link GXPXplorerListener} callback with an empty body, so a listener overrides
 * only the callbacks it needs.
 */
public abstract class AbstractGXPXplorerListener implements GXPXplorerListener {

    @Override
    public void onConnectToXplorer(SystemInfo systemInfo) {
    }

    @Override
    public void onCreateMarkers(Set<MarkerInfo> markerInfo) {
    }

    @Override
    public void onDeleteMarkers(Set<MarkerInfo> markerInfo) {
    }

    @Override
    public void onEditUser(String userUUID) {
    }

    /**
     * Failures reaching a subclass that does not override this are lost, so that subclass never
     * learns that a task failed.
     */
    @Override
    public void onExceptionFromGXPXplorer(Exception exception) {
    }

    @Override
    public void onGetApiInfo(ApiInfo apiInfo) {
    }

    @Override
    public void onGetDatasetMetadata(DatasetMetadata datasetMetadata) {
    }

    /**
     * A subclass that pages through a search must override this to read hitCount and nextOffset;
     * here they are ignored.
     */
    @Override
    public void onGetFiles(List<FilesMetadata> filesMetadata, int hitCount, int nextOffset) {
    }

    /**
     * GetLocationsService overrides this one, since each GXPXplorerTaskGetLocations it builds per
     * poll reports back here.
     */
    @Override
    public void onGetIncidents(List<Incident> incidents) {
    }

    @Override
    public void onGetLocations(List<GeolocatedPerson> geolocatedPersonList) {
    }

    @Override
    public void onGetMarkers(Set<MarkerInfo> markerInfo) {
    }

    /**
     * GetLocationsService calls this on its own listeners right after onGetLocations, passing the
     * user's own entry.
     */
    @Override
    public void onGetUserLocation(GeolocatedPerson geolocatedPerson) {
    }

    @Override
    public void onGetWhoAmI(UserWhoAmI userWhoAmI) {
    }

    @Override
    public void onInitializeSync(SyncResponse syncResponse) {
    }

    @Override
    public void onListSystems(SystemInfo systemInfo) {
    }

    @Override
    public void onPublishFileForDownload(PublishFileForDownloadResponse fileResponse) {
    }

    @Override
    public void onSetLocation(HTTPSResponseInfo httpsResponseInfo) {
    }

    @Override
    public void onStartSetLocationService(SetLocationService setLocationService) {
    }

    @Override
    public void onSync(SyncResponse syncResponse) {
    }
}
