package com.valnera.gxp.mobile.onscene.dataaccess.localfiles;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.coreui.model.files.LocalFileDirectoryFactory;
import com.valnera.gxp.mobile.coreui.model.files.ProductFileExtensions;
import com.valnera.gxp.mobile.coreui.model.files.RequestProductMetadataTask;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.imagetiles.model.GeoTileProvider;
import com.valnera.gxp.mobile.imagetiles.model.GeoTileProviderFactory;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.webserviceclient.ProductMetadataFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scans only the GXP_XPLORER local directory and its direct subdirectories. Files are listed as
 * downloaded products.
 */
public class RequestProductMetadataFromInternalStorage extends RequestProductMetadataTask {

	/**
	 * The Logger LOG_TAG.
	 */
	private static final String LOG_TAG = RequestProductMetadataFromInternalStorage.class.getSimpleName();

	private Context mApplicationContext;

	/**
	 * @param applicationContext Android application context
	 * @param requester an object to be notified with the product metadata
	 */
	public RequestProductMetadataFromInternalStorage(final Context applicationContext,
			final ProductMetadataReceiver requester) {
		super(requester);
		mApplicationContext = applicationContext;
	}

	private ProductInfo buildProductInfo(final DataSource dataSource, final File product, final String id) {
		final ProductInfo productInfo = new ProductInfo();
		productInfo.setDataSource(dataSource);
		productInfo.setFileName(product.getName());
		productInfo.setFileSize(product.length());
		productInfo.setLastModified(product.lastModified());
		productInfo.setProductIsDownloaded(true);
		productInfo.setProductLocation(ProductLocation.getLocalProductLocation(dataSource));

		final String productPath = product.getPath();
		// Keeps the path from one character before the last DOWNLOAD_SUBDIRECTORY, so the leading
		// separator is included. The path must contain that name, or substring is called with a
		// negative index and throws.
		productInfo.setPath(productPath.substring(productPath.lastIndexOf(
				LocalFileDirectoryFactory.DOWNLOAD_SUBDIRECTORY) - 1));

		String resource = id;
		// Files directly in the root directory have no id, so one is generated from the product
		// info.
		if (resource == null) {
			resource = ProductMetadataFactory.generateUniqueId(productInfo);
		}

		productInfo.setResource(resource);
		productInfo.setUniqueId(ProductInfo.getParsedUniqueID(resource));
		return productInfo;
	}

	@Override
	protected Set<ProductInfo> doInBackground(final Void... args) {
		final List<String> supportedFileExtensions = ProductFileExtensions.getFileExtensions(mApplicationContext);

		final Set<ProductInfo> products = new HashSet<ProductInfo>();

		getProducts(DataSource.GXP_XPLORER, products, supportedFileExtensions);

		return products;
	}

	private ProductInfo getProduct(final DataSource dataSource, final List<String> supportedFileExtensions,
			final File product, final String id) {
		ProductInfo productInfo = null;
		final String productFile = product.getName();
		// Files ending in ".back" are deleted and never listed.
		if (productFile.endsWith(".back")) {
			Log.w(LOG_TAG, "File will be deleted: " + product.getName());
			product.delete();
		} else if (productFile.contains(".")) {
			// The extension includes the dot, so "map.tif" gives ".tif". The match is
			// case-sensitive, and names without a dot are skipped.
			final String fileExtension = productFile.substring(productFile.lastIndexOf("."));
			if (supportedFileExtensions.contains(fileExtension)) {
				GeoTileProvider provider = null;
				try {
					// The provider only proves the file is readable and is closed right after. A
					// file that fails to open is deleted.
					provider = GeoTileProviderFactory.build(product);
				} catch (final Exception e) {
					// an unreadable file is removed, log the reason for deletion
					Log.w(LOG_TAG, "File will be deleted: " + product.getName());
					product.delete();
				}

				if (provider != null) {
					productInfo = buildProductInfo(dataSource, product, id);

					provider.close();
				} else if (productFile.endsWith(".gpkg")) {
					// GeoPackage files are listed even without a tile provider
					productInfo = buildProductInfo(dataSource, product, id);
				}
			}
		}
		return productInfo;
	}

	private void getProducts(final DataSource dataSource, final Set<ProductInfo> products,
			final List<String> supportedFileExtensions) {
		final File localFileDir = LocalFileDirectoryFactory.getLocalFileDirectory(mApplicationContext, dataSource);

		final File[] files = localFileDir.listFiles();
		final List<File> emptyDirectories = new ArrayList<File>();
		if (files == null || files.length == 0) {
			emptyDirectories.add(localFileDir);
		} else {
			for (final File product : files) {
				if (product.isFile()) {
					final ProductInfo productInfo = getProduct(dataSource, supportedFileExtensions, product, null);
					if (productInfo != null) {
						products.add(productInfo);
					}

				} else if (product.isDirectory()) {
					final String productPath = product.getPath();
					// The directory name becomes the resource id. Example:
					// "gxp-dataset-catalog-42-xplorer-7" becomes
					// "gxp:dataset:catalog:42:xplorer/7".
					final String id = productPath.substring(productPath.lastIndexOf("/") + 1)
							.replace("gxp-dataset-catalog-", "gxp:dataset:catalog:")
							.replace("-xplorer-", ":xplorer/");

					final File[] productFiles = product.listFiles();
					if (productFiles == null || productFiles.length == 0) {
						emptyDirectories.add(product);
					} else {
						for (final File productFile : productFiles) {
							final ProductInfo productInfo = getProduct(dataSource, supportedFileExtensions, productFile, id);
							if (productInfo != null) {
								products.add(productInfo);
							}
						}
					}
				}
			}
			// Subdirectories found empty during the scan are removed afterwards.
			for (final File deadDir : emptyDirectories) {
				deadDir.delete();
			}
		}
	}
}
