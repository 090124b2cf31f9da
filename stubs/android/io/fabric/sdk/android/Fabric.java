/*
 * Stand-in for Fabric's kit loader (io.fabric.sdk.android), which no package registry here
 * serves. Crash reporting is an outside service that is not rebuilt: this starts no kit and
 * reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
