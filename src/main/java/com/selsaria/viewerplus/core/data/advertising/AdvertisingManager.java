/*
 * Keeps advertising banners on disk and picks which banner set is shown at each moment. fetch
 * downloads a JSON descriptor on a background task, parses it with Jackson into banner sets, and
 * compares their versions with those saved in SharedPreferences to decide which images to delete
 * and download again, three orientations each. It then posts prepare to the main thread, which
 * builds activeBannerSets and weightSum and picks mCurrentBannerSet by weighted rotation over
 * time. The rotation keeps itself going: a delayed prepareHandler message sends a broadcast that
 * mAdvertisingPrepareReceiver turns back into prepare. View-space broadcasts narrow the banners
 * through bannerMatch, and listeners are told which positions changed; the request methods all
 * read the selected set, and fileManager is only set by fetch.
 */
package com.selsaria.viewerplus.core.data.advertising;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.advertising.interfaces.IAdvertisingManager;
import com.selsaria.viewerplus.core.data.advertising.pojo.BannerSet;
import com.selsaria.viewerplus.core.data.advertising.pojo.ViewSpaceElement;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBannerSet;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpaceElement;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingPrepareReceiver;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingReceiver;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPActivityUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Registers two broadcast receivers in its constructor; onDestroy is the only place that
 * unregisters them, so every instance needs a matching onDestroy call.
 */
public class AdvertisingManager implements IAdvertisingManager {

    /**
     * Name of the private preferences file that holds the descriptor version and every set and
     * banner version key.
     */
    private static final String ADVERTISING_MANAGER_SHARED_PREFERENCES = "ads";
    /**
     * Each pooled task downloads one banner in all three orientations, so at most two banners
     * download at once during fetch.
     */
    private static final int DOWNLOAD_BANNER_THREAD_POOL_SIZE = 2;

    /**
     * Saved as a string and read back with Long.valueOf, so it keeps the full long value taken
     * from the "v" response header.
     */
    private static final String PREFERENCE_DESCRIPTOR_VERSION_IN_MILLIS = "descriptor_version_in_millis";

    /**
     * Only assigned in fetch; deleteBanner, requestBanner and the download callbacks all read it,
     * so fetch has to run before any banner is requested.
     */
    IFileManager fileManager;

    /**
     * Stays null until fetch parses a descriptor; prepare does nothing while it is null.
     */
    private List<IBannerSet> bannerSetList = null;
    /**
     * Rebuilt by prepare with every parsed set in descriptor order, including sets outside their
     * time window, which carry no weight; mCurrentBannerSet is an index into this list.
     */
    private List<IBannerSet> activeBannerSets = new ArrayList<IBannerSet>();
    /**
     * Sum of the weights of the sets inside their time window; the rotation cycle lasts weightSum
     * seconds.
     */
    int weightSum = 0;

    private DeviceType mDeviceType;

    /**
     * -1 means no set is selected, and then the request methods return null or -1.
     */
    private int mCurrentBannerSet = -1;

    protected Context mContext;

    private SharedPreferences mSharedPreferences;

    /**
     * Receives the broadcast that prepareHandler sends when a set's slice of the rotation ends,
     * and runs prepare again to pick the next set.
     */
    AdvertisingPrepareReceiver mAdvertisingPrepareReceiver = new AdvertisingPrepareReceiver() {
        @Override
        public void onAdvertisingPrepared() {
            prepare();
        }
    };

