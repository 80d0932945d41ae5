/*
 * Newsstand screen that, on creation, asks the user manager for a promo popup and opens
 * VPPromoActivity when one is returned; it also provides settings and guide actions. The popup is
 * fetched only when a connection is available, and a null result leaves the newsstand as it is.
 */
package com.selsaria.viewerplus;

import android.content.Intent;
import android.os.Bundle;

import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.user.ZEDITPopup;
import com.selsaria.viewerplus.user.ZEDITUserManager;

public class VPNewsstandActivity extends VPBaseNewsstandActivity {

    protected static final int REQUEST_CODE_LOGOUT_SUCCESS = 102;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast depends on ZEDITApplication supplying a ZEDITUserManager as the app's user
        // manager.
        ZEDITUserManager mUserManager = (ZEDITUserManager)VPApplication.getInstance().getUserManager();
        if(VPUtilities.isConnectionAvailable()) {
            mUserManager.fetchPopupData(null, new ZEDITUserManager.OnPopupReady() {
                @Override
                public void onPopupReady(ZEDITPopup popupData) {
                    if(popupData!=null) {
                        Intent intent = new Intent(VPNewsstandActivity.this, VPPromoActivity.class);
                        // The key and the serializable popup must match what VPPromoActivity reads
                        // back with getSerializableExtra.
                        intent.putExtra("POPUP_PROMO", popupData);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public void actionSettings() {
        Intent i = new Intent(this, VPPreferenceActivity.class);
        // Opens settings; a logout there ends it with RESULT_OK, which reloads the catalog.
        startActivityForResult(i, REQUEST_CODE_RELOAD_CATALOG);
    }

    public void actionGuide() {
        Intent i = new Intent(this, VPWebViewActivity.class);
        // The url and label keys are the same ones ZEDITSignInActivity passes to
        // VPWebViewActivity.
        i.putExtra("url", "file:///android_asset/guida_android.html");
        i.putExtra("label", "Guide");
        startActivity(i);
    }

}
