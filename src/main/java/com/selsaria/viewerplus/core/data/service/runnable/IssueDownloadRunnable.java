/*
 * Specialises DownloadRunnable for one part of an issue download managed by IssueDownloadService.
 * The constructors install a callback that, on every progress event and at the end, persists the
 * executor's total and downloaded byte counts for the issue. That callback also unzips successful
 * downloads, decides whether the issue can be read, and lets the service decide on cancellation. A
 * "ticket" response header seen before the transfer is kept for getTicket().
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class IssueDownloadRunnable extends DownloadRunnable {

    public interface UnzipCallback {
        void unzip(File out);
    }

    /**
     * Called only for a download that finished with SUCCESS.
     */
    private UnzipCallback mUnzipCallback = null;
    /**
     * Set in onDownloadFinish and false until then.
     */
    private boolean canRead = false;
    private String mTicket = null;

    public IssueDownloadRunnable(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable, UnzipCallback unzipCallback, String runnableName, String url, File out) {
        super(runnableName, url, out);
        this.mUnzipCallback = unzipCallback;
        init(serviceInstance, mainRunnable);
    }

    public IssueDownloadRunnable(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable, UnzipCallback unzipCallback, String runnableName, String url, File out, Map<String, String> headerParams) {
        super(runnableName, url, out, null, headerParams);
        this.mUnzipCallback = unzipCallback;
        init(serviceInstance, mainRunnable);
    }

    public IssueDownloadRunnable(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable, UnzipCallback unzipCallback, String runnableName, String url, File out, Map<String, String> headerParams, int[] successStatusCodes) {
        super(runnableName, url, out, null, headerParams, successStatusCodes);
        this.mUnzipCallback = unzipCallback;
        init(serviceInstance, mainRunnable);
    }

    /**
     * Called last by every constructor and replaces any callback set earlier. Once the runnable is
     * registered with putDownloadRunnable, this callback runs after the executor has updated its
     * counters, so the persisted downloadedBytes already includes a file that has just succeeded.
     */
    private void init(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable) {
        this.setCallback(new OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(int percentage, long downloadedBytes) {
                // Persists the executor's batch totals rather than the per-file percentage and
                // byte count passed in.
                serviceInstance.persistIssueDownloadData(
                        mainRunnable.getIssueId(),
                        serviceInstance.getDownloadRunnableExecutor().getTotalLength().get(),
                        serviceInstance.getDownloadRunnableExecutor().getDownloadedBytes());
            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                // Sends the pause notification only when the executor reports exactly one
                // unfinished runnable.
                if (serviceInstance.getDownloadRunnableExecutor().checkIfOnlyOneTaskIsRunning()) {
                    //Mando la notification di "download in pausa" solo se ho un download in corso
                    serviceInstance.sendDownloadPauseNotification(mainRunnable.getAppId(), mainRunnable.getIssue(), false);
                }
                if (result == DownloadResult.SUCCESS) {
                    mUnzipCallback.unzip(out);
                    canRead = true;
                } else {
                    // Readable without a successful transfer only when the code was accepted but
                    // was not 200. For example, with accepted codes {200, 304} a 304 gives true,
                    // while a failed 200 gives false.
                    canRead = isSuccessResultCode && getResponseCode() != 200;
                }
                // The service's check decides. When it passes, the read callback fires before the
                // readable notification is sent.
                if (serviceInstance.canReadCheck(mainRunnable.getCanReadCheckCallback())) {
                    mainRunnable.getCanReadCheckCallback().onCanRead();
                    serviceInstance.sendIssueReadableNotification(mainRunnable.getAppId(), mainRunnable.getIssue(), mainRunnable.isPreview());
                }

                serviceInstance.persistIssueDownloadData(mainRunnable.getIssueId(),
                        serviceInstance.getDownloadRunnableExecutor().getTotalLength().get(),
                        serviceInstance.getDownloadRunnableExecutor().getDownloadedBytes());
            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                // Only a present ticket header replaces the stored value.
                String ticket = headers.get("ticket");
                if (ticket != null) {
                    mTicket = ticket;
                }
            }

            @Override
            public boolean isCancelledCallback() {
                // Cancellation is decided by the service for the whole issue runnable.
                return serviceInstance.checkCanceled(mainRunnable);
            }
        });

    }

    public boolean getCanRead() {
        return canRead;
    }

    public String getTicket() {
        return mTicket;
    }
}
