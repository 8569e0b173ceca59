// Stand-in for the 2015 Adyen Android pay and UI SDK (no registry serves it): only the members this
// project calls.
// The public key comes from the Adyen server at the base URL of the setting adyen.url.
package adyen.com.adyenpaysdk;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Adyen {

    public interface CompletionCallback {
        void onSuccess(String publicKey);

        void onError(String error);
    }

    private static final Adyen INSTANCE = new Adyen();

    private String token;
    private boolean useTestBackend;
    private String publicKey;

    public static Adyen getInstance() {
        return INSTANCE;
    }

    public synchronized void setToken(String token) {
        this.token = token;
    }

    public synchronized void setUseTestBackend(boolean useTestBackend) {
        this.useTestBackend = useTestBackend;
    }

    public synchronized String getPublicKey() {
        return publicKey;
    }

    /**
     * The Luhn check over the number's digits; spaces are left out.
     */
    public boolean luhnCheck(String number) {
        String digits = number == null ? "" : number.replace(" ", "");
        if (!digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * Fetches the public key of the token on a worker thread; the callback runs on the main thread.
     */
    public void fetchPublicKey(final CompletionCallback callback) {
        final String url;
        synchronized (this) {
            url = System.getProperty("adyen.url", useTestBackend ? "https://test.adyen.com" : "https://live.adyen.com")
                    + "/hpp/cse/" + token + "/json.shtml";
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String key = null;
                String error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (connection.getResponseCode() != 200) {
                        error = "Public key request failed: HTTP " + connection.getResponseCode();
                    } else {
                        try (InputStream in = connection.getInputStream()) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                            key = new JSONObject(out.toString("UTF-8")).getString("publicKey");
                        }
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                final String fetched = key;
                final String failure = error;
                synchronized (Adyen.this) {
                    if (fetched != null) {
                        publicKey = fetched;
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (fetched != null) {
                            callback.onSuccess(fetched);
                        } else {
                            callback.onError(failure);
                        }
                    }
                });
            }
        }, "AdyenPublicKey").start();
    }
}
