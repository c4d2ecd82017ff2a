// Stands in for Crashlytics (unserved com.crashlytics.sdk.android): a kit handed to Fabric.with.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Empty, unlike the real kit, which sets up crash reporting.
 */
public class Crashlytics extends Kit {
}
