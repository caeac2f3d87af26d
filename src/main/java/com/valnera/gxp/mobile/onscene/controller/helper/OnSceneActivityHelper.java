/*
 * Static helpers that the app's activities and fragments share for search boxes, product download,
 * deletion and map display, runtime permission prompts, custom action bars, media scanning and
 * file viewing, and saved server settings. The class keeps no mutable state of its own; shared
 * state lives in the singletons it fetches, such as TileOverlayManager, IncidentsInfoManager and
 * the preference objects. The permission methods hand their request codes to
 * ActivityCompat.requestPermissions and return before the user answers, so the calling activity
 * must match the same codes in its result callback. Downloads end in handleFileDownloadComplete,
 * which scans media into the gallery and then calls viewFile. viewFile falls back to a download
 * dialog when no app can open the file.
 */
package com.valnera.gxp.mobile.onscene.controller.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;
import com.valnera.gxp.mobile.coreui.view.toast.MultiMessageToast;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.IncidentsActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.MainMenuActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.OnSceneDialogManager;
import com.valnera.gxp.mobile.onscene.controller.activity.ProductsActivity;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.OnSceneDownloadManager;
import com.valnera.gxp.mobile.onscene.dataaccess.incidents.IncidentsInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.localfiles.LocalFileDAOFactory;
import com.valnera.gxp.mobile.onscene.dataaccess.products.ProductInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ServerInfoAccessor;
import com.valnera.gxp.mobile.onscene.view.fragment.IncidentsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.ProductsFragment;
import com.valnera.gxp.mobile.onscene.view.map.MeasureToolManager;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Holds only static methods and constants, so callers never create an instance.
 */
public class OnSceneActivityHelper
{
	/**
	 * The tag is taken from the class's simple name, so log lines follow the class if it is
	 * renamed.
	 */
	private static final String LOG_TAG;
	static
	{
		LOG_TAG = OnSceneActivityHelper.class.getSimpleName();
	}

	/**
	 * Permission request codes passed to ActivityCompat.requestPermissions; the result callback
	 * gets the same number back, so each must stay distinct from the others and from the 200-range
	 * codes below.
	 */
	public static final int PERMISSION_REQUEST_CODE_LOCATION = 100;
	public static final int PERMISSION_REQUEST_CALL_PHONE = 101;
	public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 102;
	public static final int PERMISSION_REQUEST_CODE_LOCATION_CENTER_ME = 103;
	public static final int PERMISSION_REQUEST_CODE_LOCATION_FOLLOW_ME = 104;
	public static final int PERMISSION_REQUEST_COODE_LOCATION_STORAGE = 105;
	public static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 106;
	public static final int PERMISSION_REQUEST_CAMERA_TO_TAKE_PROFILE_PHOTO = 107;
	public static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE_TO_VIEW_FILE = 108;
	/**
	 * Codes for activity results, kept in a separate range from the permission codes above.
	 */
	public static final int ACTIVITY_REQUEST_TAKE_PROFILE_PHOTO = 200;
	public static final int ACTIVITY_REQUEST_SELECT_PROFILE_PHOTO = 201;
	public static final int ACTIVITY_REQUEST_EDIT_PROFILE = 202;

	//hide search box
	public static void cancelSearch(FragmentActivity activity, View imageView)
	{
		// Activity type decides which fragment gets cleared: products and incidents screens reach
		// their fragment through a static getInstance that may return null, while the main menu
		// hosts either fragment as its second pane and is tested at runtime.
		if (activity instanceof ProductsActivity)
		{
			ProductsFragment productsFragment = ProductsFragment.getInstance();

			if (productsFragment != null)
			{
				productsFragment.clearProductSearchTextBox(imageView);
			}
		}
		else if (activity instanceof IncidentsActivity)
		{
			IncidentsFragment incidentsFragment = IncidentsFragment.getInstance();

			if (incidentsFragment != null)
			{
				incidentsFragment.clearIncidentsSearchTextBox(imageView);
			}
		}
		else if (activity instanceof MainMenuActivity)
		{
			Object secondFragment = ((MainMenuActivity) activity).getSecondFragment();
			if (secondFragment != null)
			{
				if (secondFragment instanceof ProductsFragment)
				{
					((ProductsFragment) secondFragment).clearProductSearchTextBox(imageView);
				}
				else if (secondFragment instanceof IncidentsFragment)
				{
					((IncidentsFragment) secondFragment).clearIncidentsSearchTextBox(imageView);
				}
			}
		}

		// The keyboard can only be dismissed through a view's window token, so this step is
		// skipped when no view is given; the fragment clearing above runs either way.
		if (imageView != null)
		{
			InputMethodManager searchBoxView = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (searchBoxView != null)
			{
				searchBoxView.hideSoftInputFromWindow(imageView.getWindowToken(), 0);
			}
		}
	}

