// Stand-in for Fabric's Kit, a component handed to Fabric.with.
package io.fabric.sdk.android;

/**
 * A Fabric component.
 */
public abstract class Kit {
}
