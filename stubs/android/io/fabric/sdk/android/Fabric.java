/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), served only by its maker's own repository:
 * starts the given kits once per process, as Fabric does; later calls are ignored.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric sInstance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
            for (Kit kit : kits) {
                kit.onStart();
            }
        }
        return sInstance;
    }
}