	//delete product
	public static void deleteProduct(Activity activity, Object callingFragment, ProductInfo productInfo)
	{
		// Only a ProductsFragment caller gets its row updated first; the file removal always goes
		// through the internal-storage DAO, whatever the caller.
		if (callingFragment instanceof ProductsFragment)
		{
			((ProductsFragment) callingFragment).addColorFilter(productInfo);
		}
		LocalFileDAOFactory.build(activity.getApplicationContext(), ProductLocation.INTERNAL_STORAGE).deleteProduct(productInfo);
	}


	//download product
	public static boolean downloadProduct(Activity activity, Object callingFragment, ProductInfo productInfoObj, boolean isOverwrite,
										  OnSceneDialogManager dialogManager)
	{
		// The download manager is fetched with the application context rather than the activity
		// itself.
		OnSceneDownloadManager downloadManager = OnSceneDownloadManager.getInstance(activity.getApplicationContext());
		boolean downloadStarted = false;
		try
		{
			// The manager reports whether a download was started; only then are the row's input
			// controls disabled, so a refused download leaves the row usable.
			downloadStarted = downloadManager.downloadProduct(activity, dialogManager, callingFragment, productInfoObj, isOverwrite);

			if (downloadStarted)
			{
				if (callingFragment instanceof ProductsFragment)
				{
					((ProductsFragment) callingFragment).enableRowInputControls(false);
				}
			}
		}
		catch (Exception exception)
		{
			// Any exception from the manager is shown to the user and the method returns false, so
			// dialogManager must not be null.
			dialogManager.showDialogOnException(exception);
		}
		return downloadStarted;
	}

	//get the action bar container view
	public static View getActionBarView(Activity activity)
	{
		View v = activity.getWindow().getDecorView();
		// The platform's own action_bar_container id is looked up by name at runtime;
		// getIdentifier yields 0 when no such id exists.
		@SuppressLint ("DiscouragedApi") int resId = activity.getResources().getIdentifier("action_bar_container", "id", "android");
		return v.findViewById(resId);
	}

	//get action bar height
	public static int getActionBarHeight(Activity activity)
	{
		int actionBarHeight = 0;

		// For AppCompat activities the height comes from the support action bar, which this branch
		// expects to exist with a custom view set; the value returned is the action bar's own
		// height, and views report 0 before their first layout pass.
		if (activity instanceof AppCompatActivity)
		{
			AppCompatActivity appCompatActivity = (AppCompatActivity) activity;

			ActionBar actionBar = appCompatActivity.getSupportActionBar();

			View v = actionBar.getCustomView();
			actionBarHeight = v.getHeight();
			actionBarHeight = actionBar.getHeight();
		}
		else
		{
			// Plain activities use the framework action bar, and 0 is returned when the activity
			// has none.
			android.app.ActionBar actionBar = activity.getActionBar();
			if (actionBar != null)
			{
				actionBarHeight = actionBar.getHeight();
			}
		}

		return actionBarHeight;
	}

	//to hide soft keyboard
	public static void hideSoftKeyboard(Activity activity)
	{
		InputMethodManager inputMethodManager =
				(InputMethodManager) activity.
						getSystemService(Activity.INPUT_METHOD_SERVICE);
		// With no focused view there is no window token to pass, so nothing is hidden.
		if (activity.getCurrentFocus() != null)
		{
			inputMethodManager.hideSoftInputFromWindow
					(activity.getCurrentFocus().
							getWindowToken(), 0);
		}
	}

	//call ProductInfoManager
	public static void initProductInfoManager(Context context)
	{
		ProductInfoManager productInfoManager = ProductInfoManager.getInstance(context);
		// The manager loads the locally stored product metadata as soon as it is initialised.
		productInfoManager.readLocalMetadataSources();
	}

	//call IncidentsInfoManager
	public static void initIncidentsInfoManager(Context context)
	{
		// Nothing is done with the returned instance beyond obtaining it.
		IncidentsInfoManager incidentsInfoManager = IncidentsInfoManager.getInstance(context);
	}

