/*
 * Watches the platform's connectivity broadcast and tells a subclass only when the active
 * network's state differs from the state seen on the previous broadcast. registerReceiver attaches
 * the instance through the given context, and unregisterReceiver must later detach it through the
 * same context. Between those calls, each onReceive derives a state, compares it with
 * mCurrentState, and stores it. Most of the other network lookups in onReceive only log.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

public abstract class InternalConnectivityChangedReceiver extends BroadcastReceiver {

    private final static String TAG = "ConnectivityChangedReceiver";

    /**
     * The last state seen; it stays null until the first broadcast, so that first broadcast only
     * sets a baseline and never notifies.
     */
    private State mCurrentState = null;

    public InternalConnectivityChangedReceiver() {
        super();
    }

    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        IntentFilter included = new IntentFilter(filter);
        // Registered through the Context rather than the local broadcast manager, since the
        // connectivity action is sent by the system.
        context.registerReceiver(this, included);
        Log.d(TAG, "REGISTER INSTANCE " + this + ", context: " + context);
    }

    public abstract void onConnectionStatusChanged(boolean connected);

    /**
     * The platform throws IllegalArgumentException if this instance is not currently registered
     * with that context.
     */
    public synchronized void unregisterReceiver(Context context) {
        context.unregisterReceiver(this);
        Log.d(TAG, "UNREGISTER INSTANCE " + this + ", context: " + context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "*********** ON RECEIVE *************");

        State state = State.UNKNOWN;

        if (intent != null) {
            String action = intent.getAction();
            Log.i(TAG, "intent action is: " + action);
        }

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // With no active network the state is DISCONNECTED; otherwise the active network's own
        // state is kept, which can also be an in-between value such as CONNECTING.
        if (netInfo != null) {
            Log.i(TAG, "Active NetworkInfo getState: " + netInfo.getState());
            if (netInfo.getState() == State.CONNECTED) {
                Log.e(TAG, "CONNECTED!");
            } else {
                Log.e(TAG, "DISCONNECTED!");
            }
            state = netInfo.getState();
        } else {
            Log.i(TAG, "Active NetworkInfo is null!");
            Log.e(TAG, "DISCONNECTED!");
            state = State.DISCONNECTED;
        }

        NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
        if (otherNetworkInfo != null) {
            Log.i(TAG, "otherNetworkInfo: " + otherNetworkInfo);
        } else {
            Log.i(TAG, "otherNetworkInfo is NULL!");
        }

        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null) {
            State mobileState = mobileInfo.getState();
            Log.i(TAG, "MOBILE state: " + mobileState);
        }

        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            State wifiState = wifiInfo.getState();
            Log.i(TAG, "WIFI state: " + wifiState);
        }

        if (mCurrentState != null) {
            // Any change of state notifies, and the flag is true only for CONNECTED. For example,
            // CONNECTED to DISCONNECTED reports false, and DISCONNECTED to CONNECTING reports
            // false a second time.
            if (mCurrentState != state) {
                // status changed
                notifyConnectionStatusChanged(state == State.CONNECTED);
            }
        }

        mCurrentState = state;
        Log.d(TAG, "*********** ON RECEIVE END *************");

    }

    private void notifyConnectionStatusChanged(boolean connected) {
        Log.d(TAG, "-->> notifyConnectionStatusChanged: CONNECTED -> " + connected);
        onConnectionStatusChanged(connected);
    }

}
