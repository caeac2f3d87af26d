/*
 * Shows the splash screen layout in a framework android.app.Fragment; the view is only inflated
 * and holds no state or logic.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnera.gxp.mobile.onscene.R;

public class SplashScreenFragment extends Fragment
{
    public SplashScreenFragment()
    {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_splash_screen, container, false);
    }
}
