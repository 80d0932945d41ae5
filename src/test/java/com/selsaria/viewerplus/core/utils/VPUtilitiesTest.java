/*
 * Writes a one-entry zip into a temporary folder and checks that VPUtilities.unzipFile extracts
 * it. The entry sits inside a folder the zip never lists, so unzipFile has to create that folder
 * from the file's own path before it can write the bytes.
 */
package com.selsaria.viewerplus.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VPUtilitiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Zips often list files in folders without separate folder entries. */
    @Test
    public void unzipCreatesFoldersOfFileEntries() throws Exception {
        File zip = tmp.newFile("extras.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Only the file entry is written; no "page_001/" folder entry comes before it.
        out.putNextEntry(new ZipEntry("page_001/video.html"));
        out.write("<p>1</p>".getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
        out.close();
        File dest = new File(tmp.getRoot(), "out");

        // The call must return true, and the extracted file must hold exactly the bytes written
        // into the entry.
        assertTrue(VPUtilities.unzipFile(zip, dest, false));
        assertEquals("<p>1</p>", new String(Files.readAllBytes(new File(dest, "page_001/video.html").toPath()), StandardCharsets.UTF_8));
    }
}
