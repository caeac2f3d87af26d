package com.valnera.gxp.mobile.onscene.view.listview;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.controller.files.UserProfileRequester;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetLocationsService;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.view.enumeration.SortType;
import com.valnera.gxp.mobile.onscene.view.listener.ResponderTextOnClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A subclass of the ArrayAdapter class that handles the RespondersListRow items
 *   such that we can display the responders in the list view.
 */
public class RespondersListRowAdapter extends ArrayAdapter<RespondersListRow>
{
    private static final String LOG_TAG = RespondersListRowAdapter.class.getSimpleName();

    private Activity mActivity;
    /**
     * Holds the rows removed by the search filter so they can be put back when the search text
     * shrinks or is cleared.
     */
    private List<RespondersListRow> mHiddenRows;
    private EditText mEditTextToClearFocus;
    private SortType mSortType;

    /**
     * Constructor for this class requiring the activity and the array of values.
     *
     * @param context - the Activity we're in
     * @param rows - List of values to add to the list
     */
    public RespondersListRowAdapter(Activity context, List<RespondersListRow> rows)
    {
        // rows is the adapter's backing list, so add, remove and sort on the adapter change it.
        super(context, R.layout.list_row_responders, rows);

        mActivity = context;
        mHiddenRows = new ArrayList<>();
    }

    /**
     * Loops through the given adapter's rows to find those whose responder name
     *  does not contain the provided search string.  These are the rows that will
     *  be hidden in the list view.
     *
     * @param searchString the string of text to search for.  This text is what is
     *                     visible in the search text box.
     * @param adapter the current adapter object.
     * @return The list of rows to be hidden
     */
    private static List<RespondersListRow> findRowsToHide(String searchString, ArrayAdapter<RespondersListRow> adapter) {
        // Matches are collected first and removed afterwards. Removing while iterating by index
        // would shift positions and skip rows.
        List<RespondersListRow> rowsToPerhapsRemove = new ArrayList<>();

        for (int i = 0; i < adapter.getCount(); i++)
        {
            RespondersListRow rlRow = adapter.getItem(i);

            if (rlRow != null) {
                // Rows without a responderId or screen name are never hidden, whatever the search
                // text.
                if (rlRow.responderId != null && rlRow.responderScreenName != null)
                {
                    String checkScreenName = rlRow.responderScreenName.toLowerCase();

                    // The search string must already be lower-case. This is a substring match, so
                    // "ann" matches "Joanne".
                    if (!checkScreenName.contains(searchString)) {
                        rowsToPerhapsRemove.add(rlRow);
                    }
                }
            }
        }

        return rowsToPerhapsRemove;
    }

    /**
     * Loops through the given hiddenRows to find those whose responder name
     *  contains the provided search string.
     *
     * @param searchString the string of text to search for.  This text is what is
     *                     visible in the search text box.
     * @param hiddenRows All the hidden rows
     * @return The list of hidden rows to make visible
     */
    private static List<RespondersListRow> findRowsToUnHide(
            String searchString, List<RespondersListRow> hiddenRows) {
        List<RespondersListRow> rowsToPerhapsAdd = new ArrayList<>();

        // Uses the same filter as findRowsToHide, so a row can only come back if it could have
        // been hidden.
        for (RespondersListRow rlRow : hiddenRows)
        {
            if (rlRow != null) {
                if (rlRow.responderId != null && rlRow.responderScreenName != null)
                {
                    String checkScreenName = rlRow.responderScreenName.toLowerCase();

                    if (checkScreenName.contains(searchString)) {
                        rowsToPerhapsAdd.add(rlRow);
                    }
                }
            }
        }

        return rowsToPerhapsAdd;
    }

    /**
     * Returns the live list, so changes made by callers affect later searches.
     */
    protected List<RespondersListRow> getHiddenRows()
    {
        return mHiddenRows;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Assign the view we are converting to a local variable
        View v = convertView;

        // First check to see if the view is null. If it is, we
        //  need to inflate a new list row from our custom layout.
        if (v == null)
        {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.list_row_responders, null);
        }

        if (v == null)
        {
            // There isn't any point in continuing...
            Log.e(LOG_TAG, "Failed to inflate view with id R.layout.list_row_responders");
        }
        else
        {
            // All three helpers run on every bind because a recycled view still holds the previous
            // row's images, listeners and tags.
            initializeResponderVisibilityButton(position, v);
            initializeResponderDetailButton(position, v);
            initializeTextViews(position, v);
        }

