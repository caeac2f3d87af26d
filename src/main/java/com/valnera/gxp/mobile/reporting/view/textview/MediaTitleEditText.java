/*
 * An EditText that registers itself as its own TextWatcher in every constructor. After each edit
 * it sorts the title into one of three cases: it contains a disallowed character, it is blank, or
 * it is valid. It records whether the title is validated and enables or disables the form upload
 * button to match. The button is looked up by id in the hosting activity and cached once found.
 */
package com.valnera.gxp.mobile.reporting.view.textview;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import com.valnera.gxp.mobile.reporting.R;

import java.util.regex.Pattern;

/** Title input that validates its text and enables or disables the form upload button. */
public class MediaTitleEditText extends EditText implements TextWatcher {
	private static final String LOG_TAG = "MediaTitleEditText";
	/**
	 * Stays false until the first edit, so an untouched field reports an unvalidated title.
	 */
	private boolean titleValidated = false;
	private Button mUploadButton;  // dynamically loaded from byId lookup if null
	
	public MediaTitleEditText(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle);
		addTextChangedListener(this);
	}

	public MediaTitleEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addTextChangedListener(this);
	}

	public MediaTitleEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(this);
	}

	public MediaTitleEditText(Context context) {
		super(context);
		addTextChangedListener(this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The disallowed-character check runs first, so " : " takes this branch and keeps the
		// button enabled even though it is blank once trimmed.
		if (containsDisallowedCharacter(s.toString())) {
			titleValidated = false;
			enableFormUploadButton(true); // not validated but button stays enabled
		} else if (s.toString().trim().length() == 0) {
			titleValidated = false;
			enableFormUploadButton(false); // disable button for a blank title
		} else {
			titleValidated = true;
			enableFormUploadButton(true); // valid so enable
		}
	}

	// Don't allow this list of characters in a title: * : ? / \ < > | "
	public static boolean containsDisallowedCharacter(String title) {
		// Returns false for null or empty input without compiling the pattern; blank titles are
		// handled in afterTextChanged.
		if (title == null || title.isEmpty()) {
			return false;
		}
		// The Java literal "\\\\" becomes the regex \\, which matches one backslash. find()
		// searches the whole string, so "a/b" returns true.
		Pattern pattern = Pattern.compile("[*:?/\\\\<>|\"]");
		return pattern.matcher(title).find();
	}
	
	private Button findUploadButton() {
	Button uploadButton = null;
	// Outside an Activity context, no lookup happens and null is returned without any log.
	if (getContext() instanceof Activity) {
		Activity activity = (Activity) getContext();
		uploadButton = (Button) activity.findViewById(R.id.form_upload_button);
			if (uploadButton == null) {
				String errMsg = "Failed to find Button with id R.id.form_upload_button for " + activity.getClass().getSimpleName();
				Log.e(LOG_TAG, errMsg);
			}
		}
	return uploadButton;
	} 
	
	public void enableFormUploadButton(boolean isEnabled) {
		// On first call possibly set button
		if (mUploadButton == null) {
			// The lookup is retried on each call until it succeeds; after that the found button is
			// reused.
			mUploadButton = findUploadButton();
		}
		if (mUploadButton != null) {
			mUploadButton.setEnabled(isEnabled);
		}
	}

	public boolean isTitleValidated() {
		return titleValidated;
	}
}
