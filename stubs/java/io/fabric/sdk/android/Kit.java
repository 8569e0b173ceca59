// Stand-in for Fabric/Crashlytics (a crash-report service this machine cannot reach): records
// nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
