package com.valnera.gxp.mobile.reporting.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.reporting.R;
import com.valnera.gxp.mobile.reporting.model.media.ThumbnailHelper;
import com.valnera.gxp.mobile.reporting.view.textview.GeotagTextView;
import com.valnera.gxp.mobile.reporting.view.textview.MediaTitleEditText;

/**
 * A Fragment that shows a Reporting form. A UploadTask must be set in order to function properly.
 */
public class ReportingFormFragment extends Fragment
{

    /**
     * Information about the media shown in the form.
     */
    private static Bundle mMediaInformation;

    /**
     * UploadTask to show on this form.
     */
    private static UploadTask mUploadTask = null;

    /**
     * Root view.
     */
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root is kept because the later lifecycle methods look up the form fields through it.
        mRootView = inflater.inflate(R.layout.fragment_reporting_form, container, false);
        return mRootView;
    }

    @Override
    public void onPause()
    {
        // onResume refills the fields from the upload task. Without the save in onPause, edits
        // would be lost when the form is shown again.
        super.onPause();

        // must do this!
        saveTextValues();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each step does nothing until its static data has been set. Both fields are static, so a
        // value set on one instance is seen by every instance.
        showThumbnail();
        showTextValues();
    }

    /**
     * Modify data associated with this fragment.
     */
    private void saveTextValues()
    {
        if (mUploadTask != null)
        {
            // save title (only save when validated!)
            MediaTitleEditText titleEditText =
                (MediaTitleEditText) mRootView.findViewById(R.id.upload_title);
            // The title field's text is stored as the task identifier, and only once the field
            // reports it validated. Otherwise the previous identifier is kept.
            if (titleEditText != null && titleEditText.isTitleValidated())
            {
                mUploadTask.setIdentifier(titleEditText.getText().toString());
            }

            // save description
            EditText description = (EditText) mRootView.findViewById(R.id.upload_description);
            if (description != null)
            {
                mUploadTask.setDescription(description.getText().toString());
            }

        }
    }

    /**
     * Set the media information to show in the form.
     * 
     * @param mediaInformation
     *            the media information
     */
    public void setMediaInformation(Bundle mediaInformation)
    {
        // Stored statically, so this replaces the media shown by every instance of the form.
        mMediaInformation = mediaInformation;
    }

    /**
     * Set the upload task to show in the form.
     * 
     * @param uploadTask
     *            the upload task
     */
    public void setUploadTask(UploadTask uploadTask)
    {
        mUploadTask = uploadTask;
    }

    /**
     * Provide text values to the form.
     */
    private void showTextValues()
    {
        // The layout must contain upload_title and upload_description; both are used here without
        // null checks.
        if (mUploadTask != null)
        {
            // set title
            MediaTitleEditText mediaTitleEditText =
                (MediaTitleEditText) mRootView.findViewById(R.id.upload_title);
            mediaTitleEditText.setText(mUploadTask.getIdentifier());

            // set description
            EditText description = (EditText) mRootView.findViewById(R.id.upload_description);
            description.setText(mUploadTask.getDescription());

            // set the location
            GeotagTextView.showGeotagAvailability(mRootView, mMediaInformation, mUploadTask);
        }
    }

    /**
     * Provide image thumbnail to the form.
     */
    private void showThumbnail()
    {
        // Without media information, no thumbnail is shown.
        if (mMediaInformation != null)
        {
            ThumbnailHelper.showThumbnailInImageView(mRootView, mMediaInformation);
        }
    }

}
