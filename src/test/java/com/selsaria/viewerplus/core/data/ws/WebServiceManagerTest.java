/*
 * Runs the app's catalog fetch and issue downloads against LocalServer on its default port, which
 * is started once for the class and stopped only if this class started it. fetchCatalog and
 * waitUntil turn the asynchronous calls into blocking ones: they idle the main looper, where
 * results are posted, and poll a list or map that a callback or receiver fills. The catalog test
 * checks the issue codes, free flags and magazine name taken from the server. The download test
 * drives IssueDownloadService by hand for one free and one paid issue and checks the result, files
 * and database rows each one leaves.
 */
package com.selsaria.viewerplus.core.data.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.host.PhoneHost;
import com.selsaria.viewerplus.stubs.server.LocalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's web service calls against the local server replacement (stubs/server): the catalog
 * fetch and the issue download with its ticket, CDN codes, HEAD sizes and packages.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceManagerTest {

    /**
     * True only when startServer bound the port itself, so stopServer leaves a server started
     * elsewhere running.
     */
    private static boolean sStarted;

    @BeforeClass
    public static void startServer() throws IOException {
        try {
            LocalServer.start(LocalServer.DEFAULT_PORT);
            sStarted = true;
        } catch (BindException e) {
            // a server is already listening on the port
        }
    }

    @AfterClass
    public static void stopServer() {
        if (sStarted) {
            LocalServer.stop();
        }
    }

    private static DownloadResult fetchCatalog() throws InterruptedException {
        // a phone: a device id and a Wi-Fi connection
        new PhoneHost();
        final List<DownloadResult> results = new ArrayList<DownloadResult>();
        // The callback adds one result per fetch, and that first result is what fetchCatalog
        // returns; the catalog itself is read afterwards from the catalog manager.
        VPApplication.getInstance().getCatalogManager().fetchCatalog((catalog, result) -> results.add(result));
        waitUntil(results, null);
        return results.get(0);
    }

    /** Idles the main looper (where results are posted) until the list or map is filled. */
    private static void waitUntil(List<?> list, Map<Long, ?> map, Long... keys) throws InterruptedException {
        // 1200 rounds with a 50 ms sleep give about a minute; each round idles the looper first,
        // so results posted meanwhile are delivered before the check.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // With a list the wait ends on its first entry; otherwise the map must hold every key
            // given, for example the one issue id of the download just started.
            if (list != null ? !list.isEmpty() : map.keySet().containsAll(Arrays.asList(keys))) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer from the app within a minute");
    }

    @Test
    public void catalogFetchFillsTheCatalogWithTheServersIssues() throws Exception {
        assertEquals(DownloadResult.SUCCESS, fetchCatalog());

        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        List<String> codes = new ArrayList<String>();
        for (ICatalogItem item : catalog.getAllIssues(appId)) {
            codes.add(item.getIssueCode());
        }
        // Sorting makes the check independent of the order in which the catalog returns its
        // issues.
        Collections.sort(codes);
        assertEquals(Arrays.asList("ZEDMAG-2025-10", "ZEDMAG-2025-11", "ZEDWEEK-2025-45"), codes);
        assertTrue(catalog.getIssueWithIssueCode(appId, "ZEDMAG-2025-10").isFree());
        assertFalse(catalog.getIssueWithIssueCode(appId, "ZEDWEEK-2025-45").isFree());
        assertEquals("Zed Weekly", catalog.getIssueWithIssueCode(appId, "ZEDWEEK-2025-45").getMagazineName());
    }

    @Test
    public void freeIssuePackagesLandOnDiskPaidIssueIsRefused() throws Exception {
        assertEquals(DownloadResult.SUCCESS, fetchCatalog());
        VPApplication app = VPApplication.getInstance();
        String appId = app.getVPConfiguration().getAppId();
        ICatalogNew catalog = app.getCatalogManager().getCatalog();
        final Map<Long, IssueDownloadResult> results = new HashMap<Long, IssueDownloadResult>();
        // The receiver stores each result under its issue id, which is the key waitUntil waits
        // for.
        new IssueDownloadResultReceiver() {
            @Override
            public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult result, boolean preview) {
                results.put(issueId, result);
            }
        }.registerReceiver(app);
        ICatalogItem free = catalog.getIssueWithIssueCode(appId, "ZEDMAG-2025-10");
        ICatalogItem paid = catalog.getIssueWithIssueCode(appId, "ZEDWEEK-2025-45");

        for (ICatalogItem item : new ICatalogItem[]{free, paid}) {
            IssueDownloadService.downloadIssue(app, appId, item);
            // downloadIssue only records a service start under Robolectric, so the test takes that
            // intent and runs the service's handler itself.
            Intent started = shadowOf(app).getNextStartedService();
            Robolectric.buildIntentService(IssueDownloadService.class, started).create().handleIntent();
            // The downloads run one after the other: the paid issue starts only once the free
            // issue's result has arrived.
            waitUntil(null, results, item.getId());
        }

        assertEquals(IssueDownloadResult.SUCCESS, results.get(free.getId()));
        assertTrue(catalog.getLocalIssueProperties(free.getId()).isReadable());
        IFileManager files = app.getFileManager();
        // Several kinds of downloaded content are checked: a page raster, a PDF page, article 101
        // and a gallery extra.
        assertTrue(files.getIssuePageRaster(free.getId(), "30", 4).isFile());
        assertTrue(files.getIssuePdfPage(free.getId(), 4, false).isFile());
        assertTrue(files.getIssueArticleFile(free.getId(), 101L).isFile());
        assertTrue(files.getIssueExtrasFile(free.getId(), "gallery/langhe1.png").isFile());
        // issue.sqlite and terms.sqlite as the reader and the search read them
        assertEquals(4, app.getIssueManager().getIssue().getPages(free.getId()).size());
        assertEquals(2, app.getIssueManager().getIssue().getPageTerms(free.getId(), Arrays.asList("langhe")).size());

        // The paid issue gets an authentication error and leaves no readable issue and no PDF page
        // behind.
        assertEquals(IssueDownloadResult.AUTHENTICATION_ERROR, results.get(paid.getId()));
        assertFalse(catalog.getLocalIssueProperties(paid.getId()).isReadable());
        assertFalse(files.getIssuePdfPage(paid.getId(), 1, false).exists());
    }
}
