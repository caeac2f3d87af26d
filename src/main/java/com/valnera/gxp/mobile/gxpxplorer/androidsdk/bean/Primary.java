package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One primary file of an HLS manifest response, filled by Gson.
 */
public class Primary {

    /**
     * Gson fills these from the "fileUri" and "relativePath" keys. A missing key leaves the field
     * null.
     */
    @SerializedName("fileUri")
    @Expose
    private String fileUri;

    @SerializedName("relativePath")
    @Expose
    private String relativePath;

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

}
