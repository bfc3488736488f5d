// Stand-in for Fabric's Kit (Fabric is not served by any registry): a plain type so the app's
// start code runs here. It does no network I/O.
package io.fabric.sdk.android;

/**
 * Empty; Fabric's Kit declares abstract methods.
 */
public abstract class Kit {
}
