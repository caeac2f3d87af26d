/*
 * Handles taps on incident rows. The tapped view's tag must carry an IncidentInfo, which is
 * recorded as the selected incident and then forwarded to the hosting activity for the map.
 * onClick hides the keyboard, runs the selection and then clears focus from an optional EditText
 * set through setEditTextToClearFocus. Selection flags the tile overlay manager, stores the
 * incident in the incidents manager, and turns incident footprints on in user preferences when
 * they are off. Last, it calls the activity if that activity implements IncidentSelectionListener
 * and is not finishing.
 */
package com.valnera.gxp.mobile.onscene.view.listener;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneFragmentHelper;
import com.valnera.gxp.mobile.onscene.controller.localfiles.IncidentSelectionListener;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.dataaccess.incidents.IncidentsInfoManager;

public class IncidentTextOnClickListener implements View.OnClickListener {

    private final static String LOG_TAG = IncidentTextOnClickListener.class.getSimpleName();

    private Activity mActivity;
    private EditText mEditTextToClearFocus;

    public IncidentTextOnClickListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {

        Object tag = v.getTag();
        // Tags that are not an IncidentInfo are only logged: the keyboard stays up and nothing is
        // selected, but focus is still cleared below.
        if (tag instanceof IncidentInfo) {
            OnSceneActivityHelper.hideSoftKeyboard(mActivity);
            onIncidentSelected((IncidentInfo) tag);
        } else {
            String errorMessage = tag.getClass().getSimpleName() + " is not an " + IncidentInfo.class.getSimpleName();
            Log.e(LOG_TAG, errorMessage);
        }

        // Focus is cleared after either branch, but only when an EditText has been supplied.
        if (mEditTextToClearFocus != null) {
            mEditTextToClearFocus.clearFocus();
        }

    }

    private void onIncidentSelected(IncidentInfo selectedIncident) {

        IncidentsInfoManager incidentsInfoManager = IncidentsInfoManager.getInstance(mActivity.getApplicationContext());

        TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance();
        // Each singleton is null-checked separately, so a missing tile overlay manager does not
        // stop the incident from being stored, and vice versa.
        if (tileOverlayManager != null) {
            tileOverlayManager.setIncidentSelected(true);
        }

        if (incidentsInfoManager != null) {
            incidentsInfoManager.setSelectedIncident(selectedIncident);
        }

        // The map notification comes last, after the selection is already stored in the incidents
        // manager.
        onIncidentSelectedForMap(selectedIncident);

    }

    public void onIncidentSelectedForMap(IncidentInfo selectedIncident) {

        // clicking incident at any point in the app, enables the map footprints
        boolean incidentFootprintsVisible = OnSceneUserPreferences.getInstance(mActivity.getApplicationContext()).getIncidentsFootprintsVisible();
        // The toggle runs only when footprints are currently hidden, so a tap turns them on but
        // never off.
        if (!incidentFootprintsVisible) {
            OnSceneFragmentHelper.toggleIncidentFootprints(mActivity.getApplicationContext());
        }

        // The activity is told about the selection only when it exists, is not finishing and
        // implements IncidentSelectionListener; every other case just logs.
        if (mActivity == null) {
            Log.e(LOG_TAG, "Activity is null");
        } else if (mActivity.isFinishing()) {
            Log.e(LOG_TAG, mActivity.getClass().getSimpleName() + " is finishing");
        } else if (mActivity instanceof IncidentSelectionListener) {
            ((IncidentSelectionListener) mActivity).onIncidentSelectedForMap(selectedIncident);
        } else {
            Log.e(LOG_TAG, "Unexpected Activity type: " + mActivity.getClass().getSimpleName());
        }

    }

    /**
     * Optional: pass the EditText that should lose focus after each tap.
     */
    public void setEditTextToClearFocus(EditText editText) {
        mEditTextToClearFocus = editText;
    }


}
