/*
 * Records extras downloaded for page 3 of issue 1 only. It then deletes the page range 1 to 3,
 * which also names page 1, a page never recorded, and expects nothing left for the issue.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras;

import static org.junit.Assert.assertTrue;

import com.selsaria.viewerplus.core.VPApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The record of the extras downloaded page by page. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedExtrasDataSourceTest {

    @Test
    public void deletingARangeWithAPageNeverDownloadedForgetsTheDownloadedPages() {
        VPApplication app = (VPApplication) RuntimeEnvironment.getApplication();
        // The per-issue database file sits inside this folder, so the folder is made before the
        // data source writes there.
        app.getFileManager().getDownloadedExtrasDatabase(1L).getParentFile().mkdirs();
        DownloadedExtrasDataSource source = new DownloadedExtrasDataSource(app);
        Map<Integer, List<String>> page3 = new TreeMap<>();
        page3.put(3, Arrays.asList("clip.mp4"));
        assertTrue(source.addFiles(1L, page3));

        // the range 1-3 as IssueExtrasDownloadService.deleteExtras builds it: page 1 has extras
        // to download but was never downloaded
        Map<Integer, List<String>> range = new TreeMap<>();
        range.put(1, Arrays.asList("photo.jpg"));
        range.put(3, Arrays.asList("clip.mp4"));
        // The unrecorded page 1 in the range must not keep page 3 from being forgotten.
        source.deleteFiles(1L, range);

        assertTrue(source.getAllFiles(1L).isEmpty());
    }
}
