package com.valnera.gxp.mobile.onscene.view.listener;

import java.io.File;

/**
 * Callbacks for a file overview download that finished or failed.
 */
public interface FileOverivewDownloadEventListener {
    /**
     * @param filePath String
     * @param isOpenOnDownload boolean
     * @param downloadedFile File
     */
    void onFileOverviewDownloadComplete(final String filePath, final boolean isOpenOnDownload,
                                        final File downloadedFile);
    /**
     * @param messsage String
     */
    void onFileOverviewDownloadError(final String messsage);
}
