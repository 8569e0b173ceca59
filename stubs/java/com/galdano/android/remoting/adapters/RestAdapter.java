// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites. Real HTTP through OkHttp; callbacks run on the Android main thread.
package com.galdano.android.remoting.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends the contract's routes to a REST server: the base URL plus the route pattern, its :name
 * segments filled from the parameters, which go as a JSON body (POST, PUT) or as the query
 * (GET, DELETE). Every request carries the adapter's headers.
 */
public class RestAdapter extends Adapter {

    public enum ParameterEncoding {
        JSON,
        FORM_MULTIPART
    }

    /**
     * An HTTP 401 whose body is not an error object.
     */
    public static class UnauthorizedException extends Exception {
        public UnauthorizedException(String message) {
            super(message);
        }
    }

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final Pattern ROUTE_PARAMETER = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");

    private final Context context;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final RestContract contract = new RestContract();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private OkHttpClient client;
    private Class<? extends Throwable> errorClass;
    private boolean loggingEnabled;

    public RestAdapter(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public Context getContext() {
        return context;
    }

    public String getUrl() {
        return url;
    }

    public RestContract getContract() {
        return contract;
    }

    public OkHttpClient createClient(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (loggingEnabled) {
            builder.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC));
        }
        return builder.build();
    }

    private synchronized OkHttpClient getClient() {
        if (client == null) {
            client = createClient(context);
        }
        return client;
    }

    /**
     * Sets a header sent with every request; a null value removes it.
     */
    public synchronized void addHeader(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    public void registerErrorClass(Class<? extends Throwable> errorClass) {
        this.errorClass = errorClass;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public void invokeStaticMethod(String method, Map<String, ? extends Object> parameters, Callback callback) {
        invokeMethod(method, parameters, parameters, callback);
    }

    /**
     * Calls the route of a contract method: routeValues fill its :name segments, parameters are
     * sent.
     */
    public void invokeMethod(String method, Map<String, ? extends Object> routeValues,
                             Map<String, ? extends Object> parameters, Callback callback) {
        RestContractItem item = contract.getItem(method);
        Map<String, Object> sent = new HashMap<>();
        if (parameters != null) {
            sent.putAll(parameters);
        }
        boolean inQuery = isQueryVerb(item.getVerb());
        Matcher matcher = ROUTE_PARAMETER.matcher(item.getPattern());
        StringBuffer path = new StringBuffer();
        while (matcher.find()) {
            Object value = routeValues == null ? null : routeValues.get(matcher.group(1));
            matcher.appendReplacement(path, Matcher.quoteReplacement(Uri.encode(String.valueOf(value))));
            if (inQuery) {
                sent.remove(matcher.group(1));
            }
        }
        matcher.appendTail(path);
        request(Uri.parse(url + path), item.getVerb(), sent, item.getParameterEncoding(), new CallbackHandler(callback));
    }

    public void request(Uri uri, String verb, Map<String, ? extends Object> parameters,
                           ParameterEncoding encoding, CallbackHandler handler) {
        HttpUrl.Builder httpUrl = HttpUrl.get(uri.toString()).newBuilder();
        RequestBody body = null;
        try {
            if (isQueryVerb(verb)) {
                if (parameters != null) {
                    for (Map.Entry<String, ? extends Object> entry : parameters.entrySet()) {
                        Object value = entry.getValue();
                        if (value != null) {
                            httpUrl.addQueryParameter(entry.getKey(), value instanceof Map || value instanceof Iterable
                                    ? JsonUtil.toJson(value).toString() : String.valueOf(value));
                        }
                    }
                }
            } else {
                body = RequestBody.create(JSON_TYPE, parameters == null ? "{}" : JsonUtil.toJson(parameters).toString());
            }
        } catch (JSONException e) {
            handler.deliverError(e);
            return;
        }
        Request.Builder request = new Request.Builder().url(httpUrl.build()).method(verb, body)
                .header("Accept", "application/json");
        synchronized (this) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        getClient().newCall(request.build()).enqueue(handler);
    }

    private static boolean isQueryVerb(String verb) {
        return "GET".equals(verb) || "DELETE".equals(verb) || "HEAD".equals(verb);
    }

    /**
     * Hands the response to the callback on the main thread: the body of a 2xx, otherwise an
     * instance of the registered error class decoded from {"error": {...}}, an
     * UnauthorizedException for any other 401, or an IOException. A timeout arrives as a
     * TimeoutException.
     */
    public class CallbackHandler implements okhttp3.Callback {

        private final Callback callback;

        public CallbackHandler(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            deliverError(e instanceof SocketTimeoutException ? (Throwable) new TimeoutException(e.getMessage()) : e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            final String body = response.body() == null ? null : response.body().string();
            if (response.isSuccessful()) {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(body);
                    }
                });
            } else {
                deliverError(decodeError(response.code(), body));
            }
        }

        void deliverError(final Throwable t) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(t);
                }
            });
        }
    }

    private Throwable decodeError(int code, String body) {
        JSONObject error = null;
        try {
            Object json = body == null ? null : new JSONTokener(body).nextValue();
            if (json instanceof JSONObject) {
                error = ((JSONObject) json).optJSONObject("error");
            }
        } catch (JSONException e) {
            // Not JSON: handled below.
        }
        if (error != null && errorClass != null) {
            try {
                Throwable decoded = errorClass.getDeclaredConstructor().newInstance();
                BeanUtil.setProperties(decoded, JsonUtil.fromJson(error), true);
                return decoded;
            } catch (ReflectiveOperationException e) {
                return e;
            }
        }
        if (code == 401) {
            return new UnauthorizedException(body);
        }
        return new IOException("HTTP " + code + ": " + body);
    }
}