        return v;
    }

    /**
     * Initialize the responder visibility button with the appropriate image and listener (which gets the row item,
     *  updates the geolocated person object, then uses the GetLocationsService to toggle if the person is
     *  displayed).
     *
     * @param position the position of the item in the list view
     * @param v the parent view from the getView method
     */
    @SuppressWarnings("deprecation")
    private void initializeResponderVisibilityButton(final int position, final View v)
    {
        final ImageButton visibilityButton = (ImageButton)v.findViewById(R.id.buttonHideResponder);

        final RespondersListRow row = getItem(position);

        if (row != null)
        {
            // Resets the enabled state, tint and clickability in case a recycled view had them
            // changed.
            visibilityButton.setEnabled(true);
            visibilityButton.setColorFilter(null);
            visibilityButton.setClickable(true);

            // Set the button's image...
            if (row.person.getShowOnMap().equalsIgnoreCase("false"))
            {
                visibilityButton.setActivated(false);
                visibilityButton.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
            }
            else
            {
                visibilityButton.setActivated(true);
                visibilityButton.setImageResource(R.drawable.ic_check_box_black_24dp);
            }

            // Apply an "onClick" listener...
            visibilityButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The row is read again at click time rather than captured at bind time.
                    RespondersListRow rowToUse = getItem(position);
                    GetLocationsService locService = (GetLocationsService)GetLocationsService.getInstance();

                    if (rowToUse != null && locService != null)
                    {
                        // The new state is the inverse of the button's activated flag, which was
                        // set from showOnMap at bind time.
                        boolean beingFollowed = visibilityButton.isActivated();

                        beingFollowed = !beingFollowed;

                        visibilityButton.setActivated(beingFollowed);

                        // Checking the box removes the id from the service's hide set. Unchecking
                        // adds it. The person's showOnMap is kept in step with the button.
                        if (beingFollowed)
                        {
                            rowToUse.person.setShowOnMap("true");
                            visibilityButton.setImageResource(R.drawable.ic_check_box_black_24dp);
                            locService.removePersonIdToHideOnMapDisplay(rowToUse.responderId);
                        }
                        else
                        {
                            rowToUse.person.setShowOnMap("false");
                            visibilityButton.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                            locService.addPersonIdToHideOnMapDisplay(rowToUse.responderId);
                        }
                    }
                }
            });
        }
        else
        {
            // It's no wonder we can't find a row object...  Shouldn't be null...
            String messageToLog = "Failed to find " +
                                  RespondersListRow.class.getSimpleName() +
                                  " for position " +
                                  position;

            Log.e(LOG_TAG, messageToLog);
        }
    }

    /**
     * Simply apply the responder image button that opens the profile view for the selected
     * responder.
     *
     * @param position the list position of this list item
     * @param v the parent view from the getView method
     */
    private void initializeResponderDetailButton(int position, final View v)
    {
        final ImageButton detailsButton = (ImageButton) v.findViewById(R.id.buttonResponderDetails);

        RespondersListRow row = getItem(position);

        if (row != null)
        {
            detailsButton.setImageResource(R.drawable.ic_account_box_black_36dp);

            detailsButton.setEnabled(true);
            detailsButton.setColorFilter(null);

            // Apply an "onClick" listener...
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click does nothing unless the activity implements UserProfileRequester.
                    if(mActivity instanceof UserProfileRequester) {
                        ((UserProfileRequester) mActivity).displayUserProfileView(row.responderId);
                    }
                }
            });
        }
        else
        {
            // It's no wonder we can't find a row object...  Shouldn't be null...
            String messageToLog = "Failed to find " +
                    RespondersListRow.class.getSimpleName() +
                    " for position " +
                    position;

            Log.e(LOG_TAG, messageToLog);
        }
    }

    /**
     * Apply the text to the responder name, location, timestamp text views and set the click
     * listeners.
     *
     * @param position the list position of the item to modify
     * @param v the parent view from the getView method
     */
    private void initializeTextViews(int position, View v)
    {
        // Get the row for the given position.
        RespondersListRow row = getItem(position);

        TextView textView;
        ResponderTextOnClickListener onClickListener;

        // Set the responder name...
        textView = (TextView) v.findViewById(R.id.responderName);

        if (row.responderScreenName != null &&
                row.responderScreenName.length() > 0)
        {
            // We have a ScreenName defined for this responder...
            textView.setText(row.responderScreenName);
        }
        else
        {
            textView.setText(row.responderScreenName);
        }

        // Set the location coordinates text...
        textView = (TextView) v.findViewById(R.id.responderLocation);
        textView.setText(row.responderLocation);

        // Set the responders timestamp...
        textView = (TextView) v.findViewById(R.id.responderTimestamp);
        textView.setText(row.responderTimestamp);

        // One listener instance is shared by the name, location and timestamp views.
        onClickListener = new ResponderTextOnClickListener(mActivity);

        // Apply the listener function...
        textView.setOnClickListener(onClickListener);

        // Set the listener for the responder name TextView...
        textView = (TextView) v.findViewById(R.id.responderName);
        textView.setOnClickListener(onClickListener);

        // Set the listener for the location TextView...
        textView = (TextView) v.findViewById(R.id.responderLocation);
        textView.setOnClickListener(onClickListener);

        // Set the listener for the timestamp TextView...
        textView = (TextView) v.findViewById(R.id.responderTimestamp);
        textView.setOnClickListener(onClickListener);

        // Each of the three text views is tagged with a fresh copy of the row's person.
        GeolocatedPerson gp = row.buildGeolocatedPerson();
        TextView responderNameTextView = (TextView) v.findViewById(R.id.responderName);
        TextView responderLocationTextView = (TextView) v.findViewById(R.id.responderLocation);
        TextView responderTimestampTextView = (TextView) v.findViewById(R.id.responderTimestamp);

        if (gp != null)
        {
            // Set the tag with the geolocated person that we're responding to...
            responderNameTextView.setTag(gp);
            responderLocationTextView.setTag(gp);
            responderTimestampTextView.setTag(gp);
        }
    }

    /**
     * Removes the rows from the underlying adapter.
     *
     * @param list a List of RespondersListRow objects
     */
    private void removeRows(List<RespondersListRow> list)
    {
        if (list != null)
        {
            // ArrayAdapter.remove notifies observers on each call while notify-on-change is on,
            // its default.
            for (RespondersListRow rlRow : list)
            {
                remove(rlRow);
            }
        }
    }

    /**
     * Removes the rows from the underlying adapter.
     *
     * @param set a Set of RespondersListRow objects
     */
    private void removeRows(Set<RespondersListRow> set)
    {
        if (set != null)
        {
            for (RespondersListRow rlRow : set)
            {
                remove(rlRow);
            }
        }
    }

    /**
     * Removes all the rows from the underlying adapter.
     */
    public void removeAllRows()
    {
        // Hidden rows are kept. Call clearHiddenRows as well so a later empty search does not
        // bring them back.
        clear();
    }

    /**
     * Loops through the collection of hidden rows and makes those rows visible in
     *   the list and removes them from the collection of hidden rows.
     */
    private void showAllHiddenRows() {
        Log.d("showing all hidden rows", "called");
        // Restored rows are appended at the end, so callers must sort afterwards.
        addAll(mHiddenRows);
        mHiddenRows.clear();
    }

    /**
     * Sorts the responders list according to the current sort type.
     */
    public void sortResponders() {
        // Before any sort type is set, this only stores NONE and does not sort.
        sortResponders(this.mSortType);
    }

    /**
     * Sorts the responders list according to the given sort type.
     *
     * @param sortType the sortType to use or null to store the sort type for use in subsequent sorts
     */
    public void sortResponders(SortType sortType) {
        // A null type leaves the list order alone. It only sets NONE if no type is stored yet.
        if (sortType == null) {
            if (this.mSortType == null) {
                this.mSortType = SortType.NONE;
            } else {
                // Use the previously specified sort type
            }
        } else {
            this.mSortType = sortType;

            // Perform the sort
            sort(new RespondersListRowComparator(sortType));
            notifyDataSetChanged();
        }
    }

    /**
     * This is the specific method for this concrete implementation that is called
     *   from the text changed listener attached to the search text box.
     *
     * @param searchString - the string of text to search for.  This text is what is
     *                       visible in the search text box.
     */
    public int updateRowsForSearch(String searchString)
    {
        // Hiding rows keeps the current order. Only rows added back need a sort.
        boolean doSort = false;

        if (searchString == null || searchString.isEmpty()) {
            // The search string is empty, which means we are either no longer in search mode
            //  or a backspace has been applied to the search text and it's still displaying
            //  results.
            // If we have no hidden rows, there is no need to modify the list; otherwise, we
            //  must add the hidden rows back in.
            if (!mHiddenRows.isEmpty()) {
                showAllHiddenRows();
                doSort = true;
            } else {
                // Nothing to do
            }
        } else {
            // Lower-cased once here. The find helpers rely on this and lower-case only the screen
            // names.
            String lowerCaseSearchString = searchString.toLowerCase();
            List<RespondersListRow> rowsToHide =
                    findRowsToHide(lowerCaseSearchString, this);

            if (!rowsToHide.isEmpty()) {
                removeRows(rowsToHide);
                mHiddenRows.addAll(rowsToHide);
            } else {
                // There are no rows that contain the search string
            }

            // This runs after hiding, so rows hidden just above do not match and stay hidden. For
            // example, with "Ann" and "Bob", searching "b" hides "Ann" and returns 1. Clearing the
            // search brings "Ann" back, sorts, and returns 2.
            List<RespondersListRow> rowsToUnHide =
                    findRowsToUnHide(lowerCaseSearchString, mHiddenRows);

            if (!rowsToUnHide.isEmpty()) {
                addAll(rowsToUnHide);
                mHiddenRows.removeAll(rowsToUnHide);
                doSort = true;
            } else {
                // There are no previously hidden rows that contain the search string
            }
        }

        if (doSort) {
            sortResponders();
        } else {
            // No sorting is necessary
        }

        // Returns the number of rows still visible after filtering.
        return this.getCount();
    }

    /**
     * Removes hidden row history, making it impossible to subsequently
     *   re-display previously hidden rows
     */
    public void clearHiddenRows() {
        mHiddenRows.clear();
    }

    /**
     * Saves the EditText that will be used to clear focus
     * @param editText The EditText that will be used, or null not to use an EditText
     */
    public void setEditTextToClearFocus(EditText editText) {
        mEditTextToClearFocus = editText;
    }
}
