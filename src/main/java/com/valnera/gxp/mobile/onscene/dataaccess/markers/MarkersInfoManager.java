/*
 * Holds the app-wide set of markers, loaded from the database at start-up and updated by comparing
 * each new marker extraction with it, and passes removed, added and modified sets on to subscribed
 * receivers. getInstance creates the single instance and registers it with
 * OnSceneSubscriptionHelper. Connection events set mFirstExtraction, so the next extraction
 * reports no modified markers. A disconnect or a UserAccountException makes subscribers remove
 * every marker. An internet connectivity change swaps each marker's icon between the connected and
 * disconnected drawables and sends all markers again.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.markers;

import android.content.Context;

import com.valnera.gxp.mobile.coreui.controller.files.MarkerMetadataReceiver;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.UserAccountException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.MarkerMetadataAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MarkersInfoManager
    implements MarkerMetadataReceiver, GXPXplorerConnectionEventListener, CoreUiConnectionEventListener
{

    private static final String MARKER_TYPE_SPOT = "SPOT";

    private static final String MARKER_TYPE_CONFIRMATION = "CONFIRMATION";

    private static final String MARKER_TYPE_FLAG = "FLAG";

    private static final String MARKER_TYPE_ALERT = "ALERT";

    /**
     * Keys are the hash codes of the type strings, so a lookup with marker.getMarkerTypeHash()
     * finds an icon only when that hash equals one of these four; any other type gives a null icon
     * id.
     */
    public static HashMap<Integer, Integer> mConnectedMarkerIconIdMap = new HashMap<Integer, Integer>()
    {
        {
            put(MARKER_TYPE_ALERT.hashCode(), R.drawable.icon_alert_1x);
            put(MARKER_TYPE_CONFIRMATION.hashCode(), R.drawable.icon_confirmation_1x);
            put(MARKER_TYPE_FLAG.hashCode(), R.drawable.icon_flag_1x);
            put(MARKER_TYPE_SPOT.hashCode(), R.drawable.icon_spot_1x);
        }
    };

    public static HashMap<Integer, Integer> mDisconnectedMarkerIconIdMap = new HashMap<Integer, Integer>()
    {
        {
            put(MARKER_TYPE_ALERT.hashCode(), R.drawable.icon_alert_dc);
            put(MARKER_TYPE_CONFIRMATION.hashCode(), R.drawable.icon_confirmation_dc);
            put(MARKER_TYPE_FLAG.hashCode(), R.drawable.icon_flag_dc);
            put(MARKER_TYPE_SPOT.hashCode(), R.drawable.icon_spot_dc);
        }
    };

    private static final String LOG_TAG = "MarkersInfoManager";

    private Set<MarkerMetadataReceiver> mReceivers;

    private Set<MarkerInfo> mMarkers;

    private static MarkersInfoManager mInstance;

    private Context mApplicationContext;

    // Flag indicating whether there has been a recent Xplorer connection
    boolean mFirstExtraction;

    private MarkersInfoManager(Context applicationContext)
    {
        mApplicationContext = applicationContext;
        mMarkers = new HashSet<>();
        mReceivers = new HashSet<>();
        mFirstExtraction = true;
        // The loaded set replaces the empty HashSet created above, so the markers from the
        // database become the live set that later diffs are compared against.
        Set<MarkerInfo> markers = MarkerMetadataAccessor.getMarkers(applicationContext.getContentResolver());
        mMarkers = markers;
        if (mMarkers != null && mMarkers.size() > 0)
        {
            for (MarkerInfo marker : mMarkers)
            {
                // Markers loaded from the database start with the connected icons, whatever the
                // current connectivity.
                marker.setmMarkerIconId(mConnectedMarkerIconIdMap.get(marker.getMarkerTypeHash()));
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls build and subscribe only one instance; later
     * calls ignore their context argument.
     */
    public synchronized static MarkersInfoManager getInstance(Context applicationContext)
    {
        if (mInstance == null)
        {
            mInstance = new MarkersInfoManager(applicationContext);
            OnSceneSubscriptionHelper.subscribe(mInstance);
        }
        return mInstance;
    }

    /**
     * Delegates marker metadata received from markers file extraction to the managed subscribers for them.
     *
     * @param markers the current set of markers
     */
    @Override
    public void receiveMarkers(Set<MarkerInfo> markers)
    {
        if (markers != null)
        {
            synchronized (mMarkers)
            {
                // Both differences use the set's own equality: with stored {A, B} and incoming {B,
                // C}, removed is {A} and added is {C}.
                Set<MarkerInfo> removedMarkers = new HashSet<MarkerInfo>();
                removedMarkers.addAll(mMarkers);
                removedMarkers.removeAll(markers);
                Set<MarkerInfo> addedMarkers = new HashSet<MarkerInfo>();
                addedMarkers.addAll(markers);
                addedMarkers.removeAll(mMarkers);

                Set<MarkerInfo> modifiedMarkers = new HashSet<MarkerInfo>();
                if (!mFirstExtraction)
                {
                    // keep added markers whose id does not match any removed marker
                    modifiedMarkers.addAll(addedMarkers);
                    modifiedMarkers.removeAll(removedMarkers);

                    // Example: removed {A with id 1} and added {A2 with id 1, C with id 2} leave
                    // modified as {C}, because A2 shares its id with a removed marker.
                    Set<MarkerInfo> markersToRemove = new HashSet<>();
                    for (MarkerInfo modifiedMarker : modifiedMarkers)
                    {
                        for (MarkerInfo removedMarker : removedMarkers)
                        {
                            if (removedMarker.getMarkerId().compareTo(modifiedMarker.getMarkerId()) == 0)
                            {
                                markersToRemove.add(modifiedMarker);
                            }
                        }
                    }
                    modifiedMarkers.removeAll(markersToRemove);
                }

                // The stored set is updated before subscribers are notified, so a receiver that
                // calls getMarkers during the callback sees the new state.
                mMarkers.removeAll(removedMarkers);
                mMarkers.addAll(addedMarkers);

                forwardMarkersToSubscribers(removedMarkers, addedMarkers, modifiedMarkers);

                mFirstExtraction = false;
            }
        }
    }

    private void forwardMarkersToSubscribers(Set<MarkerInfo> removedMarkers, Set<MarkerInfo> addedMarkers,
        Set<MarkerInfo> modifiedMarkers)
    {
        // Each receiver gets the arguments in the order removed, added, modified, and they are the
        // same set objects for every receiver.
        for (MarkerMetadataReceiver receiver : mReceivers)
        {
            receiver.receiveMarker(removedMarkers, addedMarkers, modifiedMarkers);
        }
    }

    public void requestMarkerMetadata(MarkerMetadataReceiver receiver)
    {
        if (receiver != null)
        {
            // The receiver is given the manager's own live set, so changes it makes affect the
            // stored markers.
            receiver.receiveMarkers(mMarkers);
        }
    }

    @Override
    public void receiveMarker(MarkerInfo marker)
    {
        // Not implemented
    }

    @Override
    public void receiveMarker(Set<MarkerInfo> removedMarkers, Set<MarkerInfo> modifiedMarkers,
        Set<MarkerInfo> addedMarkers)
    {
        // The stored set is updated from the first and third arguments, and all three arguments
        // are then forwarded in the same positions.
        if (removedMarkers != null)
        {
            mMarkers.removeAll(removedMarkers);
        }
        if (addedMarkers != null)
        {
            mMarkers.addAll(addedMarkers);
        }

        forwardMarkersToSubscribers(removedMarkers, modifiedMarkers, addedMarkers);
    }

    public void subscribe(MarkerMetadataReceiver receiver)
    {
        if (receiver != null)
        {
            synchronized (mMarkers)
            {
                // Only one receiver per concrete class is kept: subscribing a second instance of a
                // class replaces the first one. This runs under the same lock as receiveMarkers.
                unsubscribe(receiver.getClass());
                mReceivers.add(receiver);
            }
        }
    }

    private void unsubscribe(Class clazz)
    {
        if (clazz != null)
        {
            List<MarkerMetadataReceiver> removeList = new ArrayList<MarkerMetadataReceiver>();
            for (MarkerMetadataReceiver receiver : mReceivers)
            {
                Class curClazz = receiver.getClass();
                // The classes must match exactly, so subclasses of clazz are not removed.
                if (clazz.equals(curClazz))
                {
                    removeList.add(receiver);
                }
            }
            mReceivers.removeAll(removeList);
        }
    }

    public Set<MarkerInfo> getMarkers()
    {
        // Returns the live set, not a copy.
        return mMarkers;
    }

    @Override
    public void onXplorerConnected()
    {
        mFirstExtraction = true;
    }

    @Override
    public void onXplorerDisconnected()
    {
        mFirstExtraction = true;
        // Subscribers are told to remove every marker before the database rows and the in-memory
        // set are cleared. Because the set forwarded here is the one cleared afterwards, a
        // receiver that keeps it will later find it empty.
        forwardMarkersToSubscribers(mMarkers, null, null);
        MarkerMetadataAccessor.deleteMarkers(mApplicationContext.getContentResolver());
        mMarkers.clear();

    }

    @Override
    public void onXplorerConnectionException(Exception exception)
    {
        // Only account errors clear markers here, and unlike a disconnect this leaves the database
        // rows in place.
        if (exception instanceof UserAccountException)
        {
            forwardMarkersToSubscribers(mMarkers, null, null);
            mMarkers.clear();
        }
    }

    public void resetFirstExtraction()
    {
        mFirstExtraction = true;
    }

    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo)
    {
        mFirstExtraction = true;
    }

    @Override
    public void onInternetConnectivityChanged(boolean isConnected)
    {

        // Every marker is first sent as removed, and after its icon is updated it is sent again as
        // added, so that subscribers redraw it.
        forwardMarkersToSubscribers(mMarkers, null, null);
        if (isConnected)
        {
            for (MarkerInfo marker : mMarkers)
            {
                marker.setmMarkerIconId(mConnectedMarkerIconIdMap.get(marker.getMarkerTypeHash()));
            }
            forwardMarkersToSubscribers(null, mMarkers, null);
        }
        else
        {
            for (MarkerInfo marker : mMarkers)
            {
                // Types missing from the disconnected map get a null icon id.
                marker.setmMarkerIconId(mDisconnectedMarkerIconIdMap.get(marker.getMarkerTypeHash()));
            }
            forwardMarkersToSubscribers(null, mMarkers, null);
        }
    }
}
