/*
 * Static helpers used across the app fall into a few groups: copying assets and files, unpacking
 * zip and tar archives with a destination check on every entry, reading and writing text and
 * bytes, and reporting device, storage, network and app-version facts. Other groups launch email
 * intents, call methods and constructors by reflection, strip HTML, drive small UI behaviours (a
 * settings dialog, the soft keyboard, a fade-in timer), build sync ids, merge two sync sources and
 * parse dates against a fixed list of formats. Many helpers read `VPApplication.staticContext`, so
 * that context has to be set before they are called. Most failures are logged or printed and come
 * back as null, false, "" or -1 rather than being thrown; `unTarFile` is the exception and lets
 * its IOException reach the caller.
 */
package com.selsaria.viewerplus.core.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.advertising.DeviceType;
import com.selsaria.viewerplus.core.data.issue.interfaces.ISyncSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.Synchronizable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

public class VPUtilities {

    /**
     * Maps four lowercase two-letter language codes to names, filled once by the static block
     * below; the map is package-visible and mutable.
     */
    static HashMap<String, String> languages;

    static {
        languages = new HashMap<>();
        languages.put("it", "italiano");
        languages.put("en", "inglese");
        languages.put("fr", "francese");
        languages.put("es", "spagnola");
    }

    /**
     * Get image size on disk without loading in memory
     */
    public static Point getImageSize(String uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile reads only the image header and returns no
        // bitmap, so only outWidth and outHeight are filled in; the argument is used directly as a
        // file path. If the file cannot be decoded, both values come back as -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri, options);
        int width = options.outWidth;
        int height = options.outHeight;
        return new Point(width, height);
    }


