/*
 * Copies the fields of a ProductInfo into public fields for a product list row and builds a short
 * "source, size KB" label. buildProductInfo turns the current field values, which callers may have
 * changed, back into a new ProductInfo. Two rows are equal when their wrapped ProductInfo objects
 * are equal.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple container object
 */
public class ProductsListRow
{
    private static final String LOG_TAG = "ProductsListRow";
    /**
     * Short source labels; the two entries for each source give the same label whether the product
     * is remote or copied to internal storage.
     */
    private static final Map<ProductLocation, String> mProductLocationDisplayMap = new HashMap<ProductLocation, String>()
    {{
        put(ProductLocation.DROPBOX, "DB");
        put(ProductLocation.INTERNAL_STORAGE_FROM_DROPBOX, "DB");
        put(ProductLocation.GXP_XPLORER, "XPL");
        put(ProductLocation.INTERNAL_STORAGE_FROM_GXP_XPLORER, "XPL");
        put(ProductLocation.INTERNAL_STORAGE, "LOCAL");
    }};

    public ProductInfo product;
    public DataSource dataSource;
    public String filename;
    public String fileMetadata;
    public String resource;
    public String uniqueId;
    public long fileSize;
    public String spatialCoverage;
    public ProductLocation productLocation;
    public String path;
    public boolean selectedRow;


    /**
     * With a null productInfo, every field except product keeps its default value.
     */
    public ProductsListRow(ProductInfo productInfo)
    {
        product = productInfo;

        if(null != productInfo)
        {
            dataSource = productInfo.getDataSource();
            filename = productInfo.getFileName();
            fileMetadata = buildMetadataDisplay(productInfo);
            fileSize = productInfo.getFileSize();
            spatialCoverage = productInfo.getSpatialCoverage();
            path = productInfo.getPath();
            productLocation = productInfo.getProductLocation();
            uniqueId = productInfo.getUniqueId();
            resource = productInfo.getResource();
        }
    }


    /**
     * Example: a product with a data source, location DROPBOX and 2500 bytes gives 2500 / 1000 =
     * 2.5, rounded to 3, so the label is "DB, 3 KB". The prefix appears only when the data source
     * is not null, yet the label itself comes from the location; a null product gives an empty
     * string.
     */
    public static String buildMetadataDisplay(ProductInfo product)
    {
        StringBuilder metadata = new StringBuilder();

        if(null != product)
        {
            if(null != product.getDataSource())
            {
                metadata.append(mProductLocationDisplayMap.get(product.getProductLocation()));

                metadata.append(", ");
            }

            double fileSize = product.getFileSize();

            metadata.append((int) Math.round(fileSize / 1000));

            metadata.append(" KB");
        }

        return metadata.toString();
    }

    /**
     * Based on the current state of this object builds and returns a 'new'
     * ProductInfo bean.
     */
    public ProductInfo buildProductInfo()
    {
        ProductInfo productInfo = new ProductInfo();

        productInfo.setDataSource(dataSource);

        productInfo.setFileName(filename);

        productInfo.setFileSize(fileSize);

        productInfo.setSpatialCoverage(spatialCoverage);

        productInfo.setPath(path);

        productInfo.setProductLocation(productLocation);

        productInfo.setUniqueId(uniqueId);

        productInfo.setResource(resource);

        return productInfo;
    }


    public boolean matches(ProductInfo productInfo)
    {
        // Equality is left to ProductInfo.equals on the product wrapped by this row.
        return product.equals(productInfo);
    }



    @Override
    public boolean equals(Object otherObject)
    {
        ProductsListRow otherListRow;
        boolean result = false;

        if(null == otherObject)
        {
            return false;
        }
        else if(false == otherObject instanceof ProductsListRow)
        {
            return false;
        }

        otherListRow = (ProductsListRow)otherObject;

        if(null != otherListRow)
        {
            // Two rows are equal exactly when matches finds their wrapped products equal.
            result = matches(otherListRow.product);
        }

        return result;
    }
}