    /**
     * Runs when the visible pages change: it rebuilds the view-space elements, works out which
     * banner file each position should now show, and broadcasts one notification for each position
     * whose file changed.
     */
    AdvertisingViewSpaceChangedReceiver mViewSpaceChangedReceiver = new AdvertisingViewSpaceChangedReceiver() {
        @Override
        public void onAdvertisingViewSpaceChanged(String magazineId, String issueCode, String pagePositions) {
            XRLog.d("Received viewSpace changed: " + magazineId + " - " + issueCode + " page:" + pagePositions);
            // Earlier pages are dropped first; if the list stays empty, bannerMatch accepts every
            // banner.
            mCurrentViewSpaceElements.clear();
            // A null position list gives a single element with a null page, while "3;4" gives two
            // elements, one per page.
            if (pagePositions == null) {
                mCurrentViewSpaceElements.add(new ViewSpaceElement(magazineId, issueCode, pagePositions));
            } else {
                String pages[] = pagePositions.split(";");
                for (int i = 0; i < pages.length; i++) {
                    mCurrentViewSpaceElements.add(new ViewSpaceElement(magazineId, issueCode, pages[i]));
                }
            }

            // As in populateCurrentAdvFiles, the first matching banner found for a position takes
            // that position.
            Map<BannerPosition, String> newAdvFiles = new HashMap<BannerPosition, String>();
            if (activeBannerSets != null && mCurrentBannerSet != -1) {

                IBannerSet set = activeBannerSets.get(mCurrentBannerSet);
                for (IBanner banner : set.getBanners()) {
                    if (bannerMatch(set, banner)) {
                        if (!newAdvFiles.containsKey(banner.getPosition())) {
                            newAdvFiles.put(banner.getPosition(), banner.getFileName());
                        }
                    }
                }

                XRLog.d("Advs:" + mCurrentAdvFiles);
                XRLog.d("newAdvs: " + newAdvFiles);

                // Example: current {TOP:"a"} and new {TOP:"b", BOTTOM:"c"} gives TOP (file
                // differs) and BOTTOM (new key); a position that is in the current map but not in
                // the new one is added by the second loop.
                List<BannerPosition> changedBanners = new ArrayList<BannerPosition>();

                for (BannerPosition key : newAdvFiles.keySet()) {
                    if (!mCurrentAdvFiles.containsKey(key)) {
                        changedBanners.add(key);
                    } else {
                        // Null-safe comparison of file names, so a null name on either side counts
                        // as a change unless both are null.
                        if (mCurrentAdvFiles.get(key) == null ? newAdvFiles.get(key) != null : !mCurrentAdvFiles.get(key).equals(newAdvFiles.get(key))) {
                            changedBanners.add(key);
                        }
                    }
                }

                for (BannerPosition key : mCurrentAdvFiles.keySet()) {
                    if (!newAdvFiles.containsKey(key)) {
                        changedBanners.add(key);
                    }
                }

                for (BannerPosition bannerType : changedBanners) {
                    XRLog.i("send single banner changed notification :" + bannerType);
                    AdvertisingReceiver.sendBroadcastSingleBannerChangedNotification(bannerType);
                }

                XRLog.d("changedBanners:" + changedBanners);
                // The new map becomes the baseline for the next view-space change.
                mCurrentAdvFiles = newAdvFiles;

            }
        }
    };

    /**
     * Pages currently on screen, one element per page position; filled only by the view-space
     * receiver.
     */
    List<IViewSpaceElement> mCurrentViewSpaceElements = new ArrayList<IViewSpaceElement>();
    /**
     * Banner file name for each position in the selected set under the current pages; a change is
     * reported only for entries that differ from this map.
     */
    Map<BannerPosition, String> mCurrentAdvFiles = new HashMap<BannerPosition, String>();

