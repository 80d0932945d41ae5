/*
 * Sign-in callbacks: a message on success, a reason on failure.
 */
package com.selsaria.viewerplus.core.user;

public interface OnSignInEventListener {

    void onSignInSuccess(String message);

    void onSignInFail(String reason);
}
