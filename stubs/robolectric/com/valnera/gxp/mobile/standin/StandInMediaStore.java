/*
 * Stand-in for the device's media store (MediaStore provider) as an app targeting API 30 sees it
 * under Robolectric: Robolectric's FakeMediaProvider, except that a "_data" value in an insert is
 * dropped, as Android does for apps targeting an API below 34, instead of refused.
 */
package com.valnera.gxp.mobile.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The media store of the device; install() puts it in place of Robolectric's.
 */
public class StandInMediaStore extends ContentProvider {

    private final FakeMediaProvider mStore = new FakeMediaProvider();

    /** Serves the "media" authority from now on. */
    public static void install() {
        StandInMediaStore store = new StandInMediaStore();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        store.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
    }

    @Override
    public boolean onCreate() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        mStore.attachInfo(getContext(), info);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mStore.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return mStore.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues kept = new ContentValues(values);
        kept.remove(MediaStore.MediaColumns.DATA);
        return mStore.insert(uri, kept);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mStore.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mStore.update(uri, values, selection, selectionArgs);
    }
}
