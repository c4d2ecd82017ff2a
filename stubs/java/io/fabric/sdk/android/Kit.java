// Stands in for Fabric's Kit (unserved io.fabric.sdk.android): the base of the kits handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
