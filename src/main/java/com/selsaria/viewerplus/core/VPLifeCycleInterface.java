package com.selsaria.viewerplus.core;

/**
 * A screen that forwards its pause and resume to registered callbacks.
 */
public interface VPLifeCycleInterface {

    void registerForLifeCycle(VPLifeCycleCallback mLifeCycle);

    void unregisterForLifeCycle(VPLifeCycleCallback mLifeCycle);

    void dispatchOnPause();

    void dispatchOnResume();
}
