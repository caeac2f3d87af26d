package com.valnera.gxp.mobile.onscene.view.listener;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.valnera.gxp.mobile.coreui.view.listview.SubheadersListItem;
import com.valnera.gxp.mobile.onscene.view.listview.ResponderListView;

import java.util.List;

/**
 * Event handles for the details list in the slide up panel.
 *
 */
public class ResponderListOnClickListener implements AdapterView.OnItemClickListener {
    /**
     * The ListView to which the handler applies.
     */
    private ResponderListView mListView;
    /**
     * Name to use with referencing this class when logging.
     */
    private static final String LOG_TAG = ResponderListOnClickListener.class
            .getSimpleName();

    /**
     * Initialises member variables.
     *
     * @param responderListView
     *            The ListView to which the handler applies..
     */
    public ResponderListOnClickListener(
            final ResponderListView responderListView) {
        mListView = responderListView;
    }

    /**
     * Get the SubheadersListItem at a specific position in the local
     * SubheadersListItem.
     *
     * @param position
     *            Number of the SubheadersListItem to return within the
     *            List<SubheadersListItem>.
     *
     * @return The requested SubheadersListItem if found otherwise null
     */
    private SubheadersListItem getListItem(final int position) {

        // The position is shifted down by one for the header row and clamped at 0, so positions 0
        // and 1 both map to item 0.
        int fixedPosition = position - 1;
        if (fixedPosition < 0) {
            fixedPosition = 0;
        }

        SubheadersListItem subheadersListItem = null;
        if (mListView == null) {
            Log.e(LOG_TAG, "ResponderListView not initialized");
        } else {
            List<SubheadersListItem> listItems = mListView.getListItems();
            // A null or empty list and an out-of-range index each return null after logging; only
            // an index within the list is read.
            if (listItems == null || listItems.isEmpty()) {
                Log.e(LOG_TAG, "List<SubheadersListItem> not initialized");
            } else if (fixedPosition < listItems.size()) {
                subheadersListItem = listItems.get(fixedPosition);
                if (subheadersListItem == null) {
                    Log.e(LOG_TAG, "Invalid SubheadersListItem at position  "
                            + fixedPosition);
                }
            } else {
                int size = listItems.size();
                String errorMessage = "Invalid position " + fixedPosition
                        + " for list of " + size + " items";
                Log.e(LOG_TAG, errorMessage);
            }
        }
        return subheadersListItem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int adapterViewPosition, final long rowId) {
        // Ignore headers
        int fixedPosition = adapterViewPosition - 1;
        if (fixedPosition < 0) {
            fixedPosition = 0;
        }
        // responderItemSelected is called only when getListItem returns an item, so null entries
        // and out-of-range clicks end after logging.
        SubheadersListItem subheadersListItem = getListItem(fixedPosition);
        if (subheadersListItem != null) {
            mListView.responderItemSelected(fixedPosition);
        }
    }
}
