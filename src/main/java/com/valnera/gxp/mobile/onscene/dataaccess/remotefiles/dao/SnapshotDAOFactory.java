package com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao;

import android.content.ContentResolver;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.snapshot.GxpXplorerSnapshot;

/**
 * Defines a factory by which the current application instance can retrieve a persistence object.
 */
public class SnapshotDAOFactory {

    /**
     * Retrieves a local persistence object of the given context.
     *
     * @param dataSource first param
     * @param resolver   second param
     * @return the snapshot DAO, or null if the data source is not supported
     */
    public static SnapshotDAO accessLocalSnapshot(DataSource dataSource, ContentResolver resolver) {
        SnapshotDAO dao = null;

        // dataSource must not be null, because switching on a null enum throws
        // NullPointerException. Both task callers check for null first.
        switch (dataSource) {
            case GXP_XPLORER:
                dao = new GxpXplorerSnapshot(resolver);
                break;
            // Only GXP_XPLORER yields a DAO; every other source, DROPBOX included, returns null.
            default:
                break;
        }

        return dao;
    }
}
