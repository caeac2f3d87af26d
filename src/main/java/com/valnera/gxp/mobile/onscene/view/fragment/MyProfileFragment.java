/*
 * Shows the user profile through UserProfileFragment's view unchanged; onCreateView only delegates
 * to it.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MyProfileFragment extends UserProfileFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
