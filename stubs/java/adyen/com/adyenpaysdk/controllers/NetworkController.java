// Stand-in for the 2015 Adyen Android pay and UI SDK (no registry serves it): only the members this
// project calls.
package adyen.com.adyenpaysdk.controllers;

/**
 * The SDK's application class, which the app's own extends.
 */
public class NetworkController extends android.app.Application {
}
