/*
 * Builds an identifier for a product by hashing its file name, data source name and file size
 * together.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.webserviceclient;

import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

public class ProductMetadataFactory {

    private static final String DROPBOX_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    public static String generateUniqueId(ProductInfo productInfo) {
        String uniqueId = null;

        if (productInfo != null) {
            String preHashCode = productInfo.getFileName() + productInfo.getDataSource().name();
            // Null input gives null; otherwise the int hash of the joined string is written in
            // decimal, so the result can start with a minus sign.
            uniqueId = Integer.toString((preHashCode + productInfo.getFileSize()).hashCode());
        }

        return uniqueId;
    }
}
