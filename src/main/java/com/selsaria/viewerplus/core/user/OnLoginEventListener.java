/*
 * Login callbacks; a failure brings reason text and the server status.
 */
package com.selsaria.viewerplus.core.user;

public interface OnLoginEventListener {

    void onLoginSuccess();

    void onLoginFail(String reason, VPUserManager.WebServiceStatusCodeResponse result);
}
