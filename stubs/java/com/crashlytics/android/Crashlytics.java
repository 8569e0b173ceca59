// Stand-in for Fabric/Crashlytics (a crash-report service this machine cannot reach): records
// nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
