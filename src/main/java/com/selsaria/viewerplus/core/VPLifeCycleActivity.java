/*
 * Activity base class that forwards its own pause and resume to registered VPLifeCycleCallback
 * objects, in registration order. Callbacks get onPause before the activity pauses and onResume
 * after it has resumed. The list is created in onCreate and emptied in onDestroy.
 */
package com.selsaria.viewerplus.core;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class VPLifeCycleActivity extends AppCompatActivity implements VPLifeCycleInterface {

    private List<VPLifeCycleCallback> mRegisteredForLifeCycle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration must happen after this line, because the list is null until then.
        mRegisteredForLifeCycle = new ArrayList<>();
    }

    @Override
    protected void onPause() {
        dispatchOnPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dispatchOnResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void registerForLifeCycle(VPLifeCycleCallback mLifeCycle) {
        this.mRegisteredForLifeCycle.add(mLifeCycle);
    }

    @Override
    public void unregisterForLifeCycle(VPLifeCycleCallback mLifeCycle) {
        // Removes one matching entry, so a callback registered twice stays registered once.
        this.mRegisteredForLifeCycle.remove(mLifeCycle);
    }

    @Override
    public void dispatchOnPause() {
        // Callbacks must not register or unregister during dispatch. The list is iterated
        // directly, so a change would throw ConcurrentModificationException.
        for (VPLifeCycleCallback lc : mRegisteredForLifeCycle) {
            lc.onPause();
        }
    }

    @Override
    public void dispatchOnResume() {
        for (VPLifeCycleCallback lc : mRegisteredForLifeCycle) {
            lc.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        mRegisteredForLifeCycle.clear();
        super.onDestroy();
    }
}