    /**
     * Convert a inputStream to byte
     * [] array
     *
     * @param inputStream input stream
     * @return A byte
     * [] array or null.
     */
    public static byte[] convertInputStreamToByteArray(InputStream inputStream) {

        // Stays null when reading fails, so callers must check for null; on success the input
        // stream has been closed by this method.
        byte[] bytes = null;

        try {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] data = new byte[4096];
            int count;

            // Reads in 4 KB chunks and writes only `count` bytes of each, so a short final read
            // does not copy stale bytes from the earlier chunk.
            while ((count = inputStream.read(data)) != -1) {
                bos.write(data, 0, count);
            }

            bos.flush();
            bos.close();
            inputStream.close();

            bytes = bos.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Copy the assets in the outFile File
     *
     * @param am                       AssetManager
     * @param assetFilePath            Asset file path
     * @param destinationFile          Destination file path
     * @param forceIfAlreadyExists     Force copy asset even if already exists
     * @return destinationFile file pointed by {@link String} destinationFile (null if an error occurred)
     */
    public static File copyAssetFileToFile(AssetManager am, String assetFilePath, File destinationFile, boolean forceIfAlreadyExists) {

        // The copy happens when forced or when the target is missing; otherwise the existing file
        // is left alone and still returned, so a non-null result does not mean anything was
        // copied.
        if (forceIfAlreadyExists || !destinationFile.exists()) {

            XRLog.v("copyAssetFileToFile ASSET %s TO FILE %s", assetFilePath, destinationFile.getAbsolutePath());
            InputStream fileInputStream = null;
            OutputStream out = null;

            try {

                fileInputStream = am.open(assetFilePath);
                out = new FileOutputStream(destinationFile);
                copyFile(fileInputStream, out, 4096);
                fileInputStream.close();
                out.flush();
                out.close();
            } catch (IOException e) {
                XRLog.e("...FAILED! ", e.getMessage());
                // Null signals the failure to the caller; a partly written destination file may
                // remain on disk.
                destinationFile = null;
            } finally {
                closeQuietly(fileInputStream);
                closeQuietly(out);
            }

        } else
            XRLog.w("copyAssetFileToFile: file %s already exists!", destinationFile.getAbsolutePath());

        // The streams are closed explicitly on success and again through closeQuietly in finally;
        // closing an already closed stream is harmless, and the finally block covers the
        // early-exit path.
        return destinationFile;

    }


    /**
     * Copy the assets in the outFile File
     *
     * @param am              AssetManager
     * @param assetFilePath   Asset file path
     * @param destinationDir  Destination directory
     * @param forceIfAlreadyExists     Force copy asset even if already exists
     * @param replicateAssetDirPath    If true, an asset loaded from assets/path/dir is copied to outFile/path/dir
     * @return Out file (null if error occured!), destinationFile file pointed by {@link String} destinationFile
     */
    public static File copyAssetFileToDir(AssetManager am, String assetFilePath, File destinationDir, boolean forceIfAlreadyExists, boolean replicateAssetDirPath) {

        XRLog.v("copyAssetFileToDir ASSET %s TO DIR %s", assetFilePath, destinationDir.getAbsolutePath());

        // Stays null only when an IOException occurs, including when the asset cannot be opened; a
        // file that is skipped because it already exists is still returned.
        File fileOut = null;
        InputStream fileInputStream = null;

        try {

            fileInputStream = am.open(assetFilePath);
            File fileName = new File(assetFilePath);
            // With replicateAssetDirPath the whole asset path is kept under destinationDir (for
            // example "web/css/a.css" becomes destinationDir/web/css/a.css) and missing parent
            // folders are created; otherwise only the last name is kept (destinationDir/a.css).
            if (replicateAssetDirPath) {
                fileOut = new File(destinationDir, assetFilePath);
                if (!fileOut.getParentFile().exists()) {
                    fileOut.getParentFile().mkdirs();
                }
            } else {
                fileOut = new File(destinationDir, fileName.getName());
            }

            // The existence check runs after the target path has been built, so the replicate and
            // flat modes each check their own path.
            if (forceIfAlreadyExists || !fileOut.exists()){

                XRLog.v("copyAssetFileToDir OUT FILE %s", fileOut);
                OutputStream out = new FileOutputStream(fileOut);
                copyFile(fileInputStream, out, 4096);
                fileInputStream.close();
                out.flush();
                out.close();

            } else {
                XRLog.w("File " + fileOut.getAbsolutePath() + " already exists");
            }
        } catch (IOException e) {
            XRLog.e("...FAILED! ", e.getMessage());
            fileOut = null;
        } finally {
            closeQuietly(fileInputStream);
        }

        return fileOut;

    }

    /**
     * Recursively copies an asset file or folder into outDir.
     *
     * @return outDir, or null on I/O error
     */
    public static File copyAssetDirToDir(AssetManager am, String assetDirPath, File outDir){

        try {

            // AssetManager.list returns an empty array for a plain file, which is how a file is
            // told apart from a folder here; a path that does not exist also lists as empty and
            // then fails inside copyAssetFileToDir, where it is only logged.
            String[] files = am.list(assetDirPath);
            if (files.length == 0){
                // Asset is a file
                copyAssetFileToDir(am, assetDirPath, outDir, true, false);
            } else {
                // Asset is a folder
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }

                for(String file:files){
                    // Each recursive call passes the same outDir and copyAssetFileToDir runs with
                    // replicate off, so nested asset folders are flattened: "web/css/a.css" and
                    // "web/js/b.js" both land directly in outDir, and a later file with the same
                    // name overwrites an earlier one.
                    copyAssetDirToDir(am, assetDirPath + "/" + file, outDir);
                }

            }
            
            // outDir is returned even when a single file copy failed, because copyAssetFileToDir's
            // null result is not checked; null comes only from an IOException thrown by list.
            return outDir;
        }
        catch (IOException ex){
            XRLog.e("IOException: " + ex.getMessage());
            return null;
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        copyFile(in, out, null);
    }


    private static void copyFile(InputStream in, OutputStream out, Integer bufferSize) throws IOException {

        // A null bufferSize falls back to 4096 bytes. The loop stops at end of stream and closes
        // neither stream; that is left to the caller.
        byte[] buffer = new byte[(bufferSize == null ? 4096 : bufferSize)];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

    }

    public static boolean unzipFile(File zip, File destinationDir, boolean forceIfAlreadyExists) {

        // True is returned after a complete extraction or when extraction is skipped because
        // destinationDir already exists; false means an IOException stopped the loop, and files
        // extracted up to that point remain.
        boolean status = false;

        // Only the existence of the destination folder is checked, not its contents, so an empty
        // existing folder also counts as already unzipped unless forced.
        if (forceIfAlreadyExists || !destinationDir.exists()) {

            InputStream inputStream = null;
            ZipInputStream zipInputStream = null;

            FileOutputStream fileOutputStream;
            BufferedOutputStream bufferedOutputStream = null;

            try {

                inputStream = new FileInputStream(zip);
                zipInputStream = new ZipInputStream(inputStream);
                ZipEntry entry;
                File currentEntryPath;

                XRLog.d("Starting unzip for: " + zip);

                while ((entry = zipInputStream.getNextEntry()) != null) {

                    currentEntryPath = new File(destinationDir, entry.getName());
                    // Each entry name is resolved against destinationDir and checked before
                    // anything is written; a name such as "../x" makes ensureInsideDir throw,
                    // which ends the whole unzip with status false.
                    ensureInsideDir(destinationDir, currentEntryPath);
                    XRLog.d("Current entry path: " + currentEntryPath);

                    if (!entry.isDirectory()) {

                        // Zip archives may list a file without first listing its folder, so parent
                        // folders are created before each file is opened.
                        currentEntryPath.getParentFile().mkdirs();
                        fileOutputStream = new FileOutputStream(currentEntryPath);
                        bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 2048);

                        byte[] data = new byte[2048];
                        int count;
                        while ((count = zipInputStream.read(data, 0, 2048)) != -1) {
                            bufferedOutputStream.write(data, 0, count);
                        }

                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();

                    } else if (!currentEntryPath.mkdirs())
                        XRLog.e("Fail directory creation: " + currentEntryPath + " already exists!");


                    // Closing the entry moves the stream to the next entry; the per-file buffered
                    // stream was already closed above, and only the last one is reached again by
                    // closeQuietly in finally.
                    zipInputStream.closeEntry();

                }

                XRLog.d("Unzip complete");
                // Reached only when every entry was read without an IOException; a directory entry
                // whose mkdirs fails is only logged and does not clear this flag.
                status = true;

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(bufferedOutputStream);
                try {
                    if (zipInputStream != null)
                        zipInputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) {
                }
            }

        } else {
            XRLog.d("File " + destinationDir.getAbsolutePath() + " already exists");
            // A skipped extraction counts as success.
            status = true;
        }

        return status;
    }

