/*
 * Runs one HTTP request on whichever thread calls run(). With an output file, it delegates to
 * DownloadUtils.download and wraps the external callback, so this object's fileSize,
 * downloadedBytes, remainingBytes, percentage and responseCode are updated before each event is
 * passed on. Without a file, it sends a GET through MyHttpClient and keeps the body as text when
 * the status is 200. terminated is set once run() completes normally. getFileSize() can fill
 * fileSize beforehand with a HEAD request, and isSuccessResultCode() checks the last recorded
 * responseCode against the accepted status codes.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.downloader.DownloadUtils;
import com.selsaria.viewerplus.core.networking.MyHttpClient;
import com.selsaria.viewerplus.core.networking.MyHttpRequest;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadRunnable implements Runnable {

    private String url;
    private File fileOut;
    private OnProgressUpdateCallback callback;
    private boolean terminated = false;
    /**
     * Starts as FAILED. The no-file branch of run() never assigns it, so a plain GET still reports
     * FAILED here.
     */
    DownloadResult result = DownloadResult.FAILED;
    protected String responseData = "";
    private int responseCode = 0;

    private Map<String, String> mHeaderParams;
    private Map<String, String> mQueryStringParams;
    /**
     * Status codes accepted by isSuccessResultCode and passed to DownloadUtils.download. It holds
     * only 200 unless a constructor or setSuccessStatusCodes replaces it.
     */
    private int[] successStatusCodes = new int[]{200};

    private String name;

    /**
     * fileSize stays 0 until getFileSize() or onBeforeDownloadStart reports a positive size. The
     * progress fields are written from the downloading thread.
     */
    protected long fileSize = 0;
    protected long downloadedBytes = 0;
    protected long remainingBytes = 0;
    protected int percentage = 0;

    public DownloadRunnable(String runnableName, String url) {
        this(runnableName, url, null, null);
    }

    public DownloadRunnable(String runnableName, String url, File out) {
        this(runnableName, url, out, null);
    }

    public DownloadRunnable(String runnableName, String url, File out, OnProgressUpdateCallback callback) {
        this(runnableName, url, out, callback, null);
    }

    public DownloadRunnable(String runnableName, String url, File out, OnProgressUpdateCallback callback, Map<String, String> headerParams) {
        this(runnableName, url, out, callback, headerParams, new int[]{200});
    }

    /**
     * Every shorter constructor ends here. A null header map is replaced by an empty HashMap, so
     * run() can log it and addHeaderParams can merge into it.
     */
    public DownloadRunnable(String runnableName, String url, File out, OnProgressUpdateCallback callback, Map<String, String> headerParams, int[] successStatusCodes) {
        this.name = runnableName;
        this.url = url;
        this.fileOut = out;
        this.callback = callback;
        this.mHeaderParams = headerParams;
        this.successStatusCodes = successStatusCodes;
        if (this.mHeaderParams == null) {
            mHeaderParams = new HashMap<>();
        }
    }

    @Override
    public void run() {
        if (fileOut != null) {
            // Each event first updates this runnable's fields, then goes to the external callback.
            // That field is read at event time, so a callback set later through setCallback, as
            // the executor does, still receives events.
            result = DownloadUtils.download(url, fileOut, successStatusCodes, new OnProgressUpdateCallback() {
                @Override
                public void onProgressUpdate(int progressPercentage, final long progressSize) {
                    percentage = progressPercentage;
                    downloadedBytes = progressSize;
                    remainingBytes = fileSize - progressSize;
                    // With an unknown size (fileSize 0), progress 4096 gives remainingBytes -4096,
                    // so percentage is forced to 100 from the first update. With fileSize 1000 and
                    // progress 1000 the result is also 100.
                    if (remainingBytes <= 0) {
                        percentage = 100;
                    }
                    if (callback != null) {
                        // Forwards the percentage from the downloader, not the value possibly
                        // forced to 100 above.
                        callback.onProgressUpdate(progressPercentage, progressSize);
                    }
                }

                @Override
                public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                    percentage = 100;
                    if (callback != null) {
                        callback.onDownloadFinish(result, isSuccessResultCode, out);
                    }
                }

                @Override
                public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headersResponse) {
                    // A non-positive announced size leaves fileSize as it was and marks the
                    // download as 100 percent at once.
                    if (fileSize > 0) {
                        DownloadRunnable.this.fileSize = fileSize;
                    } else {
                        percentage = 100;
                    }
                    DownloadRunnable.this.responseCode = responseCode;
                    XRLog.d("Downloading " + url + " responseCode=" + responseCode);
                    XRLog.d("Headers: " + mHeaderParams.toString());
                    if (callback != null) {
                        callback.onBeforeDownloadStart(fileSize, responseCode, headersResponse);
                    }
                }

                @Override
                public boolean isCancelledCallback() {
                    // Without an external callback the download can never be cancelled.
                    return callback != null ? callback.isCancelledCallback() : false;
                }
            }, mHeaderParams);
        } else {
            // No output file: a GET with the header and query parameters. Only status 200 stores
            // the body, and successStatusCodes and responseCode play no part here.
            MyHttpRequest req = MyHttpRequest.getNewInstance(url, MyHttpRequest.MyHttpRequestType.GET);
            req.setHeaderParams(mHeaderParams);
            req.addQueryStringParams(mQueryStringParams);
            MyHttpClient client = new MyHttpClient();
            MyHttpResponse response = client.executeRequest(req);
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                responseData = response.getResponseBodyToString();
            }
        }
        // Marks completion for either branch. The executor polls this flag in
        // checkIfOnlyOneTaskIsRunning.
        terminated = true;
    }

    /**
     * Ritorna il file scaricato dal thread
     */
    public File getDownloadedFile() {
        return fileOut;
    }

    public boolean isTerminated() {
        return terminated;
    }

    protected void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }

    public DownloadResult getResult() {
        return result;
    }

    protected void setResult(DownloadResult result) {
        this.result = result;
    }

    public void setCallback(OnProgressUpdateCallback callback) {
        this.callback = callback;
    }

    public OnProgressUpdateCallback getCallback() {
        return callback;
    }

    /**
     * A positive cached size is returned without any network call. Otherwise a HEAD request with
     * 20-second timeouts and the same headers stores responseCode and Content-Length.
     * HttpURLConnection gives -1 when that header is absent. On an IOException the trace is
     * printed and fileSize keeps its previous value.
     */
    public long getFileSize() {
        if (fileSize > 0) {
            return fileSize;
        }
        try {
            URL url = new URL(this.url);
            XRLog.d("head request: " + url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (mHeaderParams != null) {
                for (String key : mHeaderParams.keySet()) {
                    connection.setRequestProperty(key, mHeaderParams.get(key));
                }
            }
            try {
                connection.connect();
                responseCode = connection.getResponseCode();
                fileSize = connection.getContentLength();
            } finally {
                // The disconnect sits in finally so the connection is released even when reading
                // the response code throws.
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileSize;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getUrl() {
        return url;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void printDownloadStatus() {
        // Megabytes come from dividing by 1024 twice, for example 5242880 bytes prints as 5.00.
        XRLog.i(String.format("Download status of %s\t\t\t - Downloaded %.2fMb\t of\t %.2fMb -\t %d",
                name, downloadedBytes / 1024f / 1024F, fileSize / 1024f / 1024f, percentage));
    }

    public String getName() {
        return name;
    }

    public void setHeaderParams(HashMap<String, String> headerParams) {
        this.mHeaderParams = headerParams;
    }

    public Map<String, String> getHeaderParams() {
        return mHeaderParams;
    }

    /**
     * When no map exists yet, the caller's map itself is adopted, so later merges write into it.
     * Otherwise the entries are merged and duplicate keys take the new value.
     */
    public void addHeaderParams(Map<String, String> headerParams) {
        if (mHeaderParams == null) {
            mHeaderParams = headerParams;
        } else {
            mHeaderParams.putAll(headerParams);
        }
    }

    /**
     * Same merge rule as addHeaderParams, applied to query parameters used only by the no-file
     * GET.
     */
    public void addQueryStringParams(Map<String, String> queryStringParams) {
        if (mQueryStringParams == null) {
            mQueryStringParams = queryStringParams;
        } else {
            mQueryStringParams.putAll(queryStringParams);
        }
    }

    public void setSuccessStatusCodes(int[] successStatusCodes) {
        this.successStatusCodes = successStatusCodes;
    }

    /**
     * Linear scan of the accepted codes, for example codes {200, 206} with responseCode 206 gives
     * true. Before any HEAD or download, responseCode is 0, so the result is false unless 0 is
     * accepted.
     */
    public boolean isSuccessResultCode() {
        boolean success = false;
        for (int i = 0; i < successStatusCodes.length; i++) {
            if (responseCode == successStatusCodes[i]) {
                success = true;
                break;
            }
        }
        return success;
    }

    /**
     * Stays empty unless the no-file GET received status 200.
     */
    public String getResponseData() {
        return responseData;
    }
}
