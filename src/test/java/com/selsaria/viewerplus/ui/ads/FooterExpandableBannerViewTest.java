/*
 * Tests how FooterExpandableBannerView finds the handle tab on its banner bitmap and how it keeps
 * that tab through a drag. setUp builds the footer in an activity, picks its BannerView and makes
 * the footer the content. show() paints a red 100x40 bitmap and clears rows 0 to 9 outside the
 * handle columns. It then stores the bitmap both in the BannerView's mBitmap field and as its
 * image, and measures and lays the footer out at exactly 100x40. The tests read the private
 * manigliaRect through reflection, and one also calls locateManiglia directly.
 */
package com.selsaria.viewerplus.ui.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reader's footer banner: a 100x40 image whose handle is a tab on its top edge (rows 0 to 9)
 * over the body (rows 10 to 39).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FooterExpandableBannerViewTest {

    private FooterExpandableBannerView mFooter;
    private BannerView mBannerView;

    @Before
    public void setUp() {
        // Built only for its setup of the host environment; the instance is not kept.
        new PhoneHost(); // on Wi-Fi
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mFooter = new FooterExpandableBannerView(activity);
        mBannerView = (BannerView) mFooter.findViewById(R.id.banner_footer_expandable);
        activity.setContentView(mFooter);
    }

    /** Shows a banner whose handle spans the columns from handleLeft to handleRight. */
    private Bitmap show(int handleLeft, int handleRight) {
        Bitmap banner = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        banner.eraseColor(Color.RED);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 10; y++) {
                // Only rows 0 to 9 outside the handle columns turn transparent, so the opaque run
                // in the top band marks the handle, and rows 10 to 39 stay solid body.
                if (x < handleLeft || x > handleRight) {
                    banner.setPixel(x, y, Color.TRANSPARENT);
                }
            }
        }
        // The private field and the displayed image end up holding the same bitmap object.
        ReflectionHelpers.setField(mBannerView, "mBitmap", banner);
        mBannerView.setImageBitmap(banner);
        mBannerView.setVisibility(View.VISIBLE);
        mFooter.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        mFooter.layout(0, 0, 100, 40);
        return banner;
    }

    @Test
    public void aHandleReachingTheRightBorderIsLocated() {
        Bitmap banner = show(80, 99);
        ReflectionHelpers.callInstanceMethod(mFooter, "locateManiglia",
                ReflectionHelpers.ClassParameter.from(Bitmap.class, banner));
        // For handle columns 80 to 99, the expected rect has left 80 and right 99, the last column
        // of the bitmap, with top 1 and bottom 10.
        assertEquals(new Rect(80, 1, 99, 10), ReflectionHelpers.getField(mFooter, "manigliaRect"));
    }

    @Test
    public void aFingerDraggedFromTheHandleBeyondTheBannerIsHandled() {
        show(40, 59);
        long now = SystemClock.uptimeMillis();
        mBannerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 5, 0));
        // The move and the release land at y = -20, above the view's top edge. After the gesture,
        // the handle rect must still be the one for columns 40 to 59.
        mBannerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, -20, 0));
        mBannerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, -20, 0));
        assertEquals(new Rect(40, 1, 59, 10), ReflectionHelpers.getField(mFooter, "manigliaRect"));
    }
}
