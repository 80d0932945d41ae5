/*
 * Loads the catalog and the user's purchase state in the background and schedules downloads of the
 * database for each issue. fetchCatalog runs an AsyncTask that starts a configuration fetch, then
 * downloads the catalog and queries the receipt manager for the external catalog, active
 * subscriptions and authorizations. It then creates the catalog object and, for a logged-in user,
 * saves the SKUs that user may open. Back on the main thread it initializes the catalog, sets the
 * fetched flag and calls the listener. requestDescriptor feeds a priority queue keyed by issue id;
 * one task runs at a time, and each finished task starts the next highest-priority one. mCatalog
 * is set only by the fetch, so isPurchased and requestDescriptor need a fetch to have run first.
 */
package com.selsaria.viewerplus.core.data.catalog;

import android.content.Context;
import android.os.AsyncTask;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.files.FileManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.IssueDescriptorDownloadedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CatalogManager implements ICatalogManager {
	/**
	 * A single thread, so issue descriptor downloads run one after another even if more than one
	 * task were started.
	 */
	private static final Executor DESCRIPTORS_DOWNLOAD_EXECUTOR = Executors
			.newFixedThreadPool(1);

	protected ICatalogNew mCatalog;

	/**
	 * Keyed by SKU; populatePublisherPurchases replaces the whole map, and isPurchased checks its
	 * keys.
	 */
	protected Map<String, Object> publisherPurchases = new HashMap<String, Object>();
	protected List<ActiveSubscription> activeSubs = new ArrayList<ActiveSubscription>();

	protected Context mContext;
	protected VPConfiguration mConf;
	protected IFileManager mFileManager;
	protected String currentAppId;
	protected String currentPlatform;

	/**
	 * Set only in the fetch's onPostExecute, after the catalog has been initialized; nothing here
	 * resets it.
	 */
	protected boolean mFetched = false;

	private IssueDescriptorDownloadQueue descriptorsQueue = new IssueDescriptorDownloadQueue();
	/**
	 * Holds the ids of started descriptor tasks; a new task is started from
	 * downloadIssueDescriptorAsynch only while this list is empty.
	 */
	private List<Long> runningDownloadDescriptorTasks = new ArrayList<Long>();

	public CatalogManager(Context context) {
		this.mContext = context;
		this.mConf = VPApplication.getInstance().getVPConfiguration();
		this.mFileManager = VPApplication.getInstance().getFileManager();

		this.currentAppId = mConf.getAppId();
		this.currentPlatform = mConf.getCatalogPlatform();
	}

	@Override
	public void fetchCatalog(final CatalogFetchCompleteListener listener) {
		new AsyncTask<Void, Integer, ICatalogNew>() {

			// Kept on the task so onPostExecute can pass the catalog download result to the
			// listener.
			DownloadResult result = null;

			@Override
			protected ICatalogNew doInBackground(Void... params) {

				// Download catalog from web service

				XRLog.i("STARTING catalog fetch");

				// Only cancellation is forwarded, so cancelling this AsyncTask can stop the
				// catalog download; the progress and finish hooks do nothing.
				final OnProgressUpdateCallback callback = new OnProgressUpdateCallback() {
					@Override
					public void onProgressUpdate(int progressPercentage,
							long progressSize) {
					}

					@Override
					public boolean isCancelledCallback() {
						return isCancelled();
					}

					@Override
					public void onDownloadFinish(DownloadResult result,
							boolean isSuccessResultCode, File out) {
					}

					@Override
					public void onBeforeDownloadStart(long fileSize,
							int responseCode, HashMap<String, String> headers) {
					}
				};

				// The outcome is only logged; nothing below checks whether the configuration fetch
				// succeeded.
				VPApplication.getInstance().getVPConfiguration()
						.fetchConfiguration(new VPConfiguration.OnFetchConfigurationListener() {

							@Override
							public void onFetchFail() {
								XRLog.e("fetchConfiguration FAIL");
							}

							@Override
							public void onFetchComplete() {
								XRLog.i("fetchConfiguration SUCCESS");
							}
						});

				DownloadRunnable runnable = VPApplication.getInstance()
						.getWebservice().downloadCatalog(currentAppId, callback);
				// Runs the download on this background thread, so the result is ready on the next
				// line.
				runnable.run();

				result = runnable.getResult();
				XRLog.i("Catalog download result: " + result);

				// Download Active Subscriptions and publications from Web
				// Service
				XRLog.i("STARTING getExternalCatalog");
				final IPurchaseManager pm = VPApplication.getInstance()
						.getPurchaseManager();
				final BaseReceiptManager mReceiptManager = VPApplication
						.getInstance().getReceiptManager();
				mReceiptManager.getExternalCatalog(pm.getStore()
						.getWSStoreString());

				// The catalog object is created whatever the download result; only the file
				// migration depends on success.
				mCatalog = onCreateCatalog();

				if (result.equals(DownloadResult.SUCCESS)) {
					migrateFiles();
				}

				XRLog.i("STARTING getActiveSubscriptions");
				mReceiptManager.getActiveSubscriptions(pm.getStore()
						.getWSStoreString());
				// Replaces activeSubs with the receipt manager's cached list after the request
				// above.
				activeSubs = mReceiptManager.getCachedActiveSubs();

				mReceiptManager.getAuthorizations(pm.getStore()
						.getWSStoreString());

				if (VPApplication.getInstance().getUserManager()
						.isUserLoggedIn()) {
					// Purchased issue codes are turned into SKUs through the catalog; codes that
					// have no matching issue are skipped.
					List<String> issueCodes = VPApplication.getInstance()
							.getUserManager().getCustomerPurchasedItems();
					List<String> skus = new ArrayList<String>();
					XRLog.d("CustomerPurchases: " + issueCodes);
					String authId = VPApplication.getInstance()
							.getUserManager().getUser().getId();
					for (String code : issueCodes) {
						ICatalogItem item = mCatalog.getIssueWithIssueCode(
								currentAppId, code);
						if (item != null) {
							skus.add(item.getSku());
						}
					}

					// When the user may open every issue, each issue's SKU is added, skipping SKUs
					// already in the list.
					if (VPApplication.getInstance().getUserManager().getUser()
							.getUnlockAllIssues()) {
						XRLog.d("Authorized all issues :" + currentAppId
								+ ", issues:"
								+ mCatalog.getAllIssues(currentAppId));
						for (ICatalogItem i : mCatalog
								.getAllIssues(currentAppId)) {
							XRLog.d("Authorized Sku:"+i.getSku());
							if (!skus.contains(i.getSku())) {
								XRLog.d("add Authorized Sku:"+i.getSku());
								skus.add(i.getSku());
							}
						}
					}

					// Adds each stored authorization whose value equals the current user's id.
					Map<String, String> mStoredAuths = getCatalog()
							.getAllAuthorizations();
					for (String sku : mStoredAuths.keySet()) {
						if (mStoredAuths.get(sku).equals(authId)) {
							skus.add(sku);
						}
					}

					XRLog.d("Authorized Skus: " + skus);
					// The SKUs are saved as one ReceiptResponse keyed by the user id.
					ReceiptResponse externalAuths = new ReceiptResponse(false,
							null, skus);
					Map<String, ReceiptResponse> externalAuthsMap = new HashMap<String, ReceiptResponse>();
					externalAuthsMap.put(authId, externalAuths);

					XRLog.d("Saving external auths");
					getCatalog().savePurchaseAuthorizations(externalAuthsMap);
				}

				XRLog.d("Returning " + mCatalog);

				return mCatalog;
			}

			@Override
			protected void onPostExecute(ICatalogNew iCatalog) {
				super.onPostExecute(iCatalog);
				XRLog.i("CatalogManager fetch complete " + mCatalog);

				((CatalogNew) mCatalog).init();

				// Set after init, so isCatalogFetched turns true only once the catalog is
				// initialized; init needs onCreateCatalog to have returned a CatalogNew or the
				// cast throws ClassCastException.
				mFetched = true;
				if (listener != null) {
					listener.onFetchComplete(mCatalog, result);
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean isCatalogFetched() {
		return mFetched;
	}

	@Override
	public ICatalogNew getCatalog() {
		return mCatalog;
	}

	@Override
	public String getCurrentAppId() {
		return currentAppId;
	}

	/**
	 * True when the SKU is a key in the publisher purchase map or the catalog holds an
	 * authorization id for it; needs mCatalog to be set.
	 */
	@Override
	public boolean isPurchased(String sku) {
		return publisherPurchases.containsKey(sku)
				|| mCatalog.getAuthorizationId(sku) != null;
	}

	@Override
	public Object getPublisherPurchaseData(String sku) {
		return publisherPurchases.get(sku);
	}

	@Override
	public void populatePublisherPurchases(
			Map<String, Object> publisherPurchases) {
		// A null map becomes an empty one so later lookups don't throw; a non-null map is stored
		// as given.
		this.publisherPurchases = publisherPurchases == null ? new HashMap<String, Object>()
				: publisherPurchases;
	}

	/**
	 * Subclasses may override this, but onPostExecute casts the result to CatalogNew.
	 */
	protected ICatalogNew onCreateCatalog() {
		XRLog.d("onCreateCatalog for appId: " + currentAppId);
		return new CatalogNew(mContext, currentAppId);
	}

	/**
	 * Runs the file manager update only when "filemanager.enableMigrationTask" is true (default
	 * true), the file manager is a FileManager and it reports pending updates; the finish callback
	 * does nothing.
	 */
	private void migrateFiles() {
		if (mConf.getBooleanForKey("filemanager.enableMigrationTask", true)) {
			if (mFileManager instanceof FileManager) {
				FileManager fmi = (FileManager) mFileManager;

				if (fmi.checkForUpdates()) {
					fmi.update(mContext, new FileManager.OnFinishUpdateListener() {

						@Override
						public void onFinish() {

						}

					});
				}
			}
		}
	}

	@Override
	public void requestDescriptor(ICatalogItem item) {
		// Download issue Databases on background thread
		downloadIssueDescriptorAsynch(item, mCatalog);
	}

	private void downloadIssueDescriptorAsynch(ICatalogItem issue,
			ICatalogNew catalog) {
		XRLog.i("downloadIssueDescriptorAsynch - Issue " + issue);
		// Queues a download when the issue's latest export is after the date saved for it, or when
		// its descriptor database file is missing; a null issue or an up-to-date one is only
		// logged.
		if ((issue != null)
				&& (issue.getLatestExport().after(
						catalog.getSavedIssueDate(currentAppId, issue.getId())) || !mFileManager
						.getIssueDescriptorDatabase(issue.getId()).exists())) {

			XRLog.i("downloadIssueDescriptorAsynch - " + issue.getIssueCode());
			IssueDescriptorDownloadTask task = new IssueDescriptorDownloadTask(
					issue, catalog);
			descriptorsQueue.add(task);
			// Starts the highest-priority queued task only when none is recorded as running;
			// otherwise the new task waits for the running task's onPostExecute to start it.
			if (runningDownloadDescriptorTasks.size() == 0
					&& descriptorsQueue.peek() != null) {
				runningDownloadDescriptorTasks.add(issue.getId());
				descriptorsQueue.poll().executeOnExecutor(
						DESCRIPTORS_DOWNLOAD_EXECUTOR);
			}
		} else {
			XRLog.d("downloadIssueDescriptorAsynch - descriptor "
					+ (issue != null ? issue.getIssueCode() : null)
					+ " already downloaded and updated");
		}
	}

	/**
	 * Runs on the calling thread. On success it unzips the file into the issue's databases
	 * directory, and on failure it deletes the downloaded file if it exists. The saved issue date
	 * is updated only on success, so a later request retries a failed issue.
	 */
	private DownloadResult downloadIssueDescriptorSynch(ICatalogItem issue,
			ICatalogNew catalog) {
		XRLog.d("downloadIssueDescriptorSynch - downloading issueDescriptor for issue "
				+ issue.getIssueCode());
		DownloadRunnable descriptorRunnable = VPApplication.getInstance()
				.getWebservice()
				.downloadIssueDescriptor(issue, new OnProgressUpdateCallback() {

					@Override
					public void onProgressUpdate(int progressPercentage,
							long progressSize) {
					}

					@Override
					public void onDownloadFinish(DownloadResult result,
							boolean isSuccessResultCode, File out) {
						if (result.equals(DownloadResult.SUCCESS))
							mFileManager.unzip(out,
									mFileManager.getIssueDatabasesDir(issue
											.getId()), true);
						else if (out.exists())
							out.delete();
					}

					@Override
					public void onBeforeDownloadStart(long fileSize,
							int responseCode, HashMap<String, String> headers) {
					}

					@Override
					public boolean isCancelledCallback() {
						// These descriptor downloads cannot be cancelled.
						return false;
					}

				}, null);
		descriptorRunnable.run();
		DownloadResult result = descriptorRunnable.getResult();
		if (result.equals(DownloadResult.SUCCESS))
			catalog.saveNewIssueDate(currentAppId, issue.getId(),
					issue.getLatestExport());
		return result;
	}

	/**
	 * Stores tasks in a map by issue id, so a second add for the same issue raises the queued
	 * task's priority instead of queuing it twice; most methods lock on this queue.
	 */
	private class IssueDescriptorDownloadQueue implements
			Queue<IssueDescriptorDownloadTask> {

		Map<Long, IssueDescriptorDownloadTask> queue = new HashMap<Long, IssueDescriptorDownloadTask>();

		@Override
		public boolean addAll(
				Collection<? extends IssueDescriptorDownloadTask> arg0) {
			return false;
		}

		@Override
		public void clear() {
			synchronized (this) {
				queue.clear();
			}
		}

		@Override
		public boolean contains(Object arg0) {
			synchronized (this) {
				// The map keys are issue ids, so the argument must be an id, not a task.
				return queue.containsKey(arg0);
			}
		}

		@Override
		public boolean containsAll(Collection<?> arg0) {
			return false;
		}

		@Override
		public boolean isEmpty() {
			synchronized (this) {
				return queue.isEmpty();
			}
		}

		@Override
		public Iterator<IssueDescriptorDownloadTask> iterator() {
			return queue.values().iterator();
		}

		@Override
		public boolean remove(Object arg0) {
			return false;
		}

		@Override
		public boolean removeAll(Collection<?> arg0) {
			return false;
		}

		@Override
		public boolean retainAll(Collection<?> arg0) {
			return false;
		}

		@Override
		public int size() {
			synchronized (this) {
				return queue.size();
			}
		}

		@Override
		public Object[] toArray() {
			return null;
		}

		@Override
		public <T> T[] toArray(T[] arg0) {
			return null;
		}

		@Override
		public boolean add(IssueDescriptorDownloadTask e) {
			synchronized (this) {
				// For example, requesting issue 7 twice while its task waits leaves one task for
				// issue 7 with priority 1.
				if (queue.containsKey(e.item.getId())) {
					queue.get(e.item.getId()).incrementPrio();
				} else
					queue.put(e.item.getId(), e);
				return true;
			}
		}

		@Override
		public IssueDescriptorDownloadTask element() {
			return null;
		}

		@Override
		public boolean offer(IssueDescriptorDownloadTask e) {
			return false;
		}

		@Override
		public IssueDescriptorDownloadTask peek() {
			synchronized (this) {
				return getTaskWithMaxPrio();
			}
		}

		@Override
		public IssueDescriptorDownloadTask poll() {
			synchronized (this) {
				return removeTaskWithMaxPrio();
			}
		}

		@Override
		public IssueDescriptorDownloadTask remove() {
			synchronized (this) {
				return removeTaskWithMaxPrio();
			}
		}

		/**
		 * Scans every task and keeps the first one with a strictly higher priority; since max
		 * starts at -1, any task qualifies, and an empty map gives null. Ties follow HashMap
		 * iteration order.
		 */
		private IssueDescriptorDownloadTask getTaskWithMaxPrio() {
			int max = -1;
			Long key = null;
			for (IssueDescriptorDownloadTask task : queue.values()) {
				if (task.getPrio() > max) {
					key = task.item.getId();
					max = task.getPrio();
				}
			}
			IssueDescriptorDownloadTask task = null;
			if (key != null) {
				XRLog.i("IssueDescriptorDownloadQueue - Peeking issueDownloadTask "
						+ key);
				task = queue.get(key);
			}
			return task;
		}

		/**
		 * Same scan as getTaskWithMaxPrio, but removes the chosen task from the map.
		 */
		private IssueDescriptorDownloadTask removeTaskWithMaxPrio() {
			int max = -1;
			Long key = null;
			for (IssueDescriptorDownloadTask task : queue.values()) {
				if (task.getPrio() > max) {
					key = task.item.getId();
					max = task.getPrio();
				}
			}
			IssueDescriptorDownloadTask task = null;
			if (key != null) {
				XRLog.i("IssueDescriptorDownloadQueue - Polling issueDownloadTask "
						+ key);
				task = queue.remove(key);
			}
			return task;
		}

	}

	private class IssueDescriptorDownloadTask extends
			AsyncTask<Void, Void, DownloadResult> {

		/**
		 * Starts at 0 and goes up by one each time the same issue is requested again while this
		 * task is still queued.
		 */
		private int prio = 0;
		private ICatalogItem item;
		private ICatalogNew catalog;

		public IssueDescriptorDownloadTask(ICatalogItem item,
				ICatalogNew catalog) {
			this.item = item;
			this.catalog = catalog;
		}

		@Override
		protected DownloadResult doInBackground(Void... params) {
			return downloadIssueDescriptorSynch(item, catalog);
		}

		/**
		 * Runs on the main thread. On success it broadcasts the issue id, then removes that id
		 * from the running list by value rather than by index. It then starts the highest-priority
		 * queued task and records its id, which keeps the queue draining one task at a time.
		 */
		@Override
		protected void onPostExecute(DownloadResult result) {
			if (result.equals(DownloadResult.SUCCESS))
				IssueDescriptorDownloadedReceiver.sendBroadcast(mContext,
						item.getId());
			runningDownloadDescriptorTasks.remove(item.getId());
			if (descriptorsQueue.peek() != null) {
				IssueDescriptorDownloadTask task = descriptorsQueue.poll();
				task.executeOnExecutor(DESCRIPTORS_DOWNLOAD_EXECUTOR);
				runningDownloadDescriptorTasks.add(task.item.getId());
			}
		}

		public void incrementPrio() {
			prio++;
		}

		public int getPrio() {
			return prio;
		}
	};
}
