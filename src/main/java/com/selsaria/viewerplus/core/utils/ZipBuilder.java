/*
 * zip() creates the output file and copies each existing input path into an entry of its own
 * through one 8 KB buffer, closing each input and the archive even when a step throws.
 */
package com.selsaria.viewerplus.core.utils;

import com.selsaria.androidlogger.XRLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the given files, each under its own name, into one zip. Files that do not exist are left
 * out.
 */
public class ZipBuilder {

    private String[] mInputFiles;
    private String mOutZip;

    public ZipBuilder(String[] inputFiles, String outZip) {
        mInputFiles = inputFiles;
        mOutZip = outZip;
    }

    public void zip() {
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(mOutZip));
            try {
                byte[] buffer = new byte[8192];
                for (String path : mInputFiles) {
                    File f = new File(path);
                    // Paths that are missing or name a directory are skipped without a log entry.
                    if (!f.isFile()) {
                        continue;
                    }
                    // Entries take only the file name, so two inputs with the same name make
                    // putNextEntry throw.
                    out.putNextEntry(new ZipEntry(f.getName()));
                    InputStream in = new FileInputStream(f);
                    try {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        in.close();
                    }
                    out.closeEntry();
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Errors are only logged; the caller is not told, and the output holds the entries
            // written before the failure.
            XRLog.e("zip failed: " + e.getMessage());
        }
    }
}
