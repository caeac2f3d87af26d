package com.valnera.gxp.mobile.coreui.model.products;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetMetadata;

import java.util.List;

import org.json.JSONException;

/**
 * Builds ProductInfo objects from GXP Xplorer dataset metadata.
 */
public class ProductInfoFactory {

    private static final String LOG_TAG = ProductInfoFactory.class.getSimpleName();

    /**
     * builds a ProductInfo object(GXPX dataset) from a DatasetMetaData object.
     *
     * @param metadata   - contains data from GXPxplorer that we need to store locally
     * @param extensions - the allowed file extensions (including the dot), or null to allow any
     * @return a new ProductInfo object populated from the DatasetMetaData
     */
    public static ProductInfo build(DatasetMetadata metadata, List<String> extensions) {

        // Null is returned for null metadata, a disallowed extension, or a missing dataset id.
        ProductInfo productInfo = null;

        if (metadata != null) {
            String fileName = metadata.getFileName();
            // For example, "map.v2.gpkg" gives ".gpkg". A name with no dot gives "", which matches
            // only if extensions contains "". The comparison is case-sensitive.
            int dotIndex = fileName.lastIndexOf(".");
            String dotFileName = dotIndex != -1 ? fileName.substring(dotIndex) : "";
            if (extensions == null || extensions.contains(dotFileName)) {
                productInfo = new ProductInfo();
                productInfo.setDataSource(DataSource.GXP_XPLORER);
                productInfo.setFileName(fileName);
                productInfo.setFileSize(metadata.getFileSize());
                productInfo.setMimeType(metadata.getFileFormat());
                productInfo.setLastModified(metadata.getModified().getTime());
                productInfo.setPath(metadata.getReadablePrimaryFile());
                productInfo.setProductLocation(ProductLocation.GXP_XPLORER);
                productInfo.setUniqueId(metadata.getUniversallyUniqueId());
                productInfo.setResource(metadata.getResourceId());

                try {
                    // If the JSON cannot be read, spatial coverage stays null rather than failing
                    // the whole build.
                    productInfo.setSpatialCoverage(metadata.getSpatialCoverageJSON().toString());
                } catch (JSONException e) {
                    // spatial coverage is left unset if it can't be read
                }

                // This always applies here because the location was just set to GXP_XPLORER.
                if (productInfo.isUniqueIdRequiredAndMissing()) {
                    // return null because a GXP dataset without dataset id is not valid
                    String msg = "Product in " + productInfo.getProductLocation().name() + " has no dataset id; filename = " + productInfo.getFileName();
                    Log.w(LOG_TAG, msg);
                    productInfo = null;
                }
            }
        }

        return productInfo;
    }
}
