package com.valnera.gxp.mobile.onscene.view.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.valnera.gxp.mobile.onscene.view.listview.ProductsListRowAdapter;

/**
 * Updates the Adapter for the ListView for a Products SlidingPanel by a search.
 *
 */
public class ProductsSearchTextWatcher implements TextWatcher {
    /**
     * EditText view that contains the search input.
     */
    private EditText mEditText;
    /**
     * ArrayAdapter for the ListView for the Products SlidingPanel - that
     * contains the displayed products.
     */
    private ProductsListRowAdapter mProductsListRowAdapter;

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterTextChanged(final Editable editable) {
        // Both setters must have been called first; until then, text changes are ignored.
        if (mEditText != null && mProductsListRowAdapter != null) {
            String searchText = mEditText.getText().toString();
            // Empty text is skipped here. onTextChanged has already sent the same text, empty
            // included, to the adapter, so clearing the field still refilters the list.
            if (!searchText.isEmpty()) {
                mProductsListRowAdapter.updateRowsForSearch(searchText);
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
        // Runs on every edit, including clearing the field. This is the only place an empty search
        // string reaches the adapter.
        if (mEditText != null && mProductsListRowAdapter != null) {
            String searchText = mEditText.getText().toString();
            mProductsListRowAdapter.updateRowsForSearch(searchText);
        }
    }

    /**
     * Set the ArrayAdpater to use for the ListView for the Products
     * SlidingPanel.
     *
     * @param arrayAdapter
     *            The ArrayAdpater to use for the ListView for the Products
     *            SlidingPanel.
     */
    public void setArrayAdapter(final ProductsListRowAdapter arrayAdapter) {
        mProductsListRowAdapter = arrayAdapter;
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
}
