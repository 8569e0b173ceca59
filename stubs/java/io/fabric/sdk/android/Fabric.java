// Stand-in for Fabric/Crashlytics (a crash-report service this machine cannot reach): records
// nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