    /**
     * The device type chosen here is fixed for the life of the instance and forms part of every
     * banner file path and download request.
     */
    public AdvertisingManager(Context context) {

        mContext = context;
        mDeviceType = VPUtilities.getDeviceType();

        // Preferences come from the application instance, not from the context passed in.
        mSharedPreferences = VPApplication.getInstance().getSharedPreferences(ADVERTISING_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        mAdvertisingPrepareReceiver.registerReceiver(mContext);
        mViewSpaceChangedReceiver.registerReceiver(mContext);
    }

    /**
     * Rebuilds the per-position file map from the selected set so that later view-space changes
     * are compared with what is shown now; the map stays empty when no set is selected.
     */
    private void populateCurrentAdvFiles() {

        mCurrentAdvFiles.clear();
        if (activeBannerSets != null && mCurrentBannerSet != -1) {
            IBannerSet set = activeBannerSets.get(mCurrentBannerSet);
            for (IBanner banner : set.getBanners()) {
                if (bannerMatch(set, banner)) {
                    if (!mCurrentAdvFiles.containsKey(banner.getPosition())) {
                        mCurrentAdvFiles.put(banner.getPosition(), banner.getFileName());
                    }
                }
            }
            XRLog.d("Advs: " + mCurrentAdvFiles);
        }

    }

    // DESCRIPTOR

    private long getDescriptorVersionInMillis() {
        // Returns 0 when no version has been saved yet.
        long millis = 0;
        String millisString = mSharedPreferences.getString(PREFERENCE_DESCRIPTOR_VERSION_IN_MILLIS, null);
        if (millisString != null) {
            millis = Long.valueOf(millisString);
        }

        return millis;
    }

    private void saveDescriptorVersionInMillis(long millis) {
        SharedPreferences.Editor ed = mSharedPreferences.edit();
        ed.putString(PREFERENCE_DESCRIPTOR_VERSION_IN_MILLIS, String.valueOf(millis));
        // commit writes synchronously, so the value is on disk before the method returns.
        ed.commit();
    }

    // BANNERSET
    private int getSavedBannerSetVersion(String setName) {
        // Key is the set name plus "_v", and -1 when absent, so any set version of 0 or more
        // counts as newer on the first fetch.
        return mSharedPreferences.getInt(setName + "_v", -1);
    }

    private void saveBannerSetVersion(String setName, int newVersion) {
        SharedPreferences.Editor ed = mSharedPreferences.edit();
        ed.putInt(setName + "_v", newVersion);
        ed.commit();
    }

    // BANNER

    private int getSavedBannerVersion(String setName, BannerPosition position) {
        // Key is the set name, then the position name, then "_v", so each position in a set has
        // its own version.
        return mSharedPreferences.getInt(setName + position.getName() + "_v", -1);
    }

    private void saveBannerVersion(String setName, BannerPosition position, int newVersion) {
        SharedPreferences.Editor ed = mSharedPreferences.edit();
        ed.putInt(setName + position.getName() + "_v", newVersion);
        ed.commit();
    }

    /**
     * On a background task: downloads the descriptor, parses the file on disk, queues prepare,
     * deletes and re-downloads outdated banners, and waits for them; onPrefetchComplete fires
     * before the banner downloads and onFetchComplete after them.
     */
    @Override
    public void fetch(AdvertisingFetchCallback advertisingFetchCallback) {

        XRLog.d("fetch");
        // With advertising off, both callbacks get false at once and nothing is downloaded or
        // selected.
        if (!VPApplication.getInstance().getVPConfiguration().isAdvertisingEnabled()) {
            advertisingFetchCallback.onPrefetchComplete(false);
            advertisingFetchCallback.onFetchComplete(false);
        } else {

            fileManager = VPApplication.getInstance().getFileManager();

            AsyncTask<Void, Void, Boolean> fetchAdvertisingAsynchTask = new AsyncTask<Void, Void, Boolean>() {

                // Response headers captured in onBeforeDownloadStart, so onDownloadFinish can read
                // the "v" version header after the body has arrived.
                HashMap<String, String> headers2 = null;

                @Override
                protected Boolean doInBackground(Void... params) {
                    HashMap<String, String> headers = new HashMap<String, String>();

                    XRLog.d("old version in millis:" + getDescriptorVersionInMillis());

                    DownloadRunnable fetchAdvertisingDownloadTask = VPApplication.getInstance().getWebservice().downloadAdvertisingDescriptor(headers, new OnProgressUpdateCallback() {
                        // Set by any non-200 response, which stops the download through
                        // isCancelledCallback and leaves the descriptor already on disk in place.
                        boolean cancelled = false;

                        @Override
                        public void onProgressUpdate(int progressPercentage, long progressSize) {
                        }

                        @Override
                        public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                            XRLog.d("Download finish with result:" + result + " File:" + out);
                            if (result.equals(DownloadResult.SUCCESS)) {

                                // A successful download replaces the stored descriptor file, which
                                // is what parseAdvertisingDescriptor reads next.
                                File descriptorJson = fileManager.getBannerDescriptorFile(false);

                                out.renameTo(descriptorJson);

                                XRLog.d("from: %s to %s", out.toString(), descriptorJson.toString());

                                // The version is saved only when the response carried a "v"
                                // header.
                                if (headers2 != null && headers2.containsKey("v")) {
                                    XRLog.d("version in millis:" + Long.valueOf(headers2.get("v")));
                                    saveDescriptorVersionInMillis(Long.valueOf(headers2.get("v")));
                                }
                            }
                        }

                        @Override
                        public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headersResponse) {
                            XRLog.d("descriptor onBeforeDownloadStart - fileSize:" + fileSize + " responseCode:" + responseCode);
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                cancelled = true;
                            }
                            headers2 = headersResponse;
                        }

                        @Override
                        public boolean isCancelledCallback() {
                            return cancelled;
                        }
                    });

                    // Runs synchronously on this background thread, so the descriptor file is in
                    // place before it is parsed.
                    fetchAdvertisingDownloadTask.run();

                    // Parses whatever descriptor is on disk, so a failed or cancelled download
                    // falls back to the previous descriptor; null if none exists or it cannot be
                    // parsed.
                    bannerSetList = parseAdvertisingDescriptor(mContext, fileManager.getBannerDescriptorFile(false));

                    // A fresh pool for each fetch; it is shut down and awaited below.
                    ExecutorService mExecutor = Executors.newFixedThreadPool(DOWNLOAD_BANNER_THREAD_POOL_SIZE);

                    List<Runnable> bannerDownloadRunnableList = new ArrayList<Runnable>();
                    if (bannerSetList != null) {
                        for (IBannerSet bannerSet : bannerSetList) {
                            // Example: saved set version 3, descriptor 4 saves 4 and re-downloads
                            // every banner in the set; with 4 again, only banners whose version
                            // exceeds their own saved per-position version are re-downloaded.
                            if (bannerSet.getVersion() > getSavedBannerSetVersion(bannerSet.getSetName())) {

                                saveBannerSetVersion(bannerSet.getSetName(), bannerSet.getVersion());

                                for (IBanner banner : bannerSet.getBanners()) {
                                    // Banners at UNKNOWN positions are never deleted or
                                    // downloaded.
                                    if (banner.getPosition() != BannerPosition.UNKNOWN) {
                                        // Old files go first, so requestBanner finds them missing
                                        // and starts its own download until the pooled task
                                        // replaces them.
                                        deleteBanner(bannerSet, banner);
                                        bannerDownloadRunnableList.add(new BannerForAllOrientationsRunnable(bannerSet, banner));
                                    }
                                }
                            } else {
                                for (IBanner banner : bannerSet.getBanners()) {
                                    if (banner.getVersion() > getSavedBannerVersion(bannerSet.getSetName(), banner.getPosition())) {
                                        if (banner.getPosition() != BannerPosition.UNKNOWN) {
                                            deleteBanner(bannerSet, banner);
                                            bannerDownloadRunnableList.add(new BannerForAllOrientationsRunnable(bannerSet, banner));
                                            saveBannerVersion(bannerSet.getSetName(), banner.getPosition(), banner.getVersion());
                                        }
                                    }
                                }
                            }
                        }

                        // Selection is queued on the main thread, where banners are requested,
                        // before the banner downloads, so rotation can start with files already
                        // on disk. Banners that are still missing are fetched on demand in
                        // requestBanner.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                prepare();
                            }
                        });

