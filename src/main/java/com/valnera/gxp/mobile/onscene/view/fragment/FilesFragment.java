/*
 * Shows the locally cached file metadata as a card list, sorted by published date with the newest
 * first, and keeps that list in step with fetches, connection changes and user filtering. Rows
 * come from FilesMetadataPersister, either pulled in populateFilesList or pushed through
 * receiveFiles and removeFiles, and each change is followed by notifyDataSetChanged and a
 * descending sort on FilesListRowAdapter. A search box and three mutually exclusive type toggles
 * (video, image, documents) narrow the rows: typing re-filters through the adapter, while a toggle
 * click adds and removes whole format groups through handleToggle. onResume starts fetching and
 * registers this fragment as the persister's secondary receiver, and onPause stops and unregisters
 * it, so pushes only arrive while the fragment is resumed. The row list, adapter, search box and
 * watcher are static, so they are shared by every instance and replaced each time a view is
 * created.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiDownloadEventListener;
import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneConnectionHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneFilesListEventListener;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.FilesMetadataPersister;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.RemoteFileDAOFactory;
import com.valnera.gxp.mobile.onscene.view.enumeration.SortType;
import com.valnera.gxp.mobile.onscene.view.listener.ConnectionBannerOnClickListener;
import com.valnera.gxp.mobile.onscene.view.listener.FilesSearchTextWatcher;
import com.valnera.gxp.mobile.onscene.view.listener.FilesSlidingPanelHeightUpdater;
import com.valnera.gxp.mobile.onscene.view.listview.FilesListRowAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This <code>FilesFragment</code> contains a Files List view. The files are displayed in
 * array of cards sorted by its published date in descending order.
 */
