/*
 * Downloads a URL with HTTP GET into a ".vptemp" file beside the target and renames it onto the
 * target only when the transfer completes. Optional header parameters are sent with the request.
 * An optional OnProgressUpdateCallback is told of the start with size, status and response
 * headers, of progress after each buffer, and of the outcome, and is polled for cancellation
 * between reads. The returned DownloadResult separates SUCCESS, INTERRUPTED and FAILED, while the
 * callback also learns whether the status code is in the accepted list.
 */
package com.selsaria.viewerplus.core.downloader;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DownloadUtils {
	public static final int READ_TIMEOUT = 20000;
	public static final int CONNECT_TIMEOUT = 20000;
	public static final int BUFFER_SIZE = 4096;
	
	public static DownloadResult download(String urlString, File outFile, int[] acceptableResultCodes, OnProgressUpdateCallback callback, Map<String,String> headerParams) {
		int result = 0;
		boolean cancelledCallBack = false;
		HttpURLConnection httpConn = null;
		// Writing to a side file keeps a partial body from replacing outFile.
		File tmpOutFile = new File(outFile.getAbsolutePath() + ".vptemp");
		
		long progressSize = 0;
		long fileSize = 0;
		OutputStream outputStream = null;
		try {
			// As a system property this turns off HTTP keep-alive for the whole process, not just
			// this connection.
			System.setProperty("http.keepAlive", "false");
			
			URL url = new URL(urlString);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.setConnectTimeout(CONNECT_TIMEOUT);
			httpConn.setReadTimeout(READ_TIMEOUT);
			
			if(headerParams != null) {
				for(String key:headerParams.keySet()) {
					httpConn.setRequestProperty(key, headerParams.get(key));
				}
			}
			
			httpConn.connect();
			
			// getContentLength returns -1 when the length is unknown; the completeness checks
			// after the transfer depend on this value.
			fileSize = httpConn.getContentLength();
			result = httpConn.getResponseCode();
			
			HashMap<String,String> headers = new HashMap<String, String>();
			int respHeaderIndex = 0;
			// This stops at the first index where both key and value are null. An entry with a
			// null key, such as the status line, is stored under the null key. Header names are
			// case-insensitive, so they are stored in lower case, as callers read them ("ticket", "v").
			while(true) {
				String respHeaderKey = httpConn.getHeaderFieldKey(respHeaderIndex);
				String respHeaderValue =  httpConn.getHeaderField(respHeaderIndex);
				if(respHeaderKey == null && respHeaderValue == null) {
					break;
				}
				headers.put(respHeaderKey == null ? null : respHeaderKey.toLowerCase(Locale.ROOT), respHeaderValue);
				respHeaderIndex++;
			}

			if(callback != null) {
				callback.onBeforeDownloadStart(fileSize, result, headers);
			}
			
			byte[] buffer = new byte[BUFFER_SIZE];
			InputStream inputStream = httpConn.getInputStream();
			
			// A leftover temp file from an earlier attempt is removed, so each attempt starts from
			// an empty file.
			if(tmpOutFile.exists()) {
				tmpOutFile.delete();
			}
			outputStream = new FileOutputStream(tmpOutFile);

			int bytesRead = -1;
			if(callback != null) {
				cancelledCallBack = callback.isCancelledCallback();
			}
			// The read runs before the cancelled flag is tested, so after a cancellation one more
			// buffer is read but not written.
			while ((bytesRead = inputStream.read(buffer)) > 0 && !cancelledCallBack) {
				outputStream.write(buffer, 0, bytesRead);
				progressSize += bytesRead;
				if(callback != null) {
					// Progress is a whole percent computed in long arithmetic: 500 of 2000 bytes
					// gives 500*100/2000 = 25; an unknown or zero length reports 0.
					int progress = fileSize > 0 ? (int) ((progressSize * 100) / fileSize) : 0;
					callback.onProgressUpdate(progress, progressSize);
				}
				if(callback != null) {
					cancelledCallBack = callback.isCancelledCallback();
				}
			}

			XRLog.d("DOWNLOAD FINISHED...");	
			outputStream.flush();
			outputStream.close();
		} catch (MalformedURLException e) {
			XRLog.e("MalformedURLException: " +e.getMessage());
			if(callback != null)
				callback.onDownloadFinish(DownloadResult.FAILED, isSuccessResultCode(result, acceptableResultCodes), outFile);
			return DownloadResult.FAILED;
		} catch (FileNotFoundException e) {
			// HttpURLConnection.getInputStream throws this for a 404 or 410 status, so a missing
			// resource returns FAILED here.
			XRLog.e("FileNotFoundException: " +e.getMessage());
			if(callback != null)
				callback.onDownloadFinish(DownloadResult.FAILED, isSuccessResultCode(result, acceptableResultCodes), outFile);
			return DownloadResult.FAILED;
		} catch (IOException e) {
			XRLog.e("IOException: " +e.getMessage());
			tmpOutFile.delete();
			if(callback != null)
				callback.onDownloadFinish(DownloadResult.FAILED, isSuccessResultCode(result, acceptableResultCodes), outFile);
			return DownloadResult.FAILED;
		} finally {
			if(outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					XRLog.e("IOException: " +e.getMessage());
				}
			}
			if(httpConn != null) {
				httpConn.disconnect();
			}
		}

		// A short body or a cancellation counts as INTERRUPTED. With an unknown length (-1),
		// only a cancellation triggers this check.
		if(cancelledCallBack || progressSize < fileSize) {
			XRLog.d("... INTERRUPTED (progressSize<fileSize) " + progressSize + ", " + fileSize);
			tmpOutFile.delete();
			if(callback != null)
				callback.onDownloadFinish(DownloadResult.INTERRUPTED, isSuccessResultCode(result, acceptableResultCodes), outFile);
			return DownloadResult.INTERRUPTED;
		}
		
		// Reached when nothing was written and the length was unknown or zero, e.g. an empty body
		// sent with Content-Length 0.
		if(progressSize == 0 && fileSize <= 0) {
			XRLog.d("... FAILED");
			tmpOutFile.delete();
			if(callback != null)
				callback.onDownloadFinish(DownloadResult.FAILED, isSuccessResultCode(result, acceptableResultCodes), outFile);
			return DownloadResult.FAILED;
		}
		
		tmpOutFile.renameTo(outFile);
		XRLog.d("... SUCCESS!");
		if(callback != null) {
			callback.onDownloadFinish(DownloadResult.SUCCESS, isSuccessResultCode(result, acceptableResultCodes), outFile);
		}
		return DownloadResult.SUCCESS;
	}

	/**
	 * Linear search of the accepted codes that returns false for an empty array; the array must
	 * not be null. For example, 206 against {200, 206} matches at the second entry.
	 */
	public static boolean isSuccessResultCode(int resultCode, int[] acceptableResultCodes) {
		int codeCounter = 0;
		boolean accepted = false;
		while(codeCounter < acceptableResultCodes.length)
		{
			if(resultCode == acceptableResultCodes[codeCounter]) {
				accepted = true;
				break;
			}
			codeCounter++;
		}
		return accepted;
	}

}
