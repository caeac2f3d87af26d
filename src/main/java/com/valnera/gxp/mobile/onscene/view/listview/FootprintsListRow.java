/*
 * Holds the display data of one list row built from a product, an incident or a bare name. The
 * product constructor copies the product's fields and picks an icon from its storage location: a
 * download icon for remote locations and a check icon for local ones. The incident constructor
 * takes a name, coverage and id and uses a warning icon. buildProductInfo rebuilds a ProductInfo
 * from the copied fields, and buildMetadataDisplay uses the short labels in
 * mProductLocationDisplayMap to build a source and size line.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.onscene.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A row that can be added to a listview
 */
public class FootprintsListRow {

    private static final String LOG_TAG = "FootprintsListRow";

    /**
     * These fields are set by the product constructor, and partly by the incident constructor; a
     * name-only row leaves them null.
     */
    private DataSource dataSource;
    private String fileMetadata;
    private String spatialCoverage;
    private String path;
    private ProductLocation productLocation;
    private String uniqueId;
    private String resource;

    public String mName;
    public Bitmap mIcon;
    public boolean selectedRow;
    public long fileSize;

    public ProductInfo mProduct;

    public IncidentInfo mIncident;

    /**
     * Short source labels: files copied to internal storage keep the label of the place they came
     * from, and plain internal storage reads LOCAL.
     */
    private static final Map<ProductLocation, String> mProductLocationDisplayMap = new HashMap<ProductLocation, String>() {
        {
            put(ProductLocation.DROPBOX, "DB");
            put(ProductLocation.GXP_XPLORER, "XPL");
            put(ProductLocation.INTERNAL_STORAGE, "LOCAL");
            put(ProductLocation.INTERNAL_STORAGE_FROM_DROPBOX, "DB");
            put(ProductLocation.INTERNAL_STORAGE_FROM_GXP_XPLORER, "XPL");
        }
    };

    public FootprintsListRow(Resources pResources, ProductInfo pProduct) {
        mProduct = pProduct;
        if (mProduct != null) {
            dataSource = mProduct.getDataSource();
            mName = mProduct.getFileName();
            fileMetadata = buildMetadataDisplay(mProduct);
            fileSize = mProduct.getFileSize();
            spatialCoverage = mProduct.getSpatialCoverage();
            path = mProduct.getPath();
            productLocation = mProduct.getProductLocation();
            uniqueId = mProduct.getUniqueId();
            resource = mProduct.getResource();
        }

        // With no product or no location the icon stays null; a location outside the listed cases
        // also leaves it null and logs an error.
        if (productLocation != null) {
            switch (productLocation) {
                case DROPBOX:
                case GXP_XPLORER:
                    mIcon = BitmapFactory.decodeResource(pResources, R.drawable.ic_file_download_black_36dp);
                    break;
                case INTERNAL_STORAGE:
                case INTERNAL_STORAGE_FROM_DROPBOX:
                case INTERNAL_STORAGE_FROM_GXP_XPLORER:
                    mIcon = BitmapFactory.decodeResource(pResources, R.drawable.ic_check_black_36dp);
                    break;
                default:
                    String errorMessage = "BitMap not initialized for row with " + ProductLocation.class.getSimpleName();
                    String message = errorMessage + "." + productLocation;
                    Log.e(LOG_TAG, message);
                    break;
            }
        }
    }

    /**
     * Product fields stay null here, so inLocalStorage returns false and buildProductInfo yields a
     * product with only the name, coverage and id filled in.
     */
    public FootprintsListRow(Resources pResources, IncidentInfo pIncident) {
        mIncident = pIncident;
        if (mIncident != null) {
            mName = mIncident.getName();
            spatialCoverage = mIncident.getSpatialCoverage();
            uniqueId = mIncident.getUniqueId();
        }

        mIcon = BitmapFactory.decodeResource(pResources, R.drawable.ic_warning_black_24dp);
    }

    /**
     * Name-only rows have no icon, product or incident.
     */
    public FootprintsListRow(Resources pResources, String pName) {
        mName = pName;
        mIcon = null;
    }

    /**
     * Build the metadata display string for the specified product.
     *
     * @param info product containing the metadata.
     * @return formatted metadata display string.
     */
    public static String buildMetadataDisplay(ProductInfo info) {
        StringBuilder displayLine = new StringBuilder();
        if (info != null) {
            // The label is added only when a data source is set, even though it is looked up by
            // product location.
            if (info.getDataSource() != null) {
                displayLine.append(mProductLocationDisplayMap.get(info.getProductLocation()));
                displayLine.append(", ");
            }
            // Size is in decimal kilobytes, rounded: 2,499 bytes give 2 KB and 2,500 bytes give 3
            // KB, so a GXP_XPLORER product of 2,500 bytes reads XPL, 3 KB. A null product gives an
            // empty string.
            displayLine.append(((int) Math.round(info.getFileSize() / 1000.0d)));
            displayLine.append(" KB");
        }
        return displayLine.toString();
    }

    /**
     * Builds a new ProductInfo from the fields copied at construction rather than from mProduct,
     * so later changes to mProduct are not reflected.
     */
    public ProductInfo buildProductInfo() {
        ProductInfo productInfo = new ProductInfo();
        productInfo.setDataSource(dataSource);
        productInfo.setFileName(mName);
        productInfo.setFileSize(fileSize);
        productInfo.setSpatialCoverage(spatialCoverage);
        productInfo.setPath(path);
        productInfo.setProductLocation(productLocation);
        productInfo.setUniqueId(uniqueId);
        productInfo.setResource(resource);
        return productInfo;
    }

    public boolean inLocalStorage() {
        return (productLocation == ProductLocation.INTERNAL_STORAGE
            || productLocation == ProductLocation.INTERNAL_STORAGE_FROM_DROPBOX
            || productLocation == ProductLocation.INTERNAL_STORAGE_FROM_GXP_XPLORER);
    }

    /**
     * Compares with equals on the stored product, so it needs a row built from a non-null product.
     */
    public boolean matches(ProductInfo productInfo) {
        return mProduct.equals(productInfo);
    }

    public IncidentInfo getIncidentInfo() {
        return mIncident;
    }
}
