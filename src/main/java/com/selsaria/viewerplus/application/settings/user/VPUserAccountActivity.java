/*
 * Hosts the account preferences fragment and handles its logout callback. After the fragment logs
 * the user out, this activity deletes the cached active-subscriptions file and refetches the
 * catalog behind a wait dialog, then finishes with RESULT_OK.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.activity.VPBaseActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.io.File;

public class VPUserAccountActivity extends VPBaseActivity implements VPUserAccountFragment.OnLogoutAction {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* populate main fragment */
        getFragmentManager().beginTransaction().replace(android.R.id.content, onCreateMainFragment()).commit();
    }


    @Override
    protected void onResume() {
        super.onResume();

        /* ensure the right title is set */
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.account);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retval = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the activity and consumes the event by returning true; all other
                // items go to the superclass.
                finish();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }

    /* implementation of OnLogoutAction interface */
    @Override
    public void onLogoutAction() {

        // delete active subscription cache file
        String activeSubscriptionFileCacheName = "activeSubscriptions";
        // Only this named file in the external cache directory is removed, and only if it exists,
        // so a repeated logout is harmless.
        File activeSubscriptionFileCache = new File(getExternalCacheDir(), activeSubscriptionFileCacheName);
        if (activeSubscriptionFileCache.exists()) {
            activeSubscriptionFileCache.delete();
        }

        // show a wait dialog
        final VPWaitDialog dialog = new VPWaitDialog(this);
        dialog.show();

        // refetch current catalog
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
            @Override
            public void onFetchComplete(ICatalogNew catalog, DownloadResult result) {
                dialog.dismiss();
                // RESULT_OK and finish run only after the catalog fetch reports back, so the
                // caller sees a result once the refetch is done.
                setResult(RESULT_OK);
                finish();
            }
        });

    }

    protected Fragment onCreateMainFragment() {
        return new VPUserAccountFragment();
    }
}
