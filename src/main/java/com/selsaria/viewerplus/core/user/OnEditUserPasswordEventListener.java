/*
 * Callbacks for a password change: success, or failure with its reason.
 */
package com.selsaria.viewerplus.core.user;

public interface OnEditUserPasswordEventListener {

    void onEditPasswordSuccess();

    void onEditPasswordFail(String reason);
}
