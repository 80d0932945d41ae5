/*
 * Builds a page descriptor database for issue 1 with two pages and twelve extras on page 102, then
 * loads the issue through the issue manager. Most tests tap an ExtraButton added to a bare
 * activity and check what the tap produces: the next started activity, a popup, or a page-change
 * broadcast. Others build the gallery and video views in place, check the popup text size and the
 * full-screen gallery's start image, and use the sample issue to test the ask-then-download flow
 * for a page's extras and an unzip that is retried.
 */
package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.service.IssueExtrasDownloadService;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CatalogItemWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.BulletsIndicatorView;
import com.selsaria.viewerplus.host.PhoneHost;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryActivity;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryView;
import com.selsaria.viewerplus.ui.extras.link.VPExtraLinkActivity;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;
import com.selsaria.viewerplus.ui.extras.video.VPVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Rules: the extra kind decides the screen a tapped extra button opens, and an extra of a page
 * whose extras are not on the device asks first and downloads that page's extras.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtraButtonTest {

    /**
     * Each row holds the area id, the extra type, the embedded flag and the JSON definition. setUp
     * inserts one area and one extra_content row per entry, all on page 102 and titled "Extra "
     * plus the id. Entry 9 is a group whose items are areas 2 and 8, and entry 12 is an html extra
     * with an empty items list.
     */
    private static final String[][] EXTRAS = {
            {"1", "gallery", "true", "{\"items\":[{\"id\":1,\"fileName\":\"gallery/a.png\",\"caption\":\"A\"},{\"id\":2,\"fileName\":\"gallery/b.png\"}]}"},
            {"2", "link", "false", "{\"items\":[{\"id\":1,\"baseUri\":\"http://localhost:18080/web/zedmag.html\"}]}"},
            {"3", "link", "false", "{\"items\":[{\"id\":1,\"baseUri\":\"mailto:redazione@zed.example\"}]}"},
            {"4", "html", "true", "{\"items\":[{\"id\":1,\"fileName\":\"html/mappa\",\"indexFile\":\"index.html\",\"asset\":true}]}"},
            {"5", "video", "false", "{\"items\":[{\"id\":1,\"baseUri\":\"http://localhost:18080/web/media/\",\"fileName\":\"v.mp4\"}]}"},
            {"6", "pageLink", "true", "{\"items\":[{\"id\":1,\"fileName\":\"1\"}]}"},
            {"7", "fileAttachment", "true", "{\"items\":[{\"id\":1,\"fileName\":\"attachments/r.pdf\"}]}"},
            {"8", "indepthPopup", "true", "{\"items\":[{\"id\":1,\"text\":\"Three recipes\"}]}"},
            {"9", "group", "true", "{\"items\":[{\"id\":2},{\"id\":8}]}"},
            {"10", "slide", "false", "{\"items\":[{\"id\":1,\"baseUri\":\"http://localhost:18080/web/slide.html\"}]}"},
            {"11", "photo360", "true", "{\"items\":[{\"id\":1,\"fileName\":\"pano.jpg\"}]}"},
            {"12", "html", "true", "{\"items\":[]}"},
    };

    private VPApplication mApp;
    private IIssue mIssue;
    private AppCompatActivity mActivity;
    private FrameLayout mPage;

    @Before
    public void setUp() throws Exception {
        // Built only for its setup of the host environment; the instance is not kept.
        new PhoneHost(); // on Wi-Fi
        mApp = VPApplication.getInstance();
        // The descriptor is written to the file the file manager assigns to issue 1's database,
        // before the issue is fetched.
        File db = mApp.getFileManager().getIssueDescriptorDatabase(1L);
        db.getParentFile().mkdirs();
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("CREATE TABLE page(id INTEGER, issue_id INTEGER, position INT, label TEXT, raster TEXT, width REAL, height REAL, preview TEXT)");
        sql.execSQL("CREATE TABLE area(area_id INTEGER, page_id INTEGER, x REAL, y REAL, width REAL, height REAL, x_norm REAL, y_norm REAL, type TEXT)");
        sql.execSQL("CREATE TABLE extra_content(area_id INTEGER, page_id INTEGER, title TEXT, type TEXT, caption TEXT, embedded TEXT, view_mode TEXT, definition TEXT)");
        // Two pages of issue 1: 101 at position 1 and 102 at position 2, each 600x800. Every extra
        // sits on 102.
        sql.execSQL("INSERT INTO page VALUES(101, 1, 1, '1', 'true', 600, 800, 'false'), (102, 1, 2, '2', 'true', 600, 800, 'false')");
        for (String[] e : EXTRAS) {
            // Every area gets the same rect at (10,10) with size 50x50; only the area id is bound
            // per row.
            sql.execSQL("INSERT INTO area VALUES(?, 102, 10, 10, 50, 50, 0.1, 0.1, 'extra')", new Object[]{e[0]});
            sql.execSQL("INSERT INTO extra_content VALUES(?, 102, ?, ?, '', ?, 'icon', ?)", new Object[]{e[0], "Extra " + e[0], e[1], e[2], e[3]});
        }
        sql.close();

        // The catalog item carries only id 1, the issue the tables describe.
        Map<String, Object> row = new HashMap<>();
        row.put("id", 1L);
        fetch(new CatalogItemWrapper(row));
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        mPage = new FrameLayout(mActivity);
        mActivity.setContentView(mPage);
    }

    private void fetch(ICatalogItem item) throws Exception {
        // A one-slot array lets the anonymous callback hand the issue back to this method.
        final IIssue[] fetched = new IIssue[1];
        mApp.getIssueManager().fetchIssue(mApp.getVPConfiguration().getAppId(), item, new IssueFetchCompleteListener() {
            @Override
            public void onFetchComplete(IIssue issue) {
                fetched[0] = issue;
            }
        });
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round so the completion callback can run.
        for (int i = 0; i < 500 && fetched[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // mIssue is read from the issue manager after the wait, whether or not the callback fired.
        mIssue = mApp.getIssueManager().getIssue();
    }

    private IArea area(long areaId) {
        return area(1L, 102L, areaId);
    }

    /**
     * Returns null when the page has no area with that id.
     */
    private IArea area(long issueId, long pageId, long areaId) {
        for (IArea a : mIssue.getAreasForPageId(issueId, pageId)) {
            if (a.getAreaId() == areaId) {
                return a;
            }
        }
        return null;
    }

    private Intent tap(long areaId) {
        return tap(1L, 102L, areaId);
    }

    /**
     * A new ExtraButton is added to the page on every tap, so earlier buttons stay in the layout.
     * Reading the next started activity consumes it from the shadow, and the result is null when
     * the tap started nothing.
     */
    private Intent tap(long issueId, long pageId, long areaId) {
        ExtraButton button = new ExtraButton(mActivity, area(issueId, pageId, areaId),
                mIssue.getExtraForPageIdAndAreaId(issueId, pageId, areaId), issueId, ExtraButton.ExtraButtonType.DEFAULT, false);
        mPage.addView(button);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private String popupText() {
        // An in-depth popup's content is a bare TextView; a group's content is a LinearLayout
        // whose second row supplies the text.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView() instanceof TextView ? ((TextView) popup.getContentView()).getText().toString()
                : ((TextView) ((LinearLayout) popup.getContentView()).getChildAt(1)).getText().toString();
    }

    @Test
    public void eachExtraKindOpensItsScreen() {
        // File extras resolve under this directory, so the html and attachment URLs are built from
        // its absolute path.
        File extras = mApp.getFileManager().getIssueExtrasDir(1L);

        Intent gallery = tap(1);
        assertEquals(VPPhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery is opened by page and area ids rather than by its items.
        assertEquals(102L, gallery.getLongExtra("pageId", -1));
        assertEquals(1L, gallery.getLongExtra("areaId", -1));

        Intent link = tap(2);
        assertEquals(VPExtraLinkActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://localhost:18080/web/zedmag.html", link.getStringExtra("url"));
        // The label extra carries the extra's title from extra_content.
        assertEquals("Extra 2", link.getStringExtra("label"));

        Intent mail = tap(3);
        // A mail link is wrapped in a chooser, and the address travels as the data of the inner
        // intent.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("mailto:redazione@zed.example", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        Intent html = tap(4);
        assertEquals(VPWebViewActivity.class.getName(), html.getComponent().getClassName());
        // Entry 4 joins its fileName and indexFile under the issue's extras directory.
        assertEquals("file://" + extras.getAbsolutePath() + "/html/mappa/index.html", html.getStringExtra("url"));

        Intent video = tap(5);
        assertEquals(VPVideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://localhost:18080/web/media/v.mp4", video.getStringExtra(VPVideoPlayerActivity.EXTRA_VIDEO_URI));

        final int[] target = {0};
        // The receiver records the position carried by a page-change broadcast. The page link
        // starts no activity, and the broadcast carries position 1, the fileName of entry 6.
        new GotoPageReceiver() {
            @Override
            public void onGotoPage(String appId, Long issueId, Long pageId, int pagePosition, boolean selfGenerated) {
                target[0] = pagePosition;
            }
        }.registerReceiver(mActivity);
        assertNull(tap(6));
        assertEquals(1, target[0]);

        Intent attachment = tap(7);
        assertEquals(Intent.ACTION_VIEW, attachment.getAction());
        assertEquals("file://" + extras.getAbsolutePath() + "/attachments/r.pdf", attachment.getDataString());
        assertEquals("application/pdf", attachment.getType());

        // The in-depth extra starts nothing and shows its text in a popup.
        assertNull(tap(8));
        assertEquals("Three recipes", popupText());

        // a group lists its extras; a row opens its own extra
        assertNull(tap(9));
        // The group popup's text row is the title of area 8, the second item of entry 9.
        assertEquals("Extra 8", popupText());
        ((LinearLayout) shadowOf(mApp).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        // The group's first row is area 2, a web link, so clicking it starts VPExtraLinkActivity.
        assertEquals(VPExtraLinkActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // The slide extra opens with its baseUri as the url extra.
        assertEquals("http://localhost:18080/web/slide.html", tap(10).getStringExtra("url"));
        // The photo360 extra starts no activity from a tap.
        assertNull(tap(11));
    }

    @Test
    public void theGalleryShownInPlaceOpensFullScreenAtTheImageShown() {
        VPPhotoGalleryView inPlace = new VPPhotoGalleryView(mActivity, area(1));
        mPage.addView(inPlace);
        ViewPager pager = null;
        for (int i = 0; i < inPlace.getChildCount(); i++) {
            if (inPlace.getChildAt(i) instanceof ViewPager) {
                pager = (ViewPager) inPlace.getChildAt(i);
            }
        }
        // two images loop: the fourth page shows the second image
        pager.setCurrentItem(3);
        // onDoubleTap is called directly with a null event. The start position must be image index
        // 1, not pager page 3.
        inPlace.onDoubleTap(null);
        Intent full = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(VPPhotoGalleryActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(1, full.getIntExtra(VPPhotoGalleryActivity.EXTRA_ITEM_POSITION_START, -1));
    }

    @Test
    public void theGalleryShownInPlaceDrawsItsBulletsOverTheImages() {
        VPPhotoGalleryView inPlace = new VPPhotoGalleryView(mActivity, area(1));
        int pager = -1, bullets = -1;
        for (int i = 0; i < inPlace.getChildCount(); i++) {
            if (inPlace.getChildAt(i) instanceof ViewPager) {
                pager = i;
            } else if (inPlace.getChildAt(i) instanceof BulletsIndicatorView) {
                bullets = i;
            }
        }
        // children draw in index order: the bullets come after the pager
        assertTrue(bullets > pager);
    }

    @Test
    public void theVideoShownInPlaceAtThePageCornerLaysOutItsIcon() {
        // The video view gets area 5 and its extra, and 300x200 layout params on the 600x800 page.
        VPVideoView inPlace = new VPVideoView(mActivity, area(5), mIssue.getExtraForPageIdAndAreaId(1L, 102L, 5L));
        mPage.addView(inPlace, new FrameLayout.LayoutParams(300, 200));
        mPage.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        mPage.layout(0, 0, 600, 800);
        // With no gravity, the child sits at left 0. Its first child, the icon, must have received
        // a nonzero width during layout.
        assertEquals(0, inPlace.getLeft());
        assertTrue(inPlace.getChildAt(0).getWidth() > 0);
    }

    @Test
    public void anHtmlExtraWithoutItemsOpensNothing() {
        // An html extra whose items list is empty starts no activity when tapped.
        assertNull(tap(12));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theInDepthPopupTextIsFifteenDp() {
        assertNull(tap(8));
        TextView text = (TextView) shadowOf(mApp).getLatestPopupWindow().getContentView();
        assertEquals(VPUtilities.dpToPx(mActivity, 15), text.getTextSize(), 0f);
    }

    @Test
    public void theFullScreenGalleryOpensOnTheStartImage() {
        // The start position is added to the gallery intent from tap(1), so the full-screen
        // gallery must begin with bullet 1 selected.
        Intent intent = tap(1).putExtra(VPPhotoGalleryActivity.EXTRA_ITEM_POSITION_START, 1);
        VPPhotoGalleryActivity gallery = Robolectric.buildActivity(VPPhotoGalleryActivity.class, intent).setup().get();
        BulletsIndicatorView bullets = (BulletsIndicatorView) gallery.findViewById(R.id.bullets_view);
        assertEquals(1, (int) ReflectionHelpers.getField(bullets, "mSelectedBullet"));
    }

    @Test
    public void aPageWithoutItsExtrasAsksAndDownloadsThem() throws Exception {
        // the sample issue's cover has a gallery whose image comes with the cover's own extras,
        // not with the issue (the configuration turns the per-page extras download on)
        ICatalogItem item = SampleIssue.download();
        fetch(item);
        long issueId = SampleIssue.ISSUE_ID, coverId = 100101L;
        File image = mApp.getFileManager().getIssueExtrasFile(issueId, "gallery/copertina.jpg");
        // Before the tap, the cover's gallery image is not on disk.
        assertFalse(image.exists());

        // The first tap opens no screen but shows an AlertDialog, and its positive button is
        // clicked.
        assertNull(tap(issueId, coverId, 9));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The download service is asked for page position 1 only, with start and end both 1.
        Intent download = shadowOf(mApp).getNextStartedService();
        assertEquals(IssueExtrasDownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(IssueExtrasDownloadService.ACTION_DOWNLOAD, download.getStringExtra(IssueExtrasDownloadService.EXTRA_DOWNLOAD_ACTION));
        assertEquals(1, download.getIntExtra("extraStartPagePosition", -1));
        assertEquals(1, download.getIntExtra("extraEndPagePosition", -1));
        // The intent service runs on the test thread with the captured intent; waitFor then polls
        // until page 1 is listed among the downloaded extras.
        Robolectric.buildIntentService(IssueExtrasDownloadService.class, download).create().handleIntent();
        SampleIssue.waitFor(() -> mIssue.getDownloadedExtrasFiles(issueId).containsKey(1));

        // the page's files are on disk and recorded: the extra opens at the first tap
        assertTrue(image.isFile());
        // The record for page 1 lists exactly the one gallery file.
        assertEquals(Arrays.asList("gallery/copertina.jpg"), mIssue.getDownloadedExtrasFiles(issueId).get(1));
        // Once the files are recorded, the same tap opens the gallery at once, with area id 9.
        Intent gallery = tap(issueId, coverId, 9);
        assertEquals(VPPhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(9L, gallery.getLongExtra("areaId", -1));
    }

    @Test
    public void aPageZipLeftByAnEarlierFailedRunIsUnzippedOnRetry() throws Exception {
        ICatalogItem item = SampleIssue.download();
        fetch(item);
        long issueId = SampleIssue.ISSUE_ID;
        // an earlier run fetched the cover's zip, then ended with an error before unzipping
        mApp.getWebservice().downloadIssueExtrasPage(item, 1, null).run();

        // The cover's zip is already on disk from the direct webservice call but was never
        // unzipped. A fresh run for pages 1 to 1 must still leave the image extracted.
        IssueExtrasDownloadService.downloadExtrasForPages(mApp, SampleIssue.appId(), item, 1, 1);
        Robolectric.buildIntentService(IssueExtrasDownloadService.class, shadowOf(mApp).getNextStartedService()).create().handleIntent();
        SampleIssue.waitFor(() -> mIssue.getDownloadedExtrasFiles(issueId).containsKey(1));

        assertTrue(mApp.getFileManager().getIssueExtrasFile(issueId, "gallery/copertina.jpg").isFile());
    }
}
