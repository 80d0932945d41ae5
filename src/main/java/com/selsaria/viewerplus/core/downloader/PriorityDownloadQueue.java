/*
 * Decides the order in which an issue's pages are fetched around a current page index called the
 * window. Pages whose PDF file already exists are skipped; the rest go into four priority queues,
 * which getNext drains from very high to low, recording each index it hands out in scheduled.
 * updateScheduler rebuilds the queues for a new window. Queue access is guarded by mux.
 */
package com.selsaria.viewerplus.core.downloader;

import android.content.Context;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class PriorityDownloadQueue {
	Context context;
	private Object mux = new Object();
	VPApplication app = VPApplication.getInstance();
	private List<IPage> pages;
	private int window;

	/**
	 * Indexes returned by getNext since the last rebuild; it is only added to and cleared here.
	 */
	PriorityQueue<Integer> scheduled;

	/**
	 * PriorityQueue orders Integers ascending, so within one tier the lowest page index comes out
	 * first.
	 */
	PriorityQueue<Integer> lowPrio;
	PriorityQueue<Integer> mediumPrio;
	PriorityQueue<Integer> highPrio;
	PriorityQueue<Integer> veryHighPrio;

	Map<Integer, Prio> priorityMap;
	
	enum Prio {
		COMPLETE,
		LOW_PRIO,
		MEDIUM_PRIO,
		HIGH_PRIO,
		VERY_HIGH_PRIO
	}

	public PriorityDownloadQueue(Context context, List<IPage> pages, int windowStart) {
		this.window = windowStart;

		this.context = context;

		this.pages = pages;

		this.scheduled = new PriorityQueue<Integer>();

		this.lowPrio = new PriorityQueue<Integer>();
		this.mediumPrio = new PriorityQueue<Integer>();
		this.highPrio = new PriorityQueue<Integer>();
		this.veryHighPrio = new PriorityQueue<Integer>();

		init();

	}

	private void init() {
		synchronized (mux) {

			for (IPage p : pages) {
				int i = p.getPosition();

				if (!isDownloaded(p.getIssueId(), i)) {
					// getNewPriority never yields VERY_HIGH_PRIO, so only insertWithMaxPrio fills
					// that queue.
					Prio prio = getNewPriority(i);
					
					switch (prio) {
					case LOW_PRIO:
						lowPrio.add(i);
						break;
					case MEDIUM_PRIO:
						mediumPrio.add(i);
						break;
					case HIGH_PRIO:
						highPrio.add(i);
						break;
					case VERY_HIGH_PRIO:
						veryHighPrio.add(i);
						break;
					}
				}

			}

			printPrioQueues();
		}
	}

	private Prio getNewPriority(int index) {
		synchronized (mux) {
			Prio prio = Prio.LOW_PRIO; 

			if (index == window) {
				prio = Prio.HIGH_PRIO;
			} else {

				// Pages are favoured in pairs that depend on the window's parity. With window 4,
				// pages 3 and 4 are high and 1, 2, 5 and 6 medium; with window 5, pages 5 and 6
				// are high and 3, 4, 7 and 8 medium. Every other index stays low.
				int wOdd = this.window % 2;

				switch (wOdd) {
				case 0:

					if (index == this.window - 3) {
						prio = Prio.MEDIUM_PRIO;
					} else if (index == this.window - 2) {
						prio = Prio.MEDIUM_PRIO;
					} else if (index == this.window - 1) {
						prio = Prio.HIGH_PRIO;
					} else if (index == this.window + 1) {
						prio = Prio.MEDIUM_PRIO;
					} else if (index == this.window + 2) {
						prio = Prio.MEDIUM_PRIO;
					}
					break;

				case 1:
					if (index == this.window - 2) {
						prio = Prio.MEDIUM_PRIO;
					} else if (index == this.window - 1) {
						prio = Prio.MEDIUM_PRIO;
					} else if (index == this.window + 1) {
						prio = Prio.HIGH_PRIO;
					} else if (index == this.window + 2) {
						prio = Prio.MEDIUM_PRIO;
					} else if (index == this.window + 3) {
						prio = Prio.MEDIUM_PRIO;
					}
					break;

				}

			}
			return prio;

		}

	}

	private boolean isDownloaded(Object issueId, Integer pagePosition) {
		boolean retValue;

		// A page counts as downloaded when its PDF page file exists.
		File pdfPageFile = VPApplication.getInstance().getFileManager().getIssuePdfPage(issueId, pagePosition, false);
		retValue = pdfPageFile.exists();

		return retValue;		
	}

	public void updateScheduler(int window) {
		synchronized (mux) {

			this.scheduled.clear();
			this.lowPrio.clear();
			this.mediumPrio.clear();
			this.highPrio.clear();
			this.veryHighPrio.clear();
			
			this.window = window;
		}
		
		init();
	}

	
	
	/**
	 * The index is added as is, without a download check or removal from the tier it may already
	 * sit in.
	 */
	public void insertWithMaxPrio( int index ) {
		synchronized (mux) {
			this.veryHighPrio.add(index);
		}
	}

	
	
	public Integer getNext() {

		synchronized (mux) {
			printPrioQueues();

			// Returns null only when all four queues are empty.
			Integer i = this.veryHighPrio.poll();

			if (i == null) {

				i = highPrio.poll();

				if (i == null) {
					i = mediumPrio.poll();

					if (i == null) {
						i = lowPrio.poll();

						if (i == null) {
							i = null;
						} else {
							scheduled.add(i);
						}
					} else {
						scheduled.add(i);
					}
				} else {
					scheduled.add(i);
				}
			} else {
				scheduled.add(i);
			}

			return i;
		}
	}

	public void printPrioQueues() {
	}
}
