/*
 * Pairs a product's metadata with the map polygon drawn for its footprint, copying the product's
 * fields into a new object that also carries the polygon.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.google.android.gms.maps.model.Polygon;

public class PolygonProductInfo extends ProductInfo {

    private Polygon mPolygon;

    public PolygonProductInfo(final ProductInfo footprintData) {
        // A null argument leaves every field at its default; the polygon is set separately through
        // setPolygon.
        if (footprintData != null) {
            this.setDataSource(footprintData.getDataSource());
            this.setFileName(footprintData.getFileName());
            this.setFileSize(footprintData.getFileSize());
            this.setLastModified(footprintData.getLastModified());
            this.setMimeType(footprintData.getMimeType());
            this.setPath(footprintData.getPath());
            this.setProductIsDownloaded(footprintData.getProductIsDownloaded());
            this.setProductLocation(footprintData.getProductLocation());
            this.setSpatialCoverage(footprintData.getSpatialCoverage());
            this.setUniqueId(footprintData.getUniqueId());
            this.setResource(footprintData.getResource());
        }
    }

    public Polygon getPolygon() {
        return mPolygon;
    }

    public void setPolygon(final Polygon polygon) {
        mPolygon = polygon;
    }

    /**
     * Matches by unique id alone, regardless of the other copied fields.
     */
    public boolean matchUniqueId(final ProductInfo footprint) {
        return this.getUniqueId().equals(footprint.getUniqueId());
    }
}
