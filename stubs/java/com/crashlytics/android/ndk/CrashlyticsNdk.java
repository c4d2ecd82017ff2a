// Stands in for CrashlyticsNdk (unserved com.crashlytics.sdk.android): a kit handed to Fabric.with.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Empty, unlike the real kit, which captures native crashes.
 */
public class CrashlyticsNdk extends Kit {
}
