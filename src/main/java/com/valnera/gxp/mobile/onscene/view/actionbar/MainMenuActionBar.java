/*
 * Updates the shared action bar to match the screen being shown: the title text, whether the
 * team-name line and reporting icons are visible, and which icon the main menu button shows. The
 * caller passes the current fragment object to updateActionBarForFragment, which picks a branch by
 * runtime type and pushes values into the activity's views through the static ViewHelper setters.
 * The only state is the activity whose views are changed, so these calls must run while that
 * activity's action bar views exist.
 */
package com.valnera.gxp.mobile.onscene.view.actionbar;

import static com.valnera.gxp.mobile.onscene.view.fragment.ViewHelper.setMainMenuIcon;
import static com.valnera.gxp.mobile.onscene.view.fragment.ViewHelper.setMapViewTitle;
import static com.valnera.gxp.mobile.onscene.view.fragment.ViewHelper.setTextViewText;
import static com.valnera.gxp.mobile.onscene.view.fragment.ViewHelper.setViewVisibility;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.valnera.gxp.mobile.coreui.view.fragment.AboutFragment;
import com.valnera.gxp.mobile.coreui.view.fragment.EulaScreenFragment;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.view.fragment.FilesFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.GxpOnSceneAccountFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.IncidentsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.LocationSettingsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.MapSettingsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.MyProfileFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.ProductsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.RespondersFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.ServerManagementFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.TrackingSettingsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.UserProfileFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.valnera.gxp.mobile.reporting.view.fragment.ReportingFormFragment;
import com.valnera.gxp.mobile.reporting.view.fragment.ReportingListFragment;

public class MainMenuActionBar {

    private static final String LOG_TAG = MainMenuActionBar.class.getSimpleName();
    /**
     * Activity whose views the ViewHelper calls look up by id; every branch below reads and
     * changes views through it.
     */
    private Activity mActivity;

    public MainMenuActionBar(Activity activity) {
        mActivity = activity;
    }

    /**
     * Branches are tested in order with instanceof and the first match wins, so a fragment that
     * extends another listed type gets the earlier branch. Null is ignored without any change, and
     * an unlisted type is only logged, leaving the bar exactly as the previous fragment set it.
     */
    public void updateActionBarForFragment(Object fragment) {

        if (fragment != null) {

            // Most branches follow one pattern: a fixed title, team name hidden, reporting icons
            // hidden and the plain menu icon. The ones that differ are commented where they
            // differ.
            if (fragment instanceof AboutFragment) {
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.main_menu_help_about);
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);
                setMainMenuIcon(mActivity, R.id.main_menu_button, R.drawable.ic_menu_white_36dp);

            } else if (fragment instanceof EulaScreenFragment) {
                // No main menu icon is set here, so the button keeps whatever icon the previous
                // fragment left, for example the back arrow after the account screen.
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.app_settings_info_license);
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);

            } else if (fragment instanceof GxpOnSceneAccountFragment) {
                // Account settings shows a back icon instead of the menu icon, which sets it apart
                // from the other settings screens below.
                setMainMenuIcon(mActivity, R.id.main_menu_button, R.drawable.ic_back);
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.title_fragment_gxp_xplorer_account_settings);
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);

            } else if (fragment instanceof ServerManagementFragment) {
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.title_fragment_server_management);
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);
                setMainMenuIcon(mActivity, R.id.main_menu_button, R.drawable.ic_menu_white_36dp);

            } else if (fragment instanceof LocationSettingsFragment) {
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.location_settings_screen_title);
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);
                setMainMenuIcon(mActivity, R.id.main_menu_button, R.drawable.ic_menu_white_36dp);

            } else if (fragment instanceof MapSettingsFragment) {
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.map);
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);
                setMainMenuIcon(mActivity, R.id.main_menu_button, R.drawable.ic_menu_white_36dp);

            } else if (fragment instanceof IncidentsFragment) {
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.main_menu_view_incidents);
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);
                setMainMenuIcon(mActivity, R.id.main_menu_button, R.drawable.ic_menu_white_36dp);

            } else if (fragment instanceof FilesFragment) {
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.main_menu_view_files);
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);
                setMainMenuIcon(mActivity, R.id.main_menu_button, R.drawable.ic_menu_white_36dp);

            } else if (fragment instanceof ProductsFragment) {
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.main_menu_view_products);
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);
                setMainMenuIcon(mActivity, R.id.main_menu_button, R.drawable.ic_menu_white_36dp);

            } else if (fragment instanceof ReportingListFragment) {
                // Reporting list is the only branch that makes the reporting icons visible; every
                // other branch hides them, so moving away from this screen hides them again.
                setMainMenuIcon(mActivity, R.id.main_menu_button, R.drawable.ic_menu_white_36dp);
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.reporting_list_screen_title);
                setViewVisibility(mActivity, R.id.reporting_icons, View.VISIBLE);

            } else if (fragment instanceof ReportingFormFragment) {
                // Like the licence screen, the reporting form leaves the menu icon unchanged and
                // hides the reporting icons.
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.reporting_form_screen_title);
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);

            } else if (fragment instanceof TrackingSettingsFragment) {
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.tracking_settings_screen_title);
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);
                setMainMenuIcon(mActivity, R.id.main_menu_button, R.drawable.ic_menu_white_36dp);

            } else if (fragment instanceof VisualizationFragment) {
                // The map view is the only branch that shows the team-name line. Both titles are
                // first set to the empty string resource so that names from an earlier incident
                // are not left on screen before new ones are set.
                setMapViewTitle(mActivity, R.id.incident_name_title_id, R.id.team_name_title_id,
                        R.string.empty_string, R.string.empty_string); // force empty incident and team names
                setViewVisibility(mActivity, R.id.team_name_title_id, View.VISIBLE);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);
                setMainMenuIcon(mActivity, R.id.main_menu_button, R.drawable.ic_menu_white_36dp);

            } else if (fragment instanceof RespondersFragment) {
                // Responder list swaps the menu icon for a back-to-map icon, marking it as a
                // screen reached from the map.
                setMainMenuIcon(mActivity, R.id.main_menu_button, R.drawable.ic_back_to_map);
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.responder_list_title);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);

            } else if (fragment instanceof MyProfileFragment) {
                // Own profile and another user's profile share the same title string; they differ
                // only in the button icon.
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.user_profile_title);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);
                setMainMenuIcon(mActivity, R.id.main_menu_button, R.drawable.ic_menu_white_36dp);

            } else if (fragment instanceof UserProfileFragment) {
                // Viewing another user's profile shows a back-to-responders icon, matching the
                // responder list that leads to it.
                setMainMenuIcon(mActivity, R.id.main_menu_button, R.drawable.ic_back_to_responders);
                setViewVisibility(mActivity, R.id.team_name_title_id, View.GONE);
                setTextViewText(mActivity, R.id.incident_name_title_id, R.string.user_profile_title);
                setViewVisibility(mActivity, R.id.reporting_icons, View.GONE);

            } else {
                // Unknown types change nothing, so the title and icons stay as they were; the log
                // entry names the class that had no match.
                Log.e(LOG_TAG, "Unknown Fragment type: " + fragment.getClass().getSimpleName());
            }
        }
    } // update main menu bar
}
