/*
 * Stand-in for Fabric's Kit type (io.fabric.sdk.android), the type that Fabric.with takes.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
