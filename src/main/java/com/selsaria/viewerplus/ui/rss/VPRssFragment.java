/*
 * Shows an RSS feed as a staggered grid of cards inside a newsstand section. The owner sets the
 * feed address, encoding, headers and label through the setters. onCreateView then inflates the
 * layout, sizes the grid for the current orientation and starts a background download through
 * initRss. The download stores the parsed feed in a field that onPostExecute reads on the main
 * thread, either to build the adapter or to show an error toast. A configuration change handled by
 * the activity only changes the grid's span count, and each resume sets the action bar title from
 * the label.
 */
package com.selsaria.viewerplus.ui.rss;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.rss.RssFeed;
import com.selsaria.viewerplus.core.rss.RssItem;
import com.selsaria.viewerplus.core.rss.RssReader;
import com.selsaria.viewerplus.ui.fragments.VPFragment;
import com.selsaria.viewerplus.ui.rss.adapter.RSSAdapter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import org.xml.sax.SAXException;

public class VPRssFragment extends VPFragment {

    /**
     * These are resource ids, not column counts; setColumnNumber resolves them to the integers
     * they point to.
     */
    private static final int NUM_COLUMNS_PORTRAIT_RES = R.integer.mosaic_num_columns_portrait;
    private static final int NUM_COLUMNS_LANDSCAPE_RES = R.integer.mosaic_num_columns_landscape;

    /**
     * Starts as a resource id and holds a real column count only after setColumnNumber has run,
     * which onCreateView does before building the layout manager.
     */
    private int colNum = NUM_COLUMNS_PORTRAIT_RES;
    private StaggeredGridLayoutManager staggeredGridLayoutManager;

    /**
     * Read once, when onCreateView starts the download, so the setters must be called before the
     * view is created. With the default empty path, new URL throws MalformedURLException, feed
     * stays unset and the error toast appears.
     */
    private String rssPath = "";
    private Map<String, String> headers = null;
    private String label;
    private String encoding;
    /**
     * Written on the worker thread in doInBackground and read on the main thread in onPostExecute;
     * AsyncTask runs those two steps in that order.
     */
    private RssFeed feed;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private RSSAdapter rssAdapter;


    /**
     * Reports the label as the fragment's name; it is null until setLabel is called.
     */
    @Override
    public String getName() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rss, container, false);

        progressBar = (ProgressBar) v.findViewById(R.id.rss_progress_bar);
        recyclerView = (RecyclerView) v.findViewById(R.id.rss_recycler_view);

        // item decoration
        recyclerView.addItemDecoration(new SpacesItemDecoration(8));
        recyclerView.setHasFixedSize(true);
        setColumnNumber();

        staggeredGridLayoutManager = new StaggeredGridLayoutManager(colNum, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);

        // Loading starts here because recyclerView and progressBar now exist, and onPostExecute
        // writes to both.
        initRss(recyclerView, rssPath, encoding, headers);

        return v;
    }


    /**
     * Downloads and parses the feed off the main thread, then fills the grid. The parameters
     * shadow the fields of the same names and are captured by the anonymous task.
     */
    private void initRss(RecyclerView recyclerView, String rssPath, String encoding, Map<String,String> headers) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The grid is hidden until a feed arrives, so an empty grid is not shown during
                // the download.
                recyclerView.setVisibility(View.GONE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    URL url = new URL(rssPath);
                    // Each of the three caught exceptions leaves feed untouched and only prints a
                    // stack trace; onPostExecute tells success from failure only by whether feed
                    // is null.
                    feed = RssReader.read(url, encoding, headers);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // This runs on the main thread. When feed is null, the progress bar is hidden, the
                // list stays hidden and a message is shown.
                if (feed != null) {
                    ArrayList<RssItem> rssItems = feed.getRssItems();
                    // The adapter gets the item list as returned by getRssItems, in feed order.
                    rssAdapter = new RSSAdapter(getActivity(), rssItems);
                    recyclerView.setAdapter(rssAdapter);
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(progressBar.getContext(), R.string.network_error, Toast.LENGTH_LONG).show();
                }
            }
        };

        // The thread pool lets this download run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private LinkedList<RssItem> orderRss(ArrayList<RssItem> rssItems) {
        RssItem[] arrayItems = rssItems.toArray(new RssItem[0]);

        int i;
        for(i=0; i < rssItems.size() - 1; i++) {
            for (int j = i + 1; j < rssItems.size(); j++) {
                if (arrayItems[i].compareTo(arrayItems[j]) <= 0) {
                    RssItem appo = arrayItems[i];
                    arrayItems[i] = arrayItems[j];
                    arrayItems[j] = appo;
                }
            }
        }

        LinkedList<RssItem> orderedItems = new LinkedList<RssItem>();
        for(i=0; i < rssItems.size() - 1; i++) {
            orderedItems.add(arrayItems[i]);
        }

        return orderedItems;
    }

    /**
     * Optional extra request headers passed to RssReader.read; null is passed through as is.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setRssPath(String rssPath) {
        this.rssPath = rssPath;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host activity must be a VPBaseNewsstandActivity; any other host makes this cast
        // throw ClassCastException.
        ActionBar actionBar = ((VPBaseNewsstandActivity) getActivity()).getSupportActionBar();

        if (actionBar != null){
            actionBar.setLogo(R.drawable.transparent_bg_resource);
            // A null label sets an empty title, so the previous screen's title is not left
            // showing.
            if(label != null) {
                actionBar.setTitle(label);
            }
            else {
                actionBar.setTitle("");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public VPAppSection getSectionName() {
        return VPAppSection.NEWS;
    }

    /**
     * Only called when the activity handles configuration changes itself. It keeps the layout
     * manager built in onCreateView and changes its span count, so the list keeps its adapter and
     * data.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setColumnNumber();
        staggeredGridLayoutManager.setSpanCount(colNum);
    }

    /**
     * Uses the portrait count in portrait and the landscape count for every other orientation
     * value, including undefined.
     */
    private void setColumnNumber() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            colNum = getResources().getInteger(NUM_COLUMNS_PORTRAIT_RES);
        } else {
            colNum = getResources().getInteger(NUM_COLUMNS_LANDSCAPE_RES);
        }
    }
}
