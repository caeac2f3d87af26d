package com.valnera.gxp.mobile.onscene.dataaccess.rdbms;

import android.content.ContentValues;

import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

/**
 * This class provides a factory for building ContentValues
 * for SQL database operations.
 */
@Deprecated
public class ContentValuesFactory
{
    /**
     * Method to obtain ContentValues from a GXP ProductInfo object
     *
     * @param productInfo the productInfo to be persisted into the database
     * @return ContentValues corresponding to passed parameters
     */
    @Deprecated
    public static ContentValues collectProductInfo(final ProductInfo productInfo)
    {
        // A null productInfo yields an empty ContentValues rather than null.
        final ContentValues values = new ContentValues();
        if (productInfo != null)
        {
            // dataSource and spatialCoverage are left out entirely when absent. All the other keys
            // are always put.
            if (productInfo.getDataSource() != null)
            {
                // Stores the name() string rather than the object itself.
                values.put("dataSource",
                        productInfo.getDataSource().name());
            }

            values.put("uniqueId", productInfo.getResource());
            values.put("filename",
                    productInfo.getFileName());
            values.put("fileSize",
                    productInfo.getFileSize());
            values.put("modifiedDate",
                    productInfo.getLastModified());
            values.put("path", productInfo.getPath());
            values.put("productIsDownloaded",
                    productInfo.getProductIsDownloaded());
            values.put("productIsSelected",
                    productInfo.getProductIsSelected());
            values.put("productWasDeleted",
                    productInfo.getProductWasDeleted());
            if (productInfo.getSpatialCoverage() != null)
            {
                // Stored as its toString() text, so the column holds whatever that method
                // produces.
                values.put("spatialCoverage",
                        productInfo.getSpatialCoverage().toString());
            }

        }

        return values;
    }
}
