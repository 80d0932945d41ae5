/*
 * Turns app activity into analytics events, buffers them in memory, writes them to files and
 * uploads the files to the tracker server. Each public track method builds a VPTrackerEvent2 and
 * hands it to trackEvent. Punctual events go straight into the main queue. Start events wait in a
 * map until an end event with the same key arrives; the start event then gets the duration and is
 * queued. A shared scheduler thread runs every 20 seconds: it drains the queue into a
 * timestamp-named ".events" file, then starts a background task. That task first gets numeric app
 * and device ids from the register endpoints, then posts each file and deletes it on HTTP 200.
 */
package com.selsaria.viewerplus.core.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.androidlogger.annotation.XRLogDisable;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.receivers.ConnectivityChangedReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.networking.MyHttpClient;
import com.selsaria.viewerplus.core.networking.MyHttpRequest;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerBannerAction;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerBannerType;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerEventCode;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerEventResult;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerExtraContentViewMode;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerStore;
import com.selsaria.viewerplus.core.utils.VPFileUtils;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@XRLogDisable
public class VPTracker2 implements VPTrackerInterface2 {

	/**
	 * SharedPreferences file that holds the first-run flag and the last app version seen; both are
	 * read at startup by isFirstRun and isAppJustUpdated.
	 */
	private static final String PREFS_KEY = "tracker2PrefsKey";
	private static final String PREF_FIRST_RUN = "firstRun";
	private static final String PREF_APP_VERSION = "appVersion";

	/**
	 * Its full path under the tracker directory is built in the constructor and logged by init.
	 */
	private static final String FILENAME_EVENTS_MAIN_QUEUE = "eventsMainQueue.queue";
	/**
	 * Once the queue holds at least this many events, tryPackEvents packs them even when packing
	 * is not forced.
	 */
	private static final int MAX_EVENT_QUEUE_SIZE = 100;
	/**
	 * Sent as a header on every request, with the value "true" or "false" taken from isStaging().
	 */
	private static final String HEADER_PARAM_STAGING = "staging";

	// POST PARAMETERS & HEADERS
	private static final String POST_PARAM_NAME = "name";
	private static final String POST_PARAM_DOMAIN = "domain";
	private static final String POST_PARAM_APP_VERSION = "version";
	private static final String POST_PARAM_OPERATING_SYSTEM = "operatingSystem";
	private static final String POST_PARAM_OPERATING_SYSTEM_VERSION = "operatingSystemVersion";
	private static final String POST_PARAM_MODEL = "model";
	private static final String POST_PARAM_MODEL_VERSION = "modelVersion";
	private static final String POST_PARAM_UID = "uid";
	private static final String POST_PARAM_DATA = "data";

	private final static String URL_REGISTER_APP_ACTION = "/registerApplication/";
	private final static String URL_REGISTER_DEVICE_ACTION = "/registerDevice/";
	/**
	 * The two placeholders take the device id and then the app id. For example, device "42" and
	 * app "7" give "/send/device/42/app/7/".
	 */
	private final static String URL_SEND_EVENTS_ACTION = "/send/device/%s/app/%s/";

	/**
	 * Static, so all instances share one worker thread. Each enabled instance that runs init adds
	 * its own periodic runnable to it.
	 */
	private final static ScheduledExecutorService mSendPacketsScheduler = Executors
			.newScheduledThreadPool(1);
	/**
	 * Used as both the first delay and the period, in milliseconds. The first pack-and-send runs
	 * 20 seconds after init and then every 20 seconds.
	 */
	private final static int TRY_TO_SEND_PACKS_FREQUENCY = 20000;

	protected Context mContext;
	private File mTrackerDir;
	private File mEventMainQueueCacheFile;
	private String mTrackerBaseURL;
	/**
	 * Read once in the constructor. When false, init skips all setup and the track and pack
	 * methods return without doing anything.
	 */
	private boolean mTrackerEnabled;

	/**
	 * mAppId and mDeviceId stay null until a register call returns a numeric body. mAppName comes
	 * from the configuration's app id and is sent as the "name" parameter when the application is
	 * registered.
	 */
	private String mDeviceId, mAppId, mAppName, mDomain;
	/**
	 * Kept so that fetchAppIdAndDeviceId can tell whether an earlier fetch is still running, and
	 * skip a second one.
	 */
	private AsyncTask<Void, Void, Void> mRequestDeviceIdAppIdTask;

	private MyHttpClient mClient = new MyHttpClient(true);
	/**
	 * A concurrent queue, because track methods add events from the caller's thread while the
	 * scheduler thread polls them out in tryPackEvents.
	 */
	private ConcurrentLinkedQueue<VPTrackerEvent2> mEventMainQueue;
	/**
	 * Start events waiting for their end event, keyed by event key. A second start with the same
	 * key replaces the first, so an end event pairs with the latest start.
	 */
	private HashMap<String, VPTrackerEvent2> mOngoingEvents;
	/**
	 * The most recent send task. A new one is created only when this is null or no longer RUNNING.
	 */
	private AsyncTask<Void, Void, Void> mSendPacketsTask;
	/**
	 * Set at construction and again each time events are packed. The value also becomes the name
	 * of the pack file.
	 */
	private long mLastPackSendingTimestamp;
	/**
	 * The pending delayed event from trackEventWithTimer. Starting a new one cancels this one, so
	 * only the last event inside the delay window is recorded.
	 */
	private CountDownTimer mSearchTrackingTimer;

	/**
	 * True in the application's dev mode or when "tracker.forceTest" is set. Every request carries
	 * it as the staging header.
	 */
	private boolean mIsStaging;

	// --------------------------------------------------------------------------
	// Constructor and initialization
	// --------------------------------------------------------------------------

