package com.valnera.gxp.mobile.reporting.view.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiBroadcastReceiver;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUploadEventListener;
import com.valnera.gxp.mobile.reporting.R;
import com.valnera.gxp.mobile.reporting.rdbms.UploadQueueAccessor;
import com.valnera.gxp.mobile.reporting.view.listview.ReportingListRow;
import com.valnera.gxp.mobile.reporting.view.listview.ReportingListRowAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment for showing items in the upload queue.
 */
public class ReportingListFragment extends Fragment implements GXPXplorerUploadEventListener,
                                                      CoreUiConnectionEventListener, GXPXplorerConnectionEventListener
{
    /**
     * View that displays connection status in title bar.
     */
    private TextView mConnectionBanner;

    /**
     * The individual rows in the list view.
     */
    private List<ReportingListRow> mListOfReportingRows;

    /**
     * The adapter that builds the list view for reporting.
     */
    private ReportingListRowAdapter mReportingListRowAdapter;

    /**
     * This method interacts with the user to confirm whether they wish to cancel an upload task.
     * 
     * @param row
     *            reporting list view row
     */
    public void confirmCancelUploadTask(final ReportingListRow row)
    {
        // get upload task and context
        final UploadTask uploadTask = row.getUploadTask();
        // Requires the fragment to be attached; the dialog and its strings come from the activity.
        Activity activity = getActivity();
        Resources resources = activity.getResources();

        // set up the alert dialog
        String title = resources.getString(R.string.cancel_upload_dialog_title);
        // The question's format string receives the task identifier as its only argument.
        String message =
            String.format(resources.getString(R.string.cancel_upload_dialog_question),
                uploadTask.getIdentifier());

        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setNegativeButton(R.string.dialog_choice_no, new DialogInterface.OnClickListener()
            {
                // Choosing no only dismisses the dialog; the queue and list are left unchanged.
                public void onClick(DialogInterface dialog, int id)
                {
                    // do nothing for NO
                }
            }).setPositiveButton(R.string.dialog_choice_yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // cancel the upload task and remove from list
                    removeFromUploadQueue(row);
                    // The database row is deleted first, then the same row object is taken out of
                    // the in-memory list.
                    removeFromListView(row);

                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Set up the list view.
     * 
     * @param view
     *            root view
     * @return list view
     */
    private ListView initializeListView(View view)
    {
        // create the row list and its adapter
        mListOfReportingRows = new ArrayList<ReportingListRow>();
        // The adapter holds this same list instance, so rows added to or removed from
        // mListOfReportingRows appear after notifyDataSetChanged.
        mReportingListRowAdapter = new ReportingListRowAdapter(this, mListOfReportingRows);

        ListView listView = (ListView) view.findViewById(R.id.reporting_listview);
        listView.setAdapter(mReportingListRowAdapter);

        return listView;
    }

    /**
     * Load the list view with database information.
     */
    private void loadListViewFromDatabase()
    {
        // get list view information
        Context applicationContext = getActivity().getApplicationContext();
        ContentResolver contentResolver = applicationContext.getContentResolver();
        // Tasks arrive in ascending queue id order, and the list shows them in that order.
        List<UploadTask> uploadTasks = UploadQueueAccessor.getAllUploadTasks(contentResolver);

        // if no upload tasks exist, then don't modify the current content
        if (uploadTasks != null)
        {
            // loop through each task and create a view for it
            for (UploadTask uploadTask : uploadTasks)
            {
                // Added through the adapter, which tracks the id for later upload events. The list
                // is fresh from initializeListView, so each onCreateView starts without duplicates.
                mReportingListRowAdapter.onUploadQueued(uploadTask);
            }

            // notify the adapter that you've changed the data within the list
            mReportingListRowAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate view
        View view = inflater.inflate(R.layout.fragment_reporting_list, container, false);

        // set up the list view for reporting
        initializeListView(view);
        // Must follow initializeListView, which creates the list and adapter this fills.
        loadListViewFromDatabase();

        // set connection text view for changing title bar text
        mConnectionBanner = (TextView) view.findViewById(R.id.id_reporting_connection_banner);

        // register for upload and connection callbacks
        GXPXplorerBroadcastReceiver.register((GXPXplorerUploadEventListener) this);
        // The registrations here are removed in onDestroy, not in onDestroyView.
        CoreUiBroadcastReceiver.register(this);

        // register this fragment and the adapter; any previously registered adapter is
        // unregistered first
        GXPXplorerBroadcastReceiver.register((GXPXplorerConnectionEventListener) this);
        // Removing by type first leaves only this view's adapter receiving events, not one from an
        // earlier view of the fragment.
        GXPXplorerBroadcastReceiver.unregisterByType(mReportingListRowAdapter);
        GXPXplorerBroadcastReceiver.register(mReportingListRowAdapter);

        return view;
    }

    @Override
    public void onResume()
    {
        // mConnectionBanner is set in onCreateView, which runs before onResume.
        super.onResume();

        // set up listener on connection
        mConnectionBanner.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent navigationIntent = new Intent();
                navigationIntent.setAction(CoreUiEventType.REQUEST_ACCOUNT_SETTINGS.name());
                // The action is the enum constant's name, so receivers must filter on that exact
                // string.
                LocalBroadcastManager.getInstance(ReportingListFragment.this.getActivity()).sendBroadcast(navigationIntent);
            }
        });

        // update text in title bar
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());

        // show the main menu icon when opened from the main menu
        Intent activityIntent = getActivity().getIntent();
        String fromWho = "";
        // The FROM extra is read once, and the comparison runs only when the intent and the extra
        // are both present.
        if ((activityIntent != null) && ((fromWho = activityIntent.getStringExtra("FROM")) != null))
        {
            if (fromWho.equals("MainMenuActivity"))
            {
                ActionBar actionBar = getActivity().getActionBar();
                // The ActionBar is used without a null check; only its custom view and button may
                // be absent.
                View customView = actionBar.getCustomView();
                if (customView != null)
                {
                    ImageButton button = (ImageButton) customView.findViewById(R.id.main_menu_button);
                    if (button != null)
                    {
                        button.setImageResource(R.drawable.ic_menu_white_36dp);
                    }
                }
            }
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // unregister from XTS
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerUploadEventListener) this);
        GXPXplorerBroadcastReceiver.unregisterByType((GXPXplorerConnectionEventListener) this);
        GXPXplorerBroadcastReceiver.unregisterByType(mReportingListRowAdapter);
        CoreUiBroadcastReceiver.unregister(this);
    }

    @Override
    public void onUploadQueued(UploadTask uploadTask)
    {
    }

    @Override
    public void onUploadStarted(UploadTask uploadTask)
    {
    }

    @Override
    public void onUploadCompleted(UploadTask uploadTask, boolean success, Exception exception)
    {
        // find current row for the particular upload task and remove it from both list and view
        for (ReportingListRow currentRow : mListOfReportingRows)
        {
            // Rows are matched by queue id, whatever the success flag. Only the first match is
            // removed.
            if (currentRow.getUploadTask().getUploadQueueId() == uploadTask.getUploadQueueId())
            {
                // Breaking right after the removal means the for-each loop never advances over the
                // changed list, which would throw ConcurrentModificationException.
                removeFromListView(currentRow);
                break;
            }
        }
    }

    /**
     * Remove selected row from ListView.
     * 
     * @param selectedRow
     *            selected row from ListView to remove
     */
    private void removeFromListView(ReportingListRow selectedRow)
    {
        // remove from base list and notify adapter
        mListOfReportingRows.remove(selectedRow);
        // The adapter redraws from the shared list after this notification.
        mReportingListRowAdapter.notifyDataSetChanged();
    }

    /**
     * Remove selected row from upload queue.
     * 
     * @param selectedRow
     *            selected row from ListView to remove
     */
    private void removeFromUploadQueue(ReportingListRow selectedRow)
    {
        // get content resolver
        UploadTask uploadTask = selectedRow.getUploadTask();
        // deleteUploadTask matches on queue id only, so the row's task must still carry the id it
        // was loaded with.
        ContentResolver contentResolver = getActivity().getContentResolver();

        // remove from upload queue
        new UploadQueueAccessor().deleteUploadTask(contentResolver, uploadTask);
    }

    @Override
    public void onInternetConnectivityChanged(boolean isConnected)
    {
        // set connection text view for changing title bar text
        if (isConnected)
        {
            // ready to connect, then keep hidden
            if (!CoreUiActivityHelper.readyToConnect(getActivity()))
            {
                // Online but not ready to connect: the helper chooses the banner text and
                // visibility.
                CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
            }
            else
            {
                mConnectionBanner.setVisibility(View.GONE);
            }
        }
        else
        {
            // display banner
            mConnectionBanner.setVisibility(View.VISIBLE);
            // The offline text is set directly, without going through CoreUiActivityHelper.
            mConnectionBanner.setText(R.string.banner_offline);
        }
    }

    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo)
    {
    }

    @Override
    public void onXplorerConnected()
    {
        // Connect, disconnect and exception events all refresh the banner through the same helper
        // call.
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    }

    @Override
    public void onXplorerDisconnected()
    {
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    }

    @Override
    public void onXplorerConnectionException(Exception exception)
    {
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    }

}
