package com.valnera.gxp.mobile.reporting.view.listview;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUploadEventListener;
import com.valnera.gxp.mobile.reporting.R;
import com.valnera.gxp.mobile.reporting.model.manager.ReportingManager;
import com.valnera.gxp.mobile.reporting.model.media.ThumbnailHelper;
import com.valnera.gxp.mobile.reporting.view.fragment.ReportingListFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Used to create ListView rows and populate them with data. */
public class ReportingListRowAdapter extends ArrayAdapter<ReportingListRow> implements GXPXplorerUploadEventListener {
	private static final String LOG_TAG = "ReportingListRowAdapter";
	private ReportingListFragment mFragment;
	
	/** 
	 * Row "progress" elements that are currently being displayed in the list view. 
	 * UI elements are mapped by UNIQUE uploadQueueId, so that upload event
	 * notifications can update them without looking the views up again.
	 */
	private Map<Integer, ImageButton> mCancelButtons;
	private Map<Integer, ProgressBar> mProgressBars;
	/** Keeps track of all upload queue IDs currently in the ListView. */
	private Set<Integer> mUploadQueueIds;
	
	/**
	 * Displays upload time of the task to which the TextView pertains.
	 * Stored to allow efficient text changing when upload actually begins.
	 */
	private Map<Integer, TextView> mStartTimeTextViews;
	
	/**
	 * Month-first date, then a 12-hour time with AM/PM marker. The timestamp is read as epoch
	 * milliseconds. A new formatter is built on each call.
	 */
	private static String formatUploadStartTime(UploadTask uploadTask) {
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy h:mm a");
		return formatter.format(new Date(uploadTask.getUploadStartTimestamp()));
	}

	
	/**
	 * The fragment must be attached to an activity. Its activity supplies the context here and the
	 * ReportingManager context in getView.
	 */
	public ReportingListRowAdapter(ReportingListFragment fragment, List<ReportingListRow> rows) {
		super(fragment.getActivity(), R.layout.list_row_reporting, rows);
		mFragment = fragment;
		mUploadQueueIds = new HashSet<Integer>();
		mCancelButtons = new HashMap<Integer, ImageButton>();
		mProgressBars = new HashMap<Integer, ProgressBar>();
		mStartTimeTextViews = new HashMap<Integer, TextView>();
	}
	
	/**
	 * Creates custom view for list rows
	 * @param position position in the list
	 * @param listRow view to reuse if one is available,
	 * 					null otherwise
	 * @param parent parent view 
	 */
	@Override
	public View getView(int position, View listRow, ViewGroup parent) {
		// If the listRow is currently null, inflate it.
		if (listRow == null) {
			LayoutInflater layoutInflator = LayoutInflater.from(getContext());
			listRow = layoutInflator.inflate(R.layout.list_row_reporting, null);
		}
		
		// The running upload is read once per row, so all the initializers agree on which row is
		// active.
		UploadTask uploadInProgress = ReportingManager.getInstance(mFragment.getActivity().getApplicationContext()).getUploadInProgress();
		final ReportingListRow row = getItem(position);
		initializeImageButtons(row, listRow, uploadInProgress);
		initializeImageView(row, listRow);
		initializeProgressBars(row, listRow, uploadInProgress);
		initializeTextViews(row, listRow, uploadInProgress);

		return listRow;
	}
	