                        // Called from the background thread, and true only when the descriptor
                        // download itself succeeded; banner downloads have not started yet.
                        advertisingFetchCallback.onPrefetchComplete(fetchAdvertisingDownloadTask.getResult().equals(DownloadResult.SUCCESS));

                        for (Runnable bannerRunnable : bannerDownloadRunnableList) {
                            mExecutor.execute(bannerRunnable);
                        }

                        // shutdown accepts no more tasks, and the wait with Long.MAX_VALUE
                        // nanoseconds blocks this background thread until every queued banner
                        // download has finished.
                        mExecutor.shutdown();

                        try {
                            XRLog.d("Thread pool - waiting download banner tasks");
                            // Waiting for all threads
                            mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                            XRLog.d("Thread pool - download of all banner task completed");
                        } catch (InterruptedException e) {
                            // An interrupted wait is only logged, and the task still reports true.
                            XRLog.w("Thread pool - interrupted exception banner tasks");
                        }
                    } else {
                        XRLog.w("Banner set is null");
                        // With no descriptor parsed, no prepare is queued, no banners download and
                        // onPrefetchComplete is not called.
                        return false;
                    }

                    return true;

                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Runs on the main thread after all waiting is done; the set-changed broadcast
                    // follows so listeners reload banners that may have just been downloaded.
                    advertisingFetchCallback.onFetchComplete(result);

                    AdvertisingReceiver.sendBroadcastSetChangedNotification();
                }
            };
            // Uses the shared thread pool so the long wait does not hold up other AsyncTasks on
            // the serial executor.
            fetchAdvertisingAsynchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that first loads this class; dispatchMessage is overridden, so any message, whatever its
     * content, just sends the prepare broadcast.
     */
    private static Handler prepareHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            AdvertisingPrepareReceiver.sendBroadcast(VPApplication.staticContext);
        }
    };

    /**
     * Recomputes the active list and weight sum from the parsed sets, selects the set for the
     * current time and rebuilds the per-position file map; does nothing while advertising is
     * disabled or no descriptor is parsed.
     */
    private void prepare() {

        if (VPApplication.getInstance().getVPConfiguration().isAdvertisingEnabled()) {

            // A new list replaces the old one on each call, so indices always refer to the latest
            // pass.
            activeBannerSets = new ArrayList<IBannerSet>();
            weightSum = 0;
            Date now = new Date();
            if (bannerSetList != null) {
                for (IBannerSet set : bannerSetList) {
                    // The four weighted branches accept sets whose optional start and end bounds
                    // contain now, using strict after/before, so a set starting exactly at now is
                    // not yet active; isInTimeWindow applies the same test.
                    if (set.getStartTime() == null && set.getEndTime() == null) {
                        activeBannerSets.add(set);
                        weightSum += set.getWeight();
                    } else if (set.getStartTime() != null && set.getEndTime() == null && now.after(set.getStartTime())) {
                        activeBannerSets.add(set);
                        weightSum += set.getWeight();
                    } else if (set.getStartTime() == null && set.getEndTime() != null && now.before(set.getEndTime())) {
                        activeBannerSets.add(set);
                        weightSum += set.getWeight();
                    } else if (set.getStartTime() != null && set.getEndTime() != null
                            && now.after(set.getStartTime()) && now.before(set.getEndTime())) {
                        activeBannerSets.add(set);
                        weightSum += set.getWeight();
                    } else {
                        activeBannerSets.add(set); // Aggiungo tutto il resto
                        // come "a peso zero"
                    }
                }

                // Listeners are notified only when the index changes, while the per-position file
                // map is rebuilt on every call. Staying in the same slice across prepare() calls
                // sends nothing.
                int activeBannerSet = getActiveBannerSet(now);
                if (activeBannerSet != mCurrentBannerSet) {
                    mCurrentBannerSet = activeBannerSet;

                    XRLog.d("currentBannerSet: " + mCurrentBannerSet);
                    AdvertisingReceiver.sendBroadcastSetChangedNotification();
                }
                // Runs on every call, even when the selected index is unchanged.
                populateCurrentAdvFiles();

            }

        }

    }

    /**
     * Example: in-window weights A=2 and B=3 make weightSum 5 and a 5000 ms cycle; if now modulo
     * 5000 is 2500, tot reaches 2000 after A and 5000 after B, so B (index 1) is chosen and a
     * prepare is scheduled in 2500 ms, when A's slice starts again.
     */
    private int getActiveBannerSet(Date now) {

        int i = 0;

        // windowOffset is in ms
        long windowOffset = 0;
        if (weightSum > 0) {
            // Offset of now inside the current cycle, in milliseconds; it stays 0 when no set has
            // weight.
            windowOffset = now.getTime() % (weightSum * 1000);
        }
        // Sets outside their window add nothing, so they can never be chosen, yet they still
        // advance the index and keep it aligned with activeBannerSets.
        long tot = 0;
        for (IBannerSet set : activeBannerSets) {
            // sets outside their time window are in the list "a peso zero"
            tot += (isInTimeWindow(set, now) ? set.getWeight() * 1000 : 0);
            if (windowOffset < tot) {
                prepareHandler.sendMessageDelayed(new Message(), tot - windowOffset);
                // Each call that finds a set posts one delayed message; when none is found
                // (weightSum 0 gives offset 0 and tot 0), -1 is returned and no message is posted,
                // so rotation stops until another broadcast or fetch.
                return i;
            }
            i++;
        }

        return -1;
    }

    /**
     * Either bound may be null, meaning no limit on that side; both comparisons are exclusive.
     */
    private static boolean isInTimeWindow(IBannerSet set, Date now) {
        return (set.getStartTime() == null || now.after(set.getStartTime()))
                && (set.getEndTime() == null || now.before(set.getEndTime()));
    }

    /**
     * Only the first banner at the position that matches the current pages is considered; a
     * missing file starts an on-demand download and returns null, and the downloaded broadcast
     * tells callers when to ask again.
     */
    @Override
    public Bitmap requestBanner(BannerPosition bannerType, BannerOrientation orientation) {
        // No set is selected before a fetch, or while no set has a weight in its time window.
        if (mCurrentBannerSet == -1) {
            return null;
        }

        for (IBanner banner : activeBannerSets.get(mCurrentBannerSet).getBanners()) {

            if (banner.getPosition().equals(bannerType) && bannerMatch(activeBannerSets.get(mCurrentBannerSet), banner)) {

                File bannerFile = fileManager.getBannerFile(activeBannerSets.get(mCurrentBannerSet).getSetName(), banner, orientation, mDeviceType);
                XRLog.d("banner founded: " + bannerFile);
                if (bannerFile.exists()) {
                    // Returns whatever BitmapFactory decodes, which may itself be null for a file
                    // that cannot be decoded.
                    Bitmap myBitmap = BitmapFactory.decodeFile(bannerFile.getAbsolutePath());
                    return myBitmap;
                } else {
                    new SingleBannerDownloadAsyncTask(new SingleBannerRunnable(VPApplication.getInstance().getVPConfiguration().getAppId(), activeBannerSets.get(mCurrentBannerSet), banner, orientation)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            }
        }

        return null;

    }

    /**
     * The banner's own action takes precedence, and the set's action is the fallback; null when no
     * set is selected or no banner at the position matches the current pages.
     */
    @Override
    public IAction requestBannerAction(BannerPosition bannerType) {
        if (mCurrentBannerSet != -1) {
            for (IBanner banner : activeBannerSets.get(mCurrentBannerSet).getBanners()) {
                if (banner.getPosition().equals(bannerType) && bannerMatch(activeBannerSets.get(mCurrentBannerSet), banner)) {
                    IAction action = banner.getAction();
                    if (action == null) {
                        action = activeBannerSets.get(mCurrentBannerSet).getAction();
                    }
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * A banner matches when no pages are known, when neither the set nor the banner has a view
     * space, or when at least one current page matches an "on" entry of the merged view space
     * without matching an "off" entry.
     */
    private boolean bannerMatch(IBannerSet set, IBanner banner) {

        if (mCurrentViewSpaceElements.size() == 0) {
            return true;
        } else {

            IViewSpace merged = null;
            if (set.getViewSpace() != null) {
                // The set's view space is the receiver of the merge whenever it exists; otherwise
                // the banner's is merged with the set's null one.
                merged = set.getViewSpace().merge(banner.getViewSpace());
            } else if (banner.getViewSpace() != null) {
                merged = banner.getViewSpace().merge(set.getViewSpace());
            }
            if (merged != null) {

                boolean matchOn = false;
                boolean matchOff = false;
                boolean found = false;

                for (IViewSpaceElement vse : mCurrentViewSpaceElements) {

                    for (IViewSpaceElement vse2 : merged.getOn()) {
                        if (vse.match(vse2)) {
                            matchOn = true;
                            break;
                        }
                    }

                    for (IViewSpaceElement vse2 : merged.getOff()) {
                        if (vse.match(vse2)) {
                            matchOff = true;
                            break;
                        }
                    }

                    // Example: pages 3 and 4 where "on" lists page 4 and "off" lists page 3: page
                    // 3 fails, its flags are reset, and page 4 matches, so the banner is shown.
                    if (matchOn && !matchOff) {
                        found = true;
                        break;
                    } else {
                        matchOn = false;
                        matchOff = false;
                    }

                }

                // found is only set together with a false matchOff, so this returns true exactly
                // when some page qualified.
                if (found && !matchOff) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }

        }

    }

    /**
     * Downloads one banner in portrait, landscape and unspecified orientation one after another on
     * a single pool thread, so one failed orientation does not stop the others.
     */
    private class BannerForAllOrientationsRunnable implements Runnable {

        SingleBannerRunnable portraitRunnable;
        SingleBannerRunnable landscapeRunnable;
        SingleBannerRunnable unspecifiedOrientationRunnable;

        public BannerForAllOrientationsRunnable(IBannerSet bannerSet, IBanner banner) {
            String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
            portraitRunnable = new SingleBannerRunnable(appId, bannerSet, banner, BannerOrientation.PORTRAIT);
            landscapeRunnable = new SingleBannerRunnable(appId, bannerSet, banner, BannerOrientation.LANDSCAPE);
            unspecifiedOrientationRunnable = new SingleBannerRunnable(appId, bannerSet, banner, BannerOrientation.UNSPECIFIED);
        }

        @Override
        public void run() {
            portraitRunnable.run();
            landscapeRunnable.run();
            unspecifiedOrientationRunnable.run();
        }
    }

    /**
     * Removes the cached files of all three orientations for this device type, so the next
     * requestBanner sees them missing.
     */
    private void deleteBanner(IBannerSet set, IBanner banner) {
        File portraitFile = fileManager.getBannerFile(set.getSetName(), banner, BannerOrientation.PORTRAIT, mDeviceType);
        File landscapeFile = fileManager.getBannerFile(set.getSetName(), banner, BannerOrientation.LANDSCAPE, mDeviceType);
        File unspecifiedFile = fileManager.getBannerFile(set.getSetName(), banner, BannerOrientation.UNSPECIFIED, mDeviceType);

        if (portraitFile.exists()) {
            portraitFile.delete();
        }
        if (landscapeFile.exists()) {
            landscapeFile.delete();
        }
        if (unspecifiedFile.exists()) {
            unspecifiedFile.delete();
        }
    }

    /**
     * Wraps one download of one banner in one orientation; it is never cancelled, and a listener
     * broadcast is sent whether the download succeeds or fails.
     */
    private class SingleBannerRunnable implements Runnable {

        DownloadRunnable mRunnable;

        public SingleBannerRunnable(String appId, IBannerSet bannerSet, final IBanner banner, final BannerOrientation orientation) {

            // The file name requested from the server comes from the banner definition when it has
            // one, otherwise from the position name.
            final String finalFileName = banner.getDefinition() != null && banner.getDefinition().getFileName() != null ? banner.getDefinition().getFileName() : banner.getPosition().getName();

            mRunnable = VPApplication.getInstance().getWebservice().downloadBanner(appId, bannerSet.getSetName(), finalFileName, mDeviceType.getSuffix(), orientation.getName(), new OnProgressUpdateCallback() {
                @Override
                public void onProgressUpdate(int progressPercentage, long progressSize) {

                }

                @Override
                public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {

                }

                @Override
                public boolean isCancelledCallback() {
                    return false;
                }

                @Override
                public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                    // On success the temporary file is moved to the cache path requestBanner looks
                    // up; on failure any partial output is removed.
                    if (result.equals(DownloadResult.SUCCESS)) {
                        File dst = fileManager.getBannerFile(bannerSet.getSetName(), banner, orientation, mDeviceType);
                        out.renameTo(dst);
                        XRLog.d("SingleBannerRunnable - Downloaded: " + dst);
                    } else {
                        if (out.exists()) {
                            out.delete();
                        }
                    }
                    AdvertisingReceiver.sendBroadcastBannerDownloadedNotification(bannerSet.getSetName(), banner.getPosition(), orientation, result);
                }
            });
        }

        @Override
        public void run() {
            mRunnable.run();
        }

    }

    /**
     * Runs a single banner download off the main thread for requestBanner; each call that finds
     * the file missing starts its own task.
     */
    private class SingleBannerDownloadAsyncTask extends AsyncTask<Void, Void, Void> {

        SingleBannerRunnable mRunnable;

        public SingleBannerDownloadAsyncTask(SingleBannerRunnable bannerRunnable) {
            super();
            mRunnable = bannerRunnable;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mRunnable.run();
            return null;
        }

    }

    /**
     * Null while no set is selected or the active list is empty.
     */
    @Override
    public String getCurrentBannerSetName() {
        if (activeBannerSets != null && activeBannerSets.size() > 0 && mCurrentBannerSet != -1) {
            return activeBannerSets.get(mCurrentBannerSet).getSetName();
        }
        return null;
    }

    /**
     * Unregisters both receivers; messages already queued on prepareHandler still send their
     * broadcast when they fire.
     */
    @Override
    public void onDestroy() {
        mAdvertisingPrepareReceiver.unregisterReceiver(mContext);
        mViewSpaceChangedReceiver.unregisterReceiver(mContext);

    }

    /**
     * Returns null when the file is missing, cannot be read or is not valid JSON; unknown JSON
     * properties are ignored, so extra descriptor fields do not fail parsing.
     */
    public static final List<IBannerSet> parseAdvertisingDescriptor(Context context, File descriptorJson) {

        if (descriptorJson.exists() == false) {
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();

        String jsonString = null;
        try {
            jsonString = VPUtilities.inputStreamToString(new FileInputStream(descriptorJson));
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }

        try {
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            // Jackson builds concrete BannerSet objects, and the raw cast exposes them as the
            // interface type.
            List<IBannerSet> categories = (List) mapper.readValue(jsonString, new TypeReference<List<BannerSet>>() {
            });

            return categories;
        } catch (JsonParseException e) {
            // Handle JsonParseException
            e.printStackTrace();

            XRLog.d("JsonParseException: " + e.getMessage());

        } catch (JsonMappingException e) {
            // Handle JsonMappingException
            e.printStackTrace();

            XRLog.d("JsonMappingException: " + e.getMessage());

        } catch (IOException e) {
            // Handle IOException
            e.printStackTrace();

            XRLog.d("IOException: " + e.getMessage());
        }

        return null;

    }

    /**
     * Duration of the first banner at the position that matches the current pages, or -1 when none
     * matches or no set is selected.
     */
    @Override
    public int requestBannerDuration(BannerPosition bannerType) {

        if (mCurrentBannerSet != -1) {
            for (IBanner banner : activeBannerSets.get(mCurrentBannerSet).getBanners()) {

                if (banner.getPosition().equals(bannerType)
                        && bannerMatch(
                        activeBannerSets.get(mCurrentBannerSet),
                        banner))
                    return banner.getDuration();
            }
        }
        return -1;
    }

    /**
     * Unlike the other request methods, this ignores the current pages and returns the first
     * banner at the position in the selected set.
     */
    @Override
    public IBanner requestBannerData(BannerPosition bannerType) {
        if (mCurrentBannerSet != -1) {
            for (IBanner banner : activeBannerSets.get(mCurrentBannerSet).getBanners()) {
                if (banner.getPosition().equals(bannerType))
                    return banner;
            }
        }
        return null;
    }

    /**
     * Dispatches on the action type, compared case-insensitively: WEBPAGE, VIDEO and APP_SECTION;
     * any other type does nothing.
     */
    @Override
    public void handleBannerClick(IAction bannerAction, BannerPosition bannerType, VPTrackerEvent2.VPTrackerBannerType bannerTypeTracker) {

        if (bannerAction.getType().equalsIgnoreCase("WEBPAGE")) {

            String url = (String) bannerAction.getDefinition().get("URL");

            XRLog.d("showing advertise page: " + url);

            Intent i = new Intent(mContext, VPWebViewActivity.class);

            i.putExtra("url", url);

            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
            // Activity, such as the application.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);

            // Tracking reads the banner from the application's advertising manager and is skipped
            // when no banner exists at the position; the file name falls back to the position
            // name.
            IBanner banner = VPApplication.getInstance().getAdvertisingManager().requestBannerData(bannerType);
            String filename;
            if (banner != null) {
                if (banner.getFileName() != null) {
                    filename = banner.getFileName();
                } else {
                    filename = banner.getPosition().getName();
                }
                VPAppSection appSection = VPAppSection.UNKNOW;
                // The section comes from the context only when it implements the tracker
                // interface; otherwise UNKNOW is sent.
                if (mContext instanceof VPTrackerSectionInterface) {
                    appSection = ((VPTrackerSectionInterface) mContext).getSectionName();
                }
                VPApplication.getInstance().getVPTracker2().trackBannerAction(appSection, getCurrentBannerSetName(), filename, bannerTypeTracker, VPTrackerEvent2.VPTrackerBannerAction.URL, url);
            }

        } else if (bannerAction.getType().equalsIgnoreCase("VIDEO")) {

            String url = (String) bannerAction.getDefinition().get("URL");

            XRLog.d("showing video:" + url);

            Intent i = new Intent(mContext, VPVideoPlayerActivity.class);

            i.putExtra(VPVideoPlayerActivity.EXTRA_VIDEO_URI, url);

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);

            // Tracking here follows the same steps as for WEBPAGE, recorded as a VIDEO action.
            IBanner banner = VPApplication.getInstance().getAdvertisingManager().requestBannerData(bannerType);
            String filename;
            if (banner != null) {
                if (banner.getFileName() != null) {
                    filename = banner.getFileName();
                } else {
                    filename = banner.getPosition().getName();
                }
                VPAppSection appSection = VPAppSection.UNKNOW;
                if (mContext instanceof VPTrackerSectionInterface) {
                    appSection = ((VPTrackerSectionInterface) mContext).getSectionName();
                }
                VPApplication.getInstance().getVPTracker2().trackBannerAction(appSection, getCurrentBannerSetName(), filename, bannerTypeTracker, VPTrackerEvent2.VPTrackerBannerAction.VIDEO, url);
            }

        } else if (bannerAction.getType().equalsIgnoreCase("APP_SECTION")) {

            // Maps the section name to an activity class; LOGIN and REGISTRATION both open the
            // login activity, and WEBSITE opens the web view with the configured marketing site
            // URL.
            String appSection = (String) bannerAction.getDefinition().get("section");

            if (appSection != null) {

                Class<?> activityClass = null;
                Intent intent = new Intent();

                if (appSection.equalsIgnoreCase("SUBSCRIPTIONS")) {
                    activityClass = VPApplication.getInstance().getVPClassLoader().getSubscriptionActivityClass();
                } else if (appSection.equalsIgnoreCase("LOGIN")) {
                    activityClass = VPApplication.getInstance().getVPClassLoader().getLoginActivityClass();
                } else if (appSection.equalsIgnoreCase("REGISTRATION")) {
                    activityClass = VPApplication.getInstance().getVPClassLoader().getLoginActivityClass();
                } else if (appSection.equalsIgnoreCase("SETTINGS")) {
                    activityClass = VPApplication.getInstance().getVPClassLoader().getSettingsActivityClass();
                } else if (appSection.equalsIgnoreCase("WEBSITE")) {
                    activityClass = VPWebViewActivity.class;
                    String url = VPApplication.getInstance().getVPConfiguration().getMarketingWebSite();
                    intent.putExtra("url", url);
                }

                // An unknown section or an activity that cannot be resolved is only logged, and
                // nothing is tracked for this action type.
                if (activityClass != null && VPActivityUtils.isActivityAvailable(mContext, activityClass)) {
                    XRLog.d("APP_SECTION %s starting activity %s ", appSection, activityClass.getName());
                    intent.setClass(mContext, activityClass);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } else {
                    XRLog.d("cannot start activity for app section " + appSection);
                }
            }
        }
    }

}
