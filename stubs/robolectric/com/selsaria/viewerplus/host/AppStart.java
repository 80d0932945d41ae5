/*
 * Starts the app as a user does on a phone, with Robolectric as the phone: the local server
 * replacement (stubs/server) is started, then the app from its manifest's launcher (PhoneHost).
 * Each screen the app reaches is printed (its activity and the texts on it) and saved as a PNG
 * (Robolectric's NATIVE graphics) under <build dir>/screens. Run with:
 *   mvn -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.selsaria.viewerplus.host;

import android.app.Activity;

import com.selsaria.viewerplus.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws IOException {
        startServer();
        final File screensDir = new File(System.getProperty("build.dir", "target"), "screens");
        PhoneHost phone = new PhoneHost();
        phone.setScreenListener(new PhoneHost.ScreenListener() {
            int mNumber;

            @Override
            public void onScreen(Activity activity) {
                mNumber++;
                System.out.println();
                System.out.println("=== screen " + mNumber + ": " + activity.getClass().getName());
                System.out.print(PhoneHost.screenTexts(activity));
                try {
                    File png = PhoneHost.savePng(activity, new File(screensDir,
                            String.format("%02d-%s.png", mNumber, activity.getClass().getSimpleName())));
                    System.out.println("--- picture: " + png.getPath());
                } catch (IOException e) {
                    System.out.println("--- picture not saved: " + e);
                }
            }
        });
        Activity rest = phone.launch(Long.getLong("start.maxMillis", 120000));
        System.out.println();
        System.out.println("=== the app rests on " + (rest == null ? "no screen" : rest.getClass().getName()));
    }

    /** Starts the server replacement, or uses the one already listening on its port. */
    public static void startServer() throws IOException {
        try {
            System.out.println("[host] server: " + LocalServer.start(LocalServer.DEFAULT_PORT));
        } catch (BindException e) {
            System.out.println("[host] server already listening on port " + LocalServer.DEFAULT_PORT);
        }
    }
}
