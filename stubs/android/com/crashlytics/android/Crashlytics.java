/*
 * Stand-in for the Crashlytics kit (com.crashlytics.android), which no package registry here
 * serves. A crash-report service is not rebuilt: this kit reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
