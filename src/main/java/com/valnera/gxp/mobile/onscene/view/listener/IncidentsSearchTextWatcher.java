/*
 * Filters the incidents list as the user types in a search box. Both the adapter and the EditText
 * must be set through the setters first; otherwise each callback does nothing. Both callbacks read
 * the text back from the stored EditText rather than from their own arguments.
 */
package com.valnera.gxp.mobile.onscene.view.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.valnera.gxp.mobile.onscene.view.listview.IncidentsListRowAdapter;

public class IncidentsSearchTextWatcher implements TextWatcher {

    private IncidentsListRowAdapter mIncidentsListRowAdapter;
    private EditText mEditText;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // This runs on every change, including one that empties the box, so clearing the text
        // refilters with an empty string.
        if (mEditText != null && mIncidentsListRowAdapter != null) {

            String text = mEditText.getText().toString();
            mIncidentsListRowAdapter.updateRowsForSearch(text);

        }

    }

    @Override
    public void afterTextChanged(Editable s) {

        if (mEditText != null && mIncidentsListRowAdapter != null) {
            String text = mEditText.getText().toString();
            // The filter is repeated after the edit settles, but skipped for empty text because
            // onTextChanged has already passed the empty string.
            if (!text.isEmpty()) {
                mIncidentsListRowAdapter.updateRowsForSearch(text);
            }
        }

    }

    public void setArrayAdapter(IncidentsListRowAdapter incidentsListRowAdapter) {
        mIncidentsListRowAdapter = incidentsListRowAdapter;
    }

    public void setEditText(EditText editText) {
        mEditText = editText;
    }
}
