package com.selsaria.viewerplus.core;

import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.core.utils.ZipBuilder;

import java.io.File;
import java.io.IOException;

/**
 * Utilities for application logs
 */

public class VPLogUtils {

    /**
     * Starts background logcat output to a log file in the cache directory,
     * rotated over multiple files
     */
    public static void startFileLogging() {
        /* Identify the output file */
        File logfile = new File(VPApplication.getInstance().getFileManager().getCacheDir() +
                File.separator +
                VPUtilities.md5(VPApplication.getInstance().getVPConfiguration().getAppId()));

        // The log file is the MD5 of the app id in the cache directory; getLogFilesZipPath
        // rebuilds the same path, so the two must stay in sync.
        String[] cmd = {
                "logcat", /*output log to*/
                "-f", logfile.getAbsolutePath(), /*put it in logs file*/
                "-v", "time", /*identify with time of log*/
                "-r", "512", /*rotate after 512KB*/
                "-n", "2", /*keep only 2 rotated*/
                "ActivityManager:W", /*warnings from ActivityManager*/
                "*Manager*:D", /*only from Manager*/
        };
        try {
            // Starts a separate logcat process whose handle is not kept, so it is never stopped
            // here. If it fails to start, only the stack trace is printed and the app runs without
            // file logs.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zips the current log file and its rotated copies.
     *
     * @return the path of the zip file
     */
    public static final String getLogFilesZipPath() {
        String pathToApk = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator +
                VPUtilities.md5(VPApplication.getInstance().getVPConfiguration().getAppId());

        // Three paths cover the base file and the .1 and .2 rotations kept by the -n 2 setting in
        // startFileLogging.
        String[] pathToFiles = new String[3];
        pathToFiles[0] = pathToApk;
        pathToFiles[1] = pathToApk + ".1";
        pathToFiles[2] = pathToApk + ".2";

        // The archive is written next to the logs with the .vpl suffix, and that path is returned.
        ZipBuilder ziper = new ZipBuilder(pathToFiles, pathToApk + ".vpl");
        ziper.zip();

        return pathToApk + ".vpl";
    }
}
