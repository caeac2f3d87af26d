package com.valnera.gxp.mobile.reporting.rdbms;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valnera.gxp.mobile.reporting.R;

/**
 * This class helps open, create, and upgrade a SQL database.
 */
public class ReportingDatabaseHelper extends SQLiteOpenHelper
{

    /**
     * Whether to clear the database on startup.
     */
    private static final boolean CLEAR_DATABASE_ON_STARTUP = false;

    /**
     * Log tag string.
     */
    private static final String LOG_TAG = "ReportingDatabaseHelper";

    /**
     * The application context.
     */
    private Context mContext;

    /**
     * Constructor for database helper. Provide a context, and this class will use context resources
     * to get database information.
     * 
     * @param context
     *            basically what Activity is using this particular database
     */
    protected ReportingDatabaseHelper(Context context)
    {
        // Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on existing databases
        // instead of onCreate.
        super(context, ReportingContentProvider.DATABASE_NAME, null, ReportingContentProvider.DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Create the necessary Sqlite objects.
     * 
     * @param db
     *            database
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The table SQL lives in a string resource, so its column names must match the COL_NAME
        // constants in ReportingContentProvider.
        db.execSQL(mContext.getResources().getString(R.string.sql_create_table_UploadQueue));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Upgrades only log a warning; existing tables and rows are left as they are.
        String errorMsg = "No upgrade configured for upgrade from " + oldVersion + " to " + newVersion;
        Log.w(LOG_TAG, errorMsg);
    }
}