    public static boolean unTarFile(File tarFile, File destDir, boolean flattenHierarchy) throws IOException {

        XRLog.d("unTarFile: %s -> %s | START...", tarFile, destDir);

        // A null tarFile is the only case that returns false; I/O and path-check failures are
        // thrown to the caller, since this method declares IOException instead of catching it.
        if (tarFile != null) {

            int BUFFER = 2048;
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(tarFile));
            TarInputStream tis = new TarInputStream(bis);
            BufferedOutputStream dest = null;
            try {

            TarEntry entry;
            while ((entry = tis.getNextEntry()) != null) {
                int count;
                byte data[] = new byte[BUFFER];

                if (entry.isDirectory()) {
                    // When flattening, directory entries are skipped entirely, because every file
                    // is written straight into destDir.
                    if (!flattenHierarchy){
                        File f = new File(destDir.getAbsolutePath() + File.separator + entry.getName());
                        ensureInsideDir(destDir, f);
                        f.mkdirs();
                    }
                } else {
                    File f;
                    if (!flattenHierarchy){
                        f = new File(destDir.getAbsolutePath() + File.separator + entry.getName());
                    } else {
                        // Only the text after the last separator is kept, so "a/b/c.txt" becomes
                        // destDir/c.txt; two entries with the same name in different folders
                        // overwrite each other, and the later one wins.
                        String fileName = VPStringUtilities.getLastElementAfterSplitByChar(entry.getName(), File.separator);
                        f = new File(destDir.getAbsolutePath() + File.separator + fileName);
                    }
                    // The check runs on the final path in both modes. In the nested mode no parent
                    // folder is created here, so a file whose directory entry did not come earlier
                    // in the archive makes FileOutputStream throw.
                    ensureInsideDir(destDir, f);

                    FileOutputStream fos = new FileOutputStream(f);
                    dest = new BufferedOutputStream(fos);

                    while ((count = tis.read(data)) != -1) {
                        dest.write(data, 0, count);
                    }

                    dest.flush();
                    dest.close();
                }
            }

            tis.close();
            } finally {
                closeQuietly(dest);
                closeQuietly(tis);
            }

            XRLog.d("...unTarFile: %s -> %s | COMPLETE!", tarFile, destDir);

            // True means every entry was read to the end of the archive without an exception.
            return true;

        } else {
            XRLog.e("tarFile cannot be null!");
            return false;
        }

    }


    /**
     * Both paths are made canonical so that "..", "." and symbolic links are resolved before they
     * are compared.
     */
    private static void ensureInsideDir(File baseDir, File target) throws IOException {
        File base = baseDir.getCanonicalFile();
        File resolved = target.getCanonicalFile();
        String basePath = base.getPath();
        // A trailing separator is added before the prefix test so that a base of "/data/out" does
        // not accept "/data/outside/x"; with the separator the prefix becomes "/data/out/", which
        // "/data/outside/x" does not start with.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // The target may equal the base itself (an entry named "." or "") or lie anywhere beneath
        // it; any other location throws an IOException, which callers treat like a read failure.
        if (!resolved.equals(base) && !resolved.getPath().startsWith(basePath)) {
            throw new IOException("Archive entry outside of destination directory: " + target);
        }
    }

    /**
     * Null is skipped and an IOException from close is discarded, so this can run in finally
     * blocks on streams that may never have been opened.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Deletes depth-first, because File.delete only removes empty folders. Given a plain file,
     * listFiles returns null and the file itself is deleted; the results of delete are ignored.
     */
    public static void deleteFolder(File folder) {

        File[] files = folder.listFiles();

        if (files != null) { // null if folder is not a directory or cannot be read

            for (File f : files) {

                if (f.isDirectory()) deleteFolder(f);
                else f.delete();

            }
        }

        folder.delete();

    }

    /**
     * Decodes the stream as UTF-8 and closes the reader, which also closes the stream passed in.
     */
    public static String inputStreamToString(InputStream is) {

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line;
        boolean first = true;

        try {

            br = new BufferedReader(new InputStreamReader(is, "utf-8"));

            while ((line = br.readLine()) != null) {

                // Lines are joined with "\n" only between lines, so "a\r\nb\n" becomes "a\nb":
                // line endings are normalised and a trailing newline is dropped. An empty stream
                // gives "".
                if (first) first = false;
                else sb.append("\n");

                sb.append(line);

            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // After an IOException the text read so far is returned rather than null.
        return sb.toString();
    }
    
    public static void writeStringToFile(String fileContents, File outputFile, boolean forceOverwrite){
    	
        XRLog.d("writeStringToFile: " + outputFile.getAbsolutePath());
        
    	// With forceOverwrite false an existing file is kept and only a warning is logged; the
    	// caller gets no return value to tell the cases apart.
    	if (forceOverwrite || !outputFile.exists()){
    		
	        FileWriter out;
	        
	        try {
	            // FileWriter writes in the platform default charset and truncates any existing
	            // content.
	            out = new FileWriter(outputFile);
	            out.write(fileContents);
	            out.close();
	            XRLog.d("Wrote to file: " + outputFile.getAbsolutePath() + " success!");
	        } catch (IOException e) {
	        	
	        	XRLog.e("writeStringToFile IOException: " + outputFile.getAbsolutePath());
	            e.printStackTrace();
	            
	        }
    	} else
    		XRLog.w("...file " + outputFile.getAbsolutePath() + " already exists!");
    }
    
    /**
     * Always overwrites.
     */
    public static void writeStringToFile(String fileContents, File outputFile){
	    	VPUtilities.writeStringToFile(fileContents, outputFile, true);
    }

    /**
     * Writes the string to a private file of the application.
     */
    public static boolean writeStringToFile(String stringToWrite, String fileName) {

    	XRLog.d("writeStringToFile: " + fileName);
    	
    	boolean success = false;
    	
        // The file goes to the application's private files folder of the shared static context,
        // and MODE_PRIVATE replaces any earlier content; getBytes below uses the default charset.
        Context context = VPApplication.staticContext;
        FileOutputStream outputStream;

        try {

            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(stringToWrite.getBytes());
            outputStream.close();
            success = true;
            XRLog.d("Wrote to file: " + fileName + " success!");

        } catch (FileNotFoundException e) {
        	
        	XRLog.e("writeStringToFile FileNotFoundException: " + fileName);
            e.printStackTrace();
            
        } catch (IOException e) {
        	
        	XRLog.e("writeStringToFile IOException: " + fileName);
            e.printStackTrace();
            
        }
        
        return success;
    }

    /**
     * Overwrites outFile and returns true only after the bytes are written and the stream is
     * closed; the failure log text names writeStringToFile.
     */
    public static boolean writeByteArrayToFile(byte[] byteArrayToWrite, File outFile) {

    	XRLog.d("writeByteArrayToFile: " + outFile.getAbsolutePath());
        try {

            FileOutputStream fos = new FileOutputStream(outFile);
            fos.write(byteArrayToWrite);
            fos.close();
            return true;

        } catch (FileNotFoundException e) {
            XRLog.e("writeStringToFile FileNotFoundException: " + outFile.getAbsolutePath());
            e.printStackTrace();
        } catch (IOException e) {
            XRLog.e("writeStringToFile IOException: " + outFile.getAbsolutePath());
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * The name is resolved in the private files folder of the given context, the same place
     * writeStringToFile(String, String) writes to.
     */
    public static String readStringFromFile(Context context, String fileName){
	    	
    		String readedString = null;
    		
    		FileInputStream in = null;
    		
    		try {
    		
    			in = context.openFileInput(fileName);
    			// A missing file returns null, while a file that exists but is empty returns "",
    			// which lets callers tell the two apart.
    			readedString = inputStreamToString(in);
    		
    		} catch (FileNotFoundException e) {
    			XRLog.e("readStringFromFile FileNotFoundException: " + fileName);
    		} finally {
				
				if (in != null){
					try {
						in.close();
					} catch (IOException e) {
						XRLog.w("Error while closing stream : " + fileName);
					}
				}
				
    		}
    		
    		// inputStreamToString already closed the stream; the second close in finally is
    		// harmless.
    		return readedString;
    }

    /**
     * The File is opened directly, so a relative path resolves against the process working folder
     * rather than the app's private files.
     */
    public static String readStringFromFile(Context context, File relativePathToFile){
	    	
    		XRLog.d("readStringFromFile: " + relativePathToFile.getAbsolutePath());
    	
    		String readedString = null;
    		
    		FileInputStream in = null;
    		
    		try {
    		
    			in = new FileInputStream(relativePathToFile);
    			// As in the other overload, a missing file gives null and an empty file gives "".
    			readedString = inputStreamToString(in);
    		
    		} catch (FileNotFoundException e) {
    			XRLog.e("readStringFromFile FileNotFoundException: " + relativePathToFile.getAbsolutePath());
    		} finally {
				
				if (in != null){
					try {
						in.close();
					} catch (IOException e) {
						XRLog.w("Error while closing stream : " + relativePathToFile.getAbsolutePath());
					}
				}
				
    		}
    		
    		return readedString;
    }
    
    /**
     * Reads the Settings.Secure ANDROID_ID through the shared static context; genSynchId uses this
     * value as part of its hash input.
     */
    public static String getAndroidDeviceId(){
    	
        ContentResolver contentResolver = VPApplication.staticContext.getContentResolver();
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);

    }


    public static String getDeviceName(){
        return Build.DEVICE;
    }

    public static String getDeviceModel(){
        return Build.MODEL;
    }
    
    public static String getOSType() {
    	return "android";
    }
    
    public static String getOSVersion() {
    	return Build.VERSION.RELEASE;
    }
    
    /**
     * Verify if device is tablet
     * @return isTabletDevice True if device is tablet.
     */
    public static boolean isTablet() {
    	// The tablet flag is a boolean resource, so its value depends on which resource qualifiers
    	// the device matches; isSmartphone returns the negation of the same resource.
    	return VPApplication.staticContext.getResources().getBoolean(R.bool.isTablet);
    }
    
    /**
     * Verify if device is smartphone
     * @return isSmartphone True if device is smartphone.
     */
    public static boolean isSmartphone() {
    	return !VPApplication.staticContext.getResources().getBoolean(R.bool.isTablet);
    }
    
    public static int getDeviceOrientation(){
    	
    	// Returns a Configuration.ORIENTATION_* constant read from the current configuration.
    	return VPApplication.staticContext.getResources().getConfiguration().orientation;
    	
    }
    
    public static String getDeviceOrientationString(){
    	
    	int orientationCode = getDeviceOrientation();
    	// Landscape and portrait map to their names; any other code, such as
    	// ORIENTATION_UNDEFINED, maps to "undefined".
    	return (orientationCode == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : (orientationCode == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "undefined"));
    	
    }
    
    public static String getAppVersionName(){
    	
    	// "" is returned when this package cannot be looked up; getAppVersionCode uses -1 for the
    	// same case.
    	String versionName = "";
    	Context context = VPApplication.staticContext;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	XRLog.d("Error retrieving app versionName!");
            e.printStackTrace();
        }
        
        return versionName;
    	
    }
    
    public static int getAppVersionCode(){
    	
    	int versionCode = -1;
    	Context context = VPApplication.staticContext;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	XRLog.d("Error retrieving app versionCode!");
            e.printStackTrace();
        }
        
        return versionCode;
    	
    }
    
    public static String getApplicationPackageName(){
    	
    	return VPApplication.staticContext.getPackageName();
    	
    }
    
    public static String getInternalTotalSpace(){
    	
    	 StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
         // The block size is cast to long before multiplying, so the product cannot overflow int;
         // dividing by 1048576 (1024 × 1024) gives whole megabytes. For example, 4,000,000 blocks
         // of 4096 bytes give 16,384,000,000 / 1048576 = 15625 MB, which formatDiskSpace shows as
         // "15 Gb".
         long Total = ((stat.getBlockCount() * (long)stat.getBlockSize()) / 1048576);
        return formatDiskSpace(Total);
    	
    }
    
    public static String getInternalFreeSpace(){
    	
	   	StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
	    long Free  = ((statFs.getAvailableBlocks() * (long)statFs.getBlockSize()) / 1048576);		
        return formatDiskSpace(Free);
    	
    }
    
    public static String getInternalBusySpace(){
    	
	   	StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long Total  = ((statFs.getBlockCount() * (long)statFs.getBlockSize()) / 1048576);
	    long Free  = ((statFs.getAvailableBlocks() * (long)statFs.getBlockSize()) / 1048576);		
	    // Used space is total minus available, both already rounded down to whole megabytes, so it
	    // can be off by one megabyte.
	    long Busy  = Total - Free;
        return formatDiskSpace(Busy);
    	
    }
    
    public static String getExternalTotalSpace(){
    	
    	 // Same calculation as the internal variants, applied to the external storage root.
    	 StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
         long Total = ((stat.getBlockCount() * (long)stat.getBlockSize()) / 1048576);
        return formatDiskSpace(Total);
    	
    }
    
    public static String getExternalFreeSpace(){
    	
	   	StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
	    long Free  = ((statFs.getAvailableBlocks() * (long)statFs.getBlockSize()) / 1048576);		
	    
        return formatDiskSpace(Free);
    	
    }
    
    public static String getExternalBusySpace(){
    	
	   	StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long Total  = ((statFs.getBlockCount() * (long)statFs.getBlockSize()) / 1048576);
	    long Free  = ((statFs.getAvailableBlocks() * (long)statFs.getBlockSize()) / 1048576);		
	    long Busy  = Total - Free;	
	    
        return formatDiskSpace(Busy);
    	
    }
    
    public static String formatDiskSpace(long megabytes){
    	
    	// Integer division truncates, and exactly 1024 stays in megabytes: 1024 gives "1024 Mb",
    	// 1025 gives "1 Gb", 2047 gives "1 Gb" and 2048 gives "2 Gb".
    	return megabytes > 1024 ? (megabytes/1024)+" Gb" : megabytes+" Mb";
    	
    }
    
    public static boolean isAppInstalled(Context context, String uri) {
	    	
	    	PackageManager pm = context.getPackageManager();
	    	boolean app_installed ;
	    	    	
	    	try {
	    		
	    		// The uri argument is used as a package name; a NameNotFoundException is the only
	    		// signal of absence, and the activity list asked for is not otherwise used.
	    		pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	    		app_installed = true;
	        
	    	} catch (PackageManager.NameNotFoundException e) {
	    		app_installed = false;
	    	}
	    	return app_installed ;
	    	
    }
    
    public static boolean isConnectionAvailable(){
	    	
	    	ConnectivityManager connectivityManager = (ConnectivityManager) VPApplication.staticContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	    	// True only when there is an active network and it reports itself connected; a network
	    	// that is still connecting counts as unavailable.
	    	return (activeNetwork != null && activeNetwork.isConnected());
	    	
    }
    
    public static String getConnectionTypeName(){
	    	
	    	ConnectivityManager connectivityManager = (ConnectivityManager) VPApplication.staticContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	    	
	    	// Returned as is when there is no active network; otherwise the type name reported by
	    	// NetworkInfo is used.
	    	String connectionTypeName = "NO_CONNECTION";
	    	
	    	if (activeNetwork != null)
	    		connectionTypeName = activeNetwork.getTypeName();
	    	
	    	return connectionTypeName;
	    	
    }
    
    public static final void sendMail(Context context, String appName, String subject, String body, String imagePath) {
    		
    		Intent sendMail = new Intent(android.content.Intent.ACTION_SEND);
    	    sendMail.setType("plain/text");    	    
    	    sendMail.putExtra(android.content.Intent.EXTRA_TEXT, body);
    	    sendMail.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    	    // An attachment is added only when the path is non-empty and the file exists; a
    	    // missing file is skipped silently and the mail is still offered.
    	    if (imagePath != null && imagePath.length() > 0){
    	    
    	    	File image = new File(imagePath);
    	    	
    	        if (image.exists()){
    	
        	        Uri uri = Uri.fromFile(image);
        	        sendMail.putExtra(Intent.EXTRA_STREAM, uri);
    	    	}
    	    	
    	    }
    	    
    	    // The intent is wrapped in a chooser titled "Email", so the user picks the app;
    	    // startActivity from a non-activity context may need FLAG_ACTIVITY_NEW_TASK, which is
    	    // not set here.
    	    context.startActivity(Intent.createChooser(sendMail, "Email"));
    	    
    }
    
    public static final void sendMail(Context context, String appName, String to, String subject, String body, String attachment) {
    		
    		Intent sendMail = new Intent(android.content.Intent.ACTION_SEND);
    		sendMail.setType("plain/html");  
    		// EXTRA_EMAIL must be a String array, so the single recipient is wrapped in one.
    		sendMail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});    	    
    	    // The body is treated as HTML and passed as styled text from Html.fromHtml rather than
    	    // as a plain string.
    	    sendMail.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
    	    sendMail.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    	    if (attachment != null && attachment.length() > 0){
    	    
    	    	File file = new File(attachment);
    	    	
    	        if (file.exists()){
    	
        	        Uri uri = Uri.fromFile(file);
        	        sendMail.putExtra(Intent.EXTRA_STREAM, uri);
    	    	}
    	    	
    	    }
    	    
    	    context.startActivity(Intent.createChooser(sendMail, "Email"));
    	    
    }

    public static final void sendMailMultiple(Context context, String appName, String to, String subject, String body, String... attachments) {

    		// ACTION_SEND_MULTIPLE takes a list of URIs in EXTRA_STREAM instead of a single one.
    		Intent sendMail = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
    		sendMail.setType("plain/text");
    		sendMail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});
    	    sendMail.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
    	    sendMail.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			ArrayList<Uri> uris = new ArrayList<>();
    	    // Empty paths and missing files are dropped, so the list can end up empty and the mail
    	    // is then sent with no attachments.
    	    for (int i=0; i<attachments.length; i++) {
				String attachment = attachments[i];
				if (attachment != null && attachment.length() > 0) {

					File file = new File(attachment);

					if (file.exists()) {

						Uri uri = Uri.fromFile(file);
						XRLog.w("Attach %s", uri.toString());
						uris.add(uri);
					}

				}
			}

		sendMail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);


    	    
    	    context.startActivity(Intent.createChooser(sendMail, "Email"));
    	    
    }
    
    public static String md5(final String string) {
    	
    		MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes the same only
            // on devices that share that charset.
            byte[] array = digest.digest(string.getBytes());
            
            StringBuffer sb = new StringBuffer(); 
            for (int i = 0; i < array.length; ++i) { 
              // OR-ing with 0x100 forces three hex digits and substring(1,3) keeps the last two,
              // which zero-pads each byte: 0x0A becomes 0x10A, "10a", then "0a". The 16-byte
              // digest therefore always gives 32 lowercase hex characters.
              sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3)); 
             }
            
            return sb.toString(); 
            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // A null input string ends up here, and the method then returns null.
            e.printStackTrace();
        }
        
        return null;
    	
    }
    
	public static void reflectAction(Context activityContext, String action, Object[] args, Class<?>[] argsTypes){
	    	
		// Contexts that are not activities are ignored without any log.
		if (activityContext instanceof Activity) try {
	
			// Takes the top activity of the most recent running task from ActivityManager and
			// calls the method on that activity's class.
			ComponentName componentInfo = ((ActivityManager.RunningTaskInfo)((ActivityManager)activityContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0)).topActivity; 
	
			// getMethod finds only public methods, including inherited ones, whose parameter types
			// match argsTypes exactly.
			Class<?> activityClass = Class.forName(componentInfo.getClassName());
		    Method method = activityClass.getMethod(action, argsTypes);
		    // The method is invoked on activityContext; if that object is not an instance of the
		    // top activity's class, invoke throws IllegalArgumentException, which is caught and
		    // printed below.
		    method.invoke(activityContext, args);
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only public constructors whose parameter types exactly match argsTypes are found; any
	 * reflection failure, including an exception thrown by the constructor, is printed and gives
	 * null.
	 */
	@SuppressWarnings("unchecked")
	public static Object instantiateClass(Class<?> className, Object[] args, Class<?>[] argsTypes ){
	    	
	    	Class itemClass = className;
	    	
	    	try {
	    
	    		Constructor constructor =  itemClass.getConstructor(argsTypes);
	    		Object instance = constructor.newInstance(args);
	    		return instance;
		    
	    	} catch (NoSuchMethodException e) {
		    	e.printStackTrace();
	    	} catch (IllegalArgumentException e) {
		    	e.printStackTrace();
	    	} catch (InstantiationException e) {
		    	e.printStackTrace();
	    	} catch (IllegalAccessException e) {
		    	e.printStackTrace();
	    	} catch (InvocationTargetException e) {
		    	e.printStackTrace();
	    	}
	    	
	    	return null;
		    
	}
	
	/**
	 * Converts the value in DP to Pixel metrics
	 * @param context
	 * @param dp value in DP
	 * @return the metric in pixel
	 */
	public static int dpToPx(Context context, int dp){
		
	    float scale = context.getApplicationContext().getResources().getDisplayMetrics().density;
	    // Rounds to the nearest pixel: with density 1.5, 10 dp gives 15 px; with density 2.625, 7
	    // dp gives 18.375, which rounds to 18 px.
	    return Math.round(dp*scale);
	    
	}
	
	/**
	 * Returns the drawable resource id from the resource's name. If the method doesn't find the resource, the returned value is 0.
	 * @param name
	 * @param context
	 * @return integer drawable resource id
	 */
	public static int getDrawableResourceFromName(String name, Context context){
								
	    String pkgName = context.getPackageName();
	    int resId = context.getResources().getIdentifier(name, "drawable", pkgName);

	    return resId;
	    
	}

	@SuppressWarnings("deprecation")
	public static String getTextFromHtml(String html){

	    // Null or empty input is returned unchanged. Otherwise every <br…> tag becomes a
	    // placeholder, all other complete tags are removed, an unclosed "<" up to a line break is
	    // removed, text up to a leftover ">" at the start is cut, and the placeholders come back
	    // as <br>, which Html.fromHtml turns into line breaks while decoding entities. For
	    // example, "<p>a<br/>b</p>" becomes "aBR_REPLACEb", then "a<br>b", then "a\nb".
	    if (html != null && html.length() > 0)
	    	return Html.fromHtml(html.replaceAll("<br(.*?)\\>", "BR_REPLACE").replaceAll("<(.*?)\\>", "").replaceAll("<(.*?)\\\n", "").replaceFirst("(.*?)\\>", "").replaceAll("BR_REPLACE", "<br>")).toString();
	    else
	    	return html;
	    
	}

	/**
	 * Returns the contents of every &lt;tag&gt;...&lt;/tag&gt; pair found in htmlString.
	 * @param htmlString
	 * @param tag
	 */
	public static List<String> getHtmlTagValues(String htmlString, String tag){
		
	   // The tag text goes into the regex as is, so it must not contain regex metacharacters; the
	   // lazy group stops at the nearest closing tag, and "." does not match line breaks, so
	   // values that span lines are not found.
	   String pstr = String.format("<%s>(.*?)\\</%s>", tag, tag);
	   XRLog.d("getHtmlTagValues(String tag: "+tag+")");
	   XRLog.d("getHtmlTagValues(String patternString: "+pstr+")");    
	   // The whole input is written to the debug log.
	   XRLog.d("getHtmlTagValues(String htmlString: "+htmlString+")");
	   
	   Pattern pattern = Pattern.compile(pstr);
	   Matcher matcher = pattern.matcher(htmlString);
	   List<String> matches = new ArrayList<String>();
	   // Returns every match in document order: "<b>1</b><b>2</b>" with tag "b" gives ["1", "2"];
	   // with no match the list is empty, never null.
	   while (matcher.find()) {
		   matches.add(matcher.group(1));
	   }
	   return matches;
	}
	
	 public static void showMobileConnectionDialog(final Context context){
	    	
	    	XRLog.d("entering in showMobileConnectionDialog");
	        AlertDialog.Builder alert = new AlertDialog.Builder(context);
	         // The positive button closes the dialog and opens the general system settings screen
	         // rather than a network-specific one.
	         alert.setPositiveButton(context.getResources().getString(R.string.settings_label), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {    
	            	
	            	dialog.dismiss();
	                    context.startActivity(new Intent(Settings.ACTION_SETTINGS));
	                    
	                }
	            });
	        alert.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                
	            	dialog.dismiss();
	            	
	            } 
	        });
	    
	        // The dialog can also be dismissed with back or by tapping outside; neither button
	        // takes any action beyond dismissing.
	        alert.setCancelable(true);
	        	        
	         String msg = context.getResources().getString(R.string.connection_not_available);
	         
	         alert.setMessage(msg);
	         alert.show();
	    
	 }
	 
		/**
		 * The context is cast to Activity, so any other kind of context throws ClassCastException;
		 * the size comes from the default display's metrics.
		 */
		public static int getScreenWidth(Context context) {
			
			  DisplayMetrics displaymetrics = new DisplayMetrics();
			  ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			  
			  return displaymetrics.widthPixels;
		}
		
		public static int getScreenHeight(Context context) {
			
			  DisplayMetrics displaymetrics = new DisplayMetrics();
			  ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			  
			  return displaymetrics.heightPixels;
		}

		/**
		 * Classifies the device by form factor and screen density.
		 */
		public static DeviceType getDeviceType(){

			DeviceType deviceType;

			// Density is read from the default display through the shared static context, so no
			// activity is needed.
			DisplayMetrics mDisplayMetrics = new DisplayMetrics();
			((WindowManager)VPApplication.staticContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(mDisplayMetrics);

			if (VPUtilities.isTablet()){
				deviceType = DeviceType.TABLET_HD;
				// Ranges are half-open through valueBetweenRange: a tablet at 213 dpi falls in
				// 160–239 and stays TABLET_HD, while 320 dpi falls in 320–479 and becomes
				// TABLET_FULL_HD; anything outside 120–479 reaches the final else.
				if (valueBetweenRange(mDisplayMetrics.densityDpi, 120, 160))
					deviceType = DeviceType.TABLET_HD;
				else if (valueBetweenRange(mDisplayMetrics.densityDpi, 160, 240))
					deviceType = DeviceType.TABLET_HD;
				else if (valueBetweenRange(mDisplayMetrics.densityDpi, 240, 320))
					deviceType = DeviceType.TABLET_FULL_HD;
				else if (valueBetweenRange(mDisplayMetrics.densityDpi, 320, 480))
					deviceType = DeviceType.TABLET_FULL_HD;
				else
					deviceType = DeviceType.TABLET_FULL_HD;
			} else {
				deviceType = DeviceType.SMARTPHONE_LOW;
				// For phones, 240 dpi gives SMARTPHONE_HD and 480 dpi gives SMARTPHONE_FULL_HD; a
				// density below 120 also reaches the final else and becomes SMARTPHONE_FULL_HD.
				if(valueBetweenRange(mDisplayMetrics.densityDpi, 120, 160))
					deviceType = DeviceType.SMARTPHONE_LOW;
				else if(valueBetweenRange(mDisplayMetrics.densityDpi, 160, 240))
					deviceType = DeviceType.SMARTPHONE_LOW;
				else if(valueBetweenRange(mDisplayMetrics.densityDpi, 240, 320))
					deviceType = DeviceType.SMARTPHONE_HD;
				else if(valueBetweenRange(mDisplayMetrics.densityDpi, 320, 480))
					deviceType = DeviceType.SMARTPHONE_HD;
				else
					deviceType = DeviceType.SMARTPHONE_FULL_HD;
			}

			return deviceType;

		}
		
		
		/**
		 * Lower bound included and upper bound excluded, so neighbouring ranges never both match a
		 * boundary value such as 240.
		 */
		private static boolean valueBetweenRange(int value, int lower, int upper){
			
			return (value >= lower && value < upper);
			
		}

	public static void showSoftInput(View view){

		if(view != null){

			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

			// toggleSoftInput flips the keyboard's current state, so it shows the keyboard only
			// when it is hidden; a null view or a missing service does nothing.
			if(imm != null)
				imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);

		}

	}

	/**
	 * Returns what the input method manager reports, and false for a null view or a missing
	 * service.
	 */
	public static boolean hideSoftInput(View view){

		boolean inputMethodHidden = false;

		if(view != null){

			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

			if(imm != null)
				inputMethodHidden = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		return inputMethodHidden;

	}

	/**
	 * Uses a default delay of 3000 ms.
	 */
	public static CountDownTimer handleVisibilityTimer(final View view, CountDownTimer timer, boolean clear){

		return handleVisibilityTimer(view, timer, clear, 3000);

	}



	/**
	 * Hides the view (if clear is set) and (re)starts a timer that fades it back in after hideTimer milliseconds.
	 */
	public static CountDownTimer handleVisibilityTimer(final View view, CountDownTimer timer, boolean clear, int hideTimer){

		// With a null view nothing happens and the timer passed in is returned unchanged, which
		// may be null.
		if (view != null){

			if (timer == null){

				// A timer is built only on the first call; callers must keep the returned timer
				// and pass it back in, and from then on a different hideTimer value has no effect.
				// Tick interval and total length are equal, so onTick has nothing to do.
				timer = new CountDownTimer(hideTimer, hideTimer) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {

						// onFinish runs later on the timer's thread, where the view may already
						// have been detached; a NullPointerException there is swallowed.
						try {

							// Fade the view back in
							if(view.getVisibility() != View.VISIBLE){

								// A 100 ms fade from transparent to opaque, slowing down toward
								// the end.
								Animation fadeIn = new AlphaAnimation(0, 1);
								fadeIn.setDuration(100);
								fadeIn.setInterpolator(new DecelerateInterpolator());
								fadeIn.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(Animation arg0) {

										// Visibility is set when the animation starts, because an
										// INVISIBLE view would not show the fade at all.
										view.setVisibility(View.VISIBLE);

									}

									@Override
									public void onAnimationRepeat(Animation arg0) {
									}

									@Override
									public void onAnimationEnd(Animation arg0) {
									}
								});

								view.startAnimation(fadeIn);

							}

						} catch (NullPointerException e){
						}

					}
				};

			}

			// clear hides only a view that is currently visible, and uses INVISIBLE so the layout
			// keeps its space.
			if (view.getVisibility() == View.VISIBLE && clear)
				view.setVisibility(View.INVISIBLE);

			// Cancelling before starting restarts the full countdown, so each call pushes the
			// fade-in back by the whole delay instead of running a second timer.
			timer.cancel();
			timer.start();

		}

		return timer;
	}

	public static final String genSynchId(){

		// Device id, current milliseconds and a random number are concatenated as text and hashed,
		// giving a 32-character hex id; if md5 fails, null is returned.
		String deviceId = getAndroidDeviceId();
		long timestamp = System.currentTimeMillis();
		// The generator is seeded independently of the timestamp.
		// Because % keeps the sign of nextLong(), it lies between -999 and 999.
		long randTimestamp = new Random().nextLong()%1000;

		return md5(deviceId + timestamp + randTimestamp);

	}

	public static String hexColor(int color){

		// The mask leaves an int unchanged and %08X prints all eight hex digits including alpha:
		// opaque red, 0xFFFF0000, gives "#FFFF0000".
		return String.format("#%08X", (0xFFFFFFFF & color));
	}

	public static String hexColorWhithoutAlpha(int color){

		// Masking with 0xFFFFFF drops the alpha byte before formatting: 0x80FF0000 gives
		// "#FF0000".
		return String.format("#%06X", (0xFFFFFF & color));
	}

	/**
	 * Merges two {@link ISyncSource} in a 3rd that uses the first one if the {@link Synchronizable} has been saved to it,
	 * otherwise second.
	 */
	public static ISyncSource mergeSyncSource(final ISyncSource src1, final ISyncSource src2) {


		// The returned source keeps no state of its own; each call re-reads both sources' saved
		// maps, so it follows later changes in them.
		return new ISyncSource() {


			@Override
			public void onSynchronizableUpdated(Synchronizable r) {
				// Events go to the first source whose saved map holds the item's synch id,
				// checking src1 first; an item saved in neither source is dropped. The same rule
				// applies to created events, so a brand-new item reaches a source only if its id
				// was already saved there.
				if (src1.listSavedSynchronizablesAsMap().containsKey(r.getSynchId())) {
					src1.onSynchronizableUpdated(r);
				} else if (src2.listSavedSynchronizablesAsMap().containsKey(r.getSynchId())) {
					src2.onSynchronizableUpdated(r);
				}
			}

			@Override
			public void onSynchronizableDeleted(Synchronizable r) {
				if (src1.listSavedSynchronizablesAsMap().containsKey(r.getSynchId())) {
					src1.onSynchronizableDeleted(r);
				} else if (src2.listSavedSynchronizablesAsMap().containsKey(r.getSynchId())) {
					src2.onSynchronizableDeleted(r);
				}
			}

			@Override
			public void onSynchronizableCreated(Synchronizable r) {
				if (src1.listSavedSynchronizablesAsMap().containsKey(r.getSynchId())) {
					src1.onSynchronizableCreated(r);
				} else if (src2.listSavedSynchronizablesAsMap().containsKey(r.getSynchId())) {
					src2.onSynchronizableCreated(r);
				}
			}

			@Override
			public Map<String, Synchronizable> listSavedSynchronizablesAsMap() {
				Map<String, Synchronizable> mySR = new HashMap<>();
				// src2 is added last, so when both sources hold the same id the merged map keeps
				// src2's item, while event routing above prefers src1.
				mySR.putAll(src1.listSavedSynchronizablesAsMap());
				mySR.putAll(src2.listSavedSynchronizablesAsMap());
				return mySR;
			}

			@Override
			public List<Synchronizable> listSavedSynchronizables() {
				// Plain concatenation of src1's list then src2's, so an item saved in both sources
				// appears twice.
				List<Synchronizable> mySR = new ArrayList<>();
				mySR.addAll(src1.listSavedSynchronizables());
				mySR.addAll(src2.listSavedSynchronizables());
				return mySR;
			}

		};
	}

	/** List of {@link java.text.SimpleDateFormat} strings to try to parse a date */
	private static final String[] DATE_FORMATS = new String[]{
		"dd MMM yyyy HH:mm:ss Z",
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ss'Z'",
		"yyyy-MM-dd'T'HH:mm'Z'"		,
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd",
		"yyyy-MM",
		"yyyy",
	};


	/**
	 * Format a string in a {@link Date}.
	 */
	public static Date formatDate(String s){

		Date date = null;
		// Formats are tried in array order and the first successful parse wins, so more specific
		// patterns are listed before general ones such as "yyyy"; the order matters because parse
		// reads only from the start of the string and can succeed without consuming all of it.
		for (String dateFormat : DATE_FORMATS){
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
				// Uses the default locale for month and day names; null is returned when no format
				// parses.
				date = sdf.parse(s);
				break;
			} catch (ParseException e) {
				continue;
			}
		}
		return date;

	}

	/**
	 * Format a string in a {@link Date}.
	 */
	public static Date formatDate(String s, Locale l){

		Date date = null;
		for (String dateFormat : DATE_FORMATS){
			try {
				// Same as formatDate(String), but month and day names such as "MMM" and "EEE" are
				// matched in the given locale.
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, l);
				date = sdf.parse(s);
				break;
			} catch (ParseException e) {
				continue;
			}
		}
		return date;

	}

	/**
	 * Check if the language pack for the TTS Engine is installed.
	 * Italian is always considered available.
	 * @param context {@link Context}
	 * @param ttsLanguage Tts Language code
	 */
	public static boolean checkTtsLanguage(Context context, String ttsLanguage){

		// Stays false when the code fails the string check or when the language pack package is
		// not installed.
		boolean ttsLanguagePackInstalled = false;

		// The input is lowercased only after it passes this check, so "EN" and "en" give the same
		// result.
		if (VPStringUtilities.checkString(ttsLanguage, 1)) {

			ttsLanguage = ttsLanguage.toLowerCase();

			// The pack's package name is the configured prefix followed by the lowercase code, for
			// example prefix + "en".
			if(ttsLanguage.equals("it") || VPUtilities.isAppInstalled(context, VPApplication.getInstance().getVPConfiguration().getTtsPackageNameLanguagePack() + ttsLanguage))
				ttsLanguagePackInstalled = true;
		}
		return ttsLanguagePackInstalled;
	}

}
