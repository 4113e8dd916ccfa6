// Stand-in for Fabric's Kit (io.fabric.sdk.android), the base type of the service modules handed to
// Fabric.with; the crash reporting service behind it cannot be reached here.
package io.fabric.sdk.android;

public abstract class Kit {
}
