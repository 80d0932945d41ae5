/*
 * Holds one issue object per manager, built by onCreateIssue either on demand in getIssue or in
 * the background by a fetch task. The fetch task's result is stored on the main thread and handed
 * to the listener. fetchIssue records the appId, which the task captures when it is constructed.
 * The download, delete, cancel and preview calls forward to IssueDownloadService static methods.
 * parseExtra turns an extra's JSON definition into an ExtraDefinition with a lazily created
 * ObjectMapper, returning null when parsing fails.
 */
package com.selsaria.viewerplus.core.data.issue;

import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraDefinition;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

import java.io.IOException;

public class IssueManager implements IIssueManager {

    private Context context;
    private IIssue issue;
    private String appId;
    private ObjectMapper extraMapper;
    private VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();

    public IssueManager(Context context) {
        this.context = context;
    }

    @Override
    public IIssue getIssue() {

        // Until a fetch completes or clear runs, each call builds a fresh issue with null appId
        // and item, and that issue is not stored in the field.
        return (issue == null) ? onCreateIssue(context, null, null) : issue;

    }

    @Override
    public String getCurrentAppId() {
        return appId;
    }

    @Override
    public void setCurrentAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public void fetchIssue(String appId, ICatalogItem item, IssueFetchCompleteListener listener) {

        // The task copies this field when it is created rather than taking a parameter, so it must
        // be set before the task is built.
        this.appId = appId;

        // Runs on the shared thread pool, so several fetches may run at once; whichever finishes
        // last sets the issue field.
        FetchAsynchTask fetchTask = new FetchAsynchTask(item, listener);
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void clear() {
        // Stores an issue with no appId or item, so later getIssue calls return this one instead
        // of building a new one each time.
        issue = new Issue(context, null, null);
    }

    @Override
    public ExtraDefinition parseExtra(IExtra extra) {

        ExtraDefinition toReturn;
        String jsonString = extra.getDefinition();

        // The mapper is created on the first parse and reused for every later call.
        if (extraMapper == null) {
            extraMapper = new ObjectMapper();
        }

        try {
            // Any parse, mapping or other IO failure yields null; the two Jackson exceptions are
            // subclasses of IOException, so they must be caught before it.
            toReturn = extraMapper.readValue(jsonString, ExtraDefinition.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            toReturn = null;
        } catch (JsonMappingException e) {
            e.printStackTrace();
            toReturn = null;
        } catch (IOException e) {
            e.printStackTrace();
            toReturn = null;
        }

        return toReturn;
    }

    /**
     * Creates the Issue instance. Called in background by fetchIssue;
     * subclasses can override it to provide a different implementation.
     *
     * @param context
     * @return a new instance of an Issue
     */
    protected IIssue onCreateIssue(Context context, String appId, ICatalogItem item) {

        IIssue mIssue = new Issue(context, appId, item);
        return mIssue;

    }

    private class FetchAsynchTask extends AsyncTask<Void, Integer, IIssue> {

        ICatalogItem item;
        IssueFetchCompleteListener listener;
        /**
         * Copied when the task object is created, so a later fetchIssue that changes the manager's
         * appId does not affect a task already built.
         */
        final String appId = IssueManager.this.appId;

        public FetchAsynchTask(ICatalogItem item, IssueFetchCompleteListener listener) {
            this.item = item;
            this.listener = listener;
        }

        @Override
        protected IIssue doInBackground(Void... params) {
            // Runs on a pool thread, so an overriding onCreateIssue must not need the main thread.
            IIssue mIssue = onCreateIssue(context, appId, item);
            return mIssue;
        }

        @Override
        protected void onPostExecute(IIssue result) {
            // Runs on the main thread; the result replaces the current issue even when no listener
            // was given.
            issue = result;
            if (listener != null) {
                listener.onFetchComplete(result);
            }
        }
    }

    /**
     * These four methods ignore the manager's own context and appId and pass the caller's
     * arguments straight to IssueDownloadService.
     */
    @Override
    public void deleteIssue(Context context, String appId, ICatalogItem item) {
        IssueDownloadService.deleteIssue(context, appId, item);
    }

    @Override
    public void downloadIssue(Context context, String appId, ICatalogItem item) {
        IssueDownloadService.downloadIssue(context, appId, item);
    }

    @Override
    public void cancelIssueDownload(Context context, String appId, ICatalogItem item) {
        IssueDownloadService.cancelDownloadIssue(context, appId, item);
    }

    @Override
    public void downloadIssuePreview(Context context, String appId, ICatalogItem item) {
        IssueDownloadService.downloadIssuePreview(context, appId, item);
    }

}
