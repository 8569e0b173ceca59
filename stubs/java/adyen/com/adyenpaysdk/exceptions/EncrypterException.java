// Stand-in for the 2015 Adyen Android pay and UI SDK (no registry serves it): only the members this
// project calls.
package adyen.com.adyenpaysdk.exceptions;

public class EncrypterException extends Exception {
    public EncrypterException(String message, Throwable cause) {
        super(message, cause);
    }
}
