package com.selsaria.viewerplus.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VPFileUtils {

    /**
     * Moves the file into the directory, keeping its name and replacing a file of that name. When
     * a rename is not possible (another file system) the file is copied and then deleted.
     */
    public static void move(File file, File toDir) throws IOException {
        toDir.mkdirs();
        File to = new File(toDir, file.getName());
        to.delete();
        if (!file.renameTo(to)) {
            InputStream in = new FileInputStream(file);
            OutputStream out = null;
            try {
                out = new FileOutputStream(to);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            file.delete();
        }
    }

    /**
     * Moves the content of a directory into another one, sub directories included.
     */
    public static void moveFromDirToDir(File fromDir, File toDir) throws IOException {
        File[] files = fromDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                moveFromDirToDir(f, new File(toDir, f.getName()));
                f.delete();
            } else {
                move(f, toDir);
            }
        }
    }

    /**
     * The files of a directory whose name ends with the extension, looking into sub directories
     * when recursive, and listing the directories themselves when includeDirectories.
     */
    public static List<File> getListFiles(File dir, String extension, boolean recursive, boolean includeDirectories) {
        List<File> ret = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return ret;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                if (includeDirectories) {
                    ret.add(f);
                }
                if (recursive) {
                    ret.addAll(getListFiles(f, extension, recursive, includeDirectories));
                }
            } else if (f.getName().endsWith(extension)) {
                ret.add(f);
            }
        }
        return ret;
    }
}