	//Check if Activity and/or its context is still accessible
	public static boolean isActivityAccessible(Fragment fragment)
	{
		// Takes the framework android.app.Fragment, not the androidx one; the result is true only
		// for a non-null fragment whose getActivity() is non-null, and a NullPointerException
		// counts as not accessible.
		boolean isActive = false;

		if (fragment != null)
		{
			try
			{
				if (fragment.getActivity() != null)
				{
					isActive = true;
				}
			}
			catch (NullPointerException npe)
			{
				//Do nothing
			}
		}

		return isActive;
	}

	//To identify a large or extra large screen
	public static boolean isWideScreen(Context context)
	{
		boolean val = false;
		if (context != null)
		{
			// Null context yields false. Masking keeps only the size bits: a layout of 0x23 (long
			// screen plus size 3, LARGE) masks to 3 and counts as wide, while NORMAL (2) or SMALL
			// (1) yield false.
			Configuration configuration = context.getResources()
					.getConfiguration();
			int screenLayout = configuration.screenLayout;
			screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
			boolean wideScreenXL = screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE;
			boolean wideScreenLG = screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE;
			val = wideScreenXL || wideScreenLG;
		}
		return val;
	}

	/**
	 * Builds a fresh client on every call: create it, give it the context, attach connection info
	 * built from the context with a null first argument, then send the request with the stored
	 * token; reportEvents is always false here.
	 */
	public static void requestUserInfo(Context context, String selectedIncidentId)
	{
		CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(context);

		GXPXplorerClient xplorerClient = CoreUiGxpXplorerClient.initGXPXplorerClient(context);
		xplorerClient.setApplicationContext(context);

		ConnectionInfo connectionInfo = CoreUiGxpXplorerClient.initConnectionInfo(
				null,
				context
		);
		xplorerClient.setConnectionInfo(connectionInfo);

		xplorerClient.getUserInfo(coreUiUserPreferences.getGxpXplorerToken(), selectedIncidentId, false);
	}

	/**
	 * Same sequence as the Context overload, but with the activity's application context and with
	 * the caller's reportEvents flag passed through instead of false.
	 */
	public static void requestUserInfo(Activity activity, String userId, boolean reportEvents)
	{
		Context context = activity.getApplicationContext();

		CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(context);

		GXPXplorerClient xplorerClient = CoreUiGxpXplorerClient.initGXPXplorerClient(context);
		xplorerClient.setApplicationContext(context);

		ConnectionInfo connectionInfo = CoreUiGxpXplorerClient.initConnectionInfo(
				null,
				context
		);
		xplorerClient.setConnectionInfo(connectionInfo);

		xplorerClient.getUserInfo(coreUiUserPreferences.getGxpXplorerToken(), userId, reportEvents);
	}

	/**
	 * Unlike the other requests, the image request sends only the user id and no stored token.
	 */
	public static void requestUserImage(Context context, String userId)
	{
		GXPXplorerClient xplorerClient = CoreUiGxpXplorerClient.initGXPXplorerClient(context);
		xplorerClient.setApplicationContext(context);

		ConnectionInfo connectionInfo = CoreUiGxpXplorerClient.initConnectionInfo(
				null,
				context
		);
		xplorerClient.setConnectionInfo(connectionInfo);

		xplorerClient.getUserImage(userId);
	}

	/**
	 * Asks for the participant count of the given incident with the stored token and reportEvents
	 * set to false.
	 */
	public static void requestNumParticipants(Context context, String selectedIncidentId)
	{
		CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(context);

		GXPXplorerClient xplorerClient = CoreUiGxpXplorerClient.initGXPXplorerClient(context);
		xplorerClient.setApplicationContext(context);

		ConnectionInfo connectionInfo = CoreUiGxpXplorerClient.initConnectionInfo(
				null,
				context
		);
		xplorerClient.setConnectionInfo(connectionInfo);

		xplorerClient.getNumParticipants(coreUiUserPreferences.getGxpXplorerToken(), selectedIncidentId, false);
	}

