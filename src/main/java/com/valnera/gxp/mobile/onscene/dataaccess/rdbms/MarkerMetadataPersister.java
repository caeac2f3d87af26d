/*
 * Keeps the local marker table in step with the Xplorer connection. A full marker set replaces the
 * stored rows, created or deleted sets add or remove only those markers, and connect, disconnect
 * and connection-info changes clear the table. One instance is built lazily by getInstance and
 * subscribed through OnSceneSubscriptionHelper at that first creation. After each change the
 * optional secondary receiver is told as well: through receiveMarkers with the whole set, or an
 * empty set when the table was cleared, or through receiveMarker with deleted markers in the first
 * argument or created markers in the third.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.rdbms;

import android.content.ContentResolver;
import android.content.Context;

import com.valnera.gxp.mobile.coreui.controller.files.MarkerMetadataReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.dataaccess.markers.MarkersInfoManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MarkerMetadataPersister extends AbstractGXPXplorerListener
		implements GXPXplorerConnectionEventListener {
	@Override
	public void onXplorerConnected() {
		
	}

	private static final String LOG_TAG = MarkerMetadataPersister.class
			.getSimpleName();

	private static MarkerMetadataPersister mInstance;

	private ContentResolver mContentResolver;
	private Context mApplicationContext;
	private MarkerMetadataReceiver mSecondaryReceiver;

	/**
	 * Synchronized so that concurrent first calls create and subscribe exactly one instance; once
	 * it exists, the context passed by later callers is ignored.
	 */
	public synchronized static MarkerMetadataPersister getInstance(
			Context applicationContext) {
		if (mInstance == null) {
			mInstance = new MarkerMetadataPersister(applicationContext);
			OnSceneSubscriptionHelper.subscribe(mInstance);
		}
		return mInstance;
	}

	/**
	 * Private, so instances come only from getInstance; the content resolver is taken once here
	 * and reused for every database call.
	 */
	private MarkerMetadataPersister(Context applicationContext) {
		mApplicationContext = applicationContext;
		mContentResolver = applicationContext.getContentResolver();
	}

	/**
	 * Optional; while it is null, marker changes reach only the database.
	 */
	public void setSecondaryReceiver(MarkerMetadataReceiver mSecondaryReceiver) {
		this.mSecondaryReceiver = mSecondaryReceiver;
	}

	/**
	 * Hands one marker to MarkerMetadataAccessor; both loops in this class call this per marker
	 * and then call addAllMarkers once after the loop.
	 */
	public void receiveMarker(MarkerInfo info) {
		MarkerMetadataAccessor.addMarkerToContentValues(info);
	}

	public void receiveMarker(Set<MarkerInfo> markerSet) {
		// Stored rows are deleted before the null check, so a null or empty set leaves the table
		// empty, and the secondary receiver still gets the set exactly as passed, null included.
		MarkerMetadataAccessor.deleteMarkers(mContentResolver);
		if (markerSet != null && markerSet.size() > 0) {
			Iterator<MarkerInfo> it = markerSet.iterator();
			MarkerInfo nextInfo;
			while (it.hasNext()) {
				nextInfo = it.next();
				// The icon id is looked up in MarkersInfoManager's map by the marker's type hash
				// before the marker is handed on.
				nextInfo.setmMarkerIconId(MarkersInfoManager.mConnectedMarkerIconIdMap.get(nextInfo.getMarkerTypeHash()));
				receiveMarker(nextInfo);
			}
			MarkerMetadataAccessor.addAllMarkers(mContentResolver);
		}

		if (mSecondaryReceiver != null) {
			mSecondaryReceiver.receiveMarkers(markerSet);
		}

	}

	@Override
	public void onConnectToXplorer(SystemInfo info) {
		// Connecting clears the stored markers and sends listeners an empty set rather than null.
		MarkerMetadataAccessor.deleteMarkers(mContentResolver);
		HashSet<MarkerInfo> nullMarkerSet = new HashSet<MarkerInfo>();
		if (mSecondaryReceiver != null) {
			mSecondaryReceiver.receiveMarkers(nullMarkerSet);
		}
	}

	@Override
	public void onGetMarkers(Set<MarkerInfo> markerSet) {
		receiveMarker(markerSet);
	}

	@Override
	public void onXplorerConnectionException(Exception e) {

	}

	@Override
	public void onXplorerDisconnected() {
		HashSet<MarkerInfo> nullMarkerSet = new HashSet<MarkerInfo>();
		MarkerMetadataAccessor.deleteMarkers(mContentResolver);
		if (mSecondaryReceiver != null) {
			mSecondaryReceiver.receiveMarkers(nullMarkerSet);
		}
	}

	@Override
	public void onXplorerConnectionInfoChanged(ConnectionInfo conn) {
		HashSet<MarkerInfo> nullMarkerSet = new HashSet<MarkerInfo>();
		MarkerMetadataAccessor.deleteMarkers(mContentResolver);
		if (mSecondaryReceiver != null) {
			mSecondaryReceiver.receiveMarkers(nullMarkerSet);
		}
	}

	@Override
	public void onDeleteMarkers(Set<MarkerInfo> markers) {
		// Removes only the given markers, unlike the full clears above, and passes them to the
		// receiver in the first argument slot.
		MarkerMetadataAccessor.deleteMarkers(markers, mContentResolver);
		if (mSecondaryReceiver != null) {
			mSecondaryReceiver.receiveMarker(markers, null, null);
		}
	}

	@Override
	public void onCreateMarkers(Set<MarkerInfo> markers) {
		// With a null or empty set the database is untouched, but the secondary receiver is still
		// called, with the set in the third argument slot.
		if (markers != null && markers.size() > 0) {
			Iterator<MarkerInfo> it = markers.iterator();
			MarkerInfo info;
			while (it.hasNext()) {
				info = it.next();
				info.setmMarkerIconId(MarkersInfoManager.mConnectedMarkerIconIdMap.get(info.getMarkerTypeHash()));
				receiveMarker(info);
			}
			MarkerMetadataAccessor.addAllMarkers(mContentResolver);
		}

		if (mSecondaryReceiver != null) {
			mSecondaryReceiver.receiveMarker(null, null, markers);
		}

	}

}
