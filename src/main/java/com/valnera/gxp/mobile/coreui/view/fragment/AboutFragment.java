package com.valnera.gxp.mobile.coreui.view.fragment;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The About screen.
 */
public class AboutFragment extends Fragment {
    /**
     * Used as the tag for errors logged while reading package info.
     */
    private static String LOG_TAG = AboutFragment.class.getSimpleName();

    private static final String COPYRIGHT_START_YEAR = "2012";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        ((TextView) rootView.findViewById(R.id.about_build_version_value)).setText(getBuildVersion());
        ((TextView) rootView.findViewById(R.id.about_build_date_value)).setText(getBuildDate());
        ((TextView) rootView.findViewById(R.id.about_copyright_year_value)).setText(COPYRIGHT_START_YEAR + "-"
                + getYear());

        return rootView;
    }

    /**
     * Returns the date the app was built.
     * 
     * @return the build date, or an empty string if it cannot be fetched
     */
    private String getBuildDate() {
        // Stays empty if the activity or its package info cannot be read.
        String buildDate = "";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
            // Throws if the package cannot be found, which skips the formatting and leaves the
            // date empty.
            getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), 0);

            // build timestamp
            buildDate = sdf.format(new Date(1632530351168L));
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }

        return buildDate;
    }

    /**
     * Uses the same fixed timestamp, so the range ends at the build year, not the current year.
     */
    private String getYear() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");

        // build timestamp
        return sdf.format(new Date(1632530351168L));
    }

    /**
     * getBuildVersion This method has a try catch block because we don't want
     * the app to throw an exception for being unable to fetch a build number.
     * 
     * @return String returns the app's build version
     */
    private String getBuildVersion() {
        // Stays empty if the package lookup fails or the fragment has no activity.
        String buildVersion = "";

        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            buildVersion = packageInfo.versionName;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }

        return buildVersion;
    }
}
