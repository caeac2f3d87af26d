package com.valnera.gxp.mobile.coreui.controller.files;

/**
 * Shows the profile of a user.
 */
public interface UserProfileRequester {

    /**
     * Display the profile of a user.
     *
     * @param userUuid the user's unique id
     */
    void displayUserProfileView(String userUuid);
}
