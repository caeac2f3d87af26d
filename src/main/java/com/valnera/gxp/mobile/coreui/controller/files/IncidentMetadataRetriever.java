package com.valnera.gxp.mobile.coreui.controller.files;

/**
 * Retrieves incident metadata and hands it to an {@link IncidentMetadataReceiver}.
 */
public interface IncidentMetadataRetriever {

    /**
     * Request the incident metadata.
     *
     * @param incidentMetadataReceiver receiver of the metadata
     */
    void requestIncidentMetadata(IncidentMetadataReceiver incidentMetadataReceiver);
}