	public static boolean showProductOnMap(FragmentActivity activity, ProductInfo selectedProduct)
	{
		// Returns true when no overlay image was set (null product, path error or missing file)
		// and false once setImageFile was called.
		TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance(activity);

		boolean isTileOverlayRemoved = true;
		if (selectedProduct != null)
		{
			File imageFile = null;

			try
			{
				// The product path is appended without a separator, so it is expected to start
				// with one: "/p/a.png" under a files dir of "/data/x/files" gives
				// "/data/x/files/p/a.png".
				String fullPath = activity.getFilesDir().getCanonicalPath() + selectedProduct.getPath();
				imageFile = new File(fullPath);
			}
			catch (IOException e)
			{
				Log.w(LOG_TAG, e.toString());
			}

			// imageFile stays null only when getCanonicalPath threw.
			if (imageFile == null)
			{
				Log.e(LOG_TAG, "File not initialized: " + selectedProduct.getPath());
			}
			else if (imageFile.exists())
			{
				tileOverlayManager.setImageFile(imageFile);

				isTileOverlayRemoved = false;
			}
			else
			{
				Log.e(LOG_TAG, "File not found: " + imageFile.getPath());
			}
		}

		// The map is re-requested even when no image was set, so the overlay manager, passed as
		// the map-ready callback, can apply whichever state it now holds.
		SupportMapFragment mapFragment = OnSceneFragmentHelper.getSupportMapFragment(activity);
		if (mapFragment != null)
		{
			mapFragment.getMapAsync(tileOverlayManager);
		}

		return isTileOverlayRemoved;
	}

	public static void toggleZoomDisplayWholeProduct(Activity activity, View view)
	{
		// A switch's state is applied to the live overlay manager and also written to user
		// preferences and saved; any other view is only logged.
		if (view instanceof Switch)
		{
			Switch displayWholeProductSwitch = (Switch) view;
			boolean checked = displayWholeProductSwitch.isChecked();

			Context context = activity.getApplicationContext();

			TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance(context);
			tileOverlayManager.setMapZoomDisplayWholeProduct(checked);

			OnSceneUserPreferences userPreferences = OnSceneUserPreferences.getInstance(context);
			userPreferences.setMapZoomDisplayWholeProduct(checked);
			userPreferences.save();
		}
		else if (view == null)
		{
			Log.e(LOG_TAG, "toggleZoomDisplayWholeProduct - View is null");
		}
		else
		{
			Log.e(LOG_TAG, "toggleZoomDisplayWholeProduct - View type not recognized: " + view.getClass().getSimpleName());
		}
	}

	public static void toggleShowMeasureTips(Activity activity, View view)
	{
		if (view instanceof Switch)
		{
			Switch displayWholeProductSwitch = (Switch) view;
			boolean checked = displayWholeProductSwitch.isChecked();

			Context context = activity.getApplicationContext();

			// The switch means "show tips", so its state is stored inverted: checked gives
			// setNeverShowHint(false).
			MeasureToolManager.getInstance(context).setNeverShowHint(!checked);
		}
		else if (view == null)
		{
			Log.e(LOG_TAG, "toggleShowMeasureTips - View is null");
		}
		else
		{
			Log.e(LOG_TAG, "toggleShowMeasureTips - View type not recognized: " + view.getClass().getSimpleName());
		}
	}