	public VPTracker2(Context context) {
		VPConfiguration conf = VPApplication.getInstance()
				.getVPConfiguration();

		this.mContext = context;
		// Pack files are written to, and later listed from, this ".tracker" folder under the app's
		// external files directory.
		this.mTrackerDir = new File(mContext.getExternalFilesDir(null)
				.getAbsolutePath(), ".tracker");
		this.mEventMainQueueCacheFile = new File(mTrackerDir,
				FILENAME_EVENTS_MAIN_QUEUE);
		this.mTrackerEnabled = conf.getBooleanForKey("tracker.enabled2", false);
		this.mTrackerBaseURL = conf.getStringForKey("tracker.url2", null);
		this.mAppName = conf.getAppId();
		this.mDomain = conf.getDomain();
		// Starting value, so the timestamp is defined even before the first packing.
		this.mLastPackSendingTimestamp = System.currentTimeMillis();

		this.mEventMainQueue = new ConcurrentLinkedQueue<VPTrackerEvent2>();
		this.mOngoingEvents = new HashMap<String, VPTrackerEvent2>();

		// Computed before init runs, so the first id requests made during init already carry the
		// right staging header.
		this.mIsStaging = VPApplication.getInstance().isInDevMode
				|| conf.getBooleanForKey("tracker.forceTest", false);

		// Runs last because it reads every field set above, and it may start network tasks that
		// use them.
		init();
	}

	/**
	 * Synchronized on the same lock as tryPackEvents and persistState. Setup and packing of this
	 * instance therefore never overlap.
	 */
	private synchronized void init() {
		XRLog.d("Initializing...");

		if (mTrackerEnabled) {
			// SETTING
			XRLog.d("TRACKER DIR: " + mTrackerDir.getAbsolutePath());
			XRLog.d("TRACKER QUEUE FILE : "
					+ mEventMainQueueCacheFile.getAbsolutePath());
			XRLog.d("TRACKER ENDPOINT : " + mTrackerBaseURL);

			// INIT
			if (!mTrackerDir.exists()) {
				// The folder is created before any pack file is written into it or listed from it.
				mTrackerDir.mkdir();
			}

			// TRACKING
			enableLocationManager();
			// When connectivity comes back, ids that failed to arrive earlier are requested again.
			enableNetworkListener();

			// RETRIVING DEVICE/APP IDS
			fetchAppIdAndDeviceId();

			// The flag is written on the first call, so APP_INSTALL is queued only on the first
			// launch with empty preferences.
			if (isFirstRun(mContext)) {
				trackAppInstall();
			}

			// On a first launch no version is stored yet, so this returns false. A fresh install
			// therefore queues only APP_INSTALL, and a later version change queues only
			// APP_UPDATE.
			if (isAppJustUpdated(mContext)) {
				trackAppUpdate();
			}

			// STARTING SENDING THREAD
			mSendPacketsScheduler.scheduleAtFixedRate(mSendPacketsRunnable,
					TRY_TO_SEND_PACKS_FREQUENCY, TRY_TO_SEND_PACKS_FREQUENCY,
					TimeUnit.MILLISECONDS);

			XRLog.d("Initialized!");
		} else {
			XRLog.d("...disabled!");
		}
	}

	protected boolean isStaging() {
		return mIsStaging;
	}

	/**
	 * This method checks if the application is running for the first time
	 */
	private static boolean isFirstRun(Context context) {
		// A missing key reads as true. The flag is then set to false with apply(), so every later
		// call returns false.
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				PREFS_KEY, Context.MODE_PRIVATE);
		boolean isFirstRun = false;
		if (sharedPrefs.getBoolean(PREF_FIRST_RUN, true)) {
			sharedPrefs.edit().putBoolean(PREF_FIRST_RUN, false).apply();
			isFirstRun = true;
		}

