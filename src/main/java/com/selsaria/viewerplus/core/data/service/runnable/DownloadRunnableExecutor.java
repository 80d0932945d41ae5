/*
 * Coordinates a batch of DownloadRunnables keyed by name. putDownloadRunnable registers each one
 * and wraps its callback to feed shared byte counters. head() runs HEAD requests in parallel to
 * sum file sizes into totalLength, and run() executes the downloads on a fixed pool, blocking
 * until they end. A failed required runnable sets mRequiredDownloadFail, and when that is set
 * before run(), nothing is downloaded. head() and run() shut their pools down, so clear() must
 * rebuild them before the executor is reused. Overall progress is (commonProgressSize +
 * downloadedBytes) * 100 / totalLength, reported only when it rises.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadRunnableExecutor {

    /**
     * Insertion order is kept, so run() submits downloads in registration order. Registering a
     * second runnable with the same name replaces the first.
     */
    private Map<String, DownloadRunnable> mDownloadRunnables;
    private Map<String, Boolean> mRequired;
    private ExecutorService mThreadPoolExecutor;
    private ExecutorService mHeadThreadPoolExecutor;
    /**
     * Sum of the sizes returned by each runnable's getFileSize() during head(). This is the
     * denominator of the overall percentage.
     */
    AtomicLong totalLength = new AtomicLong(0);
    /**
     * Bytes received by downloads still in progress. A finished file's size is moved from here
     * into downloadedBytes.
     */
    AtomicLong commonProgressSize = new AtomicLong(0);
    /**
     * Total size of files that finished with SUCCESS. It is changed while holding the executor's
     * lock.
     */
    long downloadedBytes = 0;
    private OnRequiredDownloadWasFailListener onRequiredDownloadWasFailListener;
    private OnTotalProgressChangedListener onProgressChanged;
    private OnDownloadFinishListener onDownloadFinishListener;
    boolean mRequiredDownloadFail;
    int mThreadPoolSize = 0;
    /**
     * Highest percentage already delivered to the progress listener, so the listener only ever
     * sees increasing values.
     */
    int currentPercentage = 0;

    /**
     * Two pools of the same size: one for HEAD requests and one for the downloads.
     */
    public DownloadRunnableExecutor(int threadPoolSize) {
        mThreadPoolSize = threadPoolSize;
        mThreadPoolExecutor = Executors.newFixedThreadPool(threadPoolSize);
        mHeadThreadPoolExecutor = Executors.newFixedThreadPool(threadPoolSize);
        mDownloadRunnables = new LinkedHashMap<>();
        mRequired = new HashMap<>();
        mRequiredDownloadFail = false;
    }

    /**
     * shutdownNow interrupts running tasks and both pools are rebuilt, so head() and run() work
     * again. Registrations, counters and the failure flag are reset.
     */
    public void clear() {
        mThreadPoolExecutor.shutdownNow();
        mThreadPoolExecutor = Executors.newFixedThreadPool(mThreadPoolSize);
        mHeadThreadPoolExecutor.shutdownNow();
        mHeadThreadPoolExecutor = Executors.newFixedThreadPool(mThreadPoolSize);
        mDownloadRunnables.clear();
        mRequired.clear();
        downloadedBytes = 0;
        totalLength.set(0);
        commonProgressSize.set(0);
        mRequiredDownloadFail = false;
        currentPercentage = 0;
    }

    public void setOnRequiredDownloadWasFailListener(OnRequiredDownloadWasFailListener onRequiredDownloadWasFailListener) {
        this.onRequiredDownloadWasFailListener = onRequiredDownloadWasFailListener;
    }

    public OnRequiredDownloadWasFailListener getOnRequiredDownloadWasFailListener() {
        return onRequiredDownloadWasFailListener;
    }

    public void setOnProgressUpdate(OnTotalProgressChangedListener onProgressUpdate) {
        this.onProgressChanged = onProgressUpdate;
    }

    public OnTotalProgressChangedListener getOnProgressUpdate() {
        return onProgressChanged;
    }

    public void setOnDownloadFinishListener(OnDownloadFinishListener onDownloadFinishListener) {
        this.onDownloadFinishListener = onDownloadFinishListener;
    }

    public OnDownloadFinishListener getOnDownloadFinishListener() {
        return onDownloadFinishListener;
    }

    /**
     * Must be called before head() and run(). The runnable's current callback is captured and
     * replaced by a wrapper that updates the shared counters first and then delegates to it.
     */
    public void putDownloadRunnable(final DownloadRunnable runnable, final boolean required) {
        XRLog.d("putDownloadRunnable: " + runnable.getName() + " - required:" + required);
        mRequired.put(runnable.getName(), required);
        final OnProgressUpdateCallback runnableCallback = runnable.getCallback();
        runnable.setCallback(new OnProgressUpdateCallback() {
                                 // Per-runnable state: the last reported byte count, so only the
                                 // growth is added, and the size announced in
                                 // onBeforeDownloadStart.
                                 long prevProgressSize = 0;
                                 long fileSize;

                                 @Override
                                 public void onProgressUpdate(int progressPercentage, long progressSize) {
                                     // Reports of 1000 and then 3000 bytes add 2000. A report that
                                     // does not grow adds nothing but still becomes the new
                                     // baseline.
                                     if (progressSize > prevProgressSize) {
                                         commonProgressSize.addAndGet(progressSize - prevProgressSize);
                                     }
                                     prevProgressSize = progressSize;
                                     int percentage = 0;
                                     if (totalLength.get() > 0) {
                                         // Example: 3000 in progress plus 5000 finished over a
                                         // total of 16000 gives 50. If head() never ran,
                                         // totalLength is 0, the percentage stays 0 and the
                                         // listener is never called.
                                         percentage = (int) ((commonProgressSize.get() + downloadedBytes) * 100 / totalLength.get());
                                         XRLog.d("XJZ: percentage = ( " + commonProgressSize.get() + " + " + downloadedBytes + " ) * 100 / " + totalLength.get() + " --> " + percentage);
                                     }
                                     if (runnableCallback != null) {
                                         runnableCallback.onProgressUpdate(progressPercentage, progressSize);
                                     }
                                     if (onProgressChanged != null) {
                                         // The lock makes the compare and the update of
                                         // currentPercentage atomic across download threads, so
                                         // out-of-order reports cannot make the listener go
                                         // backwards.
                                         synchronized (DownloadRunnableExecutor.this) {
                                             if (percentage > currentPercentage) {
                                                 currentPercentage = percentage;
                                                 onProgressChanged.onProgressChanged(percentage);
                                             }
                                         }
                                     }
                                 }

                                 @Override
                                 public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                                     // On SUCCESS the announced size moves from the in-progress
                                     // counter to downloadedBytes, which leaves their sum
                                     // unchanged when the announced size matches the bytes
                                     // counted.
                                     if (DownloadResult.SUCCESS == result) {
                                         synchronized (DownloadRunnableExecutor.this) {
                                             downloadedBytes += fileSize;
                                         }
                                         commonProgressSize.getAndAdd(-fileSize);
                                     }
                                     XRLog.d("onDownloadFinish %s - downloadedFile: %s - Result: %s", runnable.getName(), out, result);
                                     // A FAILED required runnable whose response code is not
                                     // accepted marks the whole batch as failed and notifies the
                                     // listener. The output file of any FAILED download is
                                     // deleted, required or not.
                                     if (result.equals(DownloadResult.FAILED)) {
                                         if (required && !runnable.isSuccessResultCode()) {
                                             mRequiredDownloadFail = true;
                                         }
                                         if (required && onRequiredDownloadWasFailListener != null && !runnable.isSuccessResultCode()) {
                                             onRequiredDownloadWasFailListener.onRequiredDownloadWasFail(runnable);
                                         }
                                         if (out != null && out.exists()) {
                                             out.delete();
                                         }
                                     }
                                     // The runnable's own callback runs before the executor-wide
                                     // finish listener.
                                     if (runnableCallback != null) {
                                         runnableCallback.onDownloadFinish(result, isSuccessResultCode, out);
                                     }
                                     if (onDownloadFinishListener != null) {
                                         onDownloadFinishListener.onDownloadFinish(runnable);
                                     }
                                 }

                                 @Override
                                 public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                                     // Stored for the SUCCESS transfer in onDownloadFinish.
                                     this.fileSize = fileSize;
                                     if (runnableCallback != null) {
                                         runnableCallback.onBeforeDownloadStart(fileSize, responseCode, headers);
                                     }
                                 }

                                 @Override
                                 public boolean isCancelledCallback() {
                                     return runnableCallback != null ? runnableCallback.isCancelledCallback() : false;
                                 }
                             }

        );
        mDownloadRunnables.put(runnable.getName(),
                runnable
        );
    }

    /**
     * Si occupa di fare la HEAD ad ogni downloadRunnable per avere la dimensione del file e completare il varuabile {@link DownloadRunnableExecutor#totalLength}
     */
    public void head() {
        // One HEAD task per registered runnable, each adding its size to totalLength. mRequired
        // has an entry for every registered name, so the unboxing below has a value.
        for (final DownloadRunnable runnable : mDownloadRunnables.values()) {
            mHeadThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    totalLength.addAndGet(
                            runnable.getFileSize()
                    );
                    // If the HEAD threw, responseCode stays 0, which counts as failure for a
                    // required runnable.
                    if (!runnable.isSuccessResultCode() && mRequired.get(runnable.getName())) {
                        mRequiredDownloadFail = true;
                    }
                    if (!runnable.isSuccessResultCode() && mRequired.get(runnable.getName())
                            && onRequiredDownloadWasFailListener != null) {
                        onRequiredDownloadWasFailListener.onRequiredDownloadWasFail(runnable);
                    }
                }
            });
        }
        // The shutdown lets awaitTermination return once every queued HEAD task has ended. The
        // wait has no practical time limit.
        mHeadThreadPoolExecutor.shutdown();
        try {
            XRLog.v("Thread pool (head) - waiting download tasks");
            mHeadThreadPoolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            XRLog.v("Thread pool (head) - download of all task completed");
        } catch (InterruptedException e) {
            // An interrupt cancels the remaining HEAD tasks and sets the failure flag, so a
            // following run() downloads nothing. The thread's interrupt status is then restored.
            XRLog.w("Thread pool (head) - interrupted exception");
            mHeadThreadPoolExecutor.shutdownNow();
            mRequiredDownloadFail = true;
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Does nothing when a required failure is already flagged. Otherwise it blocks the caller
     * until every download task ends, and an interrupt is only logged before returning.
     */
    public void run() {
        if (!mRequiredDownloadFail) {
            for (DownloadRunnable runnable : mDownloadRunnables.values()) {
                mThreadPoolExecutor.execute(runnable);
            }
            mThreadPoolExecutor.shutdown();
            try {
                XRLog.v("Thread pool - waiting download tasks");
                mThreadPoolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                XRLog.v("Thread pool - download of all task completed");
            } catch (InterruptedException e) {
                XRLog.w("Thread pool - interrupted exception");
            }
        }
    }

    /**
     * Returns null for a name that was never registered.
     */
    DownloadRunnable getDownloadRunnable(String runnableName) {
        return mDownloadRunnables.get(runnableName);
    }

    /**
     * A snapshot copy, so later registrations or clear() do not affect the caller's iteration.
     */
    public List<DownloadRunnable> getDownloadRunnables() {
        return new ArrayList<>(mDownloadRunnables.values());
    }

    /**
     * A runnable that was never registered counts as not required.
     */
    public boolean isRequired(DownloadRunnable runnable) {
        return mRequired.get(runnable.getName()) != null ? mRequired.get(runnable.getName()) : false;
    }

    /**
     * Runnables not yet started also count as running, because terminated starts false. The result
     * is true only when exactly one runnable is unfinished.
     */
    public boolean checkIfOnlyOneTaskIsRunning() {
        int running = 0;
        for (DownloadRunnable runnable : getDownloadRunnables()) {
            if (!runnable.isTerminated()) {
                running++;
            }
        }
        if (running == 1) {
            return true;
        }
        return false;
    }

    public AtomicLong getCommonProgressSize() {
        return commonProgressSize;
    }

    public AtomicLong getTotalLength() {
        return totalLength;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * These setters overwrite the shared counters used by the percentage formula in the progress
     * wrapper.
     */
    public void setCommonProgressSize(long commonProgressSize) {
        this.commonProgressSize.set(commonProgressSize);
    }

    public void setTotalLength(long totalLength) {
        this.totalLength.set(totalLength);
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public interface OnRequiredDownloadWasFailListener {
        void onRequiredDownloadWasFail(DownloadRunnable runnable);
    }

    public interface OnTotalProgressChangedListener {
        /**
         * Callback di aggiornamento progress con più DownloadRunnable registrati
         */
        void onProgressChanged(int percentage);
    }

    public interface OnDownloadFinishListener {
        void onDownloadFinish(DownloadRunnable runnable);
    }

    public boolean isRequiredDownloadFail() {
        return mRequiredDownloadFail;
    }

    public int getCurrentProgressPercentage(){
        return currentPercentage;
    }
}
