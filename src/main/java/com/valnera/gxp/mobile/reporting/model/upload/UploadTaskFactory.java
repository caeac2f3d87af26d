/*
 * Turns a Bundle with keys "URI", "type" and "wktPoint" into an UploadTask. The point and type go
 * to the constructor and the Uri goes through setFileUri; a null bundle yields a task with all
 * three null.
 */
package com.valnera.gxp.mobile.reporting.model.upload;

import android.os.Bundle;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;

public class UploadTaskFactory {

    public static UploadTask build(Bundle bundle) {
        String fileUri = null;
        String uploadType = null;
        String position = null;

        if (bundle != null) {
            fileUri = bundle.getString("URI");
            uploadType = bundle.getString("type");
            position = bundle.getString("wktPoint");
        }

        UploadTask uploadTask = new UploadTask(null, null, null, position, uploadType);
        uploadTask.setFileUri(fileUri);

        return uploadTask;
    }

}