		return isFirstRun;
	}

	/**
	 * This method checks if the application has been updated
	 */
	private static boolean isAppJustUpdated(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				PREFS_KEY, Context.MODE_PRIVATE);
		boolean isAppUpdated = false;
		String appVersion =  sharedPrefs.getString(PREF_APP_VERSION, null);
		// A stored version that differs from the current one counts as an update; a missing stored
		// version never does, but the current one is stored then.
		if ( appVersion == null || !appVersion.equals(VPUtilities.getAppVersionName())) {
			// Example: stored "1.2" and current "1.3" store "1.3" and return true; the next launch
			// finds equal values and returns false.
			sharedPrefs.edit().putString(PREF_APP_VERSION, VPUtilities.getAppVersionName()).apply();
			isAppUpdated = appVersion != null;
		}

		return isAppUpdated;
	}

	/**
	 * This method register the network reachability to manage appId and
	 * deviceId fetching
	 */
	private void enableNetworkListener() {
		// Only transitions to connected trigger a refetch. Losing the connection does nothing.
		ConnectivityChangedReceiver connectivityStateReceiver = new ConnectivityChangedReceiver() {
			@Override
			public void onConnectivityChanged(boolean isConnected) {
				if (isConnected)
					onConnectivityChange();
			}
		};
		// Registered with the tracker's context so the callback can reach this instance.
		connectivityStateReceiver.registerReceiver(mContext);
	}

	/**
	 * Do something when connectivity is back on
	 */
	private void onConnectivityChange() {
		fetchAppIdAndDeviceId();
	}

	private void enableLocationManager() {
		// Acquire a reference to the system Location Manager
		LocationManager locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);

		// Define a listener that responds to location updates
		LocationListener locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				XRLog.d("onLocationChanged");
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				XRLog.d("onStatusChanged");
			}

			public void onProviderEnabled(String provider) {
				XRLog.d("onProviderEnabled");
			}

			public void onProviderDisabled(String provider) {
				XRLog.d("onProviderDisabled");
			}
		};

		// Register the listener with the Location Manager to receive a single
		// location update
		List<String> lm = locationManager.getProviders(true);
		// Logs the list of providers that are currently enabled, for diagnostics only.
		XRLog.d("provider " + lm.toString());
		// getBestProvider returns null when no enabled provider matches, and requestSingleUpdate
		// then throws, as it does when location permission is missing. Any such exception only
		// produces a warning, so init goes on.
		try {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			String provider = locationManager
					.getBestProvider(criteria, true);
			// The single update is delivered on the looper of the thread that runs init.
			locationManager.requestSingleUpdate(provider, locationListener,
					Looper.myLooper());

		} catch (Exception e) {
			XRLog.w("Cannot request location updates!");
		}
	}

	// --------------------------------------------------------------------------
	// Passepartout
	// --------------------------------------------------------------------------

	/**
	 * The main method to track and handle each kind of event
	 */
	protected void trackEvent(VPTrackerEvent2 event, long durationLimit) {
		// Dispatches on the event's state. Only END events use durationLimit, to decide whether a
		// start/end pair is kept.
		if (mTrackerEnabled) {
			VPTrackerInterface2.EventState state = event.getState();
			switch (state) {
				case PUNCTUAL:
					trackEventPunctual(event);
					break;

				case START:
					trackEventStart(event);
					break;

				case END:
					trackEventEnd(event, durationLimit);
					break;
			}
		}
	}

	protected void trackEvent(VPTrackerEvent2 event) {
		// -1 means no duration check, because trackEventEnd applies the limit only when it is
		// greater than zero.
		trackEvent(event, -1);
	}

	// --------------------------------------------------------------------------
	// Queuing events
	// --------------------------------------------------------------------------

	protected void trackEventPunctual(VPTrackerEvent2 event) {
		XRLog.d("trackEventPunctual: " + event);
		// The queue has no cap here. Only packing removes events from it.
		this.mEventMainQueue.add(event);
	}

	protected void trackEventStart(VPTrackerEvent2 event) {
		XRLog.d("trackEventStart: " + event);
		// The event stays in the map, and is not sent, until an END event with the same key comes
		// through trackEventEnd.
		this.mOngoingEvents.put(event.getKey(), event);
	}

	private boolean trackEventEnd(VPTrackerEvent2 eventEnd, long durationLimit) {
		boolean success = false;
		String eventKey = eventEnd.getKey();
		// remove() ensures each start event is matched at most once. A second END with the same
		// key finds nothing and is dropped.
		VPTrackerEvent2 eventStart = this.mOngoingEvents.remove(eventKey);

		// check if there is a related start event
		if (eventStart != null) {
			// compute duration
			long duration = eventEnd.mTimestamp
					- eventStart.mTimestamp;
			// The start event, not the end event, carries the duration and is the one that gets
			// queued. The end event only supplies its timestamp and result.
			eventStart.setDuration(duration);

			// check if duration limit is ok
			if (durationLimit > 0 && duration < durationLimit) {
				// Example: a limit of 2000 with a start at 10000 ms and an end at 11500 ms gives
				// 1500, which is below 2000, so the pair is dropped. The start event was already
				// removed from the map.
				XRLog.w("trackEventEnd fail (%s) -> Duration limit not reached! (duration: %d, durationLimit: %d)",
						eventEnd, duration, durationLimit);
			} else {
				// The end event's result replaces the start event's result only when it is
				// non-null, so a result set at start survives an END that has none.
				VPTrackerEventResult eventEndResult = eventEnd.getResult();
				if (eventEndResult != null) {
					eventStart.setResult(eventEndResult);
				}
				// From here the pair follows the same path as a punctual event.
				this.mEventMainQueue.add(eventStart);

				XRLog.d("trackEventEnd success!" + eventStart);
				success = true;
			}
		} else {
			// if there is no related start event do not track this end event
			XRLog.w("trackEventEnd fail -> Cannot find related start event! %s", eventEnd);
		}

		return success;
	}

	/**
	 * Delays queuing an event so that rapid repeats keep only the last one. Only START and
	 * PUNCTUAL events are handled when the delay ends; any other state is ignored.
	 */
	private void trackEventWithTimer(final VPTrackerEvent2 event, int delayInMillis) {
		XRLog.d("trackEventWithTimer: " + event);
		// Cancelling the previous timer drops its event, which was not yet queued.
		if (mSearchTrackingTimer != null) {
			mSearchTrackingTimer.cancel();
		}

		// The interval equals the total delay, so onTick does nothing useful and all the work
		// happens in onFinish.
		mSearchTrackingTimer = new CountDownTimer(delayInMillis, delayInMillis) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (event.getState() == EventState.START) {
					trackEventStart(event);
				} else if (event.getState() == EventState.PUNCTUAL) {
					trackEventPunctual(event);
				}
				// Cleared so the next call has nothing to cancel.
				mSearchTrackingTimer = null;
			}
		};

		mSearchTrackingTimer.start();
	}

	// --------------------------------------------------------------------------
	// Sending events
	// --------------------------------------------------------------------------

	/**
	 * Packs the queued events into a file once the queue is full or when
	 * packing is forced
	 * 
	 * @param forcePacking pack any queued event regardless of the queue size
	 */
	private synchronized void tryPackEvents(boolean forcePacking) {
		if (mTrackerEnabled) {
			// A snapshot of the size. The loop below polls at most this many events, so events
			// added during packing stay queued for the next round.
			int eventQueueSize = mEventMainQueue.size();
			XRLog.i("tryPackEvents: there are %d events in queue",
					eventQueueSize);
			// Example: 3 queued events with forcePacking true are packed; 3 without forcing wait;
			// 100 or more are packed either way. An empty queue is never packed.
			if (eventQueueSize >= MAX_EVENT_QUEUE_SIZE
					|| (eventQueueSize > 0 && forcePacking)) {
				XRLog.d("Starting pack events...");
				// Set before the file is created, so the pack file name and the last-sending time
				// are the same value.
				mLastPackSendingTimestamp = System.currentTimeMillis();

				// building the data string
				String eventsPackData = "";
				for (int i = 0; i < eventQueueSize; i++) {
					VPTrackerEvent2 event = mEventMainQueue.poll();
					if (event == null) {
						XRLog.w("WARNING: event queue seems to be empty... STOP PACKAGING EVENTS!");
						break;
					} else {
						// The event strings are joined with no separator added here. The step
						// below drops only the final character of the whole string.
						eventsPackData += event.getDataToString();
					}
				}

				// remove last comma
				if (!eventsPackData.isEmpty()) {
					// Example: joined pieces "a,b," become "a,b".
					eventsPackData = eventsPackData.substring(0,
							eventsPackData.length() - 1);
				}

				// saving events string to a file
				if (!eventsPackData.isEmpty()) {
					// One file per packing, named "<timestamp>.events". trySendEvents picks files
					// up by that extension.
					File eventsFile = new File(mTrackerDir,
							mLastPackSendingTimestamp + ".events");
					XRLog.d("write events in file: "
							+ eventsFile.getAbsolutePath());
					VPUtilities.writeStringToFile(eventsPackData, eventsFile);
				}
			}
		}
	}

	private void trySendEvents() {
		// A send is skipped while the previous send task is still RUNNING, so two tasks never post
		// the same files at once.
		if (mTrackerEnabled
				&& (mSendPacketsTask == null || mSendPacketsTask.getStatus() != AsyncTask.Status.RUNNING)) {
			XRLog.d("trySendEventsPacks");
			mSendPacketsTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// retriving device/app ids
					if (mDeviceId == null || mAppId == null) {
						// If registration has not succeeded yet, the app id and then the device id
						// are requested in the same order as in fetchAppIdAndDeviceId, before any
						// sending.
						XRLog.d("Execute appId Request");
						MyHttpRequest appIdRequest = buildAppIdRequest();
						MyHttpResponse appIdResponse = mClient
								.executeRequest(appIdRequest);
						handleAppIdResponse(appIdRequest, appIdResponse);

						XRLog.d("Execute deviceId Request");
						MyHttpRequest deviceIdRequest = buildDeviceIdRequest();
						MyHttpResponse deviceIdResponse = mClient
								.executeRequest(deviceIdRequest);
						handleDeviceIdResponse(deviceIdRequest,
								deviceIdResponse);
					}

					// try to sending events
					if (mDeviceId != null && mAppId != null) {
						// retriving events files
						List<File> eventFiles = VPFileUtils.getListFiles(
								mTrackerDir, ".events", true, false);
						// Files are sent only after both ids are known, because the send URL
						// contains them. Without the ids the files stay on disk.
						XRLog.d("There are %d event files to send",
								eventFiles.size());
						XRLog.d("Ongoing events: " + mOngoingEvents.size());

						// sending events requests
						for (File eventFile : eventFiles) {
							// Each file is read whole and posted as the "data" parameter in its
							// own request.
							XRLog.d("Execute send events Request");
							String eventFileData = VPUtilities
									.readStringFromFile(mContext, eventFile);
							XRLog.d("Data to send: " + eventFileData);
							MyHttpRequest sendEventsRequest = buildSendEventsRequest(eventFileData);
							MyHttpResponse sendEventsResponse = mClient
									.executeRequest(sendEventsRequest);

							// Only a 200 response deletes the file. A null response or any other
							// status leaves it for the next run, about 20 seconds later.
							if (sendEventsResponse != null
									&& sendEventsResponse.getStatusLine()
									.getStatusCode() == 200) {
								XRLog.d("sendEventsPack request success!");
								eventFile.delete();
							} else {
								XRLog.w("sendEventsPack request fail! (server response: %s)",
										sendEventsResponse);
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
				}
			};

			// AsyncTask's SERIAL_EXECUTOR runs tasks one at a time, so this task and the id fetch
			// task never run at the same time.
			mSendPacketsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}

	// --------------------------------------------------------------------------
	// Fetch App/Device ID from server
	// --------------------------------------------------------------------------

	protected void fetchAppIdAndDeviceId() {
		XRLog.d("fetchAppIdAndDeviceId...");

		// from remote functions
		if (mRequestDeviceIdAppIdTask != null
				&& mRequestDeviceIdAppIdTask.getStatus() == AsyncTask.Status.RUNNING) {
			// A fetch that is still running is left alone instead of starting a second set of
			// register requests.
			XRLog.d("...already fetching");
		} else if (mDeviceId == null || mAppId == null) {
			// Both requests are repeated even if one of the ids is already known. A non-numeric
			// reply leaves the earlier value in place.
			mRequestDeviceIdAppIdTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
				}

				@Override
				protected Void doInBackground(Void... params) {
					XRLog.d("Execute appId Request");
					// getting appId
					MyHttpRequest appIdRequest = buildAppIdRequest();
					MyHttpResponse appIdResponse = mClient
							.executeRequest(appIdRequest);
					handleAppIdResponse(appIdRequest, appIdResponse);

					XRLog.d("Execute deviceId Request");
					// getting deviceId
					MyHttpRequest deviceIdRequest = buildDeviceIdRequest();
					MyHttpResponse deviceIdResponse = mClient
							.executeRequest(deviceIdRequest);
					handleDeviceIdResponse(deviceIdRequest, deviceIdResponse);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
				}
			};

			mRequestDeviceIdAppIdTask
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			XRLog.d("...nothing to fetch");
		}
	}

	private MyHttpRequest buildAppIdRequest() {
		// Registers the application: the name, domain and version go in the query string of a POST
		// request.
		String appIdRequestUrl = mTrackerBaseURL + URL_REGISTER_APP_ACTION;
		MyHttpRequest appIdRequest = MyHttpRequest.getNewInstance(
				appIdRequestUrl,
				MyHttpRequest.MyHttpRequestType.POST);
		appIdRequest.addQueryStringParam(POST_PARAM_NAME, mAppName);
		appIdRequest.addQueryStringParam(POST_PARAM_DOMAIN, mDomain);
		appIdRequest.addQueryStringParam(POST_PARAM_APP_VERSION, VPUtilities
				.getAppVersionName());
		appIdRequest.addHeaderParam(HEADER_PARAM_STAGING,
				String.valueOf(isStaging()));

		return appIdRequest;
	}

	protected void handleAppIdResponse(MyHttpRequest request,
									   MyHttpResponse httpResponse) {
		// A null response, such as when there is no network, leaves mAppId unchanged. The request
		// argument is not read.
		if (httpResponse != null) {
			String responseString = httpResponse.getResponseBodyToString();
			XRLog.i("fetchAppId Raw response: " + responseString);
			// Only a numeric body is accepted. For example, "17" becomes the app id, while any
			// non-numeric body leaves it as it was.
			if (VPStringUtilities.isNumeric(responseString)) {
				mAppId = responseString;
			}
		}
	}

	/**
	 * Registers the device: domain, uid, model, OS type and OS version go in the query string,
	 * with the model version sent empty.
	 */
	private MyHttpRequest buildDeviceIdRequest() {
		String deviceIdRequestUrl = mTrackerBaseURL
				+ URL_REGISTER_DEVICE_ACTION;
		MyHttpRequest deviceIdRequest = MyHttpRequest.getNewInstance(
				deviceIdRequestUrl,
				MyHttpRequest.MyHttpRequestType.POST);
		deviceIdRequest.addQueryStringParam(POST_PARAM_DOMAIN, mDomain);
		deviceIdRequest.addQueryStringParam(POST_PARAM_UID,
				VPUtilities.getAndroidDeviceId());
		deviceIdRequest.addQueryStringParam(POST_PARAM_MODEL,
				VPUtilities.getDeviceModel());
		deviceIdRequest.addQueryStringParam(POST_PARAM_MODEL_VERSION, "");
		deviceIdRequest.addQueryStringParam(POST_PARAM_OPERATING_SYSTEM,
				VPUtilities.getOSType());
		deviceIdRequest.addQueryStringParam(
				POST_PARAM_OPERATING_SYSTEM_VERSION, VPUtilities.getOSVersion());
		deviceIdRequest.addHeaderParam(HEADER_PARAM_STAGING,
				String.valueOf(isStaging()));

		return deviceIdRequest;
	}

	protected void handleDeviceIdResponse(MyHttpRequest request,
										  MyHttpResponse httpResponse) {
		// Works like handleAppIdResponse: only a numeric body sets mDeviceId, and a null response
		// changes nothing.
		if (httpResponse != null) {
			String responseString = httpResponse.getResponseBodyToString();
			XRLog.i("fetchDeviceId Raw response: " + responseString);
			if (VPStringUtilities.isNumeric(responseString)) {
				mDeviceId = responseString;
			}
		}
	}

	private MyHttpRequest buildSendEventsRequest(String data) {
		// Must be called only once both ids are set, because they are formatted into the path.
		// trySendEvents checks this first.
		String action = String.format(URL_SEND_EVENTS_ACTION, mDeviceId,
				mAppId);
		String sendEventsRequestUrl = mTrackerBaseURL + action;
		MyHttpRequest sendEventsRequest = MyHttpRequest.getNewInstance(
				sendEventsRequestUrl,
				MyHttpRequest.MyHttpRequestType.POST);
		// Unlike the register calls, domain and data go in the POST body instead of the query
		// string.
		sendEventsRequest.addPostParam(POST_PARAM_DOMAIN, mDomain);
		sendEventsRequest.addPostParam(POST_PARAM_DATA, data);
		sendEventsRequest.addHeaderParam(HEADER_PARAM_STAGING,
				String.valueOf(isStaging()));

		return sendEventsRequest;
	}

	// --------------------------------------------------------------------------
	// Public
	// ---------------------------------------------------------------------------

	public String getAppId() {
		// Null until the app registration has returned a numeric id.
		return mAppId;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	@Override
	public synchronized void persistState() {
		if (mTrackerEnabled) {
			XRLog.i("persistState");

			// Forces queued events into a pack file so they are kept on disk; it does not send
			// them. Both this method and tryPackEvents are synchronized, and the reentrant lock
			// allows the nested call.
			tryPackEvents(true);
		}
	}

	@Override
	public void trackAppInstall() {
		if (mTrackerEnabled) {
			XRLog.d("trackAppInstall");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_INSTALL, EventState.PUNCTUAL);
			// No duration limit. A PUNCTUAL event goes straight to the queue.
			trackEvent(event);
		}
	}

	@Override
	public void trackPushOpenApp() {
		if (mTrackerEnabled) {
			XRLog.d("trackPushOpenApp");
		}
	}

	@Override
	public void trackAppUpdate() {
		if (mTrackerEnabled) {
			XRLog.d("trackAppUpdate");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_UPDATE, EventState.PUNCTUAL);
			trackEvent(event);
		}
	}

	@Override
	public void trackAppOpen() {
		if (mTrackerEnabled) {
			XRLog.d("trackAppOpen");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_OPEN, EventState.PUNCTUAL);
			event.setDeviceStatus();
			trackEvent(event);
		}
	}

	@Override
	public void trackAppBackground() {
		if (mTrackerEnabled) {
			XRLog.d("trackAppBackground");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_BACKGROUND, EventState.PUNCTUAL);
			event.setDeviceStatus();
			trackEvent(event);
		}
	}

	@Override
	public void trackAppForeground(EventState eventState) {
		if (mTrackerEnabled) {
			XRLog.d("trackAppForeground");
			// The caller chooses the state, so foreground START and END calls are paired through
			// the ongoing-events map.
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_FOREGROUND, eventState);
			event.setDeviceStatus();
			trackEvent(event);
		}
	}

	@Override
	public void trackDeviceRotation(VPAppSection vpAppSection, ICatalogItem item) {
		if (mTrackerEnabled) {
			XRLog.d("trackDeviceRotation");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_ROTATION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			// item is dereferenced without a null check.
			event.setMagazine(item.getMagazineId());
			event.setIssue(item.getId());
			trackEvent(event);
		}
	}

	@Override
	public void trackAppSectionOpen(VPAppSection appSection) {
		if (mTrackerEnabled) {
			XRLog.d("trackAppSectionOpen: " + appSection);
			// Each trackAppSectionOpen overload sets every location field explicitly, passing
			// empty or null values where the caller supplies none.
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_SECTION_OPEN, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			event.setAppSectionSource(null);
			event.setMagazine("");
			event.setIssue(null);
			event.setPage(null);
			event.setIssueSection("");
			event.setArticleData("", "");
			trackEvent(event);
		}
	}

	@Override
	public void trackAppSectionOpen(VPAppSection appSection,
			ICatalogItem catalogIssue) {
		if (mTrackerEnabled) {
			XRLog.d("trackAppSectionOpen: " + appSection);
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_SECTION_OPEN, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			event.setAppSectionSource(null);
			event.setMagazine(catalogIssue.getMagazineId());
			event.setIssue(catalogIssue.getId());
			event.setPage(null);
			event.setIssueSection("");
			event.setArticleData("", "");
			trackEvent(event);
		}
	}

	@Override
	public void trackAppSectionOpen(VPAppSection appSection,
			ICatalogItem catilogIssue, IPage issuePage) {
		if (mTrackerEnabled) {
			XRLog.d("trackAppSectionOpen: " + appSection);
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_SECTION_OPEN, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			event.setAppSectionSource(null);
			event.setMagazine(catilogIssue.getMagazineId());
			// Here the issue id comes from the page, not from the catalog item.
			event.setIssue(issuePage.getIssueId());
			event.setPage(issuePage.getId());
			event.setIssueSection("");
			event.setArticleData("", "");
			trackEvent(event);
		}
	}

	@Override
	public void trackAppSectionOpen(VPAppSection vpAppSection,
			ICatalogItem catilogIssue, IPage issuePage, IArticle issueArticle) {
	}

	@Override
	public void trackAppSectionOpen(VPAppSection vpAppSection,
			ICatalogItem catilogIssue, IPage issuePage, IExtra extraContent) {
	}


	@Override
	public void trackAppPreload(EventState eventState) {
		if (mTrackerEnabled) {
			XRLog.d("trackAppSectionOpen");
			// START and END calls pair up by event key, just as for app foreground.
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_PRELOAD, eventState);
			event.setDeviceStatus();
			trackEvent(event);
		}
	}

	@Override
	public void trackTrayOpen(VPAppSection vpAppSection, EventState eventState) {
		if (mTrackerEnabled) {
			XRLog.d("trackTrayOpen");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.TRAY_OPEN, eventState);
			event.setAppSection(vpAppSection);
			event.setDeviceStatus();
			trackEvent(event);
		}
	}

	@Override
	public void trackTrayItemInteraction(VPAppSection vpAppSection, String item) {
		if (mTrackerEnabled) {
			XRLog.d("trackTrayItemInteraction");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.TRAY_ITEM_INTERACTION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setItemData(item);
			trackEvent(event);
		}
	}

	@Override
	public void trackNewsstandPanelSelection(ICatalogKey itemKey) {
	}

	@Override
	public void trackNewsstandPanelIssueSelection(ICatalogItem item) {
		if (mTrackerEnabled) {
			XRLog.d("trackNewsstandPanelIssueSelection");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.CATALOG_PANEL_ISSUE_SELECTION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setMagazine(item.getMagazineId());
			event.setIssue(item.getId());
			trackEvent(event);
		}
	}

	@Override
	public void trackNewsstandPanelItemInteraction(ICatalogKey itemKey, ICatalogItem item) {
	}

	@Override
	public void trackCatalogUpdate(VPAppSection appSection, VPTrackerEventResult eventResult, EventState eventState) {
		if (mTrackerEnabled) {
			XRLog.d("trackCatalogUpdate");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.CATALOG_UPDATE, eventState);
			event.setAppSection(appSection);
			event.setDeviceStatus();
			// A null result leaves the event's own default in place.
			if (eventResult != null) {
				event.setResult(eventResult);
			}
			trackEvent(event);
		}
	}

	@Override
	public void trackUserLogin(boolean eventResult, String username) {
		if (mTrackerEnabled) {
			XRLog.d("trackUserLogin");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.USER_LOGIN, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(VPAppSection.LOGIN);
			// The boolean becomes SUCCESS or FAIL, and the username is stored as the event text.
			event.setResult(eventResult ? VPTrackerEvent2.VPTrackerEventResult.SUCCESS
					: VPTrackerEvent2.VPTrackerEventResult.FAIL);
			event.setText(username);
			trackEvent(event);
		}
	}

	@Override
	public void trackUserRegistration() {
		if (mTrackerEnabled) {
			XRLog.d("trackUserRegistration");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.USER_REGISTRATION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(VPAppSection.LOGIN);
			trackEvent(event);
		}
	}

	@Override
	public void trackUserAccountEdit(boolean eventResult) {
		if (mTrackerEnabled) {
			XRLog.d("trackUserAccountEdit");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.USER_ACCOUNT_EDIT, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(VPAppSection.LOGIN);
			event.setResult(eventResult ? VPTrackerEvent2.VPTrackerEventResult.SUCCESS
					: VPTrackerEvent2.VPTrackerEventResult.FAIL);
			trackEvent(event);
		}
	}

	@Override
	public void trackIssueBaseDownload(VPAppSection appSection, ICatalogItem item, VPTrackerEventResult eventResult, EventState state) {
		if (mTrackerEnabled) {
			XRLog.d("trackIssueBaseDownload");
			// The state comes from the caller, so a download can be reported as one punctual event
			// or as a START/END pair.
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_BASE_DOWNLOAD, state);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			event.setMagazine(item.getMagazineId());
			event.setIssue(item.getId());
			if (eventResult != null) {
				event.setResult(eventResult);
			}
			trackEvent(event);
		}
	}

	@Override
	public void trackIssuePageDownload(ICatalogItem item, IPage issuePage, VPTrackerEventResult eventResult, EventState eventState) {
		if (mTrackerEnabled) {
			XRLog.d("trackIssuePageDownload");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_PROGRESSIVE_PAGE_DOWNLOAD, eventState);
			event.setDeviceStatus();
			event.setMagazine(item.getMagazineId());
			// The issue and page ids come from the page object, and the magazine id from the
			// catalog item.
			event.setIssue(issuePage.getIssueId());
			event.setPage(issuePage.getId());
			if (eventResult != null) {
				event.setResult(eventResult);
			}
			trackEvent(event);
		}
	}

	@Override
	public void trackIssueDownloadFull(ICatalogItem item, EventState eventState) {
	}

	@Override
	public void trackIssueDeletion(VPAppSection appSection, ICatalogItem item) {
		if (mTrackerEnabled) {
			XRLog.d("trackIssueDeletion");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_DELETION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			event.setMagazine(item.getMagazineId());
			event.setIssue(item.getId());
			trackEvent(event);
		}
	}

	@Override
	public void trackPurchaseIssue(VPAppSection appSection, String paymentId,
			String productId, ICatalogItem item, Float productPrice, String productCurrency, VPTrackerStore store, VPTrackerEventResult eventResult) {
		if (mTrackerEnabled) {
			XRLog.d("trackPurchaseIssue");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PURCHASE_ISSUE, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			event.setMagazine(item.getMagazineId());
			event.setIssue(item.getId());
			// The price is turned into text. A null Float becomes the string "null", and paymentId
			// is not added to the event.
			event.setPurchaseData(productId, String.valueOf(productPrice), productCurrency, store);
			event.setResult(eventResult);
			trackEvent(event);
		}
	}

	@Override
	public void trackPurchaseSubscription(VPAppSection appSection,
			String paymentId, String productId, Float productPrice, String productCurrency, VPTrackerStore store, VPTrackerEventResult eventResult) {
		if (mTrackerEnabled) {
			XRLog.d("trackPurchaseSubscription");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PURCHASE_SUBSCRIPTION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			// The same purchase data as for an issue, but with no magazine or issue attached.
			event.setPurchaseData(productId, String.valueOf(productPrice), productCurrency, store);
			event.setResult(eventResult);
			trackEvent(event);
		}
	}

	@Override
	public void trackPurchasesRestore(VPAppSection appSection) {
		if (mTrackerEnabled) {
			XRLog.d("trackPurchasesRestore");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PURCHASES_RESTORE, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			trackEvent(event);
		}
	}

	@Override
	public void trackCouponActivation(VPAppSection appSection,
			String couponActivationString, VPTrackerEventResult eventResult) {
		if (mTrackerEnabled) {
			XRLog.d("trackCouponActivation");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.COUPON_ACTIVATION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			// The activation string entered by the user is stored on the event along with the
			// result.
			event.setCoupon(couponActivationString);
			event.setResult(eventResult);
			trackEvent(event);
		}
	}

	@Override
	public void trackIssueAction(ICatalogItem destinationItem, IssueAction action) {
		if (mTrackerEnabled) {
			XRLog.d("trackIssueAction " + action);
		}
	}

	@Override
	public void trackIssueView(VPAppSection appSection, ICatalogItem catalogIssue, String pagePosition, EventState eventState) {
		// A null catalog issue skips tracking entirely. Only the magazine and issue ids are
		// recorded, not the page position.
		if (mTrackerEnabled && catalogIssue != null) {
			XRLog.d("trackIssueView");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_VIEW, eventState);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			event.setMagazine(catalogIssue.getMagazineId());
			event.setIssue(catalogIssue.getId());
			trackEvent(event);
		}
	}

	@Override
	public void trackPageView(VPAppSection appSection, ICatalogItem catalogIssue, IPage issuePage, EventState eventState) {
		if (mTrackerEnabled && catalogIssue != null) {
			XRLog.d("trackPageView");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_VIEW, eventState);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			event.setMagazine(catalogIssue.getMagazineId());
			event.setIssue(issuePage.getIssueId());
			event.setPage(issuePage.getId());
			// A 2000 ms limit: when an END arrives less than two seconds after its START, the page
			// view is dropped.
			trackEvent(event, 2000);
		}
	}

	@Override
	public void trackReaderView(VPAppSection appSection, ICatalogItem catalogIssue, ArrayList<IPage> issuePage, EventState eventState) {
	}

	@Override
	public void trackExtraContentView(ICatalogItem issue, IExtra issueExtra, EventState eventState) {
		if (mTrackerEnabled) {
			XRLog.d("trackExtraContentView");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.EXTRA_CONTENT_VIEW, eventState);
			event.setDeviceStatus();
			event.setAppSection(VPAppSection.VIEWER);
			event.setMagazine(issue.getMagazineId());
			event.setIssue(issue.getId());
			event.setPage(issueExtra.getPageId());
			// The view-mode string is matched exactly and is case-sensitive. For example,
			// "inplace" gives IN_PLACE, and any string not listed gives UNKNOW.
			String extraViewMode = issueExtra.getViewMode();
			VPTrackerExtraContentViewMode trackerExtraViewMode = VPTrackerExtraContentViewMode.UNKNOW;
			if (extraViewMode.equals("icon")) {
				trackerExtraViewMode = VPTrackerExtraContentViewMode.ICON;
			} else if (extraViewMode.equals("background")) {
				trackerExtraViewMode = VPTrackerExtraContentViewMode.BACKGROUND;
			} else if (extraViewMode.equals("clear")) {
				trackerExtraViewMode = VPTrackerExtraContentViewMode.CLEAR;
			} else if (extraViewMode.equals("inplace")) {
				trackerExtraViewMode = VPTrackerExtraContentViewMode.IN_PLACE;
			} else if (extraViewMode.equals("thumbnail")) {
				trackerExtraViewMode = VPTrackerExtraContentViewMode.THUMBNAIL;
			}
			event.setExtraData(issueExtra.getAreaId(), trackerExtraViewMode);

			// A punctual extra view gets an empty duration, because no START/END pair measures
			// one.
			if (eventState == EventState.PUNCTUAL) {
				event.setDuration("");
			}
			trackEvent(event);
		}
	}

	@Override
	public void trackExtraContentItemView(ICatalogItem issue, IExtra issueExtra, int index) {
		if (mTrackerEnabled) {
			XRLog.d("trackExtraContentItemView");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.EXTRA_CONTENT_ITEM_VIEW, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(VPAppSection.VIEWER);
			event.setMagazine(issue.getMagazineId());
			event.setIssue(issue.getId());
			event.setPage(issueExtra.getPageId());
			String extraViewMode = issueExtra.getViewMode();
			VPTrackerExtraContentViewMode trackerExtraViewMode = VPTrackerExtraContentViewMode.UNKNOW;
			if (extraViewMode.equals("icon")) {
				trackerExtraViewMode = VPTrackerExtraContentViewMode.ICON;
			} else if (extraViewMode.equals("background")) {
				trackerExtraViewMode = VPTrackerExtraContentViewMode.BACKGROUND;
			} else if (extraViewMode.equals("clear")) {
				trackerExtraViewMode = VPTrackerExtraContentViewMode.CLEAR;
			} else if (extraViewMode.equals("inplace")) {
				trackerExtraViewMode = VPTrackerExtraContentViewMode.IN_PLACE;
			} else if (extraViewMode.equals("thumbnail")) {
				trackerExtraViewMode = VPTrackerExtraContentViewMode.THUMBNAIL;
			}
			// Uses the same view-mode mapping as trackExtraContentView, plus the index of the item
			// inside the extra.
			event.setExtraData(issueExtra.getAreaId(), index, trackerExtraViewMode);
			trackEvent(event);
		}
	}

	@Override
	public void trackIssueTextSearch(ICatalogItem item, String keywords, int delayInMillis) {
		if (mTrackerEnabled) {
			XRLog.d("trackIssueTextSearch");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_TEXT_SEARCH, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setIssue(item.getId());
			event.setText(keywords);
			// Searches are debounced. With a 1000 ms delay, "a" and then "ab" typed within one
			// second queue only the "ab" event.
			trackEventWithTimer(event, delayInMillis);
		}
	}

	@Override
	public void trackIssueNavigation() {
		if (mTrackerEnabled) {
			XRLog.d("");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_NAVIGATION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			trackEvent(event);
		}
	}

	@Override
	public void trackViewerToolInteraction(ICatalogItem item, VPTrackerInterface2.ViewerTool vpViewerTool) {
	}

	@Override
	public void trackPageZoom(ICatalogItem item, IPage page) {
		if (mTrackerEnabled) {
			XRLog.d("");
			// Only the event code and device status are recorded. The item and page arguments are
			// not attached.
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_ZOOM, EventState.PUNCTUAL);
			event.setDeviceStatus();
			trackEvent(event);
		}
	}

	@Override
	public void trackPageBookmark(ICatalogItem item, IPage page, boolean toggle) {
		if (mTrackerEnabled) {
			XRLog.d("trackPageBookmark");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_BOOKMARK, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setMagazine(item.getMagazineId());
			event.setIssue(page.getIssueId());
			event.setPage(page.getId());
			// The toggle records whether the bookmark was set or removed.
			event.setToggle(toggle);
			trackEvent(event);
		}
	}

	@Override
	public void trackPageBind(ICatalogItem item, IPage page, boolean toggle) {
		if (mTrackerEnabled) {
			XRLog.d("trackPageBind");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_BIND, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setMagazine(item.getMagazineId());
			event.setIssue(page.getIssueId());
			event.setPage(page.getId());
			// Same fields as a bookmark, under the PAGE_BIND code.
			event.setToggle(toggle);
			trackEvent(event);
		}
	}

	@Override
	public void trackPageMarkerSession(ICatalogItem item, IPage page, EventState eventState) {
		if (mTrackerEnabled) {
			XRLog.d("trackPageMarkerSession");
			// START and END calls for one page are paired by event key to measure how long the
			// session lasts.
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_MARKER_SESSION, eventState);
			event.setDeviceStatus();
			event.setMagazine(item.getMagazineId());
			event.setIssue(page.getIssueId());
			event.setPage(page.getId());
			trackEvent(event);
		}
	}

	@Override
	public void trackPageNote(ICatalogItem item, IPage page) {
		if (mTrackerEnabled) {
			XRLog.d("trackPageNote");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_NOTE, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setMagazine(item.getMagazineId());
			event.setIssue(page.getIssueId());
			event.setPage(page.getId());
			trackEvent(event);
		}
	}

	@Override
	public void trackPageShare(ICatalogItem item, IPage page, String channel) {
		if (mTrackerEnabled) {
			XRLog.d("");
			// The share channel is not stored. Only the magazine, issue and page ids are recorded.
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_SHARE, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setMagazine(item.getMagazineId());
			event.setIssue(page.getIssueId());
			event.setPage(page.getId());
			trackEvent(event);
		}
	}

	@Override
	public void trackArticleTextView(ICatalogItem item, IArticle article, VPTrackerInterface2.EventState state) {
		// This method does not check mTrackerEnabled and queues nothing; it only logs.
		XRLog.d("trackArticleTextView: article: " + article + " type:" + state);
	}

	@Override
	public void trackArticleTextBookmark(boolean toggle) {
		if (mTrackerEnabled) {
			XRLog.d("");
		}
	}

	@Override
	public void trackArticleTextNote() {
		if (mTrackerEnabled) {
			XRLog.d("");
		}
	}

	@Override
	public void trackArticleTextTool() {
		if (mTrackerEnabled) {
			XRLog.d("");
		}
	}

	@Override
	public void trackArticleTextHighlight() {
		if (mTrackerEnabled) {
			XRLog.d("");
		}
	}

	@Override
	public void trackArticleTextSpeech(EventState state) {
		if (mTrackerEnabled) {
			XRLog.d("");
		}
	}
	
	// --------------------------------------------------------------------------
	// Banner and ads
	// --------------------------------------------------------------------------

	@Override
	public void trackBannerView(VPAppSection appSection, String customerId, String bannerId, VPTrackerBannerType type) {
		if (mTrackerEnabled) {
			XRLog.d("trackBannerView");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.BANNER_VIEW, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			// The one-argument setArticleData overload is used here, unlike the two-argument one
			// in the section-open methods.
			event.setBannerData(customerId, bannerId, type);
			event.setMagazine(null);
			event.setIssue(null);
			event.setPage(null);
			event.setArticleData("");
			trackEvent(event);
		}
	}


	@Override
	public void trackBannerAction(VPAppSection appSection, String customerId, String bannerId,
			VPTrackerBannerType type, VPTrackerBannerAction action, String actionDescription) {
		if (mTrackerEnabled) {
			XRLog.d("trackBannerAction");
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.BANNER_ACTION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			// Same as a banner view, plus the action and its description.
			event.setBannerData(customerId, bannerId, type, action, actionDescription);
			event.setMagazine(null);
			event.setIssue(null);
			event.setPage(null);
			event.setArticleData("");
			trackEvent(event);
		}
	}

	// --------------------------------------------------------------------------
	// Runnables and timer tasks
	// --------------------------------------------------------------------------

	private final Runnable mSendPacketsRunnable = new Runnable() {
		@Override
		public void run() {
			// Packing first means the events drained in this round go out in the same round's
			// send.
			tryPackEvents(true);
			trySendEvents();
		}
	};
}
