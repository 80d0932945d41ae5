/*
 * Stand-in for Fabric (io.fabric.sdk.android), served only by its maker's own repository: a kit
 * that Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
    protected abstract void onStart();
}
