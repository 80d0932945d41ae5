/*
 * Lets a single file download report its size, response code and headers, its progress as a
 * percentage and a byte count, and its final DownloadResult with the output file.
 * isCancelledCallback lets the download ask whether to stop.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

import java.io.File;
import java.util.HashMap;

/**
 * Progress and end of one file download (see DownloadUtils.download).
 */
public interface OnProgressUpdateCallback {

    void onProgressUpdate(int progressPercentage, long progressSize);

    void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out);

    void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headersResponse);

    boolean isCancelledCallback();
}
