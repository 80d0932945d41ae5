/*
 * Callbacks for an account edit: success, or failure with its reason.
 */
package com.selsaria.viewerplus.core.user;

public interface OnEditUserAccountEventListener {

    void onEditAccountSuccess();

    void onEditAccountFail(String reason);
}
