/*
 * Turns issue requests (download, cancel, delete and preview) into intents, and runs them through
 * a shared referee singleton. The static helpers build intents that carry an action, an issue id
 * and an app id, and onHandleIntent sends each one to a handler on the service worker thread.
 * Download and preview requests wrap a fresh per-download service instance in an IssueRunnable
 * that the referee queues. When the runnable runs, it builds either a full executor or a
 * pages-only progressive executor, attaches a ticket header, runs it, and maps the outcome to
 * status, catalog flags, broadcasts and tracker events. The ticket, CDN codes, executor, failure
 * flag and page byte counts all live on that per-download instance; requiredDownloadWasFail must
 * be created before the executor runs, because checkCanceled reads it.
 */
package com.selsaria.viewerplus.core.data.service;

import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.enums.IssueAction;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadStatus;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnableExecutor;
import com.selsaria.viewerplus.core.data.service.runnable.IssueDownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.service.runnable.ProgressiveDownloadRunnable;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class IssueDownloadService extends IntentService
{
    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread; it also
     * appears in the creation and destruction logs.
     */
    final static protected String SERVICE_NAME = "IssueDownloadService";

    /**
     * Whether the extras download is enabled, read from the configuration.
     */
    private static final boolean extrasEnabled = VPApplication.getInstance().getVPConfiguration().areExtrasEnabled();

    /**
     * Extra keys shared by the static intent builders and the handlers. The action holds a
     * Serializable IssueAction, the issue id a long and the app id a String.
     */
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_APP_ID = "appId";

    /**
     * Set only by sendIssueReadableNotification. Once it is true, an INTERRUPTED result no longer
     * records a CANCEL tracker event, so an issue already reported readable is not also tracked as
     * cancelled.
     */
    protected boolean mCanReadIssueNotificationSent = false;
    
    /**
     * Ticket header value. It comes from the getTicket response headers, from a progressive
     * runnable's onBeforeDownloadStart, or from a finished IssueDownloadRunnable. It is copied
     * into every runnable's header params before the executor runs.
     */
    protected String mTicket;
    
    /**
     * Compared with the issue's magazine id in IssueRunnable.run. It matters only for previews
     * whose state is not INCOMPLETE, READABLE or DOWNLOADED: a match takes the full downloadIssue
     * path.
     */
    protected String mPreviewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();
    
    /**
     * Read by downloadIssueBuild to choose between a zipped pages runnable and a
     * ProgressiveDownloadRunnable. Each handler refreshes it from VPConfiguration, and
     * newDownloadInstance copies it onto the new instance.
     */
    protected boolean isProgressiveDownloadEnabled = false;

    /**
     * Map of CDN codes parsed from the web service JSON and handed to every runnable builder. A
     * null response or a parse error leaves the previous value, which is null on a fresh instance.
     */
    private HashMap<String, String> mCdnCodes;

    /**
     * Last percentage broadcast by this instance. It starts at 0, so a leading 0 is not broadcast.
     * For example, the sequence 0, 5, 5, 12 sends only 5 and 12.
     */
    private long lastProgress = 0;

    /**
     * Executor for the current download, assigned by downloadIssue or progressiveDownloadIssue.
     * canReadCheck iterates it, and IssueRunnable.getCurrentProgressPercentage returns 0 while it
     * is still null.
     */
    private DownloadRunnableExecutor mDownloadIssueExecutor;
    
    /**
     * True only on instances created by handlePreview. It is forwarded with every broadcast so
     * receivers can tell preview downloads from base downloads.
     */
    private boolean downloadingPreview = false;

    /**
     * Set when a required download fails
     */
    protected AtomicBoolean requiredDownloadWasFail;

    /**
     * Page archive size and bytes received. onBeforeDownloadStart fills the size and progress
     * callbacks fill the byte count. Both are written with every persistIssueDownloadData call,
     * restored from IssueData on resume, and zeroed before a delete.
     */
    protected long pagesLength = 0;
    protected long pagesDownloadedBytes = 0;
    /**
     * Jackson mapper used only to parse the CDN codes JSON into a String map.
     */
    private ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Android creates services through this no-argument constructor, and newDownloadInstance also
     * uses it to build per-download instances.
     */
    public IssueDownloadService() {
        super(SERVICE_NAME);
        XRLog.d( "create "+SERVICE_NAME+" service: "+this);
    }

    @Override
    public void onDestroy() {
        XRLog.d( "stop service "+SERVICE_NAME+" service: "+this);
        super.onDestroy();
    }

    /**
     * Sends a download request only when a connection is available; otherwise it shows a toast and
     * nothing is queued. A START tracker event is recorded only when the context can report its
     * app section.
     */
    public static void downloadIssue(final Context context, final String appId, final ICatalogItem item) {

        if (VPUtilities.isConnectionAvailable()) {
            Intent i = new Intent(context, IssueDownloadService.class);
            i.putExtra(EXTRA_ACTION, IssueAction.ISSUE_DOWNLOAD);
            i.putExtra(EXTRA_ISSUE_ID, item.getId());
            i.putExtra(EXTRA_APP_ID, appId);

            // The tracker needs the section name, which only contexts implementing
            // VPTrackerSectionInterface provide. Other contexts log a warning and skip tracking,
            // but the download still starts.
            if(context instanceof VPTrackerSectionInterface) {
                VPTrackerSectionInterface obj = (VPTrackerSectionInterface) context;
                VPAppSection appSection = obj.getSectionName();
                XRLog.d("context is instanceof VPTrackerSectionInterface: %s", context.getClass().getSimpleName());

                VPApplication
                        .getInstance()
                        .getVPTracker2()
                        .trackIssueBaseDownload(appSection,item,null, VPTrackerInterface2.EventState.START);

            } else {
                XRLog.w("context is not instanceof VPTrackerSectionInterface: %s. Cannot Track IssueBaseDownload", context.getClass().getSimpleName());
            }

            // IntentService queues the intent and hands it to onHandleIntent on its worker thread,
            // so this call returns at once.
            context.startService(i);
        } else {
            VPToastUtils.showToast(R.string.connection_not_available);
        }
    }

    /**
     * Asks for confirmation first. The cancel intent is built and sent only from the positive
     * button; the negative button just dismisses the dialog.
     */
    public static void cancelDownloadIssue(final Context context, final String appId, final ICatalogItem item) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(context, IssueDownloadService.class);
                i.putExtra(EXTRA_ACTION, IssueAction.ISSUE_DOWNLOAD_CANCEL);
                i.putExtra(EXTRA_ISSUE_ID, item.getId());
                i.putExtra(EXTRA_APP_ID, appId);

                context.startService(i);
            }
        });

        alert.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.setCancelable(true);

        // The label is wrapped in double quotes before formatting. A label Spring therefore
        // appears in the message as "Spring".
        String issueLabel = "\"" + item.getLabel() + "\"";

        String alertMessage = String.format(context.getString(R.string.interrupt_downloading_issue_msg), issueLabel);
        alert.setMessage(alertMessage);
        alert.show();
    }

    /**
     * Sends the same cancel intent as the dialog path but at once, with no confirmation and no
     * connectivity check.
     */
    public static void cancelDownloadIssueWithoutDialog(final Context context, final String appId, final ICatalogItem item) {
        Intent i = new Intent(context, IssueDownloadService.class);
        i.putExtra(EXTRA_ACTION, IssueAction.ISSUE_DOWNLOAD_CANCEL);
        i.putExtra(EXTRA_ISSUE_ID, item.getId());
        i.putExtra(EXTRA_APP_ID, appId);

        context.startService(i);
    }

    /**
     * Preview requests need a connection like full downloads, but no tracker event is recorded for
     * them here.
     */
    public static void downloadIssuePreview(final Context context, final String appId, final ICatalogItem item) {

        if (VPUtilities.isConnectionAvailable()) {
            Intent i = new Intent(context, IssueDownloadService.class);
            i.putExtra(EXTRA_ACTION, IssueAction.ISSUE_DOWNLOAD_PREVIEW);
            i.putExtra(EXTRA_APP_ID, appId);
            i.putExtra(EXTRA_ISSUE_ID, item.getId());

            context.startService(i);
        } else {
            VPToastUtils.showToast(R.string.connection_not_available);
        }

    }

    /**
     * Deletion needs no connection. The intent is sent before the optional deletion tracking.
     */
    public static void deleteIssue(final Context context, final String appId, final ICatalogItem item) {
        Intent i = new Intent(context, IssueDownloadService.class);
        i.putExtra(EXTRA_ACTION, IssueAction.ISSUE_DELETE);
        i.putExtra(EXTRA_ISSUE_ID, item.getId());
        i.putExtra(EXTRA_APP_ID, appId);
        context.startService(i);

        if(context instanceof VPTrackerSectionInterface) {
            VPTrackerSectionInterface obj = (VPTrackerSectionInterface) context;
            VPAppSection appSection = obj.getSectionName();
            XRLog.d("context is instanceof VPTrackerSectionInterface: %s", context.getClass().getSimpleName());

            VPApplication
                    .getInstance()
                    .getVPTracker2()
                    .trackIssueDeletion(appSection, item);
        }
    }

    public DownloadRunnableExecutor getDownloadRunnableExecutor() {
        return mDownloadIssueExecutor;
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Actions other than the four
     * handled cases do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        IssueAction action = (IssueAction) intent.getExtras().getSerializable(EXTRA_ACTION);

        switch (action) {
        case ISSUE_DOWNLOAD:
            handleDownload(intent);
            break;
        case ISSUE_DOWNLOAD_CANCEL:
            handleDownloadCancel(intent);
            break;
        case ISSUE_DELETE:
            handleDelete(intent);
            break;
        case ISSUE_DOWNLOAD_PREVIEW:
            handlePreview(intent);
            break;
        }

    }

    /**
     * Handle issue download base request.
     *
     * @param i
     *            the downloaded intent
     */
    private void handleDownload(Intent i) {

        // Refreshed before newDownloadInstance, which copies this value onto the per-download
        // instance.
        isProgressiveDownloadEnabled = VPConfiguration.getInstance().isProgressiveDownloadEnabled();

        Bundle extras = i.getExtras();
        final long issueId = extras.getLong(EXTRA_ISSUE_ID);
        final String appId = extras.getString(EXTRA_APP_ID);

        XRLog.d("Launching download - issueId:" + issueId + " appId:" + appId);

        final ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        final ICatalogItem issue = catalog.getIssueForId(appId, issueId);

        // IssueRunnable is an inner class, so qualifying it with the fresh instance binds its run,
        // cancel checks and callbacks to that instance's fields rather than to this dispatching
        // one.
        IssueRunnable issueRunnable = newDownloadInstance().new IssueRunnable(appId, catalog, issue, false);

        // LAUCH THE DOWNLOAD TASK
        final IssueDownloadReferee.RefereeResponse response = IssueDownloadReferee.getInstance().runIssueDownloadTask(issueId, issueRunnable);
        // Notifications here come from the dispatching instance, whose preview flag is false.
        // ALREADY_RUNNING and FULL_QUEUE only broadcast a result with the system notification
        // hidden. SUCCESS broadcasts a pause and marks the issue DOWNLOADING until the runnable
        // actually starts.
        switch (response) {
        case ALREADY_RUNNING:
            sendDownloadResultNotification(appId, issue, IssueDownloadResult.ALREADY_RUNNING, true, false);
            break;
        case SUCCESS:
            sendDownloadPauseNotification(appId, issue, true);
            updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
            break;
        case FULL_QUEUE:
            sendDownloadResultNotification(appId, issue, IssueDownloadResult.FULL_QUEUE, true, false);
            break;
        }
    }

    /**
     * Handle issue download cancel request.
     *
     * @param i
     *            the canceled intent
     */
    private void handleDownloadCancel(Intent i) {
        XRLog.d("POPOP handleDownloadCancel");
        isProgressiveDownloadEnabled = VPConfiguration.getInstance().isProgressiveDownloadEnabled();

        Bundle extras = i.getExtras();
        final long issueId = extras.getLong(EXTRA_ISSUE_ID);
        final String appId = extras.getString(EXTRA_APP_ID);

        XRLog.d("POPOP Cancel download - issueId:" + issueId + " appId:" + appId);

        final ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        final ICatalogItem issue = catalog.getIssueForId(appId, issueId);

        // Only REMOVED_FROM_QUEUE is reported here, because that runnable never ran and nothing
        // else would reset its status. For CANCELED, the running download reaches its own cancel
        // branch and reports the outcome itself.
        final IssueDownloadReferee.RefereeResponse response = IssueDownloadReferee.getInstance().cancelIssueDownloadTask(issueId);
        switch (response) {
        case REMOVED_FROM_QUEUE:
            updateIssueDownloadStatus(issueId, IssueDownloadStatus.NOT_DOWNLOADED);
            sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, true, false);
            XRLog.d("POPOP handleDownloadCancel() removed from queue: " + issueId);
            break;
        case CANCELED:
            // do nothing. must wait for next runnable on queue
            XRLog.d("POPOP handleDownloadCancel() canceled download: " + issueId);
            break;
        case ALREADY_CANCELED:
            // do nothing. must wait for next runnable on queue.
            // runnable will be canceled when starting thus no
            // need to update downloadstatus
            XRLog.d("POPOP handleDownloadCancel() already canceled: " + issueId);
            break;
        }
    }

    /**
     * Handle issue delete request.
     *
     * @param i
     *            the delete intent
     */
    private void handleDelete(Intent i) {
        isProgressiveDownloadEnabled = VPConfiguration.getInstance().isProgressiveDownloadEnabled();

        Bundle extras = i.getExtras();
        final long issueId = extras.getLong(EXTRA_ISSUE_ID);
        final String appId = extras.getString(EXTRA_APP_ID);

        XRLog.d("Cancel download - issueId:" + issueId + " appId:" + appId);

        final ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        final ICatalogItem issue = catalog.getIssueForId(appId, issueId);

        // Never updated, so the data persisted after deletion records a total length of 0.
        final AtomicLong totalLength = new AtomicLong(0l);


        // Zeroed so that persistIssueDownloadData, which reads these fields, writes all four byte
        // counts as 0 after the files are removed.
        pagesLength = 0;
        pagesDownloadedBytes = 0;

        // onPreExecute marks the issue DELETING and broadcasts a pause before any files go.
        // doInBackground deletes them on a pool thread. onPostExecute writes zero byte counts,
        // sets NOT_DOWNLOADED and broadcasts DELETED with the system notification shown.
        // handleDelete returns before the deletion finishes.
        AsyncTask<Void, Void, Void> deleteTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DELETING);
                sendDownloadPauseNotification(appId, issue, true);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                VPApplication.getInstance().getFileManager().deleteIssue(issue.getId());
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                persistIssueDownloadData(issue.getId(), totalLength.get(), 0);
                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                sendDownloadResultNotification(appId, issue, IssueDownloadResult.DELETED, false, false);
            }
        };

        // run the deletion on the shared thread pool executor
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void handlePreview(Intent i) {
        isProgressiveDownloadEnabled = VPConfiguration.getInstance().isProgressiveDownloadEnabled();
        Bundle extras = i.getExtras();
        final long issueId = extras.getLong(EXTRA_ISSUE_ID);
        final String appId = extras.getString(EXTRA_APP_ID);
        // Broadcasts from this download's service instance carry this flag as the preview marker.
        IssueDownloadService download = newDownloadInstance();
        // Only this instance gets the flag; the dispatching instance stays non-preview.
        download.downloadingPreview = true;

        XRLog.d("Launching download - issueId:" + issueId + " appId:" + appId);

        final ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        final ICatalogItem issue = catalog.getIssueForId(appId, issueId);

        // LAUCH THE DOWNLOAD TASK
        IssueRunnable issueRunnable = download.new IssueRunnable(appId, catalog, issue, true);

        // The referee response is ignored. Unlike handleDownload, no status update or notification
        // follows a full queue or an already running task.
        IssueDownloadReferee.getInstance().runIssueDownloadTask(issueId, issueRunnable);
    }

    /**
     * The download state (executor, ticket, fail and readable flags, byte counts) is kept in the
     * service object, and the referee runs a base and a progressive download at once: each
     * download gets a service instance of its own, with the progressive setting read for the
     * request.
     */
    private IssueDownloadService newDownloadInstance() {
        // The instance is not started by Android, so it would have no Context. Attaching the
        // application context gives its Context calls something to work on.
        IssueDownloadService download = new IssueDownloadService();
        download.attachBaseContext(getApplicationContext());
        download.isProgressiveDownloadEnabled = isProgressiveDownloadEnabled;
        return download;
    }

    public void sendDownloadProgressUpdateNotification(String appId, ICatalogItem issue, int percentage, boolean hideSystemNotification) {
        // Only a changed percentage is broadcast. lastProgress belongs to this download's service
        // instance.
        if (percentage != lastProgress) {
            XRLog.d("Sending update progress for : " + appId + " - issueId: " + issue.getId() + " - " + percentage);
            IssueDownloadProgressReceiver.sendBroadcast(VPApplication.staticContext, percentage, appId, issue.getId(), downloadingPreview);
            lastProgress = percentage;

            // Download code passes the preview flag as this argument. Previews therefore broadcast
            // progress but never update the system notification.
            if (!hideSystemNotification) {
                IssueDownloadReferee.getInstance().displayDownloadUpdateNotification(issue, percentage);
            }
        }
    }

    public void sendDownloadStartedNotification(String appId, ICatalogItem issue, boolean hideSystemNotification) {
        XRLog.d("Sending download started : " + appId + " - issueId: " + issue.getId());
        IssueDownloadStartedReceiver.sendBroadcast(VPApplication.staticContext, appId, issue.getId(), downloadingPreview);
        if(!hideSystemNotification) {
            IssueDownloadReferee.getInstance().displayDownloadStartedNotification(issue);
        }
    }

    /**
     * When shown, a pause reuses the referee's download-started notification; the broadcast
     * differs from sendDownloadStartedNotification only in its receiver.
     */
    public void sendDownloadPauseNotification(String appId, ICatalogItem issue, boolean hideSystemNotification) {
        XRLog.d("Sending download pause : " + appId + " - issueId: " + issue.getId());
        IssueDownloadPauseReceiver.sendBroadcast(VPApplication.staticContext, appId, issue.getId(), downloadingPreview);
        if(!hideSystemNotification) {
            IssueDownloadReferee.getInstance().displayDownloadStartedNotification(issue);
        }
    }

    public void sendDownloadResultNotification(String appId, ICatalogItem issue, IssueDownloadResult result, boolean hideSystemNotification, boolean interruptedByUser) {
        XRLog.d("Sending download result : " + appId + " - issueId: " + issue.getId() + " result:" + result);

        IssueDownloadResultReceiver.sendBroadcast(VPApplication.staticContext, appId, issue.getId(), result, downloadingPreview);

        // An INTERRUPTED result records a CANCEL end event unless readability was already
        // reported; SUCCESS end tracking happens in sendIssueReadableNotification instead.
        if(result == IssueDownloadResult.INTERRUPTED) {

            if(!mCanReadIssueNotificationSent) {
                VPApplication
                        .getInstance()
                        .getVPTracker2()
                        .trackIssueBaseDownload(null, issue, VPTrackerEvent2.VPTrackerEventResult.CANCEL, VPTrackerInterface2.EventState.END);
            }

        }

        if(!hideSystemNotification) {
            IssueDownloadReferee.getInstance()
                    .displayDownloadResultNotification(issue, result, interruptedByUser);
        }
    }

    /**
     * Synchronized because readability is reported from download callbacks. The flag is only ever
     * set to true in this class, so the readable flag, broadcast and SUCCESS tracking happen at
     * most once per download (each has its own service instance).
     */
    public synchronized void sendIssueReadableNotification(String appId, ICatalogItem issue, boolean preview) {

        // The readable property is committed to the catalog before the broadcast goes out and
        // before the flag is set.
        if (!mCanReadIssueNotificationSent) {
            VPApplication.getInstance().getCatalogManager().getCatalog().getLocalIssueProperties(issue.getId()).setReadable(true).commit();

            IssueReadableReceiver.sendBroadcast(appId, issue.getId(), preview);
            mCanReadIssueNotificationSent = true;

            VPApplication
                    .getInstance()
                    .getVPTracker2()
                    .trackIssueBaseDownload(null, issue, VPTrackerEvent2.VPTrackerEventResult.SUCCESS, VPTrackerInterface2.EventState.END);

        }
    }

    /**
     * Download status is held by the referee; this instance keeps none of its own.
     */
    public void updateIssueDownloadStatus(long issueId, IssueDownloadStatus status) {
        IssueDownloadReferee.getInstance().updateIssueDownloadStatus(issueId, status);
    }

    /**
     * The caller supplies the total and downloaded byte counts, while the page counts come from
     * this instance's fields. For example, pagesLength 41943040 and pagesDownloadedBytes 10485760
     * record a 40 MB page archive that is a quarter received.
     */
    public synchronized void persistIssueDownloadData(long issueId, long totalLength, long downloadedBytes) {
        IssueData issueData = new IssueData();
        issueData.issueId = issueId;
        issueData.totalLength = totalLength;
        issueData.pagesLength = pagesLength;
        issueData.downloadedBytes = downloadedBytes;
        issueData.pagesDownloadedBytes = pagesDownloadedBytes;

        VPApplication.getInstance().getCatalogManager().getCatalog().setIssueData(issueData);
    }

    /**
     * Writes all-zero IssueData for the issue without touching pagesLength or pagesDownloadedBytes
     * on this instance. Synchronized like persistIssueDownloadData, so the two writes do not
     * interleave.
     */
    public synchronized void resetIssueDownloadData(long issueId) {
        IssueData issueData = new IssueData();
        issueData.issueId = issueId;
        issueData.totalLength = 0;
        issueData.pagesLength = 0;
        issueData.downloadedBytes = 0;
        issueData.pagesDownloadedBytes = 0;

        VPApplication.getInstance().getCatalogManager().getCatalog().setIssueData(issueData);
    }

    /**
     * True after a user cancel, a referee cancel, or a failed required runnable. Because a failure
     * also counts as a cancel, downloadIssue tests the failure flag before runnable.isCanceled.
     * This reads requiredDownloadWasFail, which the download methods create before the executor
     * runs.
     */
    public boolean checkCanceled(IssueRunnable issueRunnable) {
        return issueRunnable.canceled || issueRunnable.canceledByReferee || requiredDownloadWasFail.get();
    }

    /**
     * Articles are a required download only when the issue lists at least one article; with none,
     * the runnable is added as optional.
     */
    public boolean checkArticlesRequired(ICatalogItem issue) {
        if (VPApplication.getInstance().getIssueManager().getIssue().getArticles(issue.getId()).size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Extras are required only when enabled in the configuration and at least one extra is
     * embedded. The loop stops at the first embedded extra, and an empty list yields false.
     */
    public boolean checkExtrasRequired(ICatalogItem issue) {
        if (extrasEnabled) {

            boolean atLeastOneEmbeddedExtra = false;

            List<IExtra> extras = VPApplication.getInstance().getIssueManager().getIssue().getAllExtras(issue.getId());
            for(IExtra extra : extras) {
                if(extra.isEmbedded()) {
                    atLeastOneEmbeddedExtra = true;
                    break;
                }
            }

            return atLeastOneEmbeddedExtra;
        } else {
            return false;
        }
    }

    /**
     * True when every IssueDownloadRunnable in the current executor reports it can be read. Other
     * runnable types are skipped, so an executor holding only progressive runnables returns true.
     */
    public boolean canReadCheck(CanReadCheckCallback canReadCheckCallback) {
        for (DownloadRunnable runnable : mDownloadIssueExecutor.getDownloadRunnables()) {
            if(!(runnable instanceof IssueDownloadRunnable)) {
                continue;
            }

            IssueDownloadRunnable issueDownloadRunnable = (IssueDownloadRunnable) runnable;

            if(!issueDownloadRunnable.getCanRead()) {
                return false;
            }
        }
        return true;
    }


    private HashMap<String, String> requestCdnCodes(ICatalogItem issue) {
        IWebService mWs = VPApplication.getInstance().getWebservice();
        // The runnable runs synchronously on the calling worker thread, so its response is
        // available on the next line.
        DownloadRunnable cdnCodesRunnable = mWs.getCDNCodes(issue);
        cdnCodesRunnable.run();

        String cdnCodesJson = cdnCodesRunnable.getResponseData();

        XRLog.d("CDN CODES raw: " + cdnCodesJson);

        if (cdnCodesJson != null) {
            TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
            };
            try {
                // Parses a JSON object whose values are strings into a key-to-value map.
                // Non-string values or malformed JSON land in the IOException branch and leave
                // mCdnCodes unchanged.
                mCdnCodes = jsonMapper.readValue(cdnCodesJson, typeRef);
            } catch (IOException e) {
                XRLog.e("IOException: Error on parsing json of CDN CODES! -> " + e.getMessage());
            }
        }
        return mCdnCodes;
    }


    /**
     * The heart of download procedure
     *
     * @param appId
     * @param issue
     */
    @SuppressWarnings("deprecation")
    protected void downloadIssue(final String appId, final ICatalogItem issue, final IssueRunnable runnable, final boolean preview) {
        XRLog.d("downloadIssue");

        VPApplication.getInstance().getFileManager();
        final ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();

        // Fetched before building so that every runnable receives the same codes.
        mCdnCodes = requestCdnCodes(issue);

        // The executor is built before requiredDownloadWasFail exists. The failure listener only
        // fires once the executor runs, after the flag is created below.
        mDownloadIssueExecutor = downloadIssueBuild(appId, issue, runnable, preview, mCdnCodes);

        // A new flag for each download, so a failure from an earlier run on this instance cannot
        // leak into this one.
        requiredDownloadWasFail = new AtomicBoolean(false);

        // erasing previous data
        resetIssueDownloadData(issue.getId());
        updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);

        // ask ticket
        DownloadRunnable getTicketRunnable = VPApplication.getInstance().getWebservice().getTicket(issue, new OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(int progressPercentage, long progressSize) {
            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isResultSuccess, File out) {
            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int statusCode, HashMap<String, String> headerData) {
                // Only a ticket header in the response replaces mTicket; without one the previous
                // value stays.
                String ticket = headerData.get("ticket");
                if (ticket != null) {
                    mTicket = ticket;
                }
            }

            @Override
            public boolean isCancelledCallback() {
                return false;
            }
        });
        // Runs synchronously, so mTicket is already set by the time the null check below reads it.
        getTicketRunnable.run();

        // The ticket header is attached only when one was obtained; otherwise the runnables keep
        // their default headers.
        if (mTicket != null) {
            HashMap<String, String> headerData = new HashMap<String, String>();
            headerData.put("ticket", mTicket);

            for (DownloadRunnable runnables : mDownloadIssueExecutor.getDownloadRunnables()) {
                runnables.addHeaderParams(headerData);
            }
        }
        // ask for downloadsize
        mDownloadIssueExecutor.head();


        // notifying download started
        sendDownloadStartedNotification(appId, issue, preview);

        // notifying download paused
        sendDownloadPauseNotification(appId, issue, preview);

        // ready to start
        mDownloadIssueExecutor.run();

        // notifying progress update zero for notify icon on situaiton indicator
        sendDownloadProgressUpdateNotification(appId, issue, 0, preview);

        // check if issue is failed otherwise it was interrupted so update status
        if (requiredDownloadWasFail.get()) {
            // A required part failed. The status goes back to NOT_DOWNLOADED and the readable flag
            // is cleared, even if readability was reported earlier.
            updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
            catalog.getLocalIssueProperties(issue.getId()).setReadable(false).commit();

            // check if download failed with authentication error
            boolean isAuthenticationError = false;
            // A single HTTP 403 response among the runnables makes the result
            // AUTHENTICATION_ERROR; otherwise it is FAILED. Either way the system notification is
            // shown.
            for (DownloadRunnable downloadTask : mDownloadIssueExecutor.getDownloadRunnables()) {
                if (downloadTask.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    isAuthenticationError = true;
                    break;
                }
            }
            sendDownloadResultNotification(appId, issue, isAuthenticationError ? IssueDownloadResult.AUTHENTICATION_ERROR : IssueDownloadResult.FAILED, false, false);
        } else {
            if (!runnable.isCanceled()) {
                boolean allSuccess = true;
                boolean allBaseSuccess = true;
                // Only runnables with a success code and HTTP 200 are examined. A non-SUCCESS
                // result from a non-progressive runnable clears allSuccess and stops the loop,
                // while one from a progressive runnable clears only allBaseSuccess. For example, a
                // good descriptor with an INTERRUPTED progressive pages runnable gives
                // NOT_DOWNLOADED and an INTERRUPTED result.
                for (DownloadRunnable downloadTask : mDownloadIssueExecutor.getDownloadRunnables()) {
                    if (downloadTask.isSuccessResultCode() && downloadTask.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        if (downloadTask.getResult() != DownloadResult.SUCCESS) {
                            // notify if not success
                            XRLog.d("%s - responseCode %d - DownloadResult %s", downloadTask.getName(), downloadTask.getResponseCode(), downloadTask.getResult());

                            if (!(downloadTask instanceof ProgressiveDownloadRunnable)) {
                                allSuccess = false;
                                break;
                            } else {
                                allBaseSuccess = false;
                            }
                        }
                    }
                }

                // The downloaded flag is committed only when the base parts and the pages all
                // succeeded; a progressive gap leaves the issue resumable.
                if (allSuccess) {
                    if (allBaseSuccess) {
                        catalog.getLocalIssueProperties(issue.getId()).setDownloaded(true).commit();
                    }
                    updateIssueDownloadStatus(issue.getId(), allBaseSuccess ? IssueDownloadStatus.DOWNLOADED : IssueDownloadStatus.NOT_DOWNLOADED);
                    sendDownloadResultNotification(appId, issue, allBaseSuccess ? IssueDownloadResult.SUCCESS : IssueDownloadResult.INTERRUPTED, false, false);
                } else {
                    // A failed non-progressive part clears readability and reports FAILED.
                    catalog.getLocalIssueProperties(issue.getId()).setReadable(false).commit();
                    updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                    sendDownloadResultNotification(appId, issue, IssueDownloadResult.FAILED, false, false);
                }
            } else {
                XRLog.d("runnable canceled");
                // A user cancel reports INTERRUPTED. A referee cancel keeps the status DOWNLOADING
                // and broadcasts a pause instead of a result.
                if (!runnable.canceledByReferee) { // canceledByUser
                    XRLog.d("canceledByUser");
                    updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                    sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, preview, true);

                    XRLog.d("canReadCheck:%s", canReadCheck(runnable.getCanReadCheckCallback()));
                    // After a user cancel, readability survives only if every
                    // IssueDownloadRunnable can still be read. Otherwise the stored byte counts
                    // and the readable flag are cleared.
                    if (!canReadCheck(runnable.getCanReadCheckCallback())) {
                        resetIssueDownloadData(issue.getId());
                        catalog.getLocalIssueProperties(issue.getId()).setReadable(false).commit();
                    }
                } else {
                    XRLog.d("canceledByReferee");
                    updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
                    sendDownloadPauseNotification(appId, issue, preview);
                }

            }
        }
    }

    protected DownloadRunnableExecutor downloadIssueBuild(final String appId, final ICatalogItem issue,
                                                          final IssueRunnable issueRunnable, final boolean preview, HashMap<String, String> cdnCodes) {

        IWebService ws = VPApplication.getInstance().getWebservice();

        // Each web service builder gets this instance and the IssueRunnable, so their callbacks
        // and cancel checks act on this download's state.
        final DownloadRunnableExecutor downloadIssueExecutor = new DownloadRunnableExecutor(1);
        DownloadRunnable descriptor = ws.downloadIssueDescriptor(issue, this, issueRunnable, cdnCodes);
        DownloadRunnable rasters = ws.downloadIssueRaster(issue, "30", this, issueRunnable, cdnCodes);
        DownloadRunnable articles = ws.downloadIssueArticles(issue, this, issueRunnable, cdnCodes);
        DownloadRunnable searchData = ws.downloadIssueSearchData(issue, this, issueRunnable, cdnCodes);
        DownloadRunnable extras = ws.downloadIssueExtras(issue, this, issueRunnable, cdnCodes);
        DownloadRunnable pages = null;

        // When progressive download is disabled, pages come as a single zip; otherwise a
        // ProgressiveDownloadRunnable with the callbacks below is used.
        if(!isProgressiveDownloadEnabled) {
            pages = ws.downloadIssuePagesZip(issue, this, issueRunnable, cdnCodes);
        } else {

            // These callbacks store the page byte counts and persist them on each update, and
            // adopt any ticket header. They report readability when a finish leaves every
            // IssueDownloadRunnable readable, and they route cancel checks through checkCanceled.
            OnProgressUpdateCallback progressiveDownloadProgressSize = new OnProgressUpdateCallback() {
                @Override
                public void onProgressUpdate(int progressPercentage, long progressSize) {
                    XRLog.d("progressiveDownloadProgressSize: " + progressSize);
                    pagesDownloadedBytes = progressSize;
                    persistIssueDownloadData(issue.getId(), downloadIssueExecutor.getTotalLength().get(), downloadIssueExecutor.getDownloadedBytes());
                }

                @Override
                public void onDownloadFinish(DownloadResult result, boolean isResultSuccess, File out) {
                    if (result.equals(DownloadResult.SUCCESS)) {
                        // The pause broadcast follows a successful finish only when the executor
                        // reports a single running task.
                        if (downloadIssueExecutor.checkIfOnlyOneTaskIsRunning()) {
                            sendDownloadPauseNotification(appId, issue, preview);
                        }
                    }

                    // sendIssueReadableNotification acts only once per instance, but onCanRead is
                    // called on every finish that passes the check.
                    if (canReadCheck(issueRunnable.getCanReadCheckCallback())) {
                        sendIssueReadableNotification(appId, issue, preview);
                        issueRunnable.getCanReadCheckCallback().onCanRead();

                    }
                }

                @Override
                public void onBeforeDownloadStart(long fileSize, int statusCode, HashMap<String, String> headerData) {

                    String ticket = headerData.get("ticket");
                    if (ticket != null) {
                        mTicket = ticket;
                    }

                    XRLog.d("ProgressiveDownloadRunnable - onBeforeDownloadStartCallback - pagesLength " + fileSize);
                    // The page length is persisted at once, so a later progressiveDownloadIssue
                    // can restore it from IssueData.
                    pagesLength = fileSize;
                    persistIssueDownloadData(issue.getId(), downloadIssueExecutor.getTotalLength().get(), downloadIssueExecutor.getDownloadedBytes());
                }

                @Override
                public boolean isCancelledCallback() {
                    return checkCanceled(issueRunnable);
                }
            };

            pages = new ProgressiveDownloadRunnable(
                    this,
                    appId,
                    issue,
                    progressiveDownloadProgressSize,
                    preview,
                    cdnCodes);
        }

        // The second argument marks the runnable as required. Articles and extras depend on
        // content checks; all the others are always required.
        downloadIssueExecutor.putDownloadRunnable(descriptor, true);
        downloadIssueExecutor.putDownloadRunnable(rasters, true);
        downloadIssueExecutor.putDownloadRunnable(searchData, true);
        downloadIssueExecutor.putDownloadRunnable(articles, checkArticlesRequired(issue));
        downloadIssueExecutor.putDownloadRunnable(extras, checkExtrasRequired(issue));
        downloadIssueExecutor.putDownloadRunnable(pages, true);

        // On every total progress change, each runnable's status is logged and the totals are
        // converted to megabytes, then the percentage is broadcast. For example, 5242880 bytes
        // logs as 5.00Mb. The downloaded figure adds the common progress size to the executor's
        // byte count.
        downloadIssueExecutor.setOnProgressUpdate(new DownloadRunnableExecutor.OnTotalProgressChangedListener() {

            @Override
            public void onProgressChanged(int progress) {
                XRLog.i("-----------------DOWNLOAD STATUS------------------------");
                for (DownloadRunnable r : downloadIssueExecutor.getDownloadRunnables()) {
                    r.printDownloadStatus();
                }
                XRLog.i("-----------------TOTAL DOWNLOAD STATUS------------------");
                XRLog.i(String.format("Total Size: %.2fMb Downloaded: %.2fMb", ((float) downloadIssueExecutor.getTotalLength().get()) / 1024f / 1024f,
                        ((float) (downloadIssueExecutor.getDownloadedBytes() + downloadIssueExecutor.getCommonProgressSize().get())) / 1024f / 1024f));
                XRLog.i("-----------------EOF DOWNLOAD STATUS--------------------");
                sendDownloadProgressUpdateNotification(appId, issue, progress, preview);
            }
        });


        downloadIssueExecutor.setOnRequiredDownloadWasFailListener(new DownloadRunnableExecutor.OnRequiredDownloadWasFailListener() {

            @Override
            public void onRequiredDownloadWasFail(DownloadRunnable runnable) {
                // Read after the executor returns, and by checkCanceled, so the other runnables'
                // cancel checks also see the failure.
                requiredDownloadWasFail.set(true);
            }
        });

        downloadIssueExecutor.setOnDownloadFinishListener(new DownloadRunnableExecutor.OnDownloadFinishListener() {
            @Override
            public void onDownloadFinish(DownloadRunnable runnable) {
                // need to reset flag after download finished
                final ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
                XRLog.d("reset need update flag");
                // Every finished runnable clears the issue's need-update flag, and an
                // IssueDownloadRunnable also hands its ticket back to mTicket.
                catalog.setNeedUpdateForIssue(appId, issue.getId(), false);

                if (runnable instanceof IssueDownloadRunnable) {
                    IssueDownloadRunnable issueDonwdloadRunnable = (IssueDownloadRunnable) runnable;
                    mTicket = issueDonwdloadRunnable.getTicket();
                }
            }
        });


        return downloadIssueExecutor;
    }

    /**
     * Resume path for issues already INCOMPLETE, READABLE or DOWNLOADED, and for most previews.
     * Only the pages are fetched, starting from the byte counts stored in IssueData.
     */
    public void progressiveDownloadIssue(final String appId, final ICatalogItem issue, final IssueRunnable runnable, final boolean preview) {
        final Long issueId = issue.getId();

        sendDownloadPauseNotification(appId, issue, preview);

        final ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();

        XRLog.d("restoring progress for issue:" + issueId);
        IssueData issueData = catalog.getIssueData(issueId);

        mCdnCodes = requestCdnCodes(issue);
        mDownloadIssueExecutor = buildProgressiveDownloadExecutor(appId, issue, runnable, preview, mCdnCodes);
        XRLog.d("restored data:" + issueData);

        // Without stored data the page counts start at 0 and the executor keeps its initial
        // totals.
        if (issueData != null) {
            mDownloadIssueExecutor.setTotalLength(issueData.totalLength);
            mDownloadIssueExecutor.setDownloadedBytes(issueData.downloadedBytes);

            pagesLength = issueData.pagesLength;
            pagesDownloadedBytes = issueData.pagesDownloadedBytes;
        } else {
            pagesLength = 0;
            pagesDownloadedBytes = 0;
        }

        requiredDownloadWasFail = new AtomicBoolean(false);

        // Previews leave the stored download status unchanged.
        if (!preview) {
            updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
        }

        mDownloadIssueExecutor.setOnDownloadFinishListener(new DownloadRunnableExecutor.OnDownloadFinishListener() {
            @Override
            public void onDownloadFinish(DownloadRunnable downloadRunnable) {
                // Only the progressive pages runnable drives results here. Previews skip both the
                // status mapping and persistence.
                if (downloadRunnable instanceof ProgressiveDownloadRunnable) {
                    ProgressiveDownloadRunnable pdRunnable = (ProgressiveDownloadRunnable) downloadRunnable;

                    XRLog.d("downloadFinish " + downloadRunnable + " result " + pdRunnable.getResult());

                    VPApplication.getInstance().getFileManager();

                    if (!preview) {
                        // SUCCESS marks the issue downloaded with the system notification shown.
                        // FAILED is reported as INTERRUPTED. An INTERRUPTED result follows the
                        // user and referee cancel split, and does nothing when neither cancel flag
                        // is set.
                        switch (pdRunnable.getResult()) {
                            case SUCCESS:
                                catalog.getLocalIssueProperties(issue.getId()).setDownloaded(true).commit();
                                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADED);
                                sendDownloadResultNotification(appId, issue, IssueDownloadResult.SUCCESS, preview, false);
                                break;
                            case FAILED:
                                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                                sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, preview, false);
                                break;
                            case INTERRUPTED:
                                if (runnable.isCanceled()) {
                                    if (!runnable.canceledByReferee) {
                                        updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                                        sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, preview, true);
                                    } else {
                                        updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
                                        sendDownloadPauseNotification(appId, issue, preview);
                                    }
                                }
                                break;
                        }
                    }

                    if (!preview) { // No persist if Preview issue download
                        // Persisted after the result mapping, so the stored counts match the final
                        // executor totals.
                        persistIssueDownloadData(issue.getId(), mDownloadIssueExecutor.getTotalLength().get(), mDownloadIssueExecutor.getDownloadedBytes());
                    }

                }
            }
        });

        // create ticket info
        DownloadRunnable getTicketRunnable = VPApplication.getInstance().getWebservice().getTicket(issue, new OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(int progressPercentage, long progressSize) {
            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isResultSuccess, File out) {
            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int statusCode, HashMap<String, String> headerData) {
                String ticket = headerData.get("ticket");
                if (ticket != null) {
                    mTicket = ticket;
                }
            }

            @Override
            public boolean isCancelledCallback() {
                return false;
            }
        });
        getTicketRunnable.run();

        HashMap<String, String> headerData = new HashMap<String, String>();

        headerData.put("ticket", mTicket);

        // Every runnable gets the ticket header before the executor starts.
        for (DownloadRunnable runnables : mDownloadIssueExecutor.getDownloadRunnables()) {
            runnables.addHeaderParams(headerData);
        }

        mDownloadIssueExecutor.run();


    }

    protected DownloadRunnableExecutor buildProgressiveDownloadExecutor(final String appId, final ICatalogItem issue, final IssueRunnable issueRunnable, final boolean preview
            , HashMap<String, String> queryStringParams) {


        // Pages-only executor; the CDN codes arrive as queryStringParams and go straight to the
        // pages runnable.
        final DownloadRunnableExecutor downloadRunnableExecutor = new DownloadRunnableExecutor(1);

        OnProgressUpdateCallback progressiveDownloadProgressSize = new OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(int progressPercentage, long progressSize) {
                XRLog.d("on progress update: " + progressSize);
                // Progress bytes are stored and persisted only for non-preview downloads, so a
                // preview never overwrites the resume data.
                if (!preview) {
                    XRLog.d("progressiveDownloadProgressSize: " + progressSize);
                    pagesDownloadedBytes = progressSize;

                    // Integer division truncates: 15728640 bytes logs as 15, and so does any count
                    // up to just under 16 MB.
                    XRLog.d("onProgressUpdate - persistIssueDownloadData - downloadedBytes: %sMb", downloadRunnableExecutor.getDownloadedBytes() / 1024 / 1024);
                    persistIssueDownloadData(issue.getId(), downloadRunnableExecutor.getTotalLength().get(), downloadRunnableExecutor.getDownloadedBytes());
                }
            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isResultSuccess, File out) {
                XRLog.d("download of " + out + " finish with result " + result);
            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int statusCode, HashMap<String, String> headerData) {
                String ticket = headerData.get("ticket");
                if (ticket != null) {
                    mTicket = ticket;
                }
            }

            @Override
            public boolean isCancelledCallback() {
                return checkCanceled(issueRunnable);
            }
        };

        final ProgressiveDownloadRunnable pagesRunnable = new ProgressiveDownloadRunnable(
                this,
                appId,
                issue,
                progressiveDownloadProgressSize,
                preview,
                queryStringParams);

        // Unlike the full build, progress changes here are only broadcast, without the
        // per-runnable status log.
        downloadRunnableExecutor.setOnProgressUpdate(new DownloadRunnableExecutor.OnTotalProgressChangedListener() {

            @Override
            public void onProgressChanged(int progress) {
                sendDownloadProgressUpdateNotification(appId, issue, progress, preview);
            }
        });

        downloadRunnableExecutor.setOnRequiredDownloadWasFailListener(new DownloadRunnableExecutor.OnRequiredDownloadWasFailListener() {

            @Override
            public void onRequiredDownloadWasFail(DownloadRunnable runnable) {
                // The single pages runnable is required, so its failure sets the flag that
                // checkCanceled reads.
                requiredDownloadWasFail.set(true);
            }
        });
        downloadRunnableExecutor.putDownloadRunnable(pagesRunnable, true);
        return downloadRunnableExecutor;
    }


    /**
     * Queued work item for the referee. Because it is an inner class, its cancel flags are read by
     * the owning instance's checkCanceled, and its run drives that instance's download methods.
     */
    public class IssueRunnable implements Runnable {
        String appId;
        Long issueId;
        ICatalogItem issue;
        /**
         * Set only through setCanReadCheckCallback. The progressive finish callback calls
         * onCanRead on it once the readability check passes.
         */
        CanReadCheckCallback canReadCheckCallback;
        ICatalogNew catalog;

        private int priority = 0;
        /**
         * The user flag and the referee flag are kept apart because the outcome code reports a
         * user cancel as INTERRUPTED but a referee cancel as a pause.
         */
        boolean canceled = false;        // download task state
        boolean canceledByReferee = false;
        boolean preview = false;


        public IssueRunnable(String appId, ICatalogNew catalog, ICatalogItem item, boolean preview) {
            this.appId = appId;
            this.issueId = item.getId();
            this.issue = item;
            this.preview = preview;
        }

        public ICatalogItem getIssue() {
            return issue;
        }

        public Long getIssueId() {
            return issueId;
        }

        public String getAppId() {
            return appId;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        /**
         * Also true after a required download fails, because the check goes through checkCanceled.
         */
        public boolean isCanceled() {
            return checkCanceled(this);
        }

        public void cancelByUser() {
            canceled = true;
        }

        public void cancelByReferee() {
            canceledByReferee = true;
        }

        @Override
        public void run() {

            // Issues in state INCOMPLETE, READABLE or DOWNLOADED always resume progressively. In
            // any other state, a preview takes the full path only when its magazine id matches the
            // configured preview magazine, otherwise it resumes progressively. A non-preview in
            // any other state always takes the full path.
            if (preview) {
                IssueState issueState = getIssueState();

                switch (issueState) {
                    case INCOMPLETE:
                    case READABLE:
                    case DOWNLOADED:
                        progressiveDownloadIssue(appId, issue, this, preview);
                        break;

                    default:
                        if (issue.getMagazineId().equals(mPreviewMagazineId)) {
                            downloadIssue(appId, issue, this, preview);
                        } else {
                            progressiveDownloadIssue(appId, issue, this, preview);
                        }
                }

            } else {

                IssueState issueState = getIssueState();

                switch (issueState) {
                    case INCOMPLETE:
                    case READABLE:
                    case DOWNLOADED:
                        progressiveDownloadIssue(appId, issue, this, preview);
                        break;

                    default:
                        downloadIssue(appId, issue, this, preview);
                }
            }
        }

        public IssueState getIssueState() {
            // The state is read from the catalog on every call, so it reflects the latest stored
            // readable and downloaded flags.
            return VPApplication.getInstance().getCatalogManager().getCatalog().getIssueState(appId, issue);
        }

        public CanReadCheckCallback getCanReadCheckCallback() {
            return canReadCheckCallback;
        }

        public void setCanReadCheckCallback(CanReadCheckCallback canReadCheckCallback) {
            this.canReadCheckCallback = canReadCheckCallback;
        }

        public void setPreview(boolean preview) {
            this.preview = preview;
        }

        public boolean isPreview() {
            return preview;
        }

        public int getCurrentProgressPercentage() {
            // Returns 0 until the download method has built the executor on the owning instance.
            return mDownloadIssueExecutor != null ? mDownloadIssueExecutor.getCurrentProgressPercentage() : 0;
        }
    }


    public interface CanReadCheckCallback {
        public void onCanRead();
    }
}
