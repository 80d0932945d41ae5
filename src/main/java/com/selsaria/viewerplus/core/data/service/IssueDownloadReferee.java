/*
 * Schedules issue downloads in two lanes, each with a waiting queue and a map of running tasks
 * capped at MAX_RUNNING_TASKS: a base lane for issues not yet stored, and a progressive lane for
 * preview runs and for the missing pages of stored or incomplete issues. runIssueDownloadTask
 * routes a request into one lane and then starts queued work in any lane with a free slot. Each
 * RefereeDownloadTask runs its runnable on the shared two-thread executor and, in onPostExecute,
 * frees its slot and starts the next queued runnable. A base download that becomes readable early
 * leaves the base lane through its CanReadCheckCallback. A new progressive request preempts the
 * lowest-priority running one by cancelling it and queueing both, the newcomer with the higher
 * priority, while the same singleton also keeps per-issue status overrides and notifications.
 */
package com.selsaria.viewerplus.core.data.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadStatus;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class IssueDownloadReferee {


    private static IssueDownloadReferee instance;
    public static final int MAX_INQUEUE_TASKS = Integer.MAX_VALUE;
    /**
     * Running slots per lane; with 1, each lane runs one task at a time and the fill loops in
     * runIssueDownloadTask start at most one task per lane per call.
     */
    public static final int MAX_RUNNING_TASKS = 1;
    /**
     * Static and read by every display method; when false none of them touches the notification
     * manager.
     */
    private static boolean DISPLAY_DOWNLOAD_NOTIFICATION = true;

    /**
     * Creates the referee on the first call; later calls return the same object, so the lane maps,
     * queues and status overrides are shared by every caller.
     */
    public static IssueDownloadReferee getInstance() {
        if (instance == null) {
            instance = new IssueDownloadReferee();
        }
        return instance;
    }

    /**
     * Two threads let a base task and a progressive task run side by side, for instance after
     * onCanRead hands a still-running task to the progressive lane and starts the next base
     * download.
     */
    public static final Executor ISSUE_DOWNLOAD_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Progressive mode is read once here, so later configuration changes do not reach this
     * instance. Field initializers run before this body, so VPApplication.staticContext must
     * already be set when getInstance first runs.
     */
    private IssueDownloadReferee() {
        isProgressiveDownloadEnabled = VPConfiguration.getInstance().isProgressiveDownloadEnabled();
    }

    /**
     * Wraps one runnable in an AsyncTask. When onCanRead finds the progressive slot free, this
     * same object moves between maps and keeps running instead of being replaced.
     */
    public class RefereeDownloadTask extends AsyncTask<Void, Void, IssueDownloadService.IssueRunnable> {

        IssueDownloadService.IssueRunnable runnable = null;

        public RefereeDownloadTask(IssueDownloadService.IssueRunnable runnable) {
            this.runnable = runnable;
            // The callback fires when the runnable reports the issue readable before it finishes,
            // freeing the base slot so the next base download can start while the remaining pages
            // keep loading.
            this.runnable.setCanReadCheckCallback(new IssueDownloadService.CanReadCheckCallback() {
                @Override
                public void onCanRead() {
                    logRefereeStatus();
                    // The removal doubles as the guard: if the task is not in the base map,
                    // nothing below runs.
                    RefereeDownloadTask thisTask = runningIssueBaseDownloads.remove(runnable.getIssueId());
                    if (thisTask != null) {
                        // With progressive downloads enabled it takes over the free progressive
                        // slot without restarting, or, if the slot is taken, it is stopped and
                        // waits in the progressive queue. Without them its pages came with the
                        // base download and onPostExecute frees only the base lane.
                        if (isProgressiveDownloadEnabled && runningIssueProgressiveDownloads.size() < 1) {
                            runningIssueProgressiveDownloads.put(thisTask.getRunnable().getIssueId(), thisTask);
                        } else {
                            if (isProgressiveDownloadEnabled) {
                                thisTask.getRunnable().cancelByReferee();
                                progressiveDownloadQueue.add(thisTask.getRunnable());
                            }
                        }
                        // The base slot was freed just above, so the next queued base runnable
                        // starts without a size check.
                        if (!downloadQueue.isEmpty()) {
                            IssueDownloadService.IssueRunnable nextRunnable = downloadQueue.poll();
                            RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
                            runningIssueBaseDownloads.put(nextRunnable.getIssueId(), newTask);
                            newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
                        }
                    }
                    logRefereeStatus();
                }
            });
        }

        @Override
        protected IssueDownloadService.IssueRunnable doInBackground(Void... params) {
            // Runs on an executor thread; the runnable is returned so onPostExecute receives the
            // same object as the field.
            runnable.run();
            return runnable;
        }

        /**
         * AsyncTask delivers this on the main thread once run returns, also after cancelByReferee
         * or cancelByUser, so this is where running slots are released. The lane is inferred from
         * the preview flag and from the issue state after the run.
         */
        @Override
        protected void onPostExecute(IssueDownloadService.IssueRunnable result) {
            logRefereeStatus();

            IssueState state = result.getIssueState();
            if (runnable.preview) {
                runningIssueProgressiveDownloads.remove(result.getIssueId());
                if (!progressiveDownloadQueue.isEmpty()) {
                    IssueDownloadService.IssueRunnable nextRunnable = progressiveDownloadQueue.poll();
                    RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
                    runningIssueProgressiveDownloads.put(nextRunnable.getIssueId(), newTask);
                    newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
                }
            } else {
                if (isProgressiveDownloadEnabled) {
                    // These four states mean the issue got at least to the readable point, so the
                    // task is treated as holding the progressive slot; any other state is treated
                    // as a base-lane task.
                    if (state.equals(IssueState.INCOMPLETE) || state.equals(IssueState.READABLE) || state.equals(IssueState.DOWNLOADED) || state.equals(IssueState.NEED_UPDATE)) {
                        runningIssueProgressiveDownloads.remove(result.getIssueId());
                        // If onCanRead had requeued this runnable instead of keeping it in the
                        // map, the removal finds nothing and the poll may start that same runnable
                        // again in a new task.
                        if (runningIssueProgressiveDownloads.size() < MAX_RUNNING_TASKS && !progressiveDownloadQueue.isEmpty()) {
                            IssueDownloadService.IssueRunnable nextRunnable = progressiveDownloadQueue.poll();
                            RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
                            runningIssueProgressiveDownloads.put(nextRunnable.getIssueId(), newTask);
                            newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
                        }
                    } else {
                        runningIssueBaseDownloads.remove(result.getIssueId());
                        if (!downloadQueue.isEmpty()) {
                            IssueDownloadService.IssueRunnable nextRunnable = downloadQueue.poll();
                            RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
                            runningIssueBaseDownloads.put(nextRunnable.getIssueId(), newTask);
                            newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
                        }
                    }
                } else {
                    // an INCOMPLETE issue resumes in the progressive lane even without
                    // progressive downloads
                    runningIssueProgressiveDownloads.remove(result.getIssueId());
                    runningIssueBaseDownloads.remove(result.getIssueId());
                    // Both lanes are refilled because the finished task could have held either
                    // slot.
                    if (runningIssueProgressiveDownloads.size() < MAX_RUNNING_TASKS && !progressiveDownloadQueue.isEmpty()) {
                        IssueDownloadService.IssueRunnable nextRunnable = progressiveDownloadQueue.poll();
                        RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
                        runningIssueProgressiveDownloads.put(nextRunnable.getIssueId(), newTask);
                        newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
                    }
                    if (runningIssueBaseDownloads.size() < MAX_RUNNING_TASKS && !downloadQueue.isEmpty()) {
                        IssueDownloadService.IssueRunnable nextRunnable = downloadQueue.poll();
                        RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
                        runningIssueBaseDownloads.put(nextRunnable.getIssueId(), newTask);
                        newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
                    }
                }
            }
            logRefereeStatus();
        }

        public IssueDownloadService.IssueRunnable getRunnable() {
            return runnable;
        }
    }

    private void logRefereeStatus() {
    }

    /**
     * Built when the instance is created, from the application's static context. The builder is
     * shared by all notification methods, so a setting made in one call, such as the content
     * intent or auto-cancel, stays for later calls.
     */
    private NotificationManager mNotifyManager = (NotificationManager) VPApplication.staticContext.getSystemService(Context.NOTIFICATION_SERVICE);
    private NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VPApplication.staticContext);


    /**
     * Issue id to the task holding a base slot; an entry stays until onCanRead or onPostExecute
     * removes it, even after cancelByUser.
     */
    private Map<Long, RefereeDownloadTask> runningIssueBaseDownloads = new HashMap<>();
    /**
     * Issue id to the task holding a progressive slot; a task cancelled by the referee stays here
     * until its onPostExecute, and that is what hands the slot to the requeued newcomer.
     */
    private Map<Long, RefereeDownloadTask> runningIssueProgressiveDownloads = new HashMap<>();
    /**
     * Waiting runnables keyed by issue id, so each issue waits at most once; poll takes the
     * highest priority.
     */
    private IssueDownloadTaskQueue downloadQueue = new IssueDownloadTaskQueue();
    private IssueDownloadTaskQueue progressiveDownloadQueue = new IssueDownloadTaskQueue();
    boolean isProgressiveDownloadEnabled = false;


    /**
     * Outcome of routing or cancelling; ALREADY_RUNNING is also returned for an issue that is only
     * waiting in a queue.
     */
    public enum RefereeResponse {
        SUCCESS,
        ALREADY_RUNNING,
        FULL_QUEUE,
        CANCELED,
        REMOVED_FROM_QUEUE,
        ALREADY_CANCELED
    }

    /**
     * Routes by the preview flag, then fills free slots in both lanes. A preempted progressive
     * task still holds its slot when this fill runs, so the newcomer usually starts from that
     * task's onPostExecute instead of here.
     */
    public RefereeResponse runIssueDownloadTask(Long issueId, IssueDownloadService.IssueRunnable runnable) {
        logRefereeStatus();
        RefereeResponse response;
        if (runnable.preview) {
            response = handleIssuePreviewDownloadTask(issueId, runnable);
        } else {
            response = handleIssueStandardDownloadTask(issueId, runnable);
        }
        if (runningIssueBaseDownloads.size() < MAX_RUNNING_TASKS) {
            // The bound is re-evaluated on each pass and shrinks as tasks are added: an empty base
            // map gives 1-0=1, one task starts, then i=1 is not below 1-1=0 and the loop ends.
            for (int i = 0; i < (MAX_RUNNING_TASKS - runningIssueBaseDownloads.size()); i++) {
                if (!downloadQueue.isEmpty()) {
                    IssueDownloadService.IssueRunnable nextRunnable = downloadQueue.poll();
                    RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
                    runningIssueBaseDownloads.put(nextRunnable.getIssueId(), newTask);
                    newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
                }
            }
        }
        if (runningIssueProgressiveDownloads.size() < MAX_RUNNING_TASKS) {
            for (int i = 0; i < (MAX_RUNNING_TASKS - runningIssueProgressiveDownloads.size()); i++) {
                if (!progressiveDownloadQueue.isEmpty()) {
                    IssueDownloadService.IssueRunnable nextRunnable = progressiveDownloadQueue.poll();
                    RefereeDownloadTask newTask = new RefereeDownloadTask(nextRunnable);
                    runningIssueProgressiveDownloads.put(nextRunnable.getIssueId(), newTask);
                    newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
                }
            }
        }
        logRefereeStatus();
        return response;
    }

    /**
     * Routes preview requests into the progressive lane, with the same steps as
     * handleProgressiveDownloadTask.
     */
    private RefereeResponse handleIssuePreviewDownloadTask(Long issueId, IssueDownloadService.IssueRunnable runnable) {
        RefereeResponse response;
        if (runningIssueProgressiveDownloads.containsKey(issueId)) {
            response = RefereeResponse.ALREADY_RUNNING;
        } else {
            // Already queued: the queued entry is raised one above the lowest running priority,
            // and that running task is stopped and requeued. Example: running priority 3 gives the
            // queued entry 4, so poll picks it before the requeued one. This path expects at least
            // one running progressive task; with none, the entry stays queued as it is.
            if (progressiveDownloadQueue.contains(runnable)) {
                RefereeDownloadTask inProgressProgressiveDownload = getMinPrioDownloadTask(runningIssueProgressiveDownloads);
                if (inProgressProgressiveDownload != null) {
                    progressiveDownloadQueue.data.get(issueId).setPriority(inProgressProgressiveDownload.getRunnable().getPriority() + 1);
                    inProgressProgressiveDownload.getRunnable().cancelByReferee();
                    progressiveDownloadQueue.add(inProgressProgressiveDownload.getRunnable());
                }
                response = RefereeResponse.ALREADY_RUNNING;
            } else {
                if (progressiveDownloadQueue.size() <= MAX_INQUEUE_TASKS) {
                    // When the slot is taken, the newcomer gets one more than the lowest running
                    // priority, e.g. running 3 gives 4. That running task is stopped and queued
                    // too, so when its onPostExecute frees the slot, poll picks 4 before 3.
                    if (runningIssueProgressiveDownloads.size() >= MAX_RUNNING_TASKS) {
                        RefereeDownloadTask inProgressProgressiveDownload = getMinPrioDownloadTask(runningIssueProgressiveDownloads);
                        runnable.setPriority(inProgressProgressiveDownload.getRunnable().getPriority() + 1);
                        progressiveDownloadQueue.add(runnable);
                        inProgressProgressiveDownload.getRunnable().cancelByReferee();
                        progressiveDownloadQueue.add(inProgressProgressiveDownload.getRunnable());
                    } else {
                        // With a free slot the runnable only waits here; runIssueDownloadTask
                        // starts it right after this returns.
                        progressiveDownloadQueue.add(runnable);
                    }
                    response = RefereeResponse.SUCCESS;
                } else {
                    response = RefereeResponse.FULL_QUEUE;
                }
            }
        }
        return response;
    }

    /**
     * Picks the lane from the issue's current state. Not-yet-stored states go to the base lane.
     * Stored states go to the progressive lane only when the PDF directory holds fewer files than
     * the issue has pages, e.g. 10 files for 12 pages. With all 12 present, or for an unlisted
     * state, nothing is queued and FULL_QUEUE is returned.
     */
    private RefereeResponse handleIssueStandardDownloadTask(Long issueId, IssueDownloadService.IssueRunnable runnable) {
        RefereeResponse response = RefereeResponse.FULL_QUEUE;
        switch (runnable.getIssueState()) {
            case MANAGED:
            case FREE:
            case NOT_PURCHASED:
            case PURCHASED:
                response = handleIssueBaseDownload(issueId, runnable);
                break;
            case DOWNLOADED:
            case NEED_UPDATE:
            case READABLE:
                if (VPApplication.getInstance().getFileManager().getIssuePdfDir(issueId).list().length < VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId).size()) {
                    response = handleProgressiveDownloadTask(issueId, runnable);
                }
                break;
            case INCOMPLETE:
                response = handleProgressiveDownloadTask(issueId, runnable);
                break;
            default:
                break;
        }
        return response;
    }

    /**
     * Same steps as the preview handler, used for non-preview requests that only need the missing
     * pages of a stored or incomplete issue.
     */
    private RefereeResponse handleProgressiveDownloadTask(Long issueId, IssueDownloadService.IssueRunnable runnable) {
        RefereeResponse response;
        if (runningIssueProgressiveDownloads.containsKey(issueId)) {
            response = RefereeResponse.ALREADY_RUNNING;
        } else {
            if (progressiveDownloadQueue.contains(runnable)) {
                RefereeDownloadTask inProgressProgressiveDownload = getMinPrioDownloadTask(runningIssueProgressiveDownloads);
                if (inProgressProgressiveDownload != null) {
                    progressiveDownloadQueue.data.get(issueId).setPriority(inProgressProgressiveDownload.getRunnable().getPriority() + 1);
                    inProgressProgressiveDownload.getRunnable().cancelByReferee();
                    progressiveDownloadQueue.add(inProgressProgressiveDownload.getRunnable());
                }
                response = RefereeResponse.ALREADY_RUNNING;
            } else {
                if (progressiveDownloadQueue.size() <= MAX_INQUEUE_TASKS) {
                    if (runningIssueProgressiveDownloads.size() >= MAX_RUNNING_TASKS) {
                        RefereeDownloadTask inProgressProgressiveDownload = getMinPrioDownloadTask(runningIssueProgressiveDownloads);
                        runnable.setPriority(inProgressProgressiveDownload.getRunnable().getPriority() + 1);
                        progressiveDownloadQueue.add(runnable);
                        inProgressProgressiveDownload.getRunnable().cancelByReferee();
                        progressiveDownloadQueue.add(inProgressProgressiveDownload.getRunnable());
                    } else {
                        progressiveDownloadQueue.add(runnable);
                    }
                    response = RefereeResponse.SUCCESS;
                } else {
                    response = RefereeResponse.FULL_QUEUE;
                }
            }
        }
        return response;
    }

    /**
     * The base lane has no preemption: a new request waits until runIssueDownloadTask or a
     * finishing task finds the base slot free. Duplicates are detected by issue id in the running
     * map and by runnable in the queue.
     */
    private RefereeResponse handleIssueBaseDownload(Long issueId, IssueDownloadService.IssueRunnable runnable) {
        RefereeResponse response;
        if (runningIssueBaseDownloads.containsKey(issueId) || downloadQueue.contains(runnable)) {
            response = RefereeResponse.ALREADY_RUNNING;
        } else {
            if (downloadQueue.size() <= MAX_INQUEUE_TASKS) {
                downloadQueue.add(runnable);
                response = RefereeResponse.SUCCESS;
            } else {
                response = RefereeResponse.FULL_QUEUE;
            }
        }
        return response;
    }

    /**
     * Checks, in order, base running, base queue, progressive running and progressive queue, and
     * acts on the first match only. A running task is only told to stop, and its map entry goes in
     * onPostExecute; a queued entry is dropped from the map with no cancel call on its runnable.
     */
    public RefereeResponse cancelIssueDownloadTask(Long issueId) {
        RefereeResponse response;
        if (runningIssueBaseDownloads.containsKey(issueId)) {
            runningIssueBaseDownloads.get(issueId).getRunnable().cancelByUser();
            response = RefereeResponse.CANCELED;
        } else {
            if (downloadQueue.data.containsKey(issueId)) {
                downloadQueue.data.remove(issueId);
                response = RefereeResponse.REMOVED_FROM_QUEUE;
            } else {
                if (runningIssueProgressiveDownloads.containsKey(issueId)) {
                    runningIssueProgressiveDownloads.get(issueId).getRunnable().cancelByUser();
                    response = RefereeResponse.CANCELED;
                } else {
                    if (progressiveDownloadQueue.data.containsKey(issueId)) {
                        progressiveDownloadQueue.data.remove(issueId);
                        response = RefereeResponse.REMOVED_FROM_QUEUE;
                    } else {
                        response = RefereeResponse.ALREADY_CANCELED;
                    }
                }
            }
        }
        return response;
    }

    /**
     * Only waiting entries count; an issue whose task holds a running slot gives false.
     */
    public boolean isInQueue(Long issueId) {
        return downloadQueue.data.containsKey(issueId) ||
                progressiveDownloadQueue.data.containsKey(issueId);
    }

    /**
     * Checks the base queue first, then the progressive queue; an issue in neither, including one
     * holding a running slot, gives 0.
     */
    public int getIssueDownloadProgressPercentage(Long issueId) {
        int percentage = 0;
        if (downloadQueue.containsKey(issueId)) {
            percentage = downloadQueue.data.get(issueId).getCurrentProgressPercentage();
        } else if (progressiveDownloadQueue.containsKey(issueId)) {
            percentage = progressiveDownloadQueue.data.get(issueId).getCurrentProgressPercentage();
        }
        return percentage;
    }

    /**
     * Returns the running task with the smallest priority, or null for an empty map. The <= test
     * lets a later tie win: priorities 5, 3, 3 return whichever 3 the HashMap iterates last.
     */
    private RefereeDownloadTask getMinPrioDownloadTask(Map<Long, RefereeDownloadTask> runningTasks) {
        RefereeDownloadTask task = null;
        int prio = Integer.MAX_VALUE;
        for (Long issueId : runningTasks.keySet()) {
            int taskPrio = runningTasks.get(issueId).getRunnable().getPriority();
            if (taskPrio <= prio) {
                task = runningTasks.get(issueId);
                prio = taskPrio;
            }
        }
        return task;
    }

    /**
     * Replaces the issue's notification, keyed by the int value of the item id, with a determinate
     * bar out of 100.
     */
    public void displayDownloadUpdateNotification(ICatalogItem item, int progress) {
        if (DISPLAY_DOWNLOAD_NOTIFICATION) {
            mBuilder.setContentTitle(item.getMagazineName() + "-" + item.getLabel())
                    .setContentText(VPApplication.staticContext.getText(R.string.downloading_button))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(100, progress, false);
            mNotifyManager.notify(item.getId().intValue(), mBuilder.build());
        }
    }

    /**
     * Shows an indeterminate bar and sets the tap action. CLEAR_TOP with SINGLE_TOP reuses an
     * existing newsstand activity at the top of the task instead of stacking a new one. Request
     * code 0 with no flags gives every issue the same PendingIntent.
     */
    public void displayDownloadStartedNotification(ICatalogItem item) {
        if (DISPLAY_DOWNLOAD_NOTIFICATION) {
            mBuilder.setContentTitle(item.getMagazineName() + "-" + item.getLabel())
                    .setContentText(VPApplication.staticContext.getText(R.string.downloading_button))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(100, 0, true);
            Intent notificationIntent = new Intent(VPApplication.staticContext, VPApplication.getInstance().getVPClassLoader().getNewsstandActivityClass());
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent intent = PendingIntent.getActivity(VPApplication.staticContext, 0, notificationIntent, 0);
            mBuilder.setContentIntent(intent);

            mNotifyManager.notify(item.getId().intValue(), mBuilder.build());
        }
    }

    /**
     * The progress bar is cleared first. DELETED and a user interruption remove the notification;
     * failure, success and other interruptions leave a message that disappears when tapped. Other
     * results only change the shared builder.
     */
    public void displayDownloadResultNotification(ICatalogItem item, IssueDownloadResult result, boolean interruptedByUser) {
        if (DISPLAY_DOWNLOAD_NOTIFICATION) {
            mBuilder.setContentTitle(item.getMagazineName() + "-" + item.getLabel())
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setProgress(0, 0, false);

            switch (result) {
                case DELETED:
                    mNotifyManager.cancel(item.getId().intValue());
                    break;
                case FAILED:
                case AUTHENTICATION_ERROR:
                    mBuilder.setContentText(VPApplication.staticContext.getText(R.string.download_issue_failed_msg));
                    mBuilder.setAutoCancel(true);
                    mNotifyManager.notify(item.getId().intValue(), mBuilder.build());
                    break;
                case SUCCESS:
                    mBuilder.setContentText(VPApplication.staticContext.getText(R.string.download_issue_downloaded_msg));
                    mBuilder.setAutoCancel(true);
                    mNotifyManager.notify(item.getId().intValue(), mBuilder.build());
                    break;
                case INTERRUPTED:
                    if (interruptedByUser) {
                        mNotifyManager.cancel(item.getId().intValue());
                    } else {
                        mBuilder.setContentText(VPApplication.staticContext.getText(R.string.download_issue_interrupted_msg));
                        mBuilder.setAutoCancel(true);
                        mNotifyManager.notify(item.getId().intValue(), mBuilder.build());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Per-issue status set from outside; nothing here removes an entry, so once set it replaces
     * the catalog-based answer for that issue.
     */
    private Map<Long, IssueDownloadStatus> downloadStatusMapping = new HashMap<>();

    /**
     * Derives DOWNLOADED or NOT_DOWNLOADED from the catalog's local issue properties, then returns
     * the stored override instead when one exists.
     */
    public IssueDownloadStatus getIssueDownloadStatus(Context context, Long issueId) {
        IssueDownloadStatus status;
        VPApplication.getInstance().getFileManager();

        if (VPApplication.getInstance().getCatalogManager().getCatalog().getLocalIssueProperties(issueId).isDownloaded()) {
            status = IssueDownloadStatus.DOWNLOADED;
        } else {
            status = IssueDownloadStatus.NOT_DOWNLOADED;
        }

        return downloadStatusMapping.get(issueId) != null ? downloadStatusMapping.get(issueId) : status;
    }

    public void updateIssueDownloadStatus(Long issueId, IssueDownloadStatus status) {
        downloadStatusMapping.put(issueId, status);
    }

    /**
     * Priority queue over a HashMap keyed by issue id: adding a runnable for an issue already
     * present replaces it. Each selection scans the whole map, and ties follow HashMap iteration
     * order.
     */
    private class IssueDownloadTaskQueue implements Queue<IssueDownloadService.IssueRunnable> {

        Map<Long, IssueDownloadService.IssueRunnable> data = new HashMap<>();

        /**
         * One line per entry, in the form id-code-state.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();

            for (Long key : data.keySet()) {
                builder.append(key + "-" + data.get(key).getIssue().getIssueCode() + "-" + data.get(key).getIssueState() + "\n");
            }

            return builder.toString();
        }

        @Override
        public boolean addAll(Collection<? extends IssueDownloadService.IssueRunnable> runnables) {
            for (IssueDownloadService.IssueRunnable runnable : runnables) {
                data.put(runnable.getIssueId(), runnable);
            }
            return true;
        }

        /**
         * Scans the keys linearly with compareTo; the answer matches data.containsKey for the
         * boxed key.
         */
        public boolean containsKey(long key) {
            boolean found = false;
            Iterator<Long> iterator = data.keySet().iterator();
            while (true) {
                if (iterator.hasNext()) {
                    if (iterator.next().compareTo(key) != 0) {
                    } else {
                        found = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            return found;
        }

        @Override
        public boolean contains(Object object) {
            return data.containsValue(object);
        }

        @Override
        public boolean containsAll(Collection<?> objects) {
            boolean containsAll = true;
            Iterator<?> iterator = objects.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    if (!data.containsValue(iterator.next())) {
                        containsAll = false;
                        break;
                    }
                } else {
                    break;
                }
            }
            return containsAll;
        }

        @Override
        public Iterator<IssueDownloadService.IssueRunnable> iterator() {
            return data.values().iterator();
        }

        @Override
        public boolean removeAll(Collection<?> objects) {
            return false;
        }

        @Override
        public boolean retainAll(Collection<?> objects) {
            return false;
        }

        @Override
        public Object[] toArray() {
            return data.values().toArray();
        }

        @Override
        public <T> T[] toArray(T[] array) {
            return data.values().toArray(array);
        }

        @Override
        public boolean add(IssueDownloadService.IssueRunnable e) {
            return data.put(e.getIssueId(), e) != null;
        }

        @Override
        public IssueDownloadService.IssueRunnable element() {
            IssueDownloadService.IssueRunnable runnable = null;
            for (Long issueId : data.keySet()) {
                if (runnable == null) {
                    runnable = data.get(issueId);
                } else {
                    if (runnable.getPriority() > data.get(issueId).getPriority()) {
                        runnable = data.get(issueId);
                    }
                }
            }
            return runnable;
        }

        @Override
        public boolean offer(IssueDownloadService.IssueRunnable e) {
            return false;
        }

        @Override
        public IssueDownloadService.IssueRunnable peek() {
            IssueDownloadService.IssueRunnable runnable = null;

            for (Long issueId : data.keySet()) {
                if (runnable == null) {
                    runnable = data.get(issueId);
                } else {
                    if (runnable.getPriority() > data.get(issueId).getPriority()) {
                        runnable = data.get(issueId);
                    }
                }
            }
            return runnable;
        }

        @Override
        public IssueDownloadService.IssueRunnable poll() {
            IssueDownloadService.IssueRunnable runnable = null;
            int prio = Integer.MIN_VALUE;
            IssueDownloadService.IssueRunnable poll;
            for (Long issueId : data.keySet()) {
                poll = data.get(issueId);
                if (runnable == null) {
                    runnable = poll;
                    prio = poll.getPriority();
                } else {
                    if (poll.getPriority() > prio) {
                        runnable = poll;
                        prio = poll.getPriority();
                    }
                }
            }

            if (runnable != null) {
                data.remove(runnable.getIssueId());
                runnable.canceled = false;
                runnable.canceledByReferee = false;
            }

            return runnable;
        }

        @Override
        public IssueDownloadService.IssueRunnable remove() {
            IssueDownloadService.IssueRunnable runnable = null;
            for (Long issueId : data.keySet()) {
                if (runnable == null) {
                    runnable = data.get(issueId);
                } else {
                    if (runnable.getPriority() > data.get(issueId).getPriority()) {
                        runnable = data.get(issueId);
                    }
                }
            }
            return data.remove(runnable.getIssueId());
        }

        @Override
        public void clear() {
            data.clear();
        }

        @Override
        public boolean isEmpty() {
            return data.isEmpty();
        }

        @Override
        public boolean remove(Object object) {
            boolean value = false;
            if (object instanceof IssueDownloadService.IssueRunnable) {
                data.remove(((IssueDownloadService.IssueRunnable) object).getIssueId());
                value = true;
            }
            return value;

        }

        @Override
        public int size() {
            return data.size();
        }
    }
}
