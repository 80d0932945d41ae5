/*
 * Stand-in for the Samsung IAP helper library (com.sec.android.iap.lib), which no registry serves.
 */
package com.sec.android.iap.lib.vo;

public class ErrorVo {
    private final int mErrorCode;
    private final String mErrorString;

    public ErrorVo(int errorCode, String errorString) {
        mErrorCode = errorCode;
        mErrorString = errorString;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorString() {
        return mErrorString;
    }

    public String dump() {
        return "ErrorCode : " + mErrorCode + "\nErrorString : " + mErrorString;
    }
}
