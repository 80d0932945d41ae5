package com.selsaria.viewerplus.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.host.PhoneHost;
import com.selsaria.viewerplus.stubs.server.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * The sample issue ZEDMAG-2025-10 of the local server (id 1001, four pages, free), downloaded and
 * opened through the app's own classes the newsstand uses (catalog fetch, IssueDownloadService,
 * IssueActionsController.readIssue), without the newsstand's screens.
 */
final class SampleIssue {

    static final long ISSUE_ID = 1001L;

    /** The paid issue ZEDMAG-2025-11, whose pages 1 and 2 (of three) are its preview. */
    static final long PAID_ISSUE_ID = 1002L;

    private static final List<ActivityController<ReaderActivity>> sReaders = new ArrayList<>();

    private SampleIssue() {
    }

    static String appId() {
        return VPApplication.getInstance().getVPConfiguration().getAppId();
    }

    /**
     * The issue downloaded as the newsstand downloads it, without the newsstand's screens: the
     * catalog fetched, then IssueDownloadService run on the issue.
     */
    static ICatalogItem download() throws Exception {
        final ICatalogItem item = fetch(ISSUE_ID);
        final String appId = appId();
        Activity newsstand = Robolectric.buildActivity(Activity.class).setup().get();
        final IssueDownloadResult[] done = new IssueDownloadResult[1];
        new IssueDownloadResultReceiver() {
            @Override
            public void onIssueDownloadResult(String app, Long id, IssueDownloadResult result, boolean preview) {
                if (id == ISSUE_ID) {
                    done[0] = result;
                }
            }
        }.registerReceiver(newsstand);
        IssueDownloadService.downloadIssue(newsstand, appId, item);
        Robolectric.buildService(IssueDownloadService.class, shadowOf(newsstand).getNextStartedService())
                .create().startCommand(0, 1);
        waitFor(() -> done[0] != null);
        if (done[0] != IssueDownloadResult.SUCCESS) {
            throw new AssertionError("download: " + done[0]);
        }
        return item;
    }

    /**
     * The catalog fetched as at start, on a new install, and the issue's item in it.
     */
    static ICatalogItem fetch(long issueId) throws Exception {
        newProcess();
        new PhoneHost(); // on Wi-Fi
        try {
            LocalServer.start(LocalServer.DEFAULT_PORT);
        } catch (BindException e) {
            // a server is already listening on the port
        }
        final ICatalogNew[] catalog = new ICatalogNew[1];
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalogNew fetched, DownloadResult result) {
                catalog[0] = fetched;
            }
        });
        waitFor(() -> catalog[0] != null);
        return catalog[0].getIssueForId(appId(), issueId);
    }

    /**
     * Each test is a new install: the singletons an app process keeps (download referee, the
     * helper of the app database, the page renderer) start anew, as they do in a new process.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(IssueDownloadReferee.class, "instance", null);
        ReflectionHelpers.setStaticField(RenderCore.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ApplicationUtilsDBHelper.class, "mFileManager",
                VPApplication.getInstance().getFileManager());
    }

    /**
     * Opens the reader on the issue as "read" does (IssueActionsController.readIssue).
     */
    static ActivityController<ReaderActivity> open(ICatalogItem item) throws Exception {
        Activity newsstand = Robolectric.buildActivity(Activity.class).setup().get();
        VPApplication.getInstance().getIssueActionsController().readIssue(newsstand, null,
                appId(), item);
        return openStarted(newsstand);
    }

    /**
     * Opens the reader the newsstand's action started.
     */
    static ActivityController<ReaderActivity> openStarted(Activity newsstand) throws Exception {
        final ShadowActivity shadow = shadowOf(newsstand);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        final ActivityController<ReaderActivity> controller =
                Robolectric.buildActivity(ReaderActivity.class, shadow.getNextStartedActivity()).setup();
        waitFor(() -> controller.get().mCurrentPages != null);
        sReaders.add(controller);
        return controller;
    }

    /**
     * Closes the readers a test opened, as leaving them does, so their receivers are unregistered.
     */
    static void closeReaders() {
        for (ActivityController<ReaderActivity> reader : sReaders) {
            if (!reader.get().isDestroyed()) {
                reader.pause().stop().destroy();
            }
        }
        sReaders.clear();
    }

    /**
     * Waits for the pages on screen to be rendered from their PDFs.
     */
    static void waitForRendering(final ReaderActivity reader) throws Exception {
        waitFor(() -> {
            ReaderView view = reader.getReader().getCurrentReaderView();
            return view != null && (view.getPageViewLeft().mPdfPage == null || view.getPageViewLeft().mRendered)
                    && (view.getPageViewRight() == null || view.getPageViewRight().mPdfPage == null
                    || view.getPageViewRight().mRendered);
        });
    }

    static void waitForPage(final ReaderActivity reader, final int position) throws Exception {
        waitFor(() -> reader.mCurrentPages.first != null && reader.mCurrentPages.first.getPosition() == position);
    }

    /**
     * Runs the main looper's due tasks one by one, letting the clock go on by 5 ms whenever none is
     * due (so the reader's scroll animations, which post themselves again, come to their end),
     * until the condition holds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Duration next = looper.getNextScheduledTaskTime();
            if (!next.isZero() && next.toMillis() <= SystemClock.uptimeMillis()) {
                looper.runOneTask();
            } else {
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                Thread.sleep(2);
            }
        }
    }

    /**
     * A file in the build folder's "screens" folder.
     */
    static File screenFile(String name) throws Exception {
        Properties config = new Properties();
        try (InputStream in = SampleIssue.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "screens/" + name);
    }
}
