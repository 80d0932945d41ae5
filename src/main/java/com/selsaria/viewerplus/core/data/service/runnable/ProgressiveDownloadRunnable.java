/*
 * Downloads an issue's pages one PDF at a time, choosing next the missing page closest to where
 * the reader currently is. run registers a receiver that moves the queue's reference position on
 * each go-to-page broadcast, queues every page with no local file, then repeatedly polls the
 * nearest page and runs its download directly on the current thread. A nested callback updates the
 * shared counters, puts failed or interrupted pages back in the queue and stores any new ticket
 * for later page requests. The loop stops when the queue is empty, the outer callback reports
 * cancellation, or failures reach the limit, and the outcome is then reported once to the outer
 * callback.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import android.content.Context;
import android.util.SparseArray;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssuePageDownloadedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

@SuppressWarnings("HardCodedStringLiteral")
public class ProgressiveDownloadRunnable extends DownloadRunnable {

	private ICatalogItem issue;
	private Context context;
	/**
	 * Failed page downloads are counted over the whole run, and the loop stops once failCount
	 * reaches this value. Interrupted pages are not counted.
	 */
	private final static int FAIL_COUNT_LIMIT = 10;
	/**
	 * Holds the "ticket" value from the latest page download start. Once set, it is sent as a
	 * header on every later page request instead of this runnable's own headers.
	 */
	String mTicket;
	ProgressiveDownloadQueue queue;
	private OnProgressUpdateCallback callback;

	/**
	 * Byte progress is an estimate that splits fileSize evenly over the pages. For example,
	 * 50,000,000 bytes over 100 pages counts 500,000 bytes per page, whatever the real page sizes
	 * are.
	 */
	long downloadedBytes = 0;
	long fileSize = 0;
	int percentage = 0;
	int downloadedPages = 0;
	int failCount = 0;

	private static VPTrackerInterface2 mVPTracker = VPApplication.getInstance().getVPTracker2();

	/**
	 * Stays FAILED until setResult is called or a page callback reports INTERRUPTED.
	 */
	private DownloadResult mResult = DownloadResult.FAILED;

	// this bool is meant to know it we have to download preview pages
	boolean preview = false;
	HashMap<String, String> mQueryStringParams;
	protected String mPreviewMagazineId;

	public ProgressiveDownloadRunnable(Context context, String appId, ICatalogItem issue, OnProgressUpdateCallback callback, boolean preview, HashMap<String, String> queryStringParams) {
		// The superclass gets the URL of the web service's issue-PDFs-size request, and
		// getFileSize reads through the superclass.
		super("PROGRESSIVE_DOWNLOAD_"+issue.getIssueCode(), VPApplication.getInstance().getWebservice().downloadIssuePdfsSize(issue, callback, queryStringParams).getUrl(), null, callback, null);
		// In run, issues of this magazine keep all their pages even in preview mode.
		mPreviewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();
		this.context = context;
		this.issue = issue;
		this.callback = callback;
		this.preview = preview;
		this.mQueryStringParams = queryStringParams;
		this.queue = new ProgressiveDownloadQueue();
	}

	/**
	 * Custom queue with logic to download a series of pages near the reading
	 * position.
	 * 
	 */
	private class ProgressiveDownloadQueue implements Queue<IPage> {
		/**
		 * Keyed by page position, so adding a page whose position is already present replaces the
		 * stored page, and each position is held once.
		 */
		SparseArray<IPage> pages;
		/**
		 * Reference position that poll measures distance from. It is updated from the go-to-page
		 * receiver.
		 */
		private int position = 0;

		public ProgressiveDownloadQueue() {
			this.pages = new SparseArray<IPage>();
		}

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public boolean addAll(Collection<? extends IPage> pages) {
			for (IPage page : pages) {
				this.pages.put(page.getPosition(), page);
			}
			return true;
		}

		@Override
		public void clear() {
			this.pages.clear();
		}

		@Override
		public boolean contains(Object object) {
			if (object instanceof IPage) {
				IPage p = (IPage) object;
				if (this.pages.get(p.getPosition()) != null)
					return true;
			}
			return false;
		}

		@Override
		public boolean containsAll(Collection<?> collection) {
			Iterator<?> itr = collection.iterator();
			while (itr.hasNext()) {
				Object o = itr.next();
				if (!(o instanceof IPage))
					return false;
				IPage p = (IPage) o;
				if (this.pages.get(p.getPosition()) == null)
					return false;
			}
			return true;
		}

		@Override
		public boolean isEmpty() {
			return this.pages.size() == 0;
		}

		@Override
		public Iterator<IPage> iterator() {
			// Returns a snapshot in ascending position order, because SparseArray keys are kept
			// sorted. Later changes to the queue do not affect an iterator already returned.
			List<IPage> pages = new ArrayList<IPage>();
			for (int i = 0; i < this.pages.size(); i++) {
				int pagePosition = this.pages.keyAt(i);
				pages.add(this.pages.get(pagePosition));
			}
			return pages.iterator();
		}

		@Override
		public boolean remove(Object object) {
			if (object instanceof IPage) {
				IPage p = (IPage) object;
				this.pages.remove(p.getPosition());
			}
			return false;
		}

		@Override
		public boolean removeAll(Collection<?> collection) {
			// Stops at the first element that is not an IPage or is not present and returns false.
			// Elements processed before that point stay removed.
			Iterator<?> itr = collection.iterator();
			while (itr.hasNext()) {
				Object o = itr.next();
				if (!(o instanceof IPage))
					return false;

				IPage p = (IPage) o;
				if (this.pages.get(p.getPosition()) == null)
					return false;
				this.pages.remove(p.getPosition());
			}
			return true;
		}

		@Override
		public boolean retainAll(Collection<?> collection) {
			return false;
		}

		@Override
		public int size() {
			return this.pages.size();
		}

		@Override
		public Object[] toArray() {
			return null;
		}

		@Override
		public <T> T[] toArray(T[] array) {
			return null;
		}

		@Override
		public boolean add(IPage p) {
			this.pages.put(p.getPosition(), p);
			return true;
		}

		@Override
		public IPage element() {
			return null;
		}

		@Override
		public boolean offer(IPage e) {
			return false;
		}

		@Override
		public IPage peek() {
			return null;
		}

		@Override
		public IPage poll() {
			// Scans linearly for the smallest absolute distance to position. The comparison is
			// strict and keys ascend, so ties go to the lower position. For example, with position
			// 5 and pages 3, 7 and 9, the distances are 2, 2 and 4, so page 3 is returned. An
			// empty queue returns null.
			int distance = Integer.MAX_VALUE;
			int key = Integer.MAX_VALUE;
			IPage page = null;

			if (this.pages.size() > 0) {
				for (int i = 0; i < this.pages.size(); i++) {
					IPage p = this.pages.get(this.pages.keyAt(i));
					int d = Math.abs(p.getPosition() - this.position);
					if (d < distance) {
						distance = d;
						key = p.getPosition();
					}
				}
				page = this.pages.get(key);
				this.pages.remove(key);
			}
			return page;
		}

		@Override
		public IPage remove() {
			return null;
		}

	}

	@Override
	public void run() {
		XRLog.d("starting progressive download!");
		// Register the Receiver
		GotoPageReceiver mGotoPageReceiver = new GotoPageReceiver() {
			@Override
			public void onGotoPage(String appId, Long issueId, Long pageId, int pagePosition, boolean selfGenerated) {
				XRLog.d("received onGotoPage, position %d", pagePosition);
				queue.setPosition(pagePosition);
			}
		};
		// The receiver stays registered for the whole loop, so page jumps re-prioritise the
		// downloads still pending.
		mGotoPageReceiver.registerReceiver(this.context);

		IWebService ws = VPApplication.getInstance().getWebservice();

		IFileManager fm = VPApplication.getInstance().getFileManager();
		List<IPage> issuePagesUnfiltered = VPApplication.getInstance().getIssueManager().getIssue().getPages(this.issue.getId());
		List<IPage> issuePages;
		// Preview mode keeps only pages flagged as preview, unless the issue belongs to the
		// preview magazine.
		if (this.preview) {
			if(!this.issue.getMagazineId().equals(mPreviewMagazineId)){
				issuePages = new ArrayList<IPage>();
				for(IPage p:issuePagesUnfiltered){
					if(p.isPreview())
						issuePages.add(p);
				}
			}else{
				issuePages=issuePagesUnfiltered;
			}
		} else
			issuePages = issuePagesUnfiltered;
		List<IPage> notDownloadedPages = new ArrayList<IPage>();

		VPApplication.getInstance().getVPConfiguration().areCipheredContents();
		
		// A page counts as already downloaded whenever its local PDF file exists, and only missing
		// pages are queued.
		for (IPage page : issuePages) {
			File out = fm.getIssuePdfPage(this.issue.getId(), page.getPosition(), false);
			if (!out.exists())
				notDownloadedPages.add(page);
			else
				downloadedPages++;
		}

		this.queue.addAll(notDownloadedPages);
		int numPages = issuePages.size();
		// The size request is made only while fileSize is still 0.
		if (fileSize == 0) {
			fileSize = getFileSize();
		}
		// This guard avoids division by zero on an issue with no pages. For example, 10,000,000
		// bytes, 40 pages and 10 files on disk give 250,000 × 10 = 2,500,000 bytes. The division
		// truncates.
		if (numPages > 0)
			downloadedBytes = (fileSize / numPages) * downloadedPages;

		XRLog.d("Downlaoded pages: " + this.downloadedPages + " of " + numPages + " " + downloadedBytes + " bytes of " + fileSize);

		this.callback.onBeforeDownloadStart(fileSize, getResponseCode(), new HashMap<String, String>());

		// Cancellation is read from the outer callback before every page, so a cancel takes effect
		// between pages.
		while (!queue.isEmpty() && !this.callback.isCancelledCallback() && this.failCount < FAIL_COUNT_LIMIT) {

			final IPage p = queue.poll();
			DownloadRunnable downloadPageRunnable = ws.downloadIssuePagePdf(issue, p, new OnProgressUpdateCallback() {
				@Override
				public void onProgressUpdate(int progressPercentage, long progressSize) {
				}

				@Override
				public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
					VPTrackerEvent2.VPTrackerEventResult trackerResult = VPTrackerEvent2.VPTrackerEventResult.FAIL;
					switch (result) {
					case SUCCESS:
						XRLog.d("download of page: " + out + " " + DownloadResult.SUCCESS);

						downloadedPages++;
						// Uses integer math. For example, 11 of 40 pages gives 1100 / 40 = 27.
						percentage = (downloadedPages * 100) / numPages;
						callback.onProgressUpdate(percentage, (fileSize / numPages) * downloadedPages);
						downloadedBytes += (fileSize / numPages);
						
						IssuePageDownloadedReceiver.sendPageDownloadedNotification(p, downloadedPages, numPages, percentage);
						
						trackerResult = VPTrackerEvent2.VPTrackerEventResult.SUCCESS;
						break;
					case FAILED:
						XRLog.d("download of page: " + out + " " + DownloadResult.FAILED);

						// The failed page goes back into the queue and may be polled again at once
						// if it is still the nearest. The partial file is deleted so the existence
						// check in a later run does not count it as downloaded.
						failCount++;
						queue.add(p);
						if (out.exists())
							out.delete();
						
						trackerResult = VPTrackerEvent2.VPTrackerEventResult.FAIL;
						break;
					case INTERRUPTED:
						XRLog.d("download of page: " + out + " " + DownloadResult.INTERRUPTED);

						queue.add(p);
						if (out.exists())
							out.delete();
						// An interrupted page does not add to failCount. The value stored here is
						// replaced by the setResult call after the loop.
						mResult = DownloadResult.INTERRUPTED;
						
						trackerResult = VPTrackerEvent2.VPTrackerEventResult.CANCEL;
						break;
					default:
						break;
					}
					
					// The END event is sent for every outcome, and the default branch reports
					// FAIL.
					mVPTracker.trackIssuePageDownload(ProgressiveDownloadRunnable.this.issue, p, trackerResult, VPTrackerInterface2.EventState.END);
				}

				@Override
				public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> params) {
					XRLog.d("download of page " + p.getPosition() + " starting...");
					// A ticket returned when a page starts is kept for the requests that follow
					// it.
					String ticketNew = params.get("ticket");
					if (ticketNew != null)
						mTicket = ticketNew;
					
					mVPTracker.trackIssuePageDownload(ProgressiveDownloadRunnable.this.issue, p, null, VPTrackerInterface2.EventState.START);
				}

				@Override
				public boolean isCancelledCallback() {
					// Delegates to the outer callback, so a cancel also reaches the page currently
					// downloading.
					return callback.isCancelledCallback();
				}
			}, mQueryStringParams, this.preview);

			// AddTicket to this request
			String ticket = getHeaderParams().get("ticket");
			// A ticket from an earlier page takes precedence. Otherwise this runnable's headers
			// are forwarded, but only when they contain a ticket.
			if (mTicket != null) {
				HashMap<String, String> headersTicket = new HashMap<String, String>();
				headersTicket.put("ticket", mTicket);
				downloadPageRunnable.addHeaderParams(headersTicket);
			} else {
				if (ticket != null)
					downloadPageRunnable.addHeaderParams(getHeaderParams());
			}

			// Runs synchronously, so only one page downloads at a time and the counters are
			// updated before the next poll.
			downloadPageRunnable.run();

		}

		setTerminated(true);

		// Cancellation is checked first, so a cancelled run reports INTERRUPTED even if failures
		// also reached the limit. An emptied queue reports SUCCESS.
		if (this.callback.isCancelledCallback()) {
			setResult(DownloadResult.INTERRUPTED);
			this.callback.onDownloadFinish(DownloadResult.INTERRUPTED, isSuccessResultCode(), null);

		} else if (this.failCount >= FAIL_COUNT_LIMIT) {
			setResult(DownloadResult.FAILED);
			this.callback.onDownloadFinish(DownloadResult.FAILED, isSuccessResultCode(), null);

		} else {
			setResult(DownloadResult.SUCCESS);
			this.callback.onDownloadFinish(DownloadResult.SUCCESS, isSuccessResultCode(), null);

		}

		// Unregistered only after the final callback has been sent.
		mGotoPageReceiver.unregisterReceiver(this.context);
	}

	@Override
	public long getFileSize() {
		// Stores the size in the field so that progress estimates and printDownloadStatus use the
		// same value.
		fileSize = super.getFileSize();
		return fileSize;
	}

	@Override
	protected void setResult(DownloadResult result) {
		this.mResult = result;
	}

	@Override
	public DownloadResult getResult() {
		return this.mResult;
	}

	@Override
	public void printDownloadStatus() {
		// Converts bytes to megabytes by dividing by 1024 twice, and prints the last integer
		// percentage reached.
		XRLog.d(String.format("Download status of %s\t\t - Downloaded %.2fMb\t of\t %.2fMb -\t %d", getName(), downloadedBytes / 1024f / 1024f, fileSize / 1024f / 1024f, percentage));
	}

	@Override
	public void setCallback(OnProgressUpdateCallback callback) {
		this.callback = callback;
	}

	@Override
	public OnProgressUpdateCallback getCallback() {
		return this.callback;
	}

}
