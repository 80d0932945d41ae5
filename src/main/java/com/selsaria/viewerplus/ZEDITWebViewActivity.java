package com.selsaria.viewerplus;

import com.selsaria.viewerplus.core.VPWebViewActivity;

/**
 * Web page of a promo popup button (VPPromoActivity): the app's web view screen, declared on its
 * own so the promo pages can be told apart in the manifest.
 */
public class ZEDITWebViewActivity extends VPWebViewActivity {
}
