/*
 * Downloads, deletes or aborts the optional extra files for an inclusive range of issue pages, in
 * the background. Static helpers pack an action, app id, issue id and page range into an intent.
 * onHandleIntent looks up the issue, then hands a download runnable to the referee, asks the
 * referee to abort, or deletes at once. The download runnable sums the byte sizes for the range
 * and fetches pages whose extras are neither recorded nor already on disk; it then unzips and
 * records them, or removes the zips on abort. Progress and final states reach listeners through
 * ExtraPagesDownloadStatusReceiver.
 */
package com.selsaria.viewerplus.core.data.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.ExtraPagesDownloadStatusReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnableExecutor;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suppresses the lint advice to use SparseArray instead of the Integer-keyed HashMaps below.
 */
@SuppressLint("UseSparseArrays")
public class IssueExtrasDownloadService extends IntentService {

    public static final String ACTION_DOWNLOAD = "download";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_ABORT = "abort";

    public static final String EXTRA_DOWNLOAD_ACTION = "extraDownloadAction";

    /**
     * Taken from the application singleton when the service is constructed, so that singleton must
     * already exist.
     */
    private IFileManager mFileManager = VPApplication.getInstance().getFileManager();

    public static void downloadExtrasForPages(Context context, String appId, ICatalogItem issue, int startPagePosition, int endPagePosition) {
        // When offline, no service is started, and listeners get CONNECTION_UNAVAILABLE straight
        // away on the caller's thread.
        if (VPUtilities.isConnectionAvailable()) {
            Intent intent = new Intent(context, IssueExtrasDownloadService.class);
            intent.putExtra("extraStartPagePosition", startPagePosition);
            intent.putExtra("extraEndPagePosition", endPagePosition);
            intent.putExtra("extraIssueId", issue.getId());
            intent.putExtra("extraAppId", appId);
            intent.putExtra(EXTRA_DOWNLOAD_ACTION, ACTION_DOWNLOAD);
            context.startService(intent);
        } else {
            ExtraPagesDownloadStatusReceiver.sendBroadcast(context, appId, issue.getId(), startPagePosition, endPagePosition, ExtraPagesDownloadStatusReceiver.STATE.CONNECTION_UNAVAILABLE);
        }
    }

    /**
     * Aborting needs no connection, so it always starts the service and reaches the referee.
     */
    public static void abortDownloadExtrasForPages(Context context, String appId, ICatalogItem issue, int startPagePosition, int endPagePosition) {
        Intent intent = new Intent(context, IssueExtrasDownloadService.class);
        intent.putExtra("extraStartPagePosition", startPagePosition);
        intent.putExtra("extraEndPagePosition", endPagePosition);
        intent.putExtra("extraIssueId", issue.getId());
        intent.putExtra("extraAppId", appId);
        intent.putExtra(EXTRA_DOWNLOAD_ACTION, ACTION_ABORT);
        context.startService(intent);
    }

    /**
     * Unlike the download helper, this starts the service without checking connectivity.
     */
    public static void deleteDownloadExtrasForPages(Context context, String appId, ICatalogItem issue, int startPagePosition, int endPagePosition) {
        Intent intent = new Intent(context, IssueExtrasDownloadService.class);
        intent.putExtra("extraStartPagePosition", startPagePosition);
        intent.putExtra("extraEndPagePosition", endPagePosition);
        intent.putExtra("extraIssueId", issue.getId());
        intent.putExtra("extraAppId", appId);
        intent.putExtra(EXTRA_DOWNLOAD_ACTION, ACTION_DELETE);
        context.startService(intent);
    }

