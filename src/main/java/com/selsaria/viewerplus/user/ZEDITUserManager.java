/*
 * Adds to the user manager a fetch of popup data from a remote endpoint. fetchPopupData runs an
 * AsyncTask: it shows a wait dialog, then builds a GET request with device and app query
 * parameters in the background. The response is parsed into the shared mPopup field and mapped to
 * a status. It then dismisses the dialog, hands mPopup to the callback and logs the outcome. Every
 * fetch replaces mPopup, so after any fetch the callback receives either a parsed popup or null.
 */
package com.selsaria.viewerplus.user;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.networking.MyHttpClient;
import com.selsaria.viewerplus.core.networking.MyHttpRequest;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;
import com.selsaria.viewerplus.core.user.VPUserManager;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import it.brirelor.viewerplus.zedit.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ZEDITUserManager extends VPUserManager {

	public static final String PARAM_DEVICE_ID = "device_id";
	public static final String PARAM_DEVICE_MODEL = "device_model";
	public static final String PARAM_APP_NAME = "app_name";
	public static final String PARAM_APP_VERSION = "app_version";
	public static final String PARAM_APP_LANG = "app_lang";
	public static final String PARAM_PLATFORM = "platform";
	/**
	 * Until the first fetch completes, this is an empty popup whose maps are null.
	 */
	private ZEDITPopup mPopup = new ZEDITPopup();
	/**
	 * Used only when the configuration has no "popup.url" key.
	 */
	private static final String popupEndPoint = "https://popups.example/KIOSK/asyncAPP.php";
	private VPWaitDialog waitDialog;

	public interface OnPopupReady {
		public void onPopupReady(ZEDITPopup zeditPopup);
	}

	public ZEDITUserManager(Context context) {
		super(context);
	}

	public void fetchPopupData(final Context context, final OnPopupReady onPopupReady) {

		// The pre and post steps run on the thread that called execute, which the dialog needs.
		// The request runs on the shared thread pool, so it is not queued behind other AsyncTasks.
		new AsyncTask<Void, Void, WebServiceStatusCodeResponsePopup>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (context != null)
					showWaitDialog(context, true);
			}

			@Override
			protected WebServiceStatusCodeResponsePopup doInBackground(Void... params) {
				MyHttpClient mHttpClient = new MyHttpClient(true);
				MyHttpRequest request = buildPopupRequest();
				MyHttpResponse response = mHttpClient.executeRequest(request);
				WebServiceStatusCodeResponsePopup result = handlePopupResponse(response);
				return result;
			}

			@Override
			protected void onPostExecute(WebServiceStatusCodeResponsePopup result) {

				if (context != null)
					dismissWaitDialog();

				// The callback fires for every outcome before the status is inspected, so
				// receivers must handle a null popup.
				onPopupReady.onPopupReady(mPopup);

				// A null result means no response object came back at all.
				if (result == null)
					XRLog.w("popup request fail");
				else if (result == WebServiceStatusCodeResponsePopup.SUCCESS) {
					XRLog.i("popup success!");
				} else {
					// The description is a string resource id, resolved here with the manager's
					// own context.
					String failMessage = mContext.getResources().getString(result.getDescription());
					XRLog.w("popup fail! reason: " + failMessage);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}

	protected MyHttpRequest buildPopupRequest() {
		MyHttpRequest request = MyHttpRequest.getNewInstance(getPopupBaseURL(), MyHttpRequest.MyHttpRequestType.GET);
		List<NameValuePair> queryParams = getPopupQueryParams();
		request.addQueryStringParams(queryParams);
		return request;
	}

	protected List<NameValuePair> getPopupQueryParams() {
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		queryParams.add(new BasicNameValuePair(PARAM_DEVICE_ID, VPUtilities.getAndroidDeviceId()));
		queryParams.add(new BasicNameValuePair(PARAM_DEVICE_MODEL, VPUtilities.getDeviceModel()));
		queryParams.add(new BasicNameValuePair(PARAM_APP_NAME, vpConf.getAppId()));
		queryParams.add(new BasicNameValuePair(PARAM_APP_VERSION, VPUtilities.getAppVersionName()));
		queryParams.add(new BasicNameValuePair(PARAM_APP_LANG, Locale.getDefault().getLanguage()));
		// The platform is always sent as the fixed value "and".
		queryParams.add(new BasicNameValuePair(PARAM_PLATFORM, "and"));
		return queryParams;
	}

	public String getPopupBaseURL() {
		return vpConf.getStringForKey("popup.url", popupEndPoint);
	}

	protected WebServiceStatusCodeResponsePopup handlePopupResponse(MyHttpResponse response) {
		WebServiceStatusCodeResponsePopup popupStatus = null;
		if (response == null) {
			mPopup = null;
		} else {
			// The status stays UNKNOW_ERROR when the body is null or the literal "null", because
			// the mapping below runs only when a body exists.
			popupStatus = WebServiceStatusCodeResponsePopup.UNKNOW_ERROR;

			int httpResponseStatusCode = response.getStatusLine().getStatusCode();

			// Get Response STATUS CODE
			XRLog.d("popup request status code: " + httpResponseStatusCode);
			// Get Response TEXT
			String responseString = response.getResponseBodyToString();
			XRLog.i("responseString " + responseString);

			// A literal "null" body is treated the same as no body.
			if (responseString == null || responseString.equals("null"))
				mPopup = null;
			else {
				try {
					mPopup = new Gson().fromJson(responseString, ZEDITPopup.class);
				} catch (JsonSyntaxException jsex) {
					jsex.printStackTrace();
					mPopup = null;
				}
				// The status comes from the HTTP code, not the JSON, so a body can still be parsed
				// under an error code. For example, 200 maps to SUCCESS, 400 to
				// POPUP_INVALID_PARAMS, 500 to POPUP_SERVER_ERROR, and 404 to UNKNOW_ERROR.
				int popupStatusCodeString = response.getStatusLine().getStatusCode();
				popupStatus = WebServiceStatusCodeResponsePopup.valueOf(popupStatusCodeString);
				XRLog.i("popupStatus " + popupStatus);

				if (httpResponseStatusCode == 200)
					XRLog.i(responseString);
				else if (httpResponseStatusCode == 400)
					XRLog.w("Invalid parameters");
				else if (httpResponseStatusCode == 500)
					XRLog.w("Internal server error");
			}

		}

		return popupStatus;
	}

	/**
	 * A dialog is created only when none exists; otherwise the existing one is reused and shown
	 * again.
	 */
	protected synchronized void showWaitDialog(Context context, boolean isCancelable) {
		if (context != null) {
			if (waitDialog == null)
				waitDialog = new VPWaitDialog(context, false, null);

			waitDialog.setCancelable(isCancelable);
			waitDialog.show();

		}
	}

	protected synchronized void dismissWaitDialog() {
		if (waitDialog != null) {
			if (waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
		}
		// Cleared even when the dialog was not showing, so the next show builds a fresh dialog
		// bound to the context passed then.
		waitDialog = null;
	}

	/**
	 * Each constant pairs a server status code with a string resource describing it; -1 marks any
	 * code not listed.
	 */
	public static enum WebServiceStatusCodeResponsePopup {
		// unknown error
		UNKNOW_ERROR(-1, R.string.unknow_error),

		// ========= OK ========= //

		// Success
		SUCCESS(200, R.string.success),

		// ========= ERROR ========= //

		// Invalid arguments
		POPUP_INVALID_PARAMS(400, R.string.popup_invalid_params),

		// Server error
		POPUP_SERVER_ERROR(500, R.string.popup_server_error);

		protected final int code;
		protected final int descriptionRes;

		WebServiceStatusCodeResponsePopup(int code, int descriptionRes) {
			this.code = code;
			this.descriptionRes = descriptionRes;
		}

		public int getCode() {
			return code;
		}

		public int getDescription() {
			return descriptionRes;
		}

		/**
		 * Linear search that returns UNKNOW_ERROR when no constant has the given code. This int
		 * overload sits beside the enum's built-in valueOf(String).
		 */
		public static WebServiceStatusCodeResponsePopup valueOf(int codeValue) {
			WebServiceStatusCodeResponsePopup statusCode = UNKNOW_ERROR;
			for (WebServiceStatusCodeResponsePopup popup : values()) {
				if (popup.code == codeValue) {
					statusCode = popup;
					break;
				}
			}
			return statusCode;
		}
	}
}
