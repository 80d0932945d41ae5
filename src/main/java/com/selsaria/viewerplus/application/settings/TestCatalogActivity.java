/*
 * Lets the user log in to or out of the test catalog with an app id and password, then reloads the
 * catalog and closes. init reads any stored credentials from the shared WebServiceManager to
 * choose the starting state. With both values present the fields are filled and locked and only
 * logout is offered; otherwise the fields are editable and only ok is shown. Login and logout
 * share one progress dialog, call the web service, then start a catalog fetch whose completion
 * dismisses the dialog and finishes the activity.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.activity.VPDialogActivityWhenLarge;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.ws.WebServiceManager;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;

public class TestCatalogActivity extends VPDialogActivityWhenLarge {

    EditText appIdEditText;
    EditText passwordEditText;

    WebServiceManager wsm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        init();
    }

    Button ok;
    Button cancel;
    Button logout;

    /**
     * Every view field is assigned here, and the click handlers set up below read those fields
     * later.
     */
    private void init() {
        setContentView(R.layout.activity_test_catalog);

        setTitle(getResources().getString(R.string.pref_testcatalog));

        ActionBar actionBar = getActionBar();
        // getActionBar can return null when the theme has no action bar. The up arrow is then
        // skipped, and the home case in onOptionsItemSelected is never reached.
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        appIdEditText = (EditText) findViewById(R.id.dialog_test_catalog_app_id);
        passwordEditText = (EditText) findViewById(R.id.dialog_test_catalog_password);

        wsm = (WebServiceManager) VPApplication.getInstance().getWebservice();

        // Either member of the pair may be null; the check at the end of init treats a missing id
        // or password as logged out.
        Pair<String, String> credentials = wsm.getCatalogCredentials();

        String appId = credentials.first;
        String password = credentials.second;

        ok = (Button) findViewById(R.id.dialog_test_catalog_ok);
        cancel = (Button) findViewById(R.id.dialog_test_catalog_cancel);
        logout = (Button) findViewById(R.id.dialog_test_catalog_logout);

        // One progress dialog serves both login and logout. It is shown before the call and
        // dismissed only in the callbacks that end each action.
        ProgressDialog dialog = new ProgressDialog(TestCatalogActivity.this);
        dialog.setMessage("Attendere...");

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Only an empty field is rejected; text made of spaces passes and is sent as
                // typed.
                if (!appIdEditText.getText().toString().equals("") && !passwordEditText.getText().toString().equals(""))
                {
                    dialog.show();

                    wsm.loginTestCatalog(appIdEditText.getText().toString(), passwordEditText.getText().toString(), new WebServiceManager.LoginCatalogListener() {
                        @Override
                        public void onLoginSuccess() {
                            // v.post queues the work on the UI thread, so the visibility changes
                            // and the fetch start run there whichever thread calls the listener.
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    logout.setVisibility(View.VISIBLE);
                                    ok.setVisibility(View.GONE);
                                    VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
                                        @Override
                                        public void onFetchComplete(ICatalogNew new_catalog, DownloadResult downloadResult) {
                                            dialog.dismiss();
                                            TestCatalogActivity.this.finish();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onLoginFail() {
                            // On failure the screen stays open with ok still visible, so the user
                            // can retry after the alert.
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    VPAlertsUtils.showAlert(TestCatalogActivity.this, "Accesso all'area di test fallito");
                                }
                            });
                        }
                    });

                } else {
                    VPAlertsUtils.showAlert(TestCatalogActivity.this, "Dati inseriti non validi");
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestCatalogActivity.this.finish();
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is sent to the web service before the form is reset to its logged-out
                // look. The catalog is then refetched, and the activity closes when the fetch
                // ends, whatever its result.
                dialog.show();
                TestCatalogActivity.this.wsm.logoutTestCatalog();
                TestCatalogActivity.this.logout.setVisibility(View.GONE);
                TestCatalogActivity.this.ok.setVisibility(View.VISIBLE);
                TestCatalogActivity.this.appIdEditText.setText("");
                TestCatalogActivity.this.passwordEditText.setText("");

                VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
                    @Override
                    public void onFetchComplete(ICatalogNew new_catalog, DownloadResult downloadResult) {
                        dialog.dismiss();
                        TestCatalogActivity.this.finish();
                    }
                });

            }
        });

        // Both values must be present for the logged-in state; a half-stored pair falls to the
        // editable branch.
        if (appId != null && password != null) {
            appIdEditText.setText(appId);
            passwordEditText.setText(password);

            appIdEditText.setEnabled(false);
            passwordEditText.setEnabled(false);

            TestCatalogActivity.this.logout.setVisibility(View.VISIBLE);
            TestCatalogActivity.this.ok.setVisibility(View.GONE);
        }
        else {
            appIdEditText.setEnabled(true);
            passwordEditText.setEnabled(true);

            TestCatalogActivity.this.logout.setVisibility(View.GONE);
            TestCatalogActivity.this.ok.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // Handle item selection
        switch (item.getItemId()) {
            // The action-bar up arrow closes this screen and reports the item as handled; other
            // items go to the superclass.
            case android.R.id.home:
                this.finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
