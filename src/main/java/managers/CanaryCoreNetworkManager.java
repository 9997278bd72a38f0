/*
 * Wraps a single OkHttp client for asynchronous HTTP calls with JSON, text, form and binary
 * bodies. The shared instance builds the client once with a doubled connect timeout, no response
 * cache, an interceptor that makes up to three attempts per call, and TLS settings from a
 * composite trust manager. Each request method builds an OkHttp request, wraps the caller's
 * completion block in a CCCallback with a success and a failure branch, and passes it to add,
 * which enqueues it through the Firebase Performance OkHttp wrapper so the call is monitored.
 * Static helpers URL-encode query strings and single values in UTF-8.
 */
package managers;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import managers.blocks.ByteCompletionBlock;
import managers.blocks.JsonCompletionBlock;
import managers.blocks.StringCompletionBlock;
import managers.blocks.TextCompletionBlock;

import objects.CCCallback;
import objects.CCTrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import shared.CCLog;

public class CanaryCoreNetworkManager {

    /**
     * Total attempts per call: the interceptor loop makes MAX_RETRIES - 1 attempts and one final
     * attempt follows.
     */
    public static final int MAX_RETRIES = 3;
    /**
     * Used here doubled, so the connect timeout is 20000 ms.
     */
    public static final int DEFAULT_TIMEOUT_MS = 10 * 1000;

    private static volatile CanaryCoreNetworkManager mInstance;

    /**
     * Body types for JSON and plain-text posts; both declare UTF-8.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");

    private OkHttpClient client;
    private static String TAG = "[Network]";

    /**
     * TLS settings must be applied to the builder before build, since the built client is fixed.
     */
    public CanaryCoreNetworkManager()
    {
        OkHttpClient.Builder builder = getOkHttpClientBuilder();
        setSSLContext(builder);
        client = builder.build();
    }

