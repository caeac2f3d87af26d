/*
 * Opens the on-scene SQLite database at version 7 and builds or migrates its tables from SQL
 * statements stored as Android string resources. The constructor stores the context, opens a
 * writable database and then runs the table-creation statements itself. While the database is
 * being opened, the framework calls onCreate or onUpgrade, and both read the stored context to
 * fetch their SQL. Upgrades choose their steps from the target version alone, not from the version
 * being left.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.rdbms;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnera.gxp.mobile.onscene.R;

/**
 * This class provides a helper class used for GXP specific database functionality
 * for SQL database operations.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    /** on scene database scheme version. */
    private static final int ON_SCENE_DATABASE_VERSION = 7;

    /** on scene database name. */
    private static final String ON_SCENE_DATABASE_NAME = "gxp_on_scene";

    /** The context used. **/
    private Context mContext = null;

    /** Helper constructor takes the current context to create the database.
     * @param context as the current context
     */
    protected DatabaseHelper(final Context context)
    {
        super(context, ON_SCENE_DATABASE_NAME, null, ON_SCENE_DATABASE_VERSION);

        // Assigned before the database is opened, because opening can call onCreate or onUpgrade,
        // which read mContext to load their SQL resources.
        this.mContext = context;

        if (getWritableDatabase() != null)
        {
            // Runs the create statements on every construction, in addition to any onCreate call
            // the framework made while opening.
            onCreate(getWritableDatabase());
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        // Creates the six current tables, using the same v5 product and v6 files layouts that the
        // upgrade to version 7 also builds.
        final Resources res = this.mContext.getResources();
        db.execSQL(res.getString(R.string.sql_create_table_GXPProductInfo_v5));
        db.execSQL(res.getString(R.string.sql_create_table_GXPIncidentInfo));
        db.execSQL(res.getString(R.string.sql_create_table_GXPMarkerInfo_v4));
        db.execSQL(res.getString(R.string.sql_create_table_GXPUsersInfo));
        db.execSQL(res.getString(R.string.sql_create_table_GXPFilesInfo_v6));
        db.execSQL(res.getString(R.string.sql_create_table_GXPServerInfo));
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldDBVersion, final int newDBVersion)
    {
        final Resources res = this.mContext.getResources();

        // Chosen by the target version only: since this helper is always opened at version 7, an
        // upgrade from 5 or 6 runs just case 7, not cases 6 and 7 in turn.
        switch (newDBVersion)
        {
            case 2:
                // v1 - v2 changes
                db.execSQL(res.getString(R.string.sql_drop_table_GXPProductDetails));
                db.execSQL(res.getString(R.string.sql_drop_table_GXPProductInfo));
                db.execSQL(res.getString(R.string.sql_create_table_GXPProductInfo));
                break;

            case 3:
                // v2 - v3 changes
                db.execSQL(res.getString(R.string.sql_drop_table_GXPProductInfo));
                db.execSQL(res.getString(R.string.sql_create_table_GXPProductInfo));
                break;

            case 4:
                // v3 - v4 changes
                db.execSQL(res.getString(R.string.sql_drop_table_GXPProductInfo));
                db.execSQL(res.getString(R.string.sql_create_table_GXPProductInfo));
                db.execSQL(res.getString(R.string.sql_create_table_GXPMarkerInfo_v3));
                db.execSQL(res.getString(R.string.sql_marker_table_alter_add_incident_id));
                break;

            case 5:
                // v4 - v5 changes
                db.execSQL(res.getString(R.string.sql_drop_table_GXPProductInfo));
                db.execSQL(res.getString(R.string.sql_create_table_GXPProductInfo_v5));
                break;

            case 6:
                // v5 - v6 changes
                db.execSQL(res.getString(R.string.sql_drop_table_GXPFilesInfo));
                db.execSQL(res.getString(R.string.sql_create_table_GXPFilesInfo_v6));
                db.execSQL(res.getString(R.string.sql_create_table_GXPServerInfo));
                break;
            case 7:
                // The product and files tables are dropped and rebuilt, so their stored rows are
                // lost; the server table is only created.
                db.execSQL(res.getString(R.string.sql_drop_table_GXPProductInfo));
                db.execSQL(res.getString(R.string.sql_create_table_GXPProductInfo_v5));
                db.execSQL(res.getString(R.string.sql_drop_table_GXPFilesInfo));
                db.execSQL(res.getString(R.string.sql_create_table_GXPFilesInfo_v6));
                db.execSQL(res.getString(R.string.sql_create_table_GXPServerInfo));
                break;
            default:
                // A target such as 8, which has no case, aborts the opening of the database.
                throw new IllegalStateException("onUpgrade() with unknown newVersion " + newDBVersion);
        }
    }
}
