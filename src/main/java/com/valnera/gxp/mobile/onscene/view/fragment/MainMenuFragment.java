/*
 * Shows the main menu as a RecyclerView backed by a MainMenuList and keeps its profile and
 * account-settings rows in step with the Xplorer connection and internet connectivity. The
 * fragment subscribes for connection events in onResume and unsubscribes in onStop, where it also
 * closes the click listener. Each event that changes the list calls notifyDataSetChanged on the
 * adapter. On a successful connection it may hide the main menu and sends a local LOGIN_SUCCESSFUL
 * broadcast.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.MainMenuActivity;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.view.listener.MainMenuListOnClickHandler;
import com.valnera.gxp.mobile.onscene.view.listener.MainMenuListOnClickListener;
import com.valnera.gxp.mobile.onscene.view.listview.MainMenuList;
import com.valnera.gxp.mobile.onscene.view.listview.MainMenuListRowAdapter;

/**
 * Main Menu Fragment.
 */
public class MainMenuFragment extends Fragment implements GXPXplorerConnectionEventListener, CoreUiConnectionEventListener {

	static private final String LOG_TAG = "MainMenuFragment";
	private MainMenuList mMainMenuList;
	private RecyclerView mRecyclerView;
	private MainMenuListRowAdapter mAdapter;
	private MainMenuListOnClickListener mOnClickListener;

	/**
	 * Initialise the main menu.
	 * 
	 * @param fragment the fragment
	 */
	private void initializeMainMenu(View fragment) {

		mMainMenuList = new MainMenuList(getContext());

		mMainMenuList.initializeList();

		mRecyclerView = (RecyclerView) fragment.findViewById((R.id.main_menu));

		mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
		// The hosting activity is cast to MainMenuListOnClickHandler, so the fragment must be
		// attached to an activity implementing it, or this cast throws ClassCastException.
		mOnClickListener = new MainMenuListOnClickListener(this.getActivity(), (MainMenuListOnClickHandler) this.getActivity());

		// Later menu changes made in the event handlers reach the adapter through
		// notifyDataSetChanged.
		mAdapter = new MainMenuListRowAdapter(mMainMenuList.getList(), mOnClickListener, this.getActivity());
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_main_menu, container, false);

		initializeMainMenu(fragment);
		return fragment;
	}

	@Override
	public void onStop() {
		// Unsubscribing happens in onStop, pairing with the subscription in onResume, so events
		// still arrive while the fragment is paused but not stopped.
		super.onStop();
		// Unregister for connection events
		OnSceneSubscriptionHelper.unsubscribe((GXPXplorerConnectionEventListener)this);
		OnSceneSubscriptionHelper.unsubscribe((CoreUiConnectionEventListener)this);
		if (mOnClickListener != null) {
			mOnClickListener.close();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Register for connection events
		OnSceneSubscriptionHelper.subscribe((GXPXplorerConnectionEventListener)this);
		OnSceneSubscriptionHelper.subscribe((CoreUiConnectionEventListener)this);

		// mMainMenuList is null until initializeMainMenu has run.
		if (mMainMenuList != null) {
			// Re-syncs the profile and account rows on each resume, because connection events are
			// not received while the fragment is stopped.
			mMainMenuList.handleMyProfileMenuItem();
			mMainMenuList.updateAccountSettingsItem();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onXplorerConnected() {
		if (mMainMenuList != null) {
			mMainMenuList.addMyProfileMenuItem();
			mMainMenuList.updateAccountSettingsItem();
			mAdapter.notifyDataSetChanged();
			FragmentActivity fragmentActivity = getActivity();
			// The menu is hidden only when the host is MainMenuActivity and its second fragment is
			// a VisualizationFragment.
			if (fragmentActivity instanceof MainMenuActivity) {
				MainMenuActivity mainMenuActivity = (MainMenuActivity) fragmentActivity;
				if (mainMenuActivity.getSecondFragment() instanceof VisualizationFragment) {
					mainMenuActivity.hideMainMenu();
				}
			}

			// broadcast that a login has succeeded
			Intent intent = new Intent();
			// The action is the enum constant's name, so receivers must register for
			// CoreUiEventType.LOGIN_SUCCESSFUL.name().
			intent.setAction(CoreUiEventType.LOGIN_SUCCESSFUL.name());
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		}
	}

	@Override
	public void onXplorerDisconnected() {
		if (mMainMenuList != null) {
			mMainMenuList.removeMyProfileMenuItem();
			mMainMenuList.updateAccountSettingsItem();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onXplorerConnectionException(Exception exception) {
		// Not using
	}

	@Override
	public void onInternetConnectivityChanged(boolean isConnected) {
		// Only a loss of connectivity changes the menu; the profile row comes back later through
		// onXplorerConnected.
		if (mMainMenuList != null && isConnected == false) {
			mMainMenuList.removeMyProfileMenuItem();
			mMainMenuList.updateAccountSettingsItem();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Public hook for callers outside the fragment; it does nothing before the view is created.
	 */
	public void updateMainMenuAccountSettingsItem() {
		if (mMainMenuList != null) {
			mMainMenuList.updateAccountSettingsItem();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
	}
}