	private void initializeImageButtons(final ReportingListRow row, View listRow, UploadTask uploadInProgress) {
		ImageButton cancelButton = (ImageButton) listRow.findViewById(R.id.button_cancel_upload);
		// A recycled view may still be registered under the task it showed before.
		mCancelButtons.values().remove(cancelButton);
		final UploadTask uploadTask = row.getUploadTask();
		// Hide the button if and only if this task is the currently running upload task.
		if (uploadInProgress != null && uploadInProgress.getUploadQueueId() == uploadTask.getUploadQueueId()) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.VISIBLE);
			// Only rows that are not running register their button, so onUploadStarted can later
			// swap it for the progress bar.
			mCancelButtons.put(uploadTask.getUploadQueueId(), cancelButton);
			cancelButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) { 
						mFragment.confirmCancelUploadTask(row);
					}
				}
			);
		}
	}
	
	private void initializeImageView(ReportingListRow row, View listRow) {
		ThumbnailHelper.showThumbnailInImageView(listRow, row.getUploadTask());
	}
	
	private void initializeProgressBars(ReportingListRow row, View listRow, UploadTask uploadInProgress) {
		ProgressBar progressBar = (ProgressBar) listRow.findViewById(R.id.progress_bar_uploading);
		mProgressBars.values().remove(progressBar);
		final UploadTask uploadTask = row.getUploadTask();
		if (uploadInProgress != null && uploadInProgress.getUploadQueueId() == uploadTask.getUploadQueueId()) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
			// This is registered under the same condition as the cancel button. onUploadStarted
			// acts only when it finds both.
			mProgressBars.put(uploadTask.getUploadQueueId(), progressBar);
		}
	}

	private void initializeTextViews(ReportingListRow row, View listRow, UploadTask uploadInProgress) {
		final UploadTask uploadTask = row.getUploadTask();
		
		// Set task identifier view.
		TextView taskIdentifierView = (TextView) listRow.findViewById(R.id.task_identifier_view);
		String formTitle = uploadTask.getTitle();
		taskIdentifierView.setText(formTitle);
		
		// Set task description view (if a description exists).
		TextView taskDescriptionView = (TextView) listRow.findViewById(R.id.task_description_view);
		if (uploadTask.getDescription() != null) {
			taskDescriptionView.setText(uploadTask.getDescription());
			// Clears the placeholder once real description text is shown.
			taskDescriptionView.setHint("");
			taskDescriptionView.setVisibility(View.VISIBLE);
		} else {
			taskDescriptionView.setText("");
		}
		
		// Set start time view 
		TextView startTimeTextView = (TextView) listRow.findViewById(R.id.start_time_view);
		startTimeTextView.setText("");
		// Registered whether or not the upload has begun, so showUploadStartTime can fill it in
		// later.
		mStartTimeTextViews.values().remove(startTimeTextView);
		mStartTimeTextViews.put(uploadTask.getUploadQueueId(), startTimeTextView);
		// A timestamp of zero or less means not started. The view is then left empty, unless
		// this is the running task, whose in-progress copy may already carry the time.
		if (uploadTask.getUploadStartTimestamp() > 0) {
			showUploadStartTime(uploadTask);
		} else if (uploadInProgress != null && uploadInProgress.getUploadQueueId() == uploadTask.getUploadQueueId()) {
			showUploadStartTime(uploadInProgress);
		}
	}
	
	/** Shows the task's upload start time or updates the existing time. */
	public void showUploadStartTime(UploadTask task) {
		// Nothing changes unless the timestamp is positive and a view is registered for the task's
		// id.
		if (task == null) return;
		
		int taskId = task.getUploadQueueId();
		TextView startTimeTextView = mStartTimeTextViews.get(taskId);
		if (task.getUploadStartTimestamp() > 0 && startTimeTextView != null) {
			startTimeTextView.setText(formatUploadStartTime(task));
			startTimeTextView.setVisibility(View.VISIBLE);
		}
	}
	
	/** Removes the task from the list of upload queue IDs and drops its stored UI components. */
	@Override
	public void onUploadCompleted(UploadTask uploadTask, boolean success, Exception e) {
		if (uploadTask == null) return;
		
		int uploadQueueId = uploadTask.getUploadQueueId();
		// All tracking entries for the id are dropped, so later events no longer reach its views.
		// The row itself stays in the list.
		mUploadQueueIds.remove(uploadQueueId);
		mCancelButtons.remove(uploadQueueId);
		mProgressBars.remove(uploadQueueId);
		mStartTimeTextViews.remove(uploadQueueId);
	}

	/** Adds upload task to uploadQueueIds and to the list view. */
	@Override
	public void onUploadQueued(UploadTask uploadTask) {
		if (uploadTask == null) return;
		
		// Repeated queue events for one id add a single row.
		if(!mUploadQueueIds.contains(uploadTask.getUploadQueueId())) {
			// Add the item to the list view if there is no pre-existing row.
			ReportingListRow newListRow = new ReportingListRow(uploadTask);
			add(newListRow);
			notifyDataSetChanged();
			mUploadQueueIds.add(uploadTask.getUploadQueueId());
		}
	}

	@Override
	public void onUploadStarted(UploadTask uploadTask) {
		if (uploadTask == null) return;
		
		int uploadQueueId = uploadTask.getUploadQueueId();
		ImageButton cancelButton = mCancelButtons.get(uploadQueueId);
		ProgressBar progressBar = mProgressBars.get(uploadQueueId);
		
		// Both views must be registered; a row that was running when bound has neither.
		if (cancelButton != null && progressBar != null) {
			cancelButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else if (mUploadQueueIds.contains(uploadTask.getUploadQueueId())) {
			// The id is known but its views are not registered, so the event is only logged.
			Log.w(LOG_TAG + ".onUploadStarted", "Failed to find buttons for uploadQueueId=" + uploadQueueId);
		} else {
			// Add the item to the list view if there is no pre-existing row.
			ReportingListRow newListRow = new ReportingListRow(uploadTask);
			// The id is tracked so later events for it find this row.
			add(newListRow);
			mUploadQueueIds.add(uploadQueueId);
		}
		
		// Show time
		showUploadStartTime(uploadTask);
		notifyDataSetChanged();
	}
}
