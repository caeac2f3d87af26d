/*
 * Callback for a user image request, receiving the image, a success flag and any exception.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserImage;

public interface GXPXplorerUserImageEventListener {
  void onUserImageReceived(UserImage userImage, boolean isSuccess, Exception exception);
}
