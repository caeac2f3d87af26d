/*
 * Dialog offering three profile photo actions plus cancel, each shown as a button from its own
 * layout. The option listener is given at construction, and onClick turns the clicked button's id
 * into one of the integer codes and passes it to that listener. Every click closes the dialog.
 */
package com.valnera.gxp.mobile.onscene.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valnera.gxp.mobile.onscene.R;

public class ChooseProfilePhotoDialog extends Dialog implements View.OnClickListener {

    /**
     * Codes passed to onOptionSelected; the listener must compare against these constants, since
     * the dialog sends nothing else.
     */
    public static final int REMOVE_PHOTO = 1;
    public static final int TAKE_PHOTO = 2;
    public static final int CHOOSE_PHOTO = 3;

    private ChangeProfilePhotoOptionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views exist only after setContentView, so the lookups below must come after it; all four
        // buttons share this dialog as their click handler.
        setContentView(R.layout.choose_profile_photo_dialog_menu);

        Button removePhotoButton = (Button) findViewById(R.id.id_remove_current_photo);
        Button takePhotoButton = (Button) findViewById(R.id.id_take_photo);
        Button chooseFromLibrary = (Button) findViewById(R.id.id_choose_from_library);
        Button cancelButton = (Button) findViewById(R.id.id_cancel_change_profile_photo_dialog);

        removePhotoButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        chooseFromLibrary.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * The owner activity is set only when the context is an Activity; for any other context the
     * dialog has no owner activity.
     */
    public ChooseProfilePhotoDialog(Context context, int theme, ChangeProfilePhotoOptionListener optionListener) {
        super(context, theme);

        // Kept without a null check and called directly on the option buttons, so a listener must
        // be supplied for those buttons to work.
        mListener = optionListener;
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    @Override
    public void onClick(View view) {
        // Cancel matches none of the ids, so it fires no callback and only closes the dialog. For
        // the other buttons the listener runs before dismiss.
        if (view != null) {
            if (view.getId() == R.id.id_remove_current_photo) {
                mListener.onOptionSelected(REMOVE_PHOTO);
            } else if (view.getId() == R.id.id_take_photo) {
                mListener.onOptionSelected(TAKE_PHOTO);
            } else if (view.getId() == R.id.id_choose_from_library) {
                mListener.onOptionSelected(CHOOSE_PHOTO);
            }

            dismiss(); // close dialog
        }
    }

    /**
     * Receives exactly one of REMOVE_PHOTO, TAKE_PHOTO or CHOOSE_PHOTO for each option chosen.
     */
    public interface ChangeProfilePhotoOptionListener {
        void onOptionSelected(int option);
    }
}
