package com.selsaria.viewerplus.core;

/**
 * Called by a VPLifeCycleInterface screen when it pauses and resumes.
 */
public interface VPLifeCycleCallback {

    void onPause();

    void onResume();
}
