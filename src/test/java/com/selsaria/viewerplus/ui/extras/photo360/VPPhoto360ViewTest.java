/*
 * Writes a 400x100 PNG into the cache directory and hands its file: URI to
 * VPPhoto360View.loadImageURI. It then reads the HTML the view loaded into its private mWebView.
 * The page must declare IMAGE_WIDTH 400 and IMAGE_HEIGHT 100, which means the view takes the
 * panorama's size from the image file itself.
 */
package com.selsaria.viewerplus.ui.extras.photo360;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.selsaria.viewerplus.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** An in-place 360 photo, handed over as a file: URI (as PageView does), is laid out with the image's size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VPPhoto360ViewTest {

    @Test
    public void thePanoramaGetsTheSizeOfItsImage() throws Exception {
        new PhoneHost(); // on Wi-Fi
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File image = new File(activity.getCacheDir(), "pano.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The view is built with null attributes, as when it is created in code.
        VPPhoto360View view = new VPPhoto360View(activity, null);
        view.loadImageURI("file://" + image.getAbsolutePath());

        WebView web = ReflectionHelpers.getField(view, "mWebView");
        // The shadow returns the data of the last loadDataWithBaseURL call; the page itself is the
        // assertion message, so a failure prints it.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("IMAGE_WIDTH = 400;") && page.contains("IMAGE_HEIGHT = 100;"));
    }
}
