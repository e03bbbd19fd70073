// Stand-in for Fabric's Kit (the crash-reporting SDK is not served): a kit that Fabric.with keeps.
package io.fabric.sdk.android;

/**
 * Empty here; the SDK's Kit declares getIdentifier and getVersion.
 */
public abstract class Kit {
}