	/**
	 * Verify whether the fine location permission is granted.
	 *
	 * @param activity Activity to be checked
	 */
	public static boolean isLocationPermissionGranted(Activity activity)
	{
		// Only fine location is checked, so a grant of coarse location alone counts as not
		// granted; unlike checkLocationPermission, this never prompts.
		boolean usePermissionGranted = false;

		boolean locPermGranted = ContextCompat.checkSelfPermission(activity, Manifest
				.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		if (locPermGranted)
		{
			usePermissionGranted = true;
		}

		return usePermissionGranted;
	}

	/**
	 * When fine location is missing it asks for fine and coarse together and returns false at
	 * once; the outcome arrives later in the activity's result callback under permissionCode.
	 */
	public static boolean checkLocationPermission(Activity activity, int permissionCode)
	{
		boolean usePermissionGranted = false;

		boolean locPermGranted = ContextCompat.checkSelfPermission(activity, Manifest
				.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		if (locPermGranted)
		{
			usePermissionGranted = true;
		}
		else
		{
			ActivityCompat.requestPermissions(
					activity,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, permissionCode);
		}

		return usePermissionGranted;
	}

	/**
	 * Request that the location and READ_EXTERNAL_STORAGE permissions be granted.
	 *
	 * @param activity       Activity to be extended
	 * @param permissionCode constant code defined in OnSceneActivityHelper
	 * @param permissionOut  boolean array list with only the 1st 2 elements to be used
	 */
	@SuppressLint ("NewApi")
	public static void checkLocationPermissionAndExternalStorage(Activity activity, int permissionCode, boolean[] permissionOut)
	{
		// permissionOut needs at least two slots: [0] receives the fine-location state and [1] the
		// read-storage state, and both are overwritten either way.
		boolean locPermissionGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED;

		if (locPermissionGranted)
		{
			permissionOut[0] = true;
		}
		else
		{
			permissionOut[0] = false;
		}

		boolean storagePermissionGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission
				.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (storagePermissionGranted)
		{
			permissionOut[1] = true;
		}
		else
		{
			permissionOut[1] = false;
		}

		// request only the permissions that are not granted yet
		if (!permissionOut[0] || !permissionOut[1])
		{
			// Only what is missing is requested, always in one prompt under one code: storage
			// alone, fine plus coarse location alone, or all three when both are missing.
			if (permissionOut[0] && !permissionOut[1])
			{
				ActivityCompat.requestPermissions(
						activity,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionCode);
			}
			else if (!permissionOut[0] && permissionOut[1])
			{
				ActivityCompat.requestPermissions(
						activity,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, permissionCode);
			}
			else
			{
				ActivityCompat.requestPermissions(
						activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest
								.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE}, permissionCode);
			}
		}
	}

	public static boolean checkCallPhonePermission(Activity activity)
	{
		boolean usePermissionGranted = false;

		// Checks CALL_PHONE and, when it is missing, requests it under the fixed code
		// PERMISSION_REQUEST_CALL_PHONE rather than a caller-supplied one.
		boolean locPermGranted = ContextCompat.checkSelfPermission(activity, Manifest
				.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;

		if (locPermGranted)
		{
			usePermissionGranted = true;
		}
		else
		{
			ActivityCompat.requestPermissions(
					activity,
					new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
		}

		return usePermissionGranted;
	}

	// Request permission with a rationale dialog, for Android 6.0 (API 23) and above
	public static boolean requestPermissionWithRationale(final Activity activity, final String requestPermission, final int requestCode,
														 int msgId)
	{
		// Returns true only when already granted. The two storage codes (102 and 108) take the
		// rationale path, and on API levels below 23 that path requests nothing; any other code is
		// requested directly, and false means the answer will come through the result callback.
		boolean permissionGranted = false;

		// Check if permission is already granted
		if (ContextCompat.checkSelfPermission(activity, requestPermission)
				== PackageManager.PERMISSION_GRANTED)
		{
			permissionGranted = true;
		}
		else if (requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE
				|| requestCode == PERMISSION_REQUEST_READ_EXTERNAL_STORAGE_TO_VIEW_FILE)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				// The rationale flag is true after an earlier denial without "don't ask again";
				// the request is then deferred until OK is tapped, and closing the dialog any
				// other way leaves the permission unrequested.
				if (activity.shouldShowRequestPermissionRationale(requestPermission))
				{
					Resources res = activity.getResources();
					String errTitle = res.getString(R.string.insufficient_permissions);
					String errMsg = res.getString(msgId);

					new AlertDialog.Builder(activity, R.style.DialogTheme)
							.setTitle(errTitle)
							.setMessage(errMsg)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// User clicked OK button
									ActivityCompat.requestPermissions(
											activity,
											new String[]{requestPermission}, requestCode);

								}
							})
							.show();
				}
				else
				{
					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(activity,
							new String[]{requestPermission},
							requestCode);
				}
			}
		}
		else
		{
			ActivityCompat.requestPermissions(activity,
					new String[]{requestPermission},
					requestCode);
		}
		return permissionGranted;
	}

	public static void showToast(Activity activity, String message)
	{
		// Messages go through the MultiMessageToast instance obtained for this activity.
		MultiMessageToast.getInstance(activity).showMessage(message);
	}

	/**
	 * Load an XML layout document and assign it to the action bar associated with the specified activity. Also, set the title and tint
	 * the close button white
	 *
	 * @param title      String to be displayed as the title
	 * @param myActivity Activity
	 * @param layoutId   Integer (i.e. R.layout.id etc)
	 */
	public static void addCutomActionBar(String title, Activity myActivity, int layoutId)
	{
		// A null activity is ignored silently.
		if (myActivity == null)
		{
			return;
		}

		// The layout must contain action_bar_title and close_reset_activity_btn, since both are
		// looked up and used without null checks.
		View vi = CoreUiActivityHelper.addCustomActionMenu(myActivity, layoutId);

		TextView tv = (TextView) vi.findViewById(R.id.action_bar_title);
		tv.setText(title);

		ImageView closeBtn = (ImageView) vi.findViewById(R.id.close_reset_activity_btn);
		Drawable closeBtnImage = closeBtn.getDrawable();

		// mutate() gives this drawable its own state, so the white tint does not spread to other
		// views using the same image resource.
		closeBtnImage.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode
				.SRC_ATOP);
	}

	/**
	 * Load an XML layout document and assign it to the action bar associated with the specified activity. Also, set the title and tint
	 * the main menu button white
	 *
	 * @param title      String to be displayed as the title
	 * @param myActivity Activity
	 * @param layoutName Integer (i.e. R.layout.id etc)
	 */
	public static void addTitleBarWithMainMenuButton(String title, Activity myActivity, int layoutName)
	{
		if (myActivity == null)
		{
			return;
		}

		// Inflated with no parent, so the root's layout parameters from the XML are not applied
		// before it becomes the custom view; the layout must contain id_title_bar and
		// main_menu_button.
		View vi = myActivity.getLayoutInflater().inflate(layoutName, null);

		TextView tv = (TextView) vi.findViewById(R.id.id_title_bar);
		tv.setText(title);

		ImageView closeBtn = (ImageView) vi.findViewById(R.id.main_menu_button);
		Drawable closeBtnImage = closeBtn.getDrawable();

		closeBtnImage.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode
				.SRC_ATOP);

		if (myActivity instanceof AppCompatActivity)
		{
			AppCompatActivity appCompatActivity = (AppCompatActivity) myActivity;

			ActionBar actionBar = appCompatActivity.getSupportActionBar();

			if (actionBar != null)
			{
				actionBar.setCustomView(vi);
				// setDisplayOptions replaces all display flags, so after this only the custom view
				// is shown and the default title and home items are hidden.
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			}
		}
		else
		{
			android.app.ActionBar actionBar = myActivity.getActionBar();
			if (actionBar != null)
			{
				actionBar.setCustomView(vi);
				actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
			}
		}
	}

	// ask the media scanner to scan the given path
	public static void scanMedia(Context context, String targetPath)
	{
		// targetPath must not be null; an empty path is skipped. The scan runs asynchronously and
		// the callback only logs the scanned path.
		if (!targetPath.isEmpty())
		{
			MediaScannerConnection.scanFile(context,
					new String[]{targetPath}, null,
					new MediaScannerConnection.OnScanCompletedListener()
					{

						@Override
						public void onScanCompleted(String path, Uri uri)
						{
							Log.d(LOG_TAG, "scanned : " + path);
						}
					});
		}
	}

	public static void scanGxpOnSceneExternalAlbumDir(Context context)
	{
		// The scan runs at most until the album-scanned flag is set; this method reads the flag
		// but does not set it.
		CoreUiUserPreferences preferences = CoreUiUserPreferences.getInstance(context);
		// if scanned flag is set, do nothing
		if (preferences.isAlbumScanned())
		{
			return;
		}
		File externalAlbumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"GxpOnScene");
		if (externalAlbumDir.exists())
		{
			// on Android 10 / API 29 and above, scan the album directory directly
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				OnSceneActivityHelper.scanMedia(context, externalAlbumDir.getPath());
			}
			else
			{
				// otherwise request a scan for each file in the album
				File[] files = externalAlbumDir.listFiles();
				if (files != null)
				{
					for (int i = 0; i < files.length; i++)
					{
						// post a request to the system to have the media scanner process the file
						Intent notifyMediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						notifyMediaIntent.setData(Uri.fromFile(files[i]));
						context.sendBroadcast(notifyMediaIntent);
					}
				}
			}
		}
	}

	// open the file in a viewer app, or show the download dialog when no viewer is found
	public static void viewFile(final String filePath, final String type, final Activity activity)
	{
		// The FileProvider authority must match a provider declared in the manifest, and the file
		// must lie under its configured paths; otherwise getUriForFile throws and the generic
		// catch only logs it.
		File file = new File(filePath);
		try
		{
			// Images and videos open with ACTION_QUICK_VIEW and everything else with ACTION_VIEW;
			// both grant the receiving app read and write access to the content URI.
			if (type.contains("video") || type.contains("image"))
			{
				Uri contentUri =
						FileProvider.getUriForFile(activity.getApplicationContext(),
								"com.valnera.gxp.mobile.onscene.provider", file);

				Intent mediaIntent = new Intent(Intent.ACTION_QUICK_VIEW);
				mediaIntent.setDataAndType(contentUri, type);
				mediaIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
						Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(mediaIntent);
			}
			else
			{
				Uri contentUri =
						FileProvider.getUriForFile(activity.getApplicationContext(),
								"com.valnera.gxp.mobile.onscene.provider", file);

				Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
				mediaIntent.setDataAndType(contentUri, type);
				mediaIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
						Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(mediaIntent);
			}
		}
		catch (ActivityNotFoundException e)
		{
			// With no app able to open the file, a download-success dialog is shown instead:
			// "application/pdf" or "text/plain" get the application suffix text, and "video/mp4"
			// gets the media one.
			OnSceneDialogManager mDialogManager = new OnSceneDialogManager(activity);
			// show download success dialog if activity not found
			if (type.contains("application") || type.contains("text"))
			{
				mDialogManager.showDialogOnFileDownload(file.getName(), file.getPath(),
						R.string.download_dialog_application_suffix_success, null);
			}
			else
			{
				mDialogManager.showDialogOnFileDownload(file.getName(), file.getPath(),
						R.string.download_dialog_media_suffix_success, null);
			}
		}
		catch (Exception e)
		{
			Log.d(LOG_TAG, "Caught unknown exception " + e.getMessage());
		}
	}

	public static void clearMapSelections(final Context context)
	{
		// This getInstance takes no context and may return null, hence the check; the overlay
		// image and geopackage layer are cleared, but the map itself is not redrawn here.
		TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance();

		if (tileOverlayManager != null)
		{
			tileOverlayManager.setImageFile(null);

			if (tileOverlayManager.getGeoPackageLayer() != null)
			{
				tileOverlayManager.getGeoPackageLayer().reset();
			}
		}

		// The selected incident is cleared as well, so both map overlay and incident selection
		// start empty afterwards.
		IncidentsInfoManager incidentsInfoManager = IncidentsInfoManager.getInstance(context);

		if (incidentsInfoManager != null)
		{
			incidentsInfoManager.setSelectedIncident(null);
		}
	}

	// handle file has been downloaded or error encountered when downloading
	public static void handleFileDownloadComplete(final String path, final String type, final Exception exception, final Activity activity)
	{
		// An exception takes priority and is only shown in a dialog. Otherwise "image/jpeg" is
		// scanned into the gallery and then viewed, "application/pdf" is only viewed, and a type
		// such as "audio/mpeg" or a null type does nothing.
		if (exception != null)
		{
			OnSceneDialogManager mDialogManager = new OnSceneDialogManager(activity);
			mDialogManager.showDialogOnException(exception);
		}
		else
		{
			if (type != null)
			{
				if (type.contains("image") || type.contains("video"))
				{
					// scan media to retain the download photo or video in gallery of device
					OnSceneActivityHelper.scanMedia(activity, path);
				}
				//Pass it to action view if type is image/video/application/text
				if (type.contains("image") || type.contains("video") || type.contains("application") || type.contains("text"))
				{
					OnSceneActivityHelper.viewFile(path, type, activity);
				}
			}
		}
	}

	// build a file path in the public DCIM or Downloads directory
	public static File createLocalFilePath(String filename, String suffix, String fileMIMEType)
	{
		// Appends "_" plus the suffix before the last dot: "report.final.pdf" with suffix "2"
		// gives "report.final_2.pdf", "notes" gives "notes_2", and ".cfg" gives "_2.cfg".
		String fileWithSuffix = "";
		// remove file extension
		int index = filename.lastIndexOf('.');
		if (index != -1)
		{
			String fileNameWithoutExtn = filename.substring(0, index) + "_";
			// add suffix
			fileWithSuffix = fileNameWithoutExtn + suffix;
			String extension = filename.substring(index, filename.length());
			fileWithSuffix += extension;
		}
		else
		{
			fileWithSuffix = filename + "_" + suffix;
		}
		// The name is placed in an app subfolder joined with the platform file separator.
		String relPath = "GxpOnScene" + System.getProperty("file.separator")
				+ fileWithSuffix;
		// Defaults to the public DCIM folder; a MIME type containing "application" or "text", such
		// as "text/plain", moves it under Downloads. fileMIMEType must not be null.
		File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), relPath);
		// store non-photo/video files under the public download folder instead of DCIM, for example documents, spreadsheets, text pdf
		if (fileMIMEType.contains("application") || fileMIMEType.contains("text"))
		{
			path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), relPath);
		}
		return path;
	}

	/**
	 * Shows a dialog whose Settings button opens this app's system details screen, identified by a
	 * "package" URI; Cancel only dismisses.
	 */
	public static void directUserToSystemStorageSettings(final Activity callingActivity, int msgId)
	{
		Resources res = callingActivity.getResources();
		String errTitle = res.getString(R.string.insufficient_permissions);
		// request user to permit storage permission
		String errMsg = res.getString(msgId);
		String buttonName = res.getString(R.string.action_settings);

		new AlertDialog.Builder(callingActivity, R.style.DialogTheme)
				.setTitle(errTitle)
				.setMessage(errMsg)
				.setPositiveButton(buttonName, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// User clicked the settings button
						Intent applicationSettings = new Intent(
								Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						applicationSettings.setData(Uri.fromParts(
								"package", callingActivity
										.getApplicationContext()
										.getPackageName(), null));
						callingActivity.startActivity(applicationSettings);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.show();

	}

	public static boolean isFileProduct(ProductInfo product)
	{
		// Null-safe test that uses the same four type words as the viewing step of
		// handleFileDownloadComplete: "image/png" gives true and "audio/ogg" gives false.
		return product != null && product.getMimeType() != null && (product.getMimeType().contains("image") ||
				product.getMimeType().contains("video") ||
				product.getMimeType().contains("application") ||
				product.getMimeType().contains("text"));
	}


	/**
	 * When no server is stored yet, creates an active server entry from the GXP Xplorer settings saved in the user preferences (marked as
	 * logged in when ACCOUNT_STATE is LOGGED_IN) and stores it.
	 *
	 * @return the created ServerInfo, or an empty ServerInfo when none was created
	 */
	public static ServerInfo initActiveServerFromPreferences(Context context, ContentResolver cr)
	{
		// A new entry is stored only when no server rows exist and the saved URL is non-empty; in
		// every other case an empty, unstored ServerInfo is returned, even when servers already
		// exist.
		List<ServerInfo> serverInfoList = ServerInfoAccessor.getServers(cr);
		ServerInfo activeServer = new ServerInfo();

		if (serverInfoList.isEmpty())
		{
			CoreUiUserPreferences userPreferences = CoreUiUserPreferences.getInstance(context);
			if (userPreferences != null)
			{
				if (userPreferences.getGxpXplorerUrl() != null && !userPreferences.getGxpXplorerUrl().isEmpty())
				{
					// The saved URL serves as both the display name and the address, and a random
					// UUID becomes the entry's unique id.
					activeServer.setServerName(userPreferences.getGxpXplorerUrl());
					activeServer.setServerURL(userPreferences.getGxpXplorerUrl());
					activeServer.setUniqueId(UUID.randomUUID().toString());

					if (userPreferences.getGxpXplorerUsername() != null)
					{
						activeServer.setUserName(userPreferences.getGxpXplorerUsername());
					}

					if (userPreferences.getGxpXplorerCipherPassword() != null)
					{
						activeServer.setEncryptedPassword(userPreferences.getGxpXplorerCipherPassword());
					}

					// getAccountState() must not be null; compareTo equal to 0 means an exact,
					// case-sensitive match with "LOGGED_IN".
					if (userPreferences.getAccountState().compareTo("LOGGED_IN") == 0)
					{
						activeServer.setLoggedIn(true);
					}
					else
					{
						activeServer.setLoggedIn(false);
					}

					activeServer.setActiveServer(true);

					ServerInfoAccessor.updateServerInfo(cr, activeServer);
				}
			}
		}
		return activeServer;
	}

	/**
	 * Fields are checked in a fixed order (API version, URL, user name, password) and only the
	 * first missing one is reported: an empty URL and an empty user name yield only the
	 * missing-URL message.
	 */
	public static void validateConnectionInfo(ConnectionInfo connectionInfo, Context context) throws IllegalStateException
	{
		int msgResId = 0;

		if (connectionInfo.getXplorerApiVersion() == null || connectionInfo.getXplorerApiVersion().isEmpty())
		{
			msgResId = R.string.gxp_xplorer_login_missing_api_version;
		}
		else if (connectionInfo.getXplorerUrl() == null || connectionInfo.getXplorerUrl().isEmpty())
		{
			msgResId = R.string.gxp_xplorer_login_missing_server_url;
		}
		else if (connectionInfo.getXplorerUserName() == null || connectionInfo.getXplorerUserName().isEmpty())
		{
			msgResId = R.string.gxp_xplorer_login_missing_username;

		}
		else if (connectionInfo.getXplorerCipherPassWord() == null || connectionInfo.getXplorerCipherPassWord().isEmpty())
		{
			msgResId = R.string.gxp_xplorer_login_missing_password;
		}

		// Generated resource ids are positive, so any set message id passes this test and the
		// localized text is thrown; the method returns normally only when all four fields are
		// present.
		if (msgResId > 0)
		{
			String msg = context.getResources().getString(msgResId);
			throw new IllegalStateException(msg);
		}
	}
}
