/*
 * Inflates a list screen with a connection banner and keeps that banner in step with Xplorer
 * connection events and internet connectivity. onCreateView registers the fragment through
 * OnSceneSubscriptionHelper, and onDestroyView removes it under each of the two listener
 * interfaces, so events arrive only while the view exists. The mShowConnectionBanner flag decides
 * whether the banner is wired up and refreshed, or hidden with every event handler doing nothing.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.view.listener.ConnectionBannerOnClickListener;

/**
 * Base List View Fragment for main functionality screens.
 */
public class ListViewFragment extends Fragment implements GXPXplorerConnectionEventListener, CoreUiConnectionEventListener {
    
    private View mRootView;
    private TextView mConnectionBanner;
    /**
     * Defaults to true and is read in onCreateView and again in each handler. Changing it after
     * the view exists only starts or stops later refreshes; it does not add the click listener
     * that was skipped at creation.
     */
    private boolean mShowConnectionBanner = true;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_list_view, container, false);
        // Registers for connection events; onDestroyView undoes this registration under each
        // listener interface.
        OnSceneSubscriptionHelper.subscribe(this);

        mConnectionBanner = (TextView) mRootView.findViewById(R.id.id_files_connection_banner);

        // display connection banner if available.
        if (mShowConnectionBanner) {
            ConnectionBannerOnClickListener listener = new ConnectionBannerOnClickListener(getActivity());
            mConnectionBanner.setOnClickListener(listener);
            // Gives the banner its first content; the same helper call is repeated on each Xplorer
            // event to refresh it.
            CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
        } else {
            // With the banner turned off, it takes no layout space and gets no click listener.
            mConnectionBanner.setVisibility(View.GONE);
        }

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the subscribe in onCreateView, so a view that is gone hears no more events.
        OnSceneSubscriptionHelper.unsubscribe((GXPXplorerConnectionEventListener) this);
        OnSceneSubscriptionHelper.unsubscribe((CoreUiConnectionEventListener) this);
    }

    @Override
    public void onXplorerConnected() {
        if (mShowConnectionBanner) {
            // Refreshing the banner
            CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
        }
    }

    @Override
    public void onXplorerDisconnected() {
        if (mShowConnectionBanner) {
            // Refreshing the banner
            CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
        }
    }

    @Override
    public void onXplorerConnectionException(Exception exception) {
        if (mShowConnectionBanner) {
            // Refreshing the banner
            CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
        }
    }

    /**
     * Connection info changes leave the banner as it is.
     */
    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
    }
    
    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        if (mShowConnectionBanner) {

            // Only update the banner while attached to an activity
            if (getActivity() != null) {
                // When online, the helper decides: if it reports not ready to connect, the banner
                // is refreshed through it; if ready, the banner is hidden. When offline, the
                // banner is forced visible with the offline text, whatever the helper would show.
                if (isConnected) {
                    // Connection Banner
                    if (!CoreUiActivityHelper.readyToConnect(getActivity())) {
                        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
                    } else {
                        mConnectionBanner.setVisibility(View.GONE);
                    }
                } else {
                    // Show offline connection Banner
                    mConnectionBanner.setVisibility(View.VISIBLE);
                    mConnectionBanner.setText(getString(R.string.banner_offline));
                }
            }
        }
    }
    
    /**
     * Call this before onCreateView so the choice decides whether the banner is wired up or
     * hidden.
     */
    public void setShowConnectionBanner(boolean showConnectionBanner) {
        mShowConnectionBanner = showConnectionBanner;
    }
}