    /**
     * IntentService handles queued intents one at a time on its worker thread; the name given here
     * labels that thread.
     */
    public IssueExtrasDownloadService() {
        super("IssueExtrasDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent downloadIntent) {

        final Bundle extras = downloadIntent.getExtras();
        final String action = extras.getString(EXTRA_DOWNLOAD_ACTION);
        // These keys must match the strings written by the static helpers.
        final long issueId = extras.getLong("extraIssueId");
        final String appId = extras.getString("extraAppId");
        final int startPage = extras.getInt("extraStartPagePosition");
        final int endPage = extras.getInt("extraEndPagePosition");

        ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        final ICatalogItem issue = catalog.getIssueForId(appId, issueId);

        // An unknown action string is ignored.
        if (action.equals(ACTION_DOWNLOAD)) {
            // The runnable is an inner instance, so its run can reach this service's private
            // download method.
            IssueExtrasDownloadReferee.getInstance().execute(this.new IssueDownloadExtraRunnable(appId, issue, startPage, endPage));
        } else if (action.equals(ACTION_ABORT)) {
            IssueExtrasDownloadReferee.getInstance().abort();
        } else if (action.equals(ACTION_DELETE)) {
            deleteExtras(appId, issue, startPage, endPage);
        }

    }

    private void downloadExtraForPage(final IssueDownloadExtraRunnable runnable, long issueId) {
        DownloadRunnableExecutor downloadRunnableExecutor = new DownloadRunnableExecutor(4);

        List<IPage> mPagesWithoutExtras = VPApplication.getInstance().getIssueManager().getIssue().getPages(runnable.mIssue.getId());

        // Maps page position to byte size for pages that have downloadable extras; pages missing
        // from this map are skipped below.
        Map<Integer, Long> mPages = VPApplication.getInstance().getIssueManager().getIssue().getDownloadableExtraPages(runnable.mIssue.getId());
        SparseArray<IPage> pagesArray = new SparseArray<>();
        for (IPage page : mPagesWithoutExtras) {
            pagesArray.put(page.getPosition(), page);
        }

        // Pages whose extras are already recorded as downloaded; they count toward progress
        // without a new download.
        Map<Integer, List<String>> mDownloadedFiles = VPApplication.getInstance().getIssueManager().getIssue().getDownloadedExtrasFiles(runnable.mIssue.getId());
        // Synchronized because it is filled both in this loop and from the download callbacks that
        // the executor invokes.
        final List<File> zipFiles = Collections.synchronizedList(new ArrayList<File>());
        long totalProgress = 0;
        long downloadedProgress = 0;

        // Example: range 2..4, sizes {2:100, 3:200}, and page 2 already recorded. Page 4 is
        // skipped and page 3 is fetched, so totalProgress ends at 300 and downloadedProgress at
        // 100; the executor starts at about a third.
        for (int _pageNum = runnable.startPage; _pageNum <= runnable.endPage; _pageNum++) {
            if (!mPages.containsKey(_pageNum))
                continue;
            if (!mDownloadedFiles.containsKey(_pageNum)) {
                final DownloadRunnable downloadExtraPageRunnable = VPApplication.getInstance().getWebservice().downloadIssueExtrasPage(runnable.mIssue, _pageNum, new OnProgressUpdateCallback() {
                    @Override
                    public void onProgressUpdate(int progressPercentage, long downloadedSize) {
                    }

                    @Override
                    public void onDownloadFinish(DownloadResult result, boolean success, File downloadedFile) {
                        // Only fully successful downloads, besides zips already on disk, are
                        // collected for unzipping or for cleanup on abort.
                        if (success && result.equals(DownloadResult.SUCCESS)) {
                            zipFiles.add(downloadedFile);
                        }
                    }

                    @Override
                    public void onBeforeDownloadStart(long contentLength,
                                                      int responseCode,
                                                      HashMap<String, String> headers) {

                    }

                    @Override
                    public boolean isCancelledCallback() {
                        // Passes the runnable's aborted flag to the download.
                        return runnable.aborted;
                    }
                });

                // A zip already on disk is not fetched again. It counts as downloaded, and it is
                // still unzipped later, or deleted on abort.
                if (downloadExtraPageRunnable.getDownloadedFile().exists()) {
                    zipFiles.add(downloadExtraPageRunnable.getDownloadedFile());
                    downloadedProgress += mPages.get(_pageNum);
                } else {
                    downloadRunnableExecutor.putDownloadRunnable(downloadExtraPageRunnable, true);
                }
            } else {
                downloadedProgress += mPages.get(_pageNum);
            }
            totalProgress += mPages.get(_pageNum);
        }

        // Seeding both totals makes the executor's percentage include pages that needed no
        // download.
        downloadRunnableExecutor.setTotalLength(totalProgress);
        downloadRunnableExecutor.setDownloadedBytes(downloadedProgress);
        downloadRunnableExecutor.setOnRequiredDownloadWasFailListener(new DownloadRunnableExecutor.OnRequiredDownloadWasFailListener() {
            @Override
            public void onRequiredDownloadWasFail(DownloadRunnable callback) {

            }
        });
        downloadRunnableExecutor.setOnProgressUpdate(new DownloadRunnableExecutor.OnTotalProgressChangedListener() {
            @Override
            public void onProgressChanged(int progressPercentage) {
                // Each percentage change is broadcast with the same range, so listeners can match
                // it to their own request.
                ExtraPagesDownloadStatusReceiver.sendBroadcast(IssueExtrasDownloadService.this, runnable.mAppId, runnable.mIssue.getId(), runnable.startPage, runnable.endPage, progressPercentage);
            }
        });
        downloadRunnableExecutor.setOnDownloadFinishListener(new DownloadRunnableExecutor.OnDownloadFinishListener() {
            @Override
            public void onDownloadFinish(DownloadRunnable downloadRunnable) {

            }
        });

        downloadRunnableExecutor.run();

        // Once run returns, an abort takes priority over success or failure. The range is reported
        // as aborted, and every collected zip is deleted, including any that were already on disk.
        if (runnable.aborted) {
            ExtraPagesDownloadStatusReceiver.sendBroadcast(this, runnable.mAppId, runnable.mIssue.getId(),
                    runnable.startPage, runnable.endPage, ExtraPagesDownloadStatusReceiver.STATE.DOWNLOAD_ABORTED);
            for (File file : zipFiles) {
                if (file.exists()) {
                    file.delete();
                }
            }
        } else if (!downloadRunnableExecutor.isRequiredDownloadFail()) {
            // With no abort and no failed required download, every collected zip is unzipped into
            // the issue's extras directory.
            for (File file : zipFiles) {
                mFileManager.unzip(file, mFileManager.getIssueExtrasDir(runnable.mIssue.getId()), true);
            }

            Map<Integer, List<String>> downloadExtras = new HashMap<>();
            Map<Integer, List<String>> mDownloadableExtras = VPApplication.getInstance().getIssueManager().getIssue().getDownloadableExtrasFiles(runnable.mIssue.getId());
            // Example: range 2..4 with downloadable extras {3:[a,b], 7:[c]} records only
            // {3:[a,b]}.
            for (int page = runnable.startPage; page <= runnable.endPage; page++) {
                Integer currentKey = page;
                if (mDownloadableExtras.containsKey(currentKey)) {
                    downloadExtras.put(currentKey, mDownloadableExtras.get(currentKey));
                }
            }

            VPApplication.getInstance().getIssueManager().getIssue().addDownloadedExtrasFiles(issueId, downloadExtras);
            ExtraPagesDownloadStatusReceiver.sendBroadcast(this, runnable.mAppId, runnable.mIssue.getId(),
                    runnable.startPage, runnable.endPage, ExtraPagesDownloadStatusReceiver.STATE.DOWNLOADED);
        } else {
            // Otherwise a required download failed; nothing is unzipped or recorded, and the
            // collected zips are left in place.
            ExtraPagesDownloadStatusReceiver.sendBroadcast(this, runnable.mAppId, runnable.mIssue.getId(),
                    runnable.startPage, runnable.endPage, ExtraPagesDownloadStatusReceiver.STATE.DOWNLOAD_ERROR);
        }

    }

    /**
     * Selects the same in-range entries of the downloadable-extras map that a successful download
     * records, hands them to the issue for deletion, then broadcasts DELETED.
     */
    private void deleteExtras(String appId, ICatalogItem issue, int startPage, int endPage) {
        Map<Integer, List<String>> deleteExtras = new HashMap<>();
        Map<Integer, List<String>> mDownloadableExtras = VPApplication.getInstance().getIssueManager().getIssue().getDownloadableExtrasFiles(issue.getId());
        for (int page = startPage; page <= endPage; page++) {
            Integer currentKey = page;
            if (mDownloadableExtras.containsKey(currentKey)) {
                deleteExtras.put(currentKey, mDownloadableExtras.get(currentKey));
            }
        }

        long issueId = issue.getId();
        VPApplication.getInstance().getIssueManager().getIssue().deleteDownloadedExtrasFiles(issueId, deleteExtras);
        ExtraPagesDownloadStatusReceiver.sendBroadcast(this, appId, issueId, startPage, endPage, ExtraPagesDownloadStatusReceiver.STATE.DELETED);
    }

    /**
     * Holds one download request; the download callbacks read its aborted flag, and it is checked
     * again once the executor returns.
     */
    public class IssueDownloadExtraRunnable implements Runnable {

        String mAppId;
        ICatalogItem mIssue;
        int startPage;
        int endPage;
        boolean aborted = false;

        public IssueDownloadExtraRunnable(String appId, ICatalogItem issue, int startPage, int endPage) {
            this.mAppId = appId;
            this.mIssue = issue;
            this.startPage = startPage;
            this.endPage = endPage;
        }

        /**
         * Only sets the flag; downloads stop where they poll it through isCancelledCallback, and
         * the result is decided after the executor finishes.
         */
        public void abort() {
            aborted = true;
        }

        public boolean isAborted() {
            return aborted;
        }

        @Override
        public void run() {
            // Runs the whole download sequence with this runnable's range and abort flag.
            downloadExtraForPage(this, mIssue.getId());
        }
    }

}
