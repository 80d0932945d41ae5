/*
 * Writes a unique warning to the Android log, waits until the support log file in the cache holds
 * it, then triggers Contact Us and looks in the mail intent for a .vpl attachment. That attachment
 * is opened as a zip and must hold the log file under the same name, with the line in logcat
 * format.
 */
package com.selsaria.viewerplus.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selsaria.viewerplus.application.newsstand.NewsstandRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class VPLogUtilsTest {

	@Test
	public void contactUsAttachesTheZippedSupportLog() throws Exception {
		NewsstandRun run = new NewsstandRun();
		String line = "support log line " + System.nanoTime();
		Log.w("VPLogUtilsTest", line);
		// the file log the app started at launch (global.supportLogging)
		File log = new File(VPApplication.getInstance().getFileManager().getCacheDir(),
				com.selsaria.viewerplus.core.utils.VPUtilities.md5(run.appId));
		// Polls up to 100 times, 100 ms apart, so about ten seconds at most; the test goes on in
		// any case and fails below if the line never reached the file.
		for (int i = 0; i < 100 && !(log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(line)); i++) {
			Thread.sleep(100);
		}

		run.newsstand.actionContactUs();
		// The mail intent is read from the EXTRA_INTENT extra of the intent started by the action.
		Intent mail = shadowOf(run.newsstand).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File zip = null;
		for (Uri uri : mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
			// If several streams end in .vpl, the last one is kept.
			if (uri.getPath().endsWith(".vpl")) {
				zip = new File(uri.getPath());
			}
		}
		assertNotNull(zip);
		try (ZipFile entries = new ZipFile(zip)) {
			ZipEntry entry = entries.getEntry(log.getName());
			assertNotNull(entry);
			assertTrue(new String(entries.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).contains("W/VPLogUtilsTest: " + line));
		}
	}
}
