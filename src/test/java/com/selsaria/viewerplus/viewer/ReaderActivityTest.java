/*
 * Robolectric tests that drive ReaderActivity on the sample issue through SampleIssue. The helpers
 * download or fetch the issue, open the reader and wait on asynchronous work by polling conditions
 * with SampleIssue.waitFor. The tests then check the page counter label, the reader view's state,
 * the saved last page, which page files were downloaded and which banners are shown. Tests marked
 * with the "land" qualifier run in landscape, where the reader groups pages into spreads.
 */
package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.IssueDescriptorDownloadedReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.ui.ads.BannerView;
import com.selsaria.viewerplus.ui.ads.FooterExpandableBannerView;
import com.selsaria.viewerplus.ui.ads.InterstitialBannerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The sample issue, downloaded, read in the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    /**
     * Runs after every test, failed ones included, so the readers a test opened are passed to
     * SampleIssue.closeReaders before the next test builds its own.
     */
    @After
    public void closeReaders() {
        SampleIssue.closeReaders();
    }

    /**
     * The counter reads as the localized R.string.page text followed by "current/total". On the
     * four-page sample issue the cover shows "Copertina/4", and one flip shows " 2/4".
     */
    private static String label(ReaderActivity reader) {
        return ((TextView) reader.findViewById(R.id.page_count_txt)).getText().toString();
    }

    @Test
    public void readsFlipsZoomsAndReopensAtTheLastPage() throws Exception {
        ICatalogItem item = SampleIssue.download();
        ActivityController<ReaderActivity> controller = SampleIssue.open(item);
        final ReaderActivity reader = controller.get();
        final String page = reader.getString(R.string.page);

        // the cover, rendered from its PDF
        assertEquals(page + " Copertina/4", label(reader));
        // The drawable is read right after this call, so rendering has to finish first; otherwise
        // the page image may not hold the rendered bitmap yet.
        SampleIssue.waitForRendering(reader);
        // The cast fails with ClassCastException if the page image holds any drawable other than a
        // BitmapDrawable.
        Bitmap cover = ((BitmapDrawable) reader.getReader().getCurrentReaderView().getPageViewLeft().mPageImage
                .getDrawable()).getBitmap();
        // getPixel returns ARGB ints, which is the layout TYPE_INT_ARGB expects in setRGB, so each
        // pixel is copied unchanged into an image that ImageIO can write.
        BufferedImage png = new BufferedImage(cover.getWidth(), cover.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int dark = 0;
        for (int x = 0; x < cover.getWidth(); x++) {
            for (int y = 0; y < cover.getHeight(); y++) {
                png.setRGB(x, y, cover.getPixel(x, y));
                // A pixel with a red channel below 100 counts as dark. A blank white page has red
                // 255 everywhere, so it would leave the count at 0 and fail the check below.
                if (Color.red(cover.getPixel(x, y)) < 100) {
                    dark++;
                }
            }
        }
        File file = SampleIssue.screenFile("reader-cover.png");
        // The output folder may not exist yet, and ImageIO.write cannot create parent directories.
        file.getParentFile().mkdirs();
        ImageIO.write(png, "png", file);
        assertTrue("the page shows its content", dark > 100);

        // flip to the next page
        Reader view = reader.getReader();
        view.moveToNext();
        // The label changes only after the flip completes, so it is polled rather than asserted at
        // once.
        SampleIssue.waitFor(() -> label(reader).equals(page + " 2/4"));

        // a double tap zooms to 3x
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // Both taps share the down time t and land on the view's centre. The second tap comes 100
        // ms after the first, and each UP follows its DOWN by 20 ms. The assertion uses a zero
        // delta, so the scale must be exactly 3.0.
        for (int tap = 0; tap < 2; tap++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + tap * 100, MotionEvent.ACTION_DOWN, cx, cy, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + tap * 100 + 20, MotionEvent.ACTION_UP, cx, cy, 0));
        }
        assertEquals(3.0f, view.getScaleFactor(), 0f);

        // the last page is remembered and the reader opens there again
        controller.pause().stop().destroy();
        // The page is stored under the issue id as a string. The default of -1 tells a missing
        // entry apart from a saved one, and the expected 2 is the page on screen when the reader
        // was closed.
        assertEquals(2, VPApplication.getInstance().getSharedPreferences(ReaderActivity.PAGES_PREFERENCES,
                Context.MODE_PRIVATE).getInt(String.valueOf(SampleIssue.ISSUE_ID), -1));
        ReaderActivity reopened = SampleIssue.open(item).get();
        // A new reader for the same item starts with page 2 as its left page instead of the cover.
        assertEquals(2, reopened.mCurrentPages.first.getPosition());
    }

    /**
     * The preview of the paid issue 1002, opened with the newsstand's preview action once its
     * descriptor is there (the newsstand asks for it as it shows the cover), shows only its preview
     * pages 1 and 2 of three, and the reader downloads just those.
     */
    @Test
    public void previewOpensOnlyThePreviewPages() throws Exception {
        ICatalogItem item = SampleIssue.fetch(SampleIssue.PAID_ISSUE_ID);
        // A one-element array lets the anonymous receiver set the flag and the lambda read it,
        // since captured locals must be effectively final.
        final boolean[] described = {false};
        // The receiver is registered before the descriptor is requested, so the broadcast cannot
        // arrive before anyone is listening.
        new IssueDescriptorDownloadedReceiver() {
            @Override
            public void onIssueDescriptorDownloaded(Long issueId) {
                described[0] = true;
            }
        }.registerReceiver(RuntimeEnvironment.getApplication());
        VPApplication.getInstance().getCatalogManager().requestDescriptor(item);
        SampleIssue.waitFor(() -> described[0]);
        Activity newsstand = Robolectric.buildActivity(Activity.class).setup().get();
        // previewIssue is given a bare Activity. SampleIssue.openStarted then builds the reader
        // from whatever that activity started.
        VPApplication.getInstance().getIssueActionsController().previewIssue(newsstand, null, SampleIssue.appId(),
                item);
        final ReaderActivity reader = SampleIssue.openStarted(newsstand).get();

        String page = reader.getString(R.string.page);
        // A total of 2 instead of 3 shows that the reader counts only the preview pages.
        assertEquals(page + " Copertina/2", label(reader));
        // Robolectric does not run started services by itself. The service is therefore built from
        // the reader's next started-service intent, then created and given one command with flags
        // 0 and start id 1.
        Robolectric.buildService(IssueDownloadService.class, shadowOf(reader).getNextStartedService()).create()
                .startCommand(0, 1);
        final IFileManager files = VPApplication.getInstance().getFileManager();
        // Flipping before page 2's file exists could leave nothing to render on that page.
        SampleIssue.waitFor(() -> files.getIssuePdfPage(SampleIssue.PAID_ISSUE_ID, 2, false).exists());
        reader.getReader().moveToNext();
        SampleIssue.waitFor(() -> label(reader).equals(page + " 2/2"));
        SampleIssue.waitForRendering(reader);
        assertTrue(files.getIssuePdfPage(SampleIssue.PAID_ISSUE_ID, 1, false).exists());
        // Page 1 exists and page 3 does not, which shows that only the preview pages were
        // downloaded.
        assertFalse(files.getIssuePdfPage(SampleIssue.PAID_ISSUE_ID, 3, false).exists());
    }

    /**
     * In landscape the reader shows spreads, [-, 1], [2, 3], [4, -], and a page index goes to the
     * spread that holds it.
     */
    @Test
    @Config(qualifiers = "land")
    public void pageIndexInSpreadMode() throws Exception {
        final ReaderActivity reader = SampleIssue.open(SampleIssue.download()).get();

        // The first spread is [-, 1]: its left side is null and its right side is page 1.
        assertNull(reader.mCurrentPages.first);
        assertEquals(1, reader.mCurrentPages.second.getPosition());

        // Page 2 lives in spread [2, 3], which is view index 1. Going to page 3 is expected to
        // land on [4, -], which is view index 2 with an empty right side.
        reader.gotoPage(2);
        SampleIssue.waitForPage(reader, 2);
        assertEquals(3, reader.mCurrentPages.second.getPosition());
        assertEquals(1, reader.getReader().getDisplayedViewIndex());

        reader.gotoPage(3);
        SampleIssue.waitForPage(reader, 4);
        assertNull(reader.mCurrentPages.second);
        assertEquals(2, reader.getReader().getDisplayedViewIndex());
    }

    /**
     * In single-page mode the landscape reader shows one page per view, and every page is reached.
     */
    @Test
    @Config(qualifiers = "land")
    public void singlePageModeInLandscapeReachesEveryPage() throws Exception {
        ICatalogItem item = SampleIssue.download();
        Activity newsstand = Robolectric.buildActivity(Activity.class).setup().get();
        VPApplication.getInstance().getIssueActionsController().readIssue(newsstand, null, SampleIssue.appId(), item);
        // Peeking leaves the intent queued, so getNextStartedActivity below can still take it.
        SampleIssue.waitFor(() -> shadowOf(newsstand).peekNextStartedActivity() != null);
        // The extra is added before the reader is built. The adapter then has 4 views, one per
        // page, where spread mode would have 3: [-, 1], [2, 3] and [4, -].
        Intent intent = shadowOf(newsstand).getNextStartedActivity()
                .putExtra(ReaderActivity.ReaderConfiguration.READER_SINGLE_PAGE, true);
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        try {
            assertEquals(4, controller.get().getReader().getAdapter().getCount());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /**
     * In the reader (landscape): the pre-cover banner on the empty side of the first spread,
     * the footer banner with its handle found, the interstitial after the configured number of
     * swipes (5).
     */
    @Test
    @Config(qualifiers = "land")
    public void bannersShowInTheReader() throws Exception {
        ICatalogItem item = SampleIssue.download();
        final boolean[] fetched = {false};
        // The ads are fetched before the reader opens. The flag is set only on a successful fetch,
        // so a failed fetch keeps the wait below from passing.
        VPApplication.getInstance().getAdvertisingManager().fetch(new AdvertisingFetchCallback() {
            @Override
            public void onPrefetchComplete(boolean success) {
            }

            @Override
            public void onFetchComplete(boolean success) {
                fetched[0] = success;
            }
        });
        SampleIssue.waitFor(() -> fetched[0]);
        final ReaderActivity reader = SampleIssue.open(item).get();

        // The banner tagged "preCover" sits in the left page view, which is the empty side of the
        // first spread.
        BannerView preCover = (BannerView) reader.getReader().getCurrentReaderView().getPageViewLeft()
                .findViewWithTag("preCover");
        assertTrue(preCover.hasBanner());
        final FooterExpandableBannerView footer = (FooterExpandableBannerView) reader
                .findViewById(R.id.reader_banner_footer_expandable);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.footer_expandable_container).getVisibility());
        assertTrue(footer.hasBanner());
        // The private field manigliaRect is read by reflection and waited on until it is non-null.
        SampleIssue.waitFor(() -> ReflectionHelpers.getField(footer, "manigliaRect") != null);

        ViewGroup interstitials = (ViewGroup) reader.findViewById(R.id.squared_banner_container);
        // These are displayed view indices. The five changes match the configured interstitial
        // count, and the container must stay empty before each one.
        int[] swipes = {1, 2, 1, 0, 1};
        for (int spread : swipes) {
            assertEquals(0, interstitials.getChildCount());
            final Object shown = reader.mCurrentPages;
            reader.getReader().setDisplayedViewIndex(spread);
            // The comparison is by reference, so each change has to put a new object in
            // mCurrentPages for the wait to end.
            SampleIssue.waitFor(() -> reader.mCurrentPages != shown);
        }
        // The interstitial appears only after the fifth change.
        assertTrue(interstitials.getChildAt(0) instanceof InterstitialBannerView);
    }
}