public class FilesFragment extends Fragment implements FilesMetadataPersister.FilesMetadataReceiver,
        CoreUiConnectionEventListener, OnSceneFilesListEventListener, CoreUiDownloadEventListener,
        TextWatcher, GXPXplorerConnectionEventListener,
        View.OnClickListener {

    /**
     * Pre-defined tag of current class for debugging purpose.
     */
    private static final String LOG_TAG = "FilesFragment";
    /**
     * Maintaining the list of files row info.
     */
    private static List<FilesInfo> mListOfFilesRows;
    /**
     * View reference for main view.
     */
    private View mRootView;
    /**
     * Static search box that filters rows by name, read by receiveFiles and handleToggle for the
     * current search string; each onCreateView replaces it.
     */
    private static EditText mFilesSearchTextBox;
    /**
     * Defining GXP account connection banner.
     */
    private TextView mConnectionBanner;
    /**
     * Cancel control beside the search box; it is shown only while the box has focus and clears
     * the search when clicked.
     */
    private TextView mCancelButton;
    /**
     * Created once per fragment and reused; it is reattached as the touch listener each time the
     * list view is rebuilt, and it is disabled while a product download runs.
     */
    private FilesSlidingPanelHeightUpdater mSlidingPanelHeightUpdater;
    /**
     * Application-wide persister that both caches file metadata and pushes fetch results to this
     * fragment while it is resumed.
     */
    private FilesMetadataPersister mFilesMetadataPersister;
    /**
     * Static watcher given the current adapter and the search box; the box itself reports text
     * changes to this fragment's TextWatcher methods.
     */
    private static FilesSearchTextWatcher mFilesSearchTextWatcher;
    /**
     * Date formatter for refresh progress notification sliding panel.
     */
    private SimpleDateFormat mDateFormatter;
    /**
     * Cached search text; clearFilesSearchTextBox resets it to empty and applyTextFilter writes it
     * back into the box.
     */
    private String mTextFilter = "";
    /**
     * Toggle buttons whose background shows the state: the light button color when selected and
     * white when not.
     */
    private Button mVideoToggleBtn;
    private Button mImageToggleBtn;
    private Button mDocsToggleBtn;

    /**
     * Type filter flags; onClick keeps at most one of the three true, and with all false every
     * format is shown.
     */
    private boolean mVideoToggleEnabled = false;
    private boolean mImageToggleEnabled = false;
    private boolean mDocsToggleEnabled = false;

    /**
     * A Reference of FilesListRowAdapter.
     */
    private static FilesListRowAdapter mFilesListRowAdapter;

    /**
     * A Reference of FilesFragment.
     */
    private static FilesFragment mInstance;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_files, container, false);

        ListView filesListView = initializeListView(mRootView);
        initializeSlidingPanel(mRootView, filesListView);
        initializeEditText(mRootView);

        // Uses the application context so the persister does not hold on to the activity.
        mFilesMetadataPersister =
            FilesMetadataPersister.getInstance(getActivity().getApplicationContext());

        // The adapter needs the search box so it can clear its focus, for example when the list is
        // touched.
        mFilesListRowAdapter.setEditTextToClearFocus(mFilesSearchTextBox);

        mCancelButton = ( (TextView) mRootView.findViewById(R.id.cancelSearchButton) );
        mCancelButton.setOnClickListener(this);

        mVideoToggleBtn = ( (Button) mRootView.findViewById(R.id.videos_toggle_btn) );
        mVideoToggleBtn.setOnClickListener(this);
        mImageToggleBtn = ( (Button) mRootView.findViewById(R.id.images_toggle_btn) );
        mImageToggleBtn.setOnClickListener(this);
        mDocsToggleBtn = ( (Button) mRootView.findViewById(R.id.documents_toggle_btn) );
        mDocsToggleBtn.setOnClickListener(this);

        mConnectionBanner = (TextView) mRootView.findViewById(R.id.id_files_connection_banner);
        ConnectionBannerOnClickListener listener =
                new ConnectionBannerOnClickListener(getActivity());
        mConnectionBanner.setOnClickListener(listener);
        // Sets the banner's text and visibility from the current connection state as soon as the
        // view exists.
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());

        return mRootView;
    }

    /**
     * Publishes this instance through getInstance, then refills the list from the cache before
     * starting the fetch, so cached rows appear at once and later pushes update them through
     * receiveFiles.
     */
    @Override
    public void onResume() {
        super.onResume();
        mInstance = this;

        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
        updateFilesList();

        mFilesMetadataPersister.startFetchingFiles();
        // Set as secondary receiver after fetching starts; onPause removes it again so pushes stop
        // once the fragment leaves the foreground.
        mFilesMetadataPersister.setSecondaryReceiver(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Drops both event subscriptions made in initializeListView and clears the static instance
     * only if it still points here, so a newer instance that already resumed is not cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OnSceneSubscriptionHelper.unsubscribe(mFilesListRowAdapter);
        OnSceneSubscriptionHelper.unsubscribe(this);
        if (mInstance == this) {
            mInstance = null;
        }
    }

    /**
     * singleton object for FilesFragment.
     *
     * @return FilesFragment
     */
    public static FilesFragment getInstance() {
        // Returns the most recently resumed fragment, or null before any resume or after that
        // instance is destroyed.
        return mInstance;
    }

    /**
     * Update file(s) list.
     */
    private void updateFilesList() {

        getActivity().getApplicationContext();

        mFilesSearchTextBox.setVisibility(View.VISIBLE);
        populateFilesList();
    }

    /**
     * Undoes onResume in reverse: stops the fetch, unregisters the secondary receiver and hides
     * the keyboard.
     */
    @Override
    public void onPause() {
        super.onPause();
        mFilesMetadataPersister.stopFetchingFiles();
        mFilesMetadataPersister.removeSecondaryReceiver();
        OnSceneActivityHelper.hideSoftKeyboard(getActivity());
    }

    /**
     * @param savedInstanceState :
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {

    }

    /**
     * clear filter text.
     */
    public void clearFilesSearchTextBox() {

        if (mFilesSearchTextBox != null) {
            mFilesSearchTextBox.setText("");
            mTextFilter = "";
            mFilesListRowAdapter.setEditTextToClearFocus(mFilesSearchTextBox);
            mFilesSearchTextBox.clearFocus();
        }

        // The keyboard is hidden twice, first through the cancel control's window token and then
        // through the helper, so it closes whichever view holds input.
        InputMethodManager lImm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        if (lImm != null) {
            lImm.hideSoftInputFromWindow(mCancelButton.getWindowToken(), 0);
        }

        OnSceneActivityHelper.hideSoftKeyboard(getActivity());
    }

    /**
     * Initialize search files edit text box and TextWatcher.
     *
     * @param rootView : root view of this fragment
     */
    private void initializeEditText(final View rootView) {
        // A new watcher is built on every call and given the current adapter; initializeListView
        // updates that adapter reference again when the list is rebuilt.
        mFilesSearchTextWatcher = new FilesSearchTextWatcher();
        mFilesSearchTextWatcher.setArrayAdapter(mFilesListRowAdapter);
        mFilesSearchTextBox = (EditText) mRootView.findViewById(R.id.searchFilesTextBox);
        mFilesSearchTextBox.addTextChangedListener(this);

        mFilesSearchTextBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                //noinspection SimplifiableIfStatement
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Returning true consumes the Enter key-down, so no newline or editor action
                    // reaches the box; all other keys fall through to default handling.
                    return true;
                }
                return false;
            }
        });

        mFilesSearchTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                // Looks the cancel control up again from the root view instead of using the field,
                // so this works even if the listener runs before the field is set.
                TextView lCancelButton =
                        (TextView) mRootView.findViewById(R.id.cancelSearchButton);

                if (hasFocus) {
                    lCancelButton.setVisibility(View.VISIBLE);
                    // The hint is emptied while focused and restored from resources on blur, so it
                    // never shows together with typed text.
                    mFilesSearchTextBox.setHint("");
                } else {
                    lCancelButton.setVisibility(View.GONE);

                    String filterText = getResources().
                            getString(R.string.files_search_box_hint);
                    mFilesSearchTextBox.setHint(filterText);
                }
            }
        });
        mFilesSearchTextWatcher.setEditText(mFilesSearchTextBox);
    }

    /**
     * Add the files info row into list.
     *
     * @param filesInfoRow :
     */
    private void addFilesInfoRow(final FilesInfo filesInfoRow) {

        try {
            mListOfFilesRows.add(filesInfoRow);
            mFilesListRowAdapter.notifyDataSetChanged();
            mFilesListRowAdapter.sortFiles(SortType.DESC);
        } catch (IllegalStateException illegalStateException) {
            return;
        }
    }


    /**
     * Add all given filesInfoRows to list.
     *
     * @param filesInfoRows :
     */
    private void addFilesInfoRows(final Set<FilesInfo> filesInfoRows) {

        try {
            mListOfFilesRows.addAll(mListOfFilesRows.size(), filesInfoRows);
            mFilesListRowAdapter.notifyDataSetChanged();
            mFilesListRowAdapter.sortFiles(SortType.DESC);
        } catch (IllegalStateException illegalStateException) {
            return;
        }

    }

    /**
     * Remove the given filesInfoRow from list.
     *
     * @param filesInfoRow :
     */
    private void removeFilesInfoRow(final FilesInfo filesInfoRow) {

        try {
            boolean status = mListOfFilesRows.remove(filesInfoRow);

            Log.d(LOG_TAG, "Status of removal from view: " + status);
            mFilesListRowAdapter.notifyDataSetChanged();
            mFilesListRowAdapter.sortFiles(SortType.DESC);
        } catch (IllegalStateException illegalStateException) {
            return;
        }
    }

    /**
     * Initialize list view for files info.
     *
     * @param rootView : root view of this fragment
     * @return ListView : reference of files list view
     */
    private ListView initializeListView(final View rootView) {

        // Create ArrayList for list of files cards to display on list view.
        mListOfFilesRows = new ArrayList<>();

        mFilesListRowAdapter = new FilesListRowAdapter(getActivity(), mListOfFilesRows);

        // to refresh the view with updated records.
        OnSceneSubscriptionHelper.subscribe(this);

        // The adapter subscribes to the same list events as this fragment;
        // onFilesListRefreshPanelShown unsubscribes the old adapter before calling this again.
        OnSceneSubscriptionHelper.subscribe(mFilesListRowAdapter);

        // On first creation the watcher does not exist yet and initializeEditText supplies the
        // adapter later; on rebuilds the existing watcher is pointed at the new adapter here.
        if (null != mFilesSearchTextWatcher) {
            mFilesSearchTextWatcher.setArrayAdapter(mFilesListRowAdapter);
        }

        final ListView filesListView = (ListView) rootView.findViewById(R.id.id_files_list);
        filesListView.setAdapter(mFilesListRowAdapter);

        return filesListView;
    }

    /**
     * Merges fetched metadata into the list. A file already shown is replaced in place, using the
     * adapter's index directly on mListOfFilesRows, so the adapter's positions must line up with
     * that list. A new file is kept only if it passes the active toggle and a case-sensitive name
     * match on the search text. For example, with the image toggle on and the search "site", a new
     * file named site_a.jpg with format image/jpeg is added, while one with format video/mp4 is
     * skipped.
     */
    @Override
    public void receiveFiles(final List<FilesInfo> files) {

        // Null or empty input is ignored, so an empty fetch never clears the list; removals come
        // only through removeFiles and clearList.
        if (null != files && !files.isEmpty()) {
            // A LinkedHashSet drops duplicates within one batch while keeping arrival order, and
            // the adds are applied once at the end.
            Set<FilesInfo> newFilesSet = new LinkedHashSet<>();
            String selectedString = mFilesSearchTextBox.getText().toString();
            for (FilesInfo item : files) {
                int index = mFilesListRowAdapter.contains(item);
                if (index != -1) {
                    FilesInfo oldProduct = mListOfFilesRows.get(index);
                    // A changed thumbnail reference triggers a thumbnail update in the persister
                    // before the old row is overwritten.
                    if (!oldProduct.getPublishedThumbnail().equals(item.getPublishedThumbnail())) {
                        mFilesMetadataPersister.updateThumbnail(item);
                    }

                    mListOfFilesRows.set(index, item);
                } else {
                    // With no toggle on only the name check applies; an empty search string is
                    // contained in every name, so every new file passes.
                    if (!mImageToggleEnabled && !mVideoToggleEnabled && !mDocsToggleEnabled && item.getName().contains(selectedString)) {
                        // No toggles are pressed and the name matches the search text
                        newFilesSet.add(item);
                    } else if (mImageToggleEnabled) {
                        // Image toggle button is pressed
                        if (item.getFileFormat().contains("image") && item.getName().contains(selectedString)) {
                            newFilesSet.add(item);
                        }
                    } else if (mVideoToggleEnabled) {
                        // Video toggle button is pressed
                        if (item.getFileFormat().contains("video") && item.getName().contains(selectedString)) {
                            newFilesSet.add(item);
                        }
                    } else if (mDocsToggleEnabled) {
                        // The documents toggle covers two format families, so a format containing
                        // either application or text qualifies.
                        if ((item.getFileFormat().contains("application") || item.getFileFormat().contains("text")) &&
                                item.getName().contains(selectedString)) {
                            newFilesSet.add(item);
                        }
                    }
                }
            }

            if (!newFilesSet.isEmpty()) {
                addFilesInfoRows(newFilesSet);
            }
        }
    }

    /**
     * Removes every row equal to any given file, then refreshes and re-sorts; an
     * IllegalStateException is swallowed the same way as for adds.
     */
    @Override
    public void removeFiles(final List<FilesInfo> files) {
        try {
            mListOfFilesRows.removeAll(files);
            mFilesListRowAdapter.notifyDataSetChanged();
            mFilesListRowAdapter.sortFiles(SortType.DESC);
        } catch (IllegalStateException e) {
            return;
        }
    }

    /**
     * Shows the last refresh time from the persister on the sliding panel.
     */
    @Override
    public void updateDateTime(final Date dateTime) {
        updateSlidingPanelDateValue(true, dateTime);
    }

    /**
     * Adds a single pushed file only when the adapter does not list it yet; no toggle or search
     * filter is applied on this path.
     */
    public void receiveFile(final FilesInfo receivedFileInfo) {
        if (mFilesListRowAdapter.contains(receivedFileInfo) == -1) {
            addFilesInfoRow(receivedFileInfo);
        }
    }

    /**
     * Apply the cached text filter if any.
     */
    private void applyTextFilter() {

        if (mFilesSearchTextBox != null) {
            mFilesSearchTextBox.setText(mTextFilter);
            mFilesSearchTextBox.setSelection(mFilesSearchTextBox.getText().length());
        }
    }

    /**
     * Update the date value on sliding panel when new refresh date notification is received.
     *
     * @param loading   : whether the current process is in loading status.
     * @param dateValue : date value which received from notification
     */
    private void updateSlidingPanelDateValue(final boolean loading, final Date dateValue) {
        TextView notificationDateTextView =
                (TextView) mRootView.findViewById(R.id.refreshListProgressTextDateFiles);

        if (dateValue != null) {
            if (null == mDateFormatter) {
                String dateFormat =
                    getResources().getString(R.string.products_refresh_date_format);
                // Built without an explicit locale, so the device default locale shapes the
                // output.
                mDateFormatter = new SimpleDateFormat(dateFormat);
            }

            notificationDateTextView.setText(mDateFormatter.format(dateValue));
        }
    }

    /**
     * Called each time the text in the {@link EditText} to which this Text watcher is attached
     * has changed.
     *
     * @param charSequence textBox content
     * @param i            un-used
     * @param i1           un-used
     * @param i2           un-used
     */
    @Override
    public void onTextChanged(final CharSequence charSequence, final int i, final int i1,
                              final int i2) {
        if (mFilesSearchTextBox != null && mFilesListRowAdapter != null) {
            String selectedString = mFilesSearchTextBox.getText().toString();
            if (! mVideoToggleEnabled && ! mImageToggleEnabled && ! mDocsToggleEnabled) {
                mFilesListRowAdapter.updateRowsForSearch(selectedString);
            } else if (mVideoToggleEnabled) {
                mFilesListRowAdapter.updateRowsForSearchAndType(selectedString, "video");
            } else if (mImageToggleEnabled)  {
                mFilesListRowAdapter.updateRowsForSearchAndType(selectedString, "image");
            } else if (mDocsToggleEnabled) {
                mFilesListRowAdapter.
                        updateRowsForSearchAndType(selectedString, "application", "text");
            }
        }
    }

    /**
     * Called to notify you that somewhere within s, the text has changed.
     *
     * @param editable : text box object that has been worked on
     */
    @Override
    public void afterTextChanged(final Editable editable) {
        if (mFilesSearchTextBox != null && mFilesListRowAdapter != null) {
            String selectedString = mFilesSearchTextBox.getText().toString();
            if (!selectedString.isEmpty()) {
                if (! mVideoToggleEnabled && ! mImageToggleEnabled && ! mDocsToggleEnabled) {
                    mFilesListRowAdapter.updateRowsForSearch(selectedString);
                } else if (mVideoToggleEnabled) {
                    mFilesListRowAdapter.updateRowsForSearchAndType(selectedString, "video");
                } else if (mImageToggleEnabled)  {
                    mFilesListRowAdapter.updateRowsForSearchAndType(selectedString, "image");
                } else if (mDocsToggleEnabled) {
                    mFilesListRowAdapter.
                            updateRowsForSearchAndType(selectedString, "application", "text");
                }
            }
        }
    }

    /**
     * Function   : beforeTextChanged.
     * input      : charSequence :  current text
     *              start        :
     *              count        :
     *              after        :
     *
     * description: to be called before charSequence text is about to be changed.
     * output     : none.
     */
    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int start,
                                  final int count, final int after) {
        //no definition.
    }

    /**
     * Function    : onClick.
     * input       : view : clicked view.
     *
     * description : handles click event of view.
     * output      : none.
     */
    @Override
    public void onClick(final View view) {

        List<String> typesToAdd = new ArrayList<>();
        List<String> typesToRemove = new ArrayList<>();

        if (view.getId() == R.id.documents_toggle_btn) {
            mDocsToggleEnabled = !mDocsToggleEnabled;
            if (mImageToggleEnabled) {
                // Turning a toggle on while another one is on is a direct switch: only the two
                // affected groups are exchanged, without passing through the unfiltered list.
                mImageToggleEnabled = !mImageToggleEnabled;
                typesToAdd.add("application");
                typesToAdd.add("text");
                typesToRemove.add("image");
                handleToggle(typesToAdd, typesToRemove, mDocsToggleBtn,
                        R.color.button_background_light_color, mImageToggleBtn, R.color.white);
            } else if (mVideoToggleEnabled) {
                mVideoToggleEnabled = !mVideoToggleEnabled;
                typesToAdd.add("application");
                typesToAdd.add("text");
                typesToRemove.add("video");
                handleToggle(typesToAdd, typesToRemove, mDocsToggleBtn,
                        R.color.button_background_light_color, mVideoToggleBtn, R.color.white);
            } else if (mDocsToggleEnabled) {
                //we have just enabled this doc toggle so the other two are already disabled
                //remove the others
                typesToRemove.add("image");
                // With no toggle previously on, all rows are showing, so enabling documents only
                // has to remove the image and video groups.
                typesToRemove.add("video");
                handleToggle(typesToAdd, typesToRemove, mDocsToggleBtn,
                        R.color.button_background_light_color, null, 0);
            } else {
                //we are disabling just the doc toggle so add back the others
                typesToAdd.add("image");
                // Turning off the only active toggle restores the unfiltered view by adding back
                // the other groups; nothing is passed as the button to reset.
                typesToAdd.add("video");
                handleToggle(typesToAdd, typesToRemove, mDocsToggleBtn,
                        R.color.white, null, 0);
            }
        } else if (view.getId() == R.id.images_toggle_btn) {
            mImageToggleEnabled = !mImageToggleEnabled;
            if (mDocsToggleEnabled) {
                mDocsToggleEnabled = !mDocsToggleEnabled;
                typesToAdd.add("image");
                typesToRemove.add("application");
                typesToRemove.add("text");
                handleToggle(typesToAdd, typesToRemove, mImageToggleBtn,
                        R.color.button_background_light_color, mDocsToggleBtn, R.color.white);
            } else if (mVideoToggleEnabled) {
                typesToAdd.add("image");
                typesToRemove.add("video");
                // Here the video flag is cleared after the lists are filled, unlike the sibling
                // branches, but the flags still hold the same values when handleToggle runs.
                mVideoToggleEnabled = !mVideoToggleEnabled;
                handleToggle(typesToAdd, typesToRemove, mImageToggleBtn,
                        R.color.button_background_light_color, mVideoToggleBtn, R.color.white);
            } else if (mImageToggleEnabled) {
                //need to remove all but image
                typesToRemove.add("video");
                typesToRemove.add("application");
                typesToRemove.add("text");
                handleToggle(typesToAdd, typesToRemove, mImageToggleBtn,
                        R.color.button_background_light_color, null, 0);
            } else {
                //adding back in all the others
                typesToAdd.add("video");
                typesToAdd.add("application");
                typesToAdd.add("text");
                handleToggle(typesToAdd, typesToRemove, mImageToggleBtn,
                        R.color.white, null, 0);
            }
        } else if (view.getId() == R.id.videos_toggle_btn) {
            mVideoToggleEnabled = !mVideoToggleEnabled;
            if (mDocsToggleEnabled) {
                mDocsToggleEnabled = !mDocsToggleEnabled;
                typesToAdd.add("video");
                typesToRemove.add("application");
                typesToRemove.add("text");
                handleToggle(typesToAdd, typesToRemove, mVideoToggleBtn,
                        R.color.button_background_light_color, mDocsToggleBtn, R.color.white);
            } else if (mImageToggleEnabled) {
                mImageToggleEnabled = !mImageToggleEnabled;
                typesToAdd.add("video");
                typesToRemove.add("image");
                handleToggle(typesToAdd, typesToRemove, mVideoToggleBtn,
                        R.color.button_background_light_color, mImageToggleBtn, R.color.white);
            } else if (mVideoToggleEnabled) {
                // Enabling video from the unfiltered state removes the three other format groups.
                typesToRemove.add("image");
                typesToRemove.add("application");
                typesToRemove.add("text");
                handleToggle(typesToAdd, typesToRemove, mVideoToggleBtn,
                        R.color.button_background_light_color, null, 0);
            } else {
                typesToAdd.add("image");
                typesToAdd.add("application");
                typesToAdd.add("text");
                handleToggle(typesToAdd, typesToRemove, mVideoToggleBtn,
                        R.color.white, null, 0);
            }
        } else if (view.getId() == R.id.cancelSearchButton) {
            // The cancel control and the connection banner are also routed through this shared
            // click handler.
            clearFilesSearchTextBox();
        } else if (view.getId() == R.id.id_files_connection_banner) {
            // The banner also has its own listener from onCreateView, and the View holds only one
            // click listener, so this branch runs only if this fragment is made the banner's
            // listener.
            ActivityRouter.routeToAccountSettings(getActivity(), null);
        }
    }

    /**
     * Populate FilesSearchList.
     */
    private void populateFilesList() {
        DataSource dataSource = DataSource.GXP_XPLORER;
        RemoteFileDAO remoteFileDAO =
                RemoteFileDAOFactory.accessRemoteService(getActivity().getApplicationContext(),
                        dataSource);
        if (remoteFileDAO.isConnected(dataSource)) {
            FilesMetadataPersister filesMetadataPersister =
                    FilesMetadataPersister.getInstance(getActivity().getApplicationContext());

            if (filesMetadataPersister != null) {
                if (mImageToggleEnabled) {
                    receiveFiles(filesMetadataPersister.getFilesByFileFormat("image"));
                } else if (mVideoToggleEnabled) {
                    receiveFiles(filesMetadataPersister.getFilesByFileFormat("video"));
                } else if (mDocsToggleEnabled) {
                    // The documents toggle needs two separate queries; receiveFiles skips rows
                    // already shown, so the second call only adds files not yet listed.
                    receiveFiles(filesMetadataPersister.getFilesByFileFormat("application"));
                    receiveFiles(filesMetadataPersister.getFilesByFileFormat("text"));
                } else {
                    receiveFiles(filesMetadataPersister.getAllFiles());
                }
            }
        }
    }

    /**
     * Clear List.
     */
    public void clearList() {
        mListOfFilesRows.clear();
        mFilesListRowAdapter.notifyDataSetChanged();
    }

    /**
     * A helper function to handle the actions of in button clicks.
     *
     * @param typesToAdd :
     * @param typesToRemove :
     * @param buttonClicked :
     * @param clickedButtonColorRes :
     * @param buttonToReset :
     * @param resetButtonColorRes :
     */
    public void handleToggle(List<String> typesToAdd, List<String> typesToRemove,
                             Button buttonClicked, int clickedButtonColorRes,
                             Button buttonToReset, int resetButtonColorRes) {
        DataSource dataSource = DataSource.GXP_XPLORER;
        RemoteFileDAO remoteFileDAO =
                RemoteFileDAOFactory.accessRemoteService(getActivity().getApplicationContext(),
                        dataSource);
        if (buttonClicked != null) {
            buttonClicked.setBackgroundResource(clickedButtonColorRes);
        }
        if (buttonToReset != null) {
            buttonToReset.setBackgroundResource(resetButtonColorRes);
        }

        if (remoteFileDAO.isConnected(dataSource)) {
            List<FilesInfo> fileInfos;
            String selectedString = mFilesSearchTextBox.getText().toString();
            if (mFilesMetadataPersister != null) {
                for (String value : typesToAdd) {
                    if (!selectedString.isEmpty()) {
                        fileInfos = mFilesMetadataPersister.
                                getFilesByFormatAndSearchString(value, selectedString);
                    } else {
                        fileInfos = mFilesMetadataPersister.getFilesByFileFormat(value);
                    }

                    if (!fileInfos.isEmpty()) {
                        // Added rows are appended without checking whether they are already
                        // listed, so the add list must hold only groups not currently shown.
                        mListOfFilesRows.addAll(fileInfos);
                        mFilesListRowAdapter.notifyDataSetChanged();
                        mFilesListRowAdapter.sortFiles(SortType.DESC);
                    }
                }
                for (String value : typesToRemove) {
                    if (value != null) {
                        if (!selectedString.isEmpty()) {
                            fileInfos = mFilesMetadataPersister.
                                    getFilesByFormatAndSearchString(value, selectedString);
                        } else {
                            fileInfos = mFilesMetadataPersister.getFilesByFileFormat(value);
                        }

                        if (!fileInfos.isEmpty()) {
                            // Removal relies on FilesInfo equality between the persister's results
                            // and the listed rows.
                            mListOfFilesRows.removeAll(fileInfos);
                            mFilesListRowAdapter.sortFiles(SortType.DESC);
                            mFilesListRowAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Callback for internet connectivity changed between ON/OFF.
     *
     * @param isConnected boolean indicating if device is connected to Internet or not.
     */
    @Override
    public void onInternetConnectivityChanged(final boolean isConnected) {
        clearFilesSearchTextBox();
        if (isConnected) {
            //request a resync to the files service
            if (!CoreUiActivityHelper.readyToConnect(getActivity())) {
                CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
            } else {
                mConnectionBanner.setVisibility(View.GONE);
            }

            // Restarts the fetch and refills from the cache, so rows show again right away after
            // they were cleared while offline.
            mFilesMetadataPersister.startFetchingFiles();
            populateFilesList();
        } else {
            mConnectionBanner.setVisibility(View.VISIBLE);
            mConnectionBanner.setText(getString(R.string.banner_offline));
            // Going offline stops fetching and empties the list, so no cached rows stay visible
            // without a connection.
            mFilesMetadataPersister.stopFetchingFiles();
            clearList();
        }
    }

    /**
     * Implement logic when files list refresh panel is hidden.
     */
    @Override
    public void onFilesListRefreshPanelHidden() {
        updateFilesList();

        Context applicationContext = getActivity().getApplicationContext();
        DataSource dataSource = DataSource.GXP_XPLORER;
        boolean isConnected = RemoteFileDAOFactory.accessRemoteService(applicationContext,
                dataSource).isConnected(dataSource);

        if (isConnected) {
            mFilesMetadataPersister.startFetchingFiles();
        }
    }

    /**
     * Implement logic when files list refresh panel shows.
     */
    @Override
    public void onFilesListRefreshPanelShown() {
        clearFilesSearchTextBox();

        // The old adapter must be unsubscribed before initializeListView replaces it, or it would
        // keep receiving list events.
        OnSceneSubscriptionHelper.unsubscribe(mFilesListRowAdapter);
        ListView filesListView = initializeListView(mRootView);

        initializeSlidingPanel(mRootView, filesListView);

        ProgressBar progressBar =
                (ProgressBar) mRootView.findViewById(R.id.refreshListProgressBarFiles);
        TextView notConnectedTextView =
                (TextView) mRootView.findViewById(R.id.refreshListNotificationNotConnectedFiles);

        // Shows a progress bar while connected and the not-connected text otherwise, never both.
        if (isConnectedToAnyDataSource()) {
            progressBar.setVisibility(View.VISIBLE);
            notConnectedTextView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            notConnectedTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * initialize sliding panel and its height updater.
     *
     * @param rootView : root view of this fragment
     * @param filesListView : files list view the panel is attached to
     */
    private void initializeSlidingPanel(final View rootView, final ListView filesListView) {
        LinearLayout fileListRefreshPanel =
                (LinearLayout) rootView.findViewById(R.id.slidingRefreshStatusPanelFiles);

        Resources resources = rootView.getResources();
        int maxHeightDimension =
                resources.getInteger(R.integer.products_list_refresh_panel_max_height);
        // A fresh LayoutParams built with MATCH_PARENT reports that constant as its width, so the
        // updater receives the MATCH_PARENT value rather than a pixel size.
        int minWidthDimension =
                (new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
                        .width;

        if (null == mSlidingPanelHeightUpdater) {
            mSlidingPanelHeightUpdater =
                    new FilesSlidingPanelHeightUpdater(getActivity(), filesListView,
                            fileListRefreshPanel, minWidthDimension, maxHeightDimension);

            int notificationThreshold =
                    resources.getInteger(R.integer.
                            products_list_refresh_panel_notification_threshold);

            mSlidingPanelHeightUpdater.setPanelHeightNotificationThreshold(notificationThreshold);
        }

        filesListView.setOnTouchListener(mSlidingPanelHeightUpdater);
    }

    /**
     * Enable or disable the files list height updater.
     *
     * @param enable : flag to enable or disable files list height updater
     */
    public void enableSlidingPanelHeightUpdater(final boolean enable) {
        mSlidingPanelHeightUpdater.setEnabled(enable);

        if (!enable) {
            mSlidingPanelHeightUpdater.setPanelHeight(0);
        }
    }

    /**
     * Determine whether device is currently connected to any data source.
     *
     * @return true if device is connected with data source, otherwise false
     */
    private boolean isConnectedToAnyDataSource() {
        return OnSceneConnectionHelper.
                isConnected(getActivity().getApplicationContext(), DataSource.GXP_XPLORER);
    }

    @Override
    public void onXplorerConnected() {
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    }

    /**
     * On disconnect the banner is refreshed and all rows are cleared, matching the offline branch
     * of onInternetConnectivityChanged.
     */
    @Override
    public void onXplorerDisconnected() {
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
        this.clearList();
    }

    @Override
    public void onXplorerConnectionInfoChanged(final ConnectionInfo connectionInfo) {

    }

    @Override
    public void onXplorerConnectionException(final Exception connectionException) {

        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    }

    /**
     * The sliding refresh panel is locked while a product download runs and unlocked when
     * onProductDownloadComplete arrives, with or without an exception.
     */
    @Override
    public void onProductDownloadStarted() {
        enableSlidingPanelHeightUpdater(false);
    }

    @Override
    public void onProductDownloadStatusUpdate(final ProductDownloadStatus productDownloadStatus) {
    }

    @Override
    public void onProductDownloadComplete(final ProductInfo downloadedProductInfo,
                                          final ProductInfo additionalProductInfo,
                                          final Exception downloadException, final boolean isChartrequest) {
        enableSlidingPanelHeightUpdater(true);
    }
}
