package com.selsaria.viewerplus.core;

/**
 * Fragment screens with the life-cycle dispatch of VPLifeCycleActivity (an AppCompatActivity is
 * already a FragmentActivity).
 */
public abstract class VPLifeCycleFragmentActivity extends VPLifeCycleActivity {
}
