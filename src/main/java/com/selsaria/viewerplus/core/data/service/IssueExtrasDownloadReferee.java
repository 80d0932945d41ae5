package com.selsaria.viewerplus.core.data.service;

import com.selsaria.androidlogger.XRLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the page-extras downloads one at a time, in request order; abort stops the running one and
 * those still waiting.
 */
public class IssueExtrasDownloadReferee {

    private static IssueExtrasDownloadReferee mInstance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final List<IssueExtrasDownloadService.IssueDownloadExtraRunnable> mRunnables = new ArrayList<>();

    public static synchronized IssueExtrasDownloadReferee getInstance() {
        if (mInstance == null) {
            mInstance = new IssueExtrasDownloadReferee();
        }
        return mInstance;
    }

    public synchronized void execute(final IssueExtrasDownloadService.IssueDownloadExtraRunnable runnable) {
        mRunnables.add(runnable);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // An aborted runnable still runs: its downloads stop at once and it reports the abort.
                runnable.run();
                synchronized (IssueExtrasDownloadReferee.this) {
                    mRunnables.remove(runnable);
                }
            }
        });
    }

    public synchronized void abort() {
        XRLog.d("abort extras downloads: " + mRunnables.size());
        for (IssueExtrasDownloadService.IssueDownloadExtraRunnable runnable : mRunnables) {
            runnable.abort();
        }
    }
}