    /**
     * Double-checked locking on the volatile field creates one shared client for the whole
     * process.
     */
    public static CanaryCoreNetworkManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreNetworkManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreNetworkManager();
                }
            }
        }

        return mInstance;
    }

    private OkHttpClient.Builder getOkHttpClientBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT_MS * 2, TimeUnit.MILLISECONDS)
                .cache(null)
                .addInterceptor(chain -> {
                    // The same request object is sent on every attempt.
                    Request request = chain.request();

                    Response response = null;
                    int tryCount = 0;

                    // Retry on failure; the last attempt below lets its exception propagate.
                    while (tryCount < MAX_RETRIES - 1) {
                        try {
                            response = chain.proceed(request);
                            // Any response, including an HTTP error status, ends the loop; only a
                            // thrown exception leads to another try.
                            if (response != null)
                                break;
                        } catch (Exception e) {
                            CCLog.w(TAG, "[Request] Request is not successful retrying - " + tryCount);
                        }
                        tryCount++;
                    }

                    // With MAX_RETRIES 3 the loop tries at tryCount 0 and 1; if both throw, this
                    // third attempt runs without a catch.
                    if (response == null) {
                        response = chain.proceed(request);
                    }

                    return response;
                });
    }

    public static CanaryCoreNetworkManager kNetwork()
    {
        return CanaryCoreNetworkManager.getInstance();
    }

    /**
     * Joins entries as key=value pairs separated by "&", skipping null keys or values; order
     * follows the map's iteration.
     */
    public static String queryParams(Map<?, ?> map)
    {
        StringBuilder result = new StringBuilder();

        for (Map.Entry<?, ?> entry : map.entrySet()) {

            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }

            if (result.length() > 0) {
                result.append("&");
            }
            // Both sides are encoded, so {"q": "a b&c"} becomes "q=a+b%26c".
            String format = String.format("%s=%s", urlEncodeUTF8(entry.getKey().toString()), urlEncodeUTF8(entry.getValue().toString()));
            result.append(format);
        }

        return result.toString();
    }

    /**
     * Installs the custom socket factory only when both it and the trust manager exist; otherwise
     * OkHttp keeps its default TLS setup and a debug line is logged.
     */
    private void setSSLContext(OkHttpClient.Builder builder) {
         X509TrustManager trustManager = CCTrustManager.getCompositeTrustManager();
         SSLSocketFactory sslSocketFactory = CCTrustManager.socketFactoryForTrustManager(trustManager);

        if (sslSocketFactory == null) {
            // Falls back to a TLSv1.2 factory when none could be built from the composite trust
            // manager.
            sslSocketFactory = CCTrustManager.getSSLSocketFactoryTLSv1_2();
        }

        if (sslSocketFactory != null && trustManager != null) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        } else {
            CCLog.d(TAG, "[SSLContext] SSLSocketFactory or TrustManager not found");
        }
    }

    public static String urlDecodeUTF8(String s)
    {
        // The Charset overload throws no checked exception; "+" decodes to a space.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public static String urlEncodeUTF8(String s)
    {
        // The Charset overload throws no checked exception; spaces become "+".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public void add(Request request, CCCallback callback)
    {
        // Every request method here ends in this asynchronous enqueue; results arrive on OkHttp's
        // callback threads.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), callback);
    }

    /**
     * headers and block must be non-null: headers is iterated and block is called without checks.
     */
    public void delete(String host, final TextCompletionBlock block, HashMap<String, String> headers)
    {
        Request.Builder request = new Request.Builder().url(host).delete();
        Objects.requireNonNull(request);
        headers.forEach(request::addHeader);

        // The failure branch wraps the IOException's text in a new Exception; the success branch
        // requires a response body.
        CCCallback callback = new CCCallback((call, response) -> block.call(null, Objects.requireNonNull(response.body()).string()), (call, e) -> block.call(new Exception(e.toString()), null));
        add(request.build(), callback);
    }

    /**
     * Delivers the raw response bytes; headers and block must be non-null.
     */
    public void fetch(String host, HashMap<String, String> headers, final ByteCompletionBlock block)
    {
        Request.Builder request = new Request.Builder().url(host);
        Objects.requireNonNull(request);
        headers.forEach(request::addHeader);

        // Unlike the text variants, the original IOException is passed to the block on failure.
        CCCallback callback = new CCCallback((call, response) -> block.call(null, response.body().bytes()), (call, e) -> block.call(e, null));
        kNetwork().add(request.build(), callback);
    }

    /**
     * Form-encodes one value: spaces become "+", letters, digits and ".-_~" stay, and any other
     * char becomes "%" plus its lowercase hex value padded to two digits.
     */
    String formEncode(String data)
    {
        StringBuilder builder = new StringBuilder();
        char[] values = data.toCharArray();
        //noinspection ForLoopReplaceableByForEach
        for (long i = 0, length = values.length; i < length; i++) {
            char c = values[(int) i];
            if (c == ' ') {
                builder.append("+");
            } else if (!(c == '.')
                    && !(c == '-')
                    && !(c == '_')
                    && !(c == '~')
                    && !(c >= 'a' && c <= 'z')
                    && !(c >= 'A' && c <= 'Z')
                    && !(c >= '0' && c <= '9')
            ) {
                // For example '&' (0x26) gives "26" and '\n' (0x0a) gives "a", padded to "0a".
                String string = Long.toHexString(c);
                while (string.length() < 2) {
                    string = "0" + string;
                }
                builder.append("%").append(string);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * The block may be null; the body is read as a string and passed on whatever the HTTP status.
     */
    public void get(String host, final JsonCompletionBlock block)
    {
        Request request = new Request.Builder().url(host).get().build();
        CCCallback callback = new CCCallback((call, response) -> {
            if (block != null) {
                block.call(null, response.body().string());
            }
        }, (call, e) -> {
            CCLog.d(TAG, e.toString());
            if (block != null) {
                block.call(e, null);
            }
        });
        add(request, callback);
    }

    /**
     * Text GET with extra headers; unlike the JSON GET, block must be non-null.
     */
    public void get(String host, final TextCompletionBlock block, HashMap<String, String> headers)
    {
        Request.Builder request = new Request.Builder().url(host);
        Objects.requireNonNull(request);
        headers.forEach(request::addHeader);

        CCCallback callback = new CCCallback((call, response) -> block.call(null, Objects.requireNonNull(response.body()).string()), (call, e) -> block.call(new Exception(e.toString()), null));
        add(request.build(), callback);
    }

    /**
     * Sends params as a JSON body with PATCH; headers must be non-null while the block may be
     * null.
     */
    public void patch(String path, JSONObject params, JsonCompletionBlock patchBlock, HashMap<String, String> headers)
    {
        RequestBody body = RequestBody.create(JSON, params.toString());
        Request.Builder request = new Request.Builder().url(path).patch(body);
        Objects.requireNonNull(request);
        headers.forEach(request::addHeader);

        CCCallback patchCallback = new CCCallback((call, response) -> {
            if (patchBlock != null) {
                patchBlock.call(null, response.body().string());
            }
        }, (call, e) -> {
            CCLog.d(TAG, e.toString());
            if (patchBlock != null) {
                patchBlock.call(e, null);
            }
        });
        add(request.build(), patchCallback);
    }

    /**
     * Sends params as a plain-text body; the block may be null.
     */
    public void post(String path, String params, JsonCompletionBlock postBlock)
    {
        RequestBody body = RequestBody.create(TEXT, params);
        Request request = new Request.Builder().url(path).post(body).build();
        CCCallback postCallback = new CCCallback((call, response) -> {
            if (postBlock != null) {
                postBlock.call(null, response.body().string());
            }
        }, (call, e) -> {
            CCLog.d(TAG, e.toString());
            if (postBlock != null) {
                postBlock.call(e, null);
            }
        });
        add(request, postCallback);
    }

    /**
     * Sends params as a JSON body; no extra headers are taken, apart from the one copied below.
     */
    public void post(String path, JSONObject params, JsonCompletionBlock postBlock)
    {
        RequestBody body = RequestBody.create(JSON, params.toString());
        Request.Builder request = new Request.Builder().url(path).post(body);

        // A "X-Canary-ID" field is sent both as a header and inside the JSON body.
        if (params.has("X-Canary-ID")) {
            request.addHeader("X-Canary-ID", params.get("X-Canary-ID").toString());
        }

        CCCallback postCallback = new CCCallback((call, response) -> {
            if (postBlock != null) {
                postBlock.call(null, response.body().string());
            }
        }, (call, e) -> {
            CCLog.d(TAG, e.toString());
            if (postBlock != null) {
                postBlock.call(e, null);
            }
        });
        add(request.build(), postCallback);
    }

    /**
     * Uploads raw bytes; headers must be non-null while the block may be null.
     */
    public void postFile(String path, byte[] data, JsonCompletionBlock postBlock, HashMap<String, String> headers)
    {
        RequestBody body = RequestBody.create(data, MediaType.parse("application/octet-stream"));
        Request.Builder request = new Request.Builder().url(path).post(body);
        Objects.requireNonNull(request);
        headers.forEach(request::addHeader);

        CCCallback callback = new CCCallback((call, response) -> {
            if (postBlock != null) {
                postBlock.call(null, response.body().string());
            }
        }, (call, e) -> {
            CCLog.d(TAG, e.toString());
            if (postBlock != null) {
                postBlock.call(e, null);
            }
        });
        add(request.build(), callback);
    }

    /**
     * Builds an application/x-www-form-urlencoded body from params, whose values must be Strings;
     * keys are appended without encoding.
     */
    public void postForm(HashMap params, String url, int timeout, final StringCompletionBlock block)
    {
        String data = "";
        Object[] keys = params.keySet().toArray();
        for (Object key : keys) {
            String encoded = formEncode((String) params.get(key));
            if (data.length() == 0) {
                // For example {"name": "a b"} becomes "name=a+b", and each later pair is prefixed
                // with "&".
                data = key + "=" + encoded;
            } else {
                data += "&" + key + "=" + encoded;
            }
        }
        // The body carries no media type, so the Content-Type header added next is what describes
        // it.
        RequestBody body = RequestBody.create(data.getBytes(StandardCharsets.UTF_8));
        Request request = new Request.Builder().url(url).addHeader("Content-Type", "application/x-www-form-urlencoded").post(body).build();
        CCCallback callback = new CCCallback((call, response) -> {
            if (block != null) {
                block.call(null, response.body().string());
            }
        }, (call, e) -> {
            CCLog.d(TAG, e.toString());
            if (block != null) {
                block.call(e, null);
            }
        });
        add(request, callback);
    }
}
