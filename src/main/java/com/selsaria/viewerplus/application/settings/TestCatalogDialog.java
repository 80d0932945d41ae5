/*
 * Dialog form of the test catalog login, with the same flow as TestCatalogActivity but closing by
 * dismiss instead of finish. Every constructor calls init, which reads stored credentials from the
 * shared WebServiceManager and picks the starting state. That state is either filled, locked
 * fields with only logout shown, or editable fields with only ok shown. Login and logout share one
 * progress dialog, call the web service, then fetch the catalog and dismiss both dialogs when the
 * fetch completes.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.ws.WebServiceManager;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;

public class TestCatalogDialog extends Dialog {

    /**
     * All three constructors pass through to Dialog and then call init, so the views and listeners
     * exist as soon as the object is built, before show.
     */
    public TestCatalogDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        init(context);
    }

    public TestCatalogDialog(Context context, int theme) {
        super(context, theme);

        init(context);
    }

    public TestCatalogDialog(Context context) {
        super(context);

        init(context);
    }

    EditText appIdEditText;
    EditText passwordEditText;

    WebServiceManager wsm;

    Button ok;
    Button cancel;
    Button logout;

    /**
     * setContentView must come first, because every findViewById below searches the inflated
     * layout and would return null otherwise.
     */
    private void init(Context context) {
        setContentView(R.layout.dialog_test_catalog);

        setTitle(getContext().getResources().getString(R.string.pref_testcatalog));

        appIdEditText = (EditText) findViewById(R.id.dialog_test_catalog_app_id);
        passwordEditText = (EditText) findViewById(R.id.dialog_test_catalog_password);

        // The cast expects the application's web service to be a WebServiceManager; any other type
        // throws ClassCastException here.
        wsm = (WebServiceManager) VPApplication.getInstance().getWebservice();

        Pair<String, String> credentials = wsm.getCatalogCredentials();

        String appId = credentials.first;
        String password = credentials.second;

        ok = (Button) findViewById(R.id.dialog_test_catalog_ok);
        cancel = (Button) findViewById(R.id.dialog_test_catalog_cancel);
        logout = (Button) findViewById(R.id.dialog_test_catalog_logout);

        // Created in init but shown only from the ok and logout handlers; the callbacks that end
        // each action dismiss it.
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage("Attendere...");

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only empty fields are rejected; whitespace is sent as typed.
                if (!appIdEditText.getText().toString().equals("") && !passwordEditText.getText().toString().equals(""))
                {
                    dialog.show();

                    wsm.loginTestCatalog(appIdEditText.getText().toString(), passwordEditText.getText().toString(), new WebServiceManager.LoginCatalogListener() {
                        @Override
                        public void onLoginSuccess() {
                            // Posting to the clicked view runs the follow-up on the UI thread,
                            // whichever thread calls the listener.
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    logout.setVisibility(View.VISIBLE);
                                    ok.setVisibility(View.GONE);
                                    VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
                                        @Override
                                        public void onFetchComplete(ICatalogNew new_catalog, DownloadResult downloadResult) {
                                            dialog.dismiss();
                                            TestCatalogDialog.this.dismiss();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onLoginFail() {
                            // On failure this dialog stays open with ok still visible, so the
                            // login can be retried.
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    VPAlertsUtils.showAlert(TestCatalogDialog.this.getContext(), "Accesso all'area di test fallito");
                                }
                            });
                        }
                    });

                } else {
                    VPAlertsUtils.showAlert(TestCatalogDialog.this.getContext(), "Dati inseriti non validi");
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestCatalogDialog.this.dismiss();
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logout is sent before the form is reset to the logged-out look. The catalog is
                // then refetched, and both dialogs close when the fetch ends.
                dialog.show();

                TestCatalogDialog.this.wsm.logoutTestCatalog();
                TestCatalogDialog.this.logout.setVisibility(View.GONE);
                TestCatalogDialog.this.ok.setVisibility(View.VISIBLE);
                TestCatalogDialog.this.appIdEditText.setText("");
                TestCatalogDialog.this.passwordEditText.setText("");

                VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
                    @Override
                    public void onFetchComplete(ICatalogNew new_catalog, DownloadResult downloadResult) {
                        dialog.dismiss();
                        TestCatalogDialog.this.dismiss();
                    }
                });
            }
        });

        // Both id and password must be non-null to start logged in; otherwise the fields stay
        // editable.
        if (appId != null && password != null) {
            appIdEditText.setText(appId);
            passwordEditText.setText(password);

            appIdEditText.setEnabled(false);
            passwordEditText.setEnabled(false);

            TestCatalogDialog.this.logout.setVisibility(View.VISIBLE);
            TestCatalogDialog.this.ok.setVisibility(View.GONE);
        }
        else {
            appIdEditText.setEnabled(true);
            passwordEditText.setEnabled(true);

            TestCatalogDialog.this.logout.setVisibility(View.GONE);
            TestCatalogDialog.this.ok.setVisibility(View.VISIBLE);
        }
    }
}
