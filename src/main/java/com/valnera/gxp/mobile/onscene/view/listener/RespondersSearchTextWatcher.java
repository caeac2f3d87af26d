package com.valnera.gxp.mobile.onscene.view.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.valnera.gxp.mobile.onscene.view.fragment.RespondersFragment;
import com.valnera.gxp.mobile.onscene.view.listview.RespondersListRowAdapter;

/**
 * Updates the Adapter for the ListView for a Responders SlidingPanel by a
 * search.
 *
 */
public class RespondersSearchTextWatcher implements TextWatcher {
    /**
     * EditText view that contains the search input.
     */
    private EditText mEditText;
    /**
     * ArrayAdapter for the ListView for the Responders SlidingPanel - that
     * contains the displayed Responders.
     */
    private RespondersListRowAdapter mRespondersListRowAdapter;
    /**
     * The RespondersFragment on which this TextWatcher has been added.
     */
    private RespondersFragment mRespondersFragment;

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterTextChanged(final Editable editable) {
        // The EditText, adapter and fragment setters must all be called. Null EditText or adapter
        // skips the update, but the fragment is used as soon as both of those are set.
        if (mEditText != null && mRespondersListRowAdapter != null) {
            String searchText = mEditText.getText().toString();
            if (!searchText.isEmpty()) {
                // The adapter returns the number of rows matching the search, and the fragment
                // header is updated with that count.
                int rowCount = mRespondersListRowAdapter
                        .updateRowsForSearch(searchText);
                mRespondersFragment.updateListViewHeader(rowCount);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start,
            final int count, final int after) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start,
            final int before, final int count) {

        // Empty text also reaches the adapter here, so the header count is refreshed after the
        // field is cleared.
        if (mEditText != null && mRespondersListRowAdapter != null) {
            String searchText = mEditText.getText().toString();
            int rowCount = mRespondersListRowAdapter
                    .updateRowsForSearch(searchText);
            mRespondersFragment.updateListViewHeader(rowCount);
        }

    }

    /**
     * Set the ArrayAdpater to use for the ListView for the Responders
     * SlidingPanel.
     *
     * @param arrayAdapter
     *            The ArrayAdpater to use for the ListView for the Responders
     *            SlidingPanel.
     */
    public void setArrayAdapter(final RespondersListRowAdapter arrayAdapter) {
        mRespondersListRowAdapter = arrayAdapter;
    }

    /**
     * Sets the local variable for the EditText view that contains the search
     * input.
     *
     * @param editText
     *            The EditText view that contains the search input.
     */
    public void setEditText(final EditText editText) {
        mEditText = editText;
    }

    /**
     * Sets the local RespondersFragment on which this TextWatcher has been
     * added.
     *
     * @param respondersFragment
     *            The RespondersFragment on which this TextWatcher is added.
     */
    public void setRespondersFragment(
            final RespondersFragment respondersFragment) {
        mRespondersFragment = respondersFragment;
    }

}
