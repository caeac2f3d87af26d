/*
 * Filters the files list adapter as the user types into a search field. Both the adapter and the
 * edit text must be set through the setters first; until then every callback does nothing. The
 * filter string is read from the stored EditText, not from the callback arguments.
 */
package com.valnera.gxp.mobile.onscene.view.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.valnera.gxp.mobile.onscene.view.listview.FilesListRowAdapter;

public class FilesSearchTextWatcher implements TextWatcher {
    private FilesListRowAdapter mFilesListRowAdapter;
    private EditText mEditText;
    /** Default ctor. */
    public FilesSearchTextWatcher() {
        //do nothing
    }
    @Override
    public void afterTextChanged(final Editable arg0) {
        if (mEditText != null && mFilesListRowAdapter != null) {
            // onTextChanged has already filtered with this text, so a non-empty string is applied
            // a second time here, while an empty one is left to onTextChanged.
            final String str = mEditText.getText().toString();
            if (!str.isEmpty()) {
                mFilesListRowAdapter.updateRowsForSearch(str);
            }
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence cs, final int arg1, final int arg2, final int arg3) {
        // do nothing
    }

    @Override
    public void onTextChanged(final CharSequence cs, final int arg1, final int arg2, final int arg3) {
        if (mEditText != null && mFilesListRowAdapter != null) {
            final String str = mEditText.getText().toString();
            // This runs on every change, including a cleared field, so deleting the last character
            // passes an empty string to the adapter.
            mFilesListRowAdapter.updateRowsForSearch(str);
        }
    }

    /**
     * @param filesListRowAdapter FilesListRowAdapter
     */
    public void setArrayAdapter(final FilesListRowAdapter filesListRowAdapter) {
        mFilesListRowAdapter = filesListRowAdapter;
    }

    /**
     * @param editText EditText
     */
    public void setEditText(final EditText editText) {
        mEditText = editText;
    }
}
