/*
 * Wraps authenticated HTTP calls to a Graph REST endpoint in retries, throttling waits and
 * cancellation around an OkHttp client. Each request attempt goes through the private execute loop
 * or through upload. Each attempt takes permits from one fair semaphore of MAILBOX_CONCURRENCY
 * slots and registers its call so cancel() can abort it; execute also fetches a bearer token from
 * the TokenSource first. After the attempt, retryDelayMs decides whether to wait and try again.
 * get, send, getJson and getAll build on execute; getAll follows @odata.nextLink pages, and batch
 * packs steps into $batch posts that each carry at most MAILBOX_CONCURRENCY requests, resending
 * throttled steps in later rounds. Absolute links are followed only when they start with the
 * origin derived from baseUrl, and once cancel() sets the shared flag, the next check in any
 * request loop throws a cancellation exception.
 */
package objects;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import shared.CCLog;

/**
 * Thin HTTP client for Microsoft Graph. The token comes from a TokenSource.
 * Bytes in, bytes out: parsing is the caller's business.
 */
public class CCGraphClient {
    /**
     * Attempts per call, counting the first one; a caller passing maxAttempts 1 to execute gets no
     * retry at all.
     */
    static final int DEFAULT_ATTEMPTS = 5;
    public static final int MAX_BATCH_STEPS = 20;
    /**
     * A batch step is decided after each round: once it has been sent this many times, its last
     * result is kept even if it was throttled.
     */
    static final int MAX_STEP_ATTEMPTS = 5;
    /**
     * getAll fails once more than this many pages in a row come back empty while still offering a
     * next link.
     */
    static final int MAX_EMPTY_PAGES = 10;
    /**
     * Caps only the 429/503 waits, where Retry-After may ask for more; plain backoff already stops
     * at 30 seconds.
     */
    static final long MAX_DELAY_MS = 60_000;
    /**
     * Both the semaphore size and the largest batch chunk; a chunk larger than this would ask the
     * semaphore for more permits than exist and block forever.
     */
    static final int MAILBOX_CONCURRENCY = 4;

    private static final MediaType JSON = MediaType.get("application/json");
    /**
     * The RFC 3986 unreserved characters, the only ones encode leaves unescaped.
     */
    private static final String UNRESERVED =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";

    /**
     * Kept without a trailing slash, so relative paths passed in are expected to start with "/".
     */
    final String baseUrl;
    /**
     * Scheme, host and non-default port, used as the prefix an absolute link or upload URL must
     * match.
     */
    private final String origin;
    private final TokenSource tokens;
    private final OkHttpClient http;
    /**
     * Same connection pool and settings as http, but OkHttp will not silently resend a request
     * after a connection failure.
     */
    private final OkHttpClient strictHttp;
    private final String tag;

    /**
     * Calls currently executing, so cancel() from another thread can abort them.
     */
    private final Set<Call> active = ConcurrentHashMap.newKeySet();
    // Requests in flight share one budget of permits; a batch takes one per step.
    private final Semaphore slots = new Semaphore(MAILBOX_CONCURRENCY, true);
    /**
     * Volatile so a cancel() on one thread is seen by request loops running on others.
     */
    private volatile boolean cancelled;
    /**
     * Running total of request permits, used only for the periodic log marker.
     */
    private final AtomicLong counted = new AtomicLong();

    /** Shared by every instance of the process. */
    private static volatile OkHttpClient sharedHttp;

    /** Performs the waits between retries. */
    interface Sleeper { void sleep(long ms) throws InterruptedException; }
    /**
     * Package-visible and replaceable; every retry and batch wait goes through it via sleep().
     */
    Sleeper sleeper = ms -> Thread.sleep(ms);

    public interface TokenSource {
        /** The current token, or null if not signed in. */
        String accessToken();
        /** Tries to get a fresh token. Returns it, or null when that fails. */
        String refreshAccessToken();
    }

    /**
     * The raw outcome of one HTTP exchange; non-2xx statuses are returned here, not thrown, unless
     * the caller runs it through check.
     */
    public static final class GraphResponse {
        public final int status;
        public final byte[] body;
        public final Headers headers;

        GraphResponse(int status, byte[] body, Headers headers) {
            this.status = status;
            // A null body becomes an empty array, so json() on it yields an empty object instead
            // of failing.
            this.body = body != null ? body : new byte[0];
            this.headers = headers;
        }

        public boolean isSuccess() { return status >= 200 && status < 300; }

        /**
         * Any body that is not a JSON object, including an empty one, yields an empty JsonObject.
         */
        public JsonObject json() { return parseObject(new String(body, StandardCharsets.UTF_8)); }
    }

    /**
     * One request inside a $batch; url is relative to the batch endpoint and id must be unique
     * within a chunk.
     */
    public static final class Step {
        final String id;
        final String method;
        final String url;
        final JsonElement body;

        public Step(String id, String method, String url, JsonElement body) {
            this.id = id;
            this.method = method;
            this.url = url;
            this.body = body;
        }

        public static Step get(String id, String url) { return new Step(id, "GET", url, null); }
    }

    /** One sub-response of a batch, decoded without failing the whole batch. */
    public static final class StepResult {
        public final int status;
        public final JsonElement body;
        final JsonObject headers;

        StepResult(int status, JsonElement body, JsonObject headers) {
            this.status = status;
            this.body = body;
            this.headers = headers != null ? headers : new JsonObject();
        }

        public boolean isSuccess() { return status >= 200 && status < 300; }

        /**
         * A missing, null or non-object body gives an empty object, so callers can probe fields
         * without null checks.
         */
        public JsonObject json() {
            return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }

        /**
         * Decodes a base64 string body; a string that is not base64 is
         * returned as its UTF-8 bytes.
         */
        public byte[] bytes() {
            // Null when there is no body or it is an object or array.
            if (body == null || !body.isJsonPrimitive()) return null;
            String text = body.getAsString();
            try {
                // The URL-safe alphabet is accepted as well.
                return Base64.getMimeDecoder().decode(text.replace('-', '+').replace('_', '/'));
            } catch (IllegalArgumentException notBase64) {
                return text.getBytes(StandardCharsets.UTF_8);
            }
        }

        /**
         * Batch sub-response header names can arrive in any case, so the lookup ignores case and
         * returns the first primitive match, or null.
         */
        String header(String name) {
            for (Map.Entry<String, JsonElement> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && e.getValue().isJsonPrimitive()) {
                    return e.getValue().getAsString();
                }
            }
            return null;
        }

        /**
         * Builds the same exception text as check, from this step's status and body.
         */
        CCGraphException error(String operation) { return errorFor(status, body, operation); }
    }

    public CCGraphClient(String baseUrl, TokenSource tokens, String tag) {
        this(baseUrl, tokens, tag, defaultHttp());
    }

    CCGraphClient(String baseUrl, TokenSource tokens, String tag, OkHttpClient httpClient) {
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        this.baseUrl = baseUrl;
        // Scheme, host and a non-default port, ending in a slash.
        HttpUrl parsed = HttpUrl.get(baseUrl);
        this.origin = parsed.scheme() + "://" + parsed.host()
                + (parsed.port() == HttpUrl.defaultPort(parsed.scheme()) ? ""
                : ":" + parsed.port()) + "/";
        this.tokens = tokens;
        this.http = httpClient;
        this.strictHttp = httpClient.newBuilder().retryOnConnectionFailure(false).build();
        this.tag = tag;
    }

    public GraphResponse send(String method, String path, JsonElement json)
            throws CCGraphException {
        // A JSON body is serialized as UTF-8 and sent with a content type; a null json sends no
        // body.
        byte[] body = json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
        return execute(method, path, body, body == null ? null : "application/json",
                DEFAULT_ATTEMPTS, null, 1);
    }

    public GraphResponse get(String pathOrUrl) throws CCGraphException {
        // GET with default attempts and no extra headers; the result may be a non-2xx response.
        return execute("GET", pathOrUrl, null, null, DEFAULT_ATTEMPTS, null);
    }

    public GraphResponse execute(String method, String pathOrUrl, byte[] body,
                                 String contentType, int maxAttempts,
                                 Map<String, String> extraHeaders) throws CCGraphException {
        return execute(method, pathOrUrl, body, contentType, maxAttempts, extraHeaders, 1);
    }

    private GraphResponse execute(String method, String pathOrUrl, byte[] body,
                                  String contentType, int maxAttempts,
                                  Map<String, String> extraHeaders, int cost)
            throws CCGraphException {
        // Resolved once, before the loop, so a foreign absolute URL fails with ForeignUrl before
        // any token is fetched.
        String url = url(pathOrUrl);
        // Decides both which client sends the call and whether a 5xx or a network failure may be
        // retried.
        boolean idempotent = isIdempotent(method, url);
        boolean reauthed = false;

        for (int attempt = 0; ; attempt++) {
            // Checked before each attempt, so a cancel during a retry wait stops the loop here.
            if (cancelled) throw CCGraphException.cancelled();

            // The token is read afresh on each attempt, so a refresh done after a 401 is picked up
            // by the retry.
            String token = tokens.accessToken();
            if (token == null) token = tokens.refreshAccessToken();
            // Reported as a 401-status CCGraphException with the NoAccessToken code, without any
            // network call.
            if (token == null) {
                throw new CCGraphException(401, "NoAccessToken", "No access token for Graph");
            }

            Request.Builder request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + token);
            // Extra headers are set after Authorization, so one of them named Authorization
            // replaces the bearer token.
            if (extraHeaders != null) {
                for (Map.Entry<String, String> h : extraHeaders.entrySet()) {
                    request.header(h.getKey(), h.getValue());
                }
            }
            RequestBody requestBody;
            if (body != null) {
                requestBody = RequestBody.create(body,
                        MediaType.get(contentType != null ? contentType : "application/json"));
            } else if (method.equals("GET") || method.equals("DELETE")) {
                requestBody = null;
            } else {
                requestBody = RequestBody.create(new byte[0], JSON);
            }
            request.method(method, requestBody);

            // Non-idempotent requests go through the client that does not
            // retry on connection failure.
            Call call = (idempotent ? http : strictHttp).newCall(request.build());
            // Counted before the permit is taken, so every attempt, retries included, adds to the
            // total.
            count(cost);
            IOException failure = null;
            int status = 0;
            Headers headers = null;
            byte[] respBody = null;
            // Blocks while other requests hold all permits; a batch holds one permit per step it
            // carries.
            acquire(cost);
            active.add(call);
            // The body is read to bytes inside try-with-resources, so the connection is released
            // before any retry wait.
            try (Response response = FirebasePerfOkHttpClient.execute(call)) {
                status = response.code();
                headers = response.headers();
                ResponseBody b = response.body();
                respBody = b != null ? b.bytes() : new byte[0];
            } catch (IOException e) {
                failure = e;
            } finally {
                // Released in finally so a failed or cancelled call never leaks permits.
                active.remove(call);
                slots.release(cost);
            }

            // A cancelled call surfaces as an IOException; it is reported as cancellation, not as
            // a network failure.
            if (cancelled && failure != null) throw CCGraphException.cancelled();
            // On the last attempt, or after cancellation, more is false and delay is -1, so the
            // response is returned or the failure thrown.
            boolean more = attempt + 1 < maxAttempts && !cancelled;
            long delay = more ? retryDelayMs(status, headers != null
                    ? headers.get("Retry-After") : null, failure, idempotent, attempt) : -1;
            // A 401 earns one token refresh and one retry, then stands.
            if (status == 401 && delay >= 0) {
                // A second 401 is returned to the caller as a response instead of looping on
                // refreshes.
                if (reauthed) {
                    delay = -1;
                } else {
                    CCLog.d(tag, method + " " + logPath(pathOrUrl) + " answered 401, refreshing the token");
                    tokens.refreshAccessToken();
                    reauthed = true;
                }
            }
            // A response of any status that is not retried is returned as it is; only a network
            // failure is thrown, flagged with whether it provably never left the device.
            if (delay < 0) {
                if (failure != null) {
                    throw new CCGraphException(method + " " + logPath(pathOrUrl) + " failed",
                            failure, isUnsent(failure));
                }
                return new GraphResponse(status, respBody, headers);
            }
            // For example "GET /me 429 TooManyRequests Retry-After 5, retrying in 5000 ms"; the
            // query is stripped by logPath.
            CCLog.d(tag, method + " " + logPath(pathOrUrl) + " "
                    + (failure != null ? failure.getClass().getSimpleName() : status + throttleReason(respBody, headers))
                    + ", retrying in " + delay + " ms");
            sleep(delay);
        }
    }

    public GraphResponse upload(String uploadUrl, byte[] buffer, int start, int end)
            throws CCGraphException {
        String requestUrl;
        // An absolute https URL is accepted whatever its host; a plain-http URL is accepted only
        // when it starts with the origin.
        if (uploadUrl.startsWith("https://") || uploadUrl.startsWith(origin)) {
            requestUrl = uploadUrl;
        } else {
            throw new CCGraphException(0, "ForeignUrl", "Refusing a non-HTTPS upload URL");
        }

        // The slice is copied once and reused for every attempt; end is exclusive.
        byte[] body = Arrays.copyOfRange(buffer, start, end);
        for (int attempt = 0; ; attempt++) {
            if (cancelled) throw CCGraphException.cancelled();
            // buffer.length is sent as the total size, so buffer holds the whole content: start 0,
            // end 327680 and length 1000000 give "bytes 0-327679/1000000".
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .header("Content-Range",
                            "bytes " + start + "-" + (end - 1) + "/" + buffer.length)
                    // No Authorization header is sent to the upload URL.
                    .put(RequestBody.create(body, MediaType.get("application/octet-stream")))
                    .build();
            // Always the retrying client, since uploads are retried as idempotent.
            Call call = http.newCall(request);
            IOException failure = null;
            int status = 0;
            Headers headers = null;
            byte[] respBody = null;
            acquire(1);
            active.add(call);
            try (Response response = FirebasePerfOkHttpClient.execute(call)) {
                status = response.code();
                headers = response.headers();
                ResponseBody b = response.body();
                respBody = b != null ? b.bytes() : new byte[0];
            } catch (IOException e) {
                failure = e;
            } finally {
                active.remove(call);
                slots.release(1);
            }
            // Unlike execute, any cancellation after the call throws, even when a response came
            // back.
            if (cancelled) throw CCGraphException.cancelled();
            // A 401 is never retried here, since upload sends no token to refresh.
            boolean more = attempt + 1 < DEFAULT_ATTEMPTS && status != 401;
            long delay = more ? retryDelayMs(status, headers != null
                    ? headers.get("Retry-After") : null, failure, true, attempt) : -1;
            if (delay < 0) {
                if (failure != null) {
                    throw new CCGraphException("Upload failed", failure, isUnsent(failure));
                }
                return new GraphResponse(status, respBody, headers);
            }
            sleep(delay);
        }
    }

    public List<JsonObject> getAll(String path, int limit, String queryName)
            throws CCGraphException {
        // Collects objects from the "value" arrays of successive pages; non-object entries are
        // skipped.
        List<JsonObject> items = new ArrayList<>();
        String next = path;
        int emptyPages = 0;
        // Stops at limit or when a page has no next link; a limit of 0 or less returns an empty
        // list without a request.
        while (next != null && items.size() < limit) {
            JsonObject page = getJson(next, queryName);
            JsonArray value = page.has("value") && page.get("value").isJsonArray()
                    ? page.getAsJsonArray("value") : new JsonArray();
            for (JsonElement item : value) {
                if (!item.isJsonObject()) continue;
                items.add(item.getAsJsonObject());
                if (items.size() >= limit) break;
            }
            // The empty-page count passed includes this page: with 11 empty pages in a row and a
            // next link still present, nextLink receives 11 and throws.
            next = nextLink(page, value.size() == 0 ? emptyPages + 1 : 0, queryName);
            emptyPages = value.size() == 0 ? emptyPages + 1 : 0;
        }
        return items;
    }

    /** The next page link; too many empty pages in a row end the paging with an error. */
    static String nextLink(JsonObject page, int emptyPages, String queryName)
            throws CCGraphException {
        // Without a next link, paging ends normally however many pages were empty.
        String next = string(page, "@odata.nextLink");
        if (next != null && emptyPages > MAX_EMPTY_PAGES) {
            throw new CCGraphException(0, "EmptyPages",
                    queryName + ": " + emptyPages + " empty pages in a row");
        }
        return next;
    }

    public JsonObject getJson(String path, String operation) throws CCGraphException {
        // Throws for a non-2xx status; a 2xx body that is not a JSON object yields an empty
        // object.
        return check(get(path), operation).json();
    }

    /**
     * Sends the steps as $batch requests, retrying throttled steps. Results are
     * keyed by step id.
     */
    public Map<String, StepResult> batch(List<Step> steps) throws CCGraphException {
        // Insertion-ordered by when each step was settled, which may differ from the input order
        // once steps are retried.
        Map<String, StepResult> decoded = new LinkedHashMap<>();
        // Keyed by the id as given, counting sends across all rounds.
        Map<String, Integer> stepAttempts = new HashMap<>();
        Deque<Step> pending = new ArrayDeque<>(steps);

        while (!pending.isEmpty()) {
            List<Step> chunk = new ArrayList<>();
            List<Step> deferred = new ArrayList<>();
            Set<String> inChunk = new HashSet<>();
            // A chunk takes one permit per step, so it stays within the permits.
            while (!pending.isEmpty() && chunk.size() < MAILBOX_CONCURRENCY) {
                // Each round drains pending from the front, so retried and deferred steps run
                // after the steps still waiting.
                Step step = pending.poll();
                // Sub-responses are matched to requests by id, so a step whose
                // id is already in this chunk waits for a later one.
                if (!inChunk.add(step.id.toLowerCase())) {
                    deferred.add(step);
                } else {
                    chunk.add(step);
                }
            }
            // Deferred steps go back to the end of the queue for a later round.
            pending.addAll(deferred);
            JsonArray requests = new JsonArray();
            for (Step step : chunk) {
                JsonObject request = new JsonObject();
                request.addProperty("id", step.id);
                request.addProperty("method", step.method);
                request.addProperty("url", step.url);
                // Graph requires a Content-Type header on any batch step that carries a body.
                if (step.body != null) {
                    JsonObject headers = new JsonObject();
                    headers.addProperty("Content-Type", "application/json");
                    request.add("headers", headers);
                    request.add("body", step.body);
                }
                requests.add(request);
            }
            JsonObject message = new JsonObject();
            message.add("requests", requests);

            // One permit per request in the batch.
            JsonObject responseJson = check(execute("POST", "/$batch",
                    message.toString().getBytes(StandardCharsets.UTF_8),
                    "application/json", DEFAULT_ATTEMPTS, null, chunk.size()), "Batch").json();

            // Ids are matched case-insensitively, as they were when the chunk was built.
            Map<String, JsonObject> byId = new HashMap<>();
            JsonArray responses =
                    responseJson.has("responses") && responseJson.get("responses").isJsonArray()
                            ? responseJson.getAsJsonArray("responses") : new JsonArray();
            for (JsonElement response : responses) {
                if (!response.isJsonObject()) continue;
                String id = string(response.getAsJsonObject(), "id");
                if (id != null) byId.put(id.toLowerCase(), response.getAsJsonObject());
            }

            int rethrottled = 0;
            long wait = 0;
            String diagnostic = null;
            for (Step step : chunk) {
                JsonObject raw = byId.get(step.id.toLowerCase());
                // A step with no matching sub-response gets status 0, which is retried when the
                // step is idempotent.
                StepResult result = raw != null ? new StepResult(
                        raw.has("status") ? raw.get("status").getAsInt() : 0,
                        raw.get("body"),
                        raw.has("headers") && raw.get("headers").isJsonObject()
                                ? raw.getAsJsonObject("headers") : null)
                        : new StepResult(0, null, null);
                // attempts counts this send, so the retry delay is computed with attempt index
                // attempts - 1, starting from a 1-second backoff.
                int attempts = stepAttempts.merge(step.id, 1, Integer::sum);
                // After the fifth send, delay is -1 and the result is kept whatever its status.
                long delay = attempts < MAX_STEP_ATTEMPTS ? stepRetryDelayMs(result.status,
                        result.header("Retry-After"), isIdempotent(step.method, step.url),
                        attempts - 1) : -1;
                if (delay >= 0) {
                    pending.add(step);
                    // The round waits once, for the longest delay any step asked for.
                    wait = Math.max(wait, delay);
                    rethrottled++;
                    // Only the first throttled step of the round is described in the log, e.g.
                    // "429 TooManyRequests Retry-After 10".
                    if (diagnostic == null) {
                        diagnostic = result.status + " "
                                + string(result.body != null && result.body.isJsonObject()
                                && result.json().has("error") && result.json().get("error").isJsonObject()
                                ? result.json().getAsJsonObject("error") : null, "code") + " Retry-After "
                        + result.header("Retry-After");
                    }
                } else {
                    // Settled results include failures; callers inspect status or call error().
                    decoded.put(step.id, result);
                }
            }
            if (rethrottled > 0) {
                CCLog.d(tag, "Batch: retrying " + rethrottled + " of " + chunk.size()
                        + " steps in " + wait + " ms (" + diagnostic + ")");
            }
            // No wait after the final round, and a round with only deferred steps waits 0.
            if (!pending.isEmpty()) sleep(wait);
        }

        // Failed steps are returned, not thrown.
        return decoded;
    }

    /**
     * The flag is set first, so attempts starting after this point throw before sending; aborted
     * calls surface as IOException in their loops.
     */
    public void cancel() {
        cancelled = true;
        for (Call call : active) call.cancel();
        active.clear();
    }

    public boolean isCancelled() { return cancelled; }

    /**
     * Relative paths are appended to baseUrl unchecked; absolute URLs must share the origin,
     * including scheme and port.
     */
    String url(String pathOrUrl) throws CCGraphException {
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            if (!pathOrUrl.startsWith(origin)) {
                throw new CCGraphException(0, "ForeignUrl", "Refusing to follow a link to another host");
            }
            return pathOrUrl;
        }
        return baseUrl + pathOrUrl;
    }

    // ---- OData ----------------------------------------------------------

    /**
     * Unreserved characters pass through, everything else is %-escaped from the
     * UTF-8 bytes.
     */
    public static String encode(String value) {
        // Works per UTF-8 byte: "a b" gives "a%20b" and "é" (bytes C3 A9) gives "%C3%A9".
        StringBuilder out = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking makes bytes 0x80 and above map to chars outside UNRESERVED, so they are
            // always escaped.
            char c = (char) (b & 0xFF);
            if (UNRESERVED.indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append('%')
                        .append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
            }
        }
        return out.toString();
    }

    /** The value of an OData $filter string literal: duplicated quotes, no more. */
    public static String literal(String value) {
        // For example O'Brien becomes 'O''Brien'; the result still needs encode before it goes
        // into a URL.
        return "'" + value.replace("'", "''") + "'";
    }

    // ---- Responses, errors ---------------------------------------------

    public static GraphResponse check(GraphResponse response, String operation)
            throws CCGraphException {
        // The body is parsed for Graph's error object only on failure; success returns the same
        // response.
        if (!response.isSuccess()) {
            throw errorFor(response.status, response.json(), operation);
        }
        return response;
    }

    /**
     * For status 404, operation "Batch", code C and message M the text is "[404] Batch (C): M";
     * missing parts are dropped.
     */
    static CCGraphException errorFor(int status, JsonElement json, String operation) {
        String code = null;
        String message = null;
        if (json != null && json.isJsonObject() && json.getAsJsonObject().has("error")) {
            JsonElement error = json.getAsJsonObject().get("error");
            if (error.isJsonObject()) {
                code = string(error.getAsJsonObject(), "code");
                message = string(error.getAsJsonObject(), "message");
            }
        }
        String text = "[" + status + "] " + operation
                + (code != null ? " (" + code + ")" : "")
                + (message != null ? ": " + message : "");
        return new CCGraphException(status, code, text);
    }

    /**
     * Parse errors and non-object JSON both end in an empty object, never an exception.
     */
    static JsonObject parseObject(String text) {
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed != null && parsed.isJsonObject()) return parsed.getAsJsonObject();
        } catch (Exception e) {
            // not JSON
        }
        return new JsonObject();
    }

    /**
     * Null for a null object, a missing field, or a field that is an object, array or JSON null.
     */
    static String string(JsonObject json, String name) {
        if (json == null) return null;
        JsonElement e = json.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    // ---- Decisions ------------------------------------------------------

    /** A POST counts as idempotent only for $batch and permanentDelete. */
    static boolean isIdempotent(String method, String url) {
        // Every non-POST method, PATCH included, is treated as safe to repeat.
        if (!method.equals("POST")) return true;
        int query = url.indexOf('?');
        // The query is cut first so "/$batch?x=1" still matches.
        String path = query >= 0 ? url.substring(0, query) : url;
        return path.endsWith("/$batch") || path.endsWith("/permanentDelete");
    }

    /**
     * The wait before the next attempt, or -1 when the call is not retried.
     * 429 and 503 honour Retry-After, capped at MAX_DELAY_MS.
     */
    static long retryDelayMs(int status, String retryAfter, IOException failure,
                             boolean idempotent, int attempt) {
        // Doubles per attempt and is capped at 30 s: attempt 0 gives 1000 ms, 3 gives 8000 ms, 5
        // and later give 30000 ms.
        long backoff = Math.min(1L << Math.min(attempt, 5), 30) * 1000;
        if (status == 429 || status == 503) {
            // Retry-After 120 on attempt 0 gives max(120000, 1000) capped to 60000 ms; a missing
            // header falls back to the backoff.
            long hinted = retryAfterMs(retryAfter);
            return Math.min(Math.max(hinted, backoff), MAX_DELAY_MS);
        }
        // An answered 401 is retried at once, so that the token refresh lands.
        if (status == 401) return 0;
        // Other 5xx statuses are retried only for idempotent calls, since the request may already
        // have taken effect.
        if (status >= 500) return idempotent ? backoff : -1;
        // Any other received status, including 2xx and 4xx, is final.
        if (status > 0) return -1;
        if (failure == null) return -1;
        // A network failure on a non-idempotent call is retried only when the request never
        // reached the server.
        if (idempotent || isUnsent(failure)) return backoff;
        return -1;
    }

    /**
     * The wait before a batch step is sent again, or -1 when it is not: 429 and
     * 503 honour Retry-After, a missing or 5xx status backs off if idempotent.
     */
    static long stepRetryDelayMs(int status, String retryAfter, boolean idempotent, int attempt) {
        // Same backoff curve as retryDelayMs.
        long backoff = Math.min(1L << Math.min(attempt, 5), 30) * 1000;
        if (status == 429 || status == 503) {
            return Math.min(Math.max(retryAfterMs(retryAfter), backoff), MAX_DELAY_MS);
        }
        // Status 0 means the sub-response was missing; a 401 or other 4xx step is never resent.
        if (status == 0 || status >= 500) return idempotent ? backoff : -1;
        return -1;
    }

    /** Did the request provably never reach the server? Only then is retrying safe. */
    static boolean isUnsent(IOException e) {
        // All of these fail before any request bytes are delivered; a timeout or reset does not
        // qualify.
        return e instanceof UnknownHostException
                || e instanceof ConnectException
                || e instanceof NoRouteToHostException
                || e instanceof PortUnreachableException
                || e instanceof SSLHandshakeException;
    }

    static long retryAfterMs(String retryAfter) {
        if (retryAfter == null) return 0;
        try {
            // Only delta-seconds is understood: "1.5" gives 1500 ms, while an HTTP-date or text
            // gives 0, so the backoff wins.
            double seconds = Double.parseDouble(retryAfter.trim());
            // Negative values are clamped to 0.
            return Math.max(0, (long) (seconds * 1000));
        } catch (NumberFormatException notNumeric) {
            return 0;
        }
    }

    /**
     * Builds a log suffix such as " TooManyRequests Retry-After 5", or an empty string when
     * neither part is present.
     */
    static String throttleReason(byte[] body, Headers headers) {
        String code = null;
        try {
            JsonObject json = parseObject(body != null
                    ? new String(body, StandardCharsets.UTF_8) : "");
            if (json.has("error") && json.get("error").isJsonObject()) {
                code = string(json.getAsJsonObject("error"), "code");
            }
        } catch (Exception ignored) { }
        String retryAfter = headers != null ? headers.get("Retry-After") : null;
        return (code != null ? " " + code : "")
                + (retryAfter != null ? " Retry-After " + retryAfter : "");
    }

    /** The path without its query, so filter values stay out of the log; cut at 120 characters. */
    static String logPath(String path) {
        // For example "/users?$filter=x" logs as "/users"; longer paths are cut to 120 characters
        // plus "...".
        int query = path.indexOf('?');
        String short_ = query >= 0 ? path.substring(0, query) : path;
        return short_.length() > 120 ? short_.substring(0, 120) + "..." : short_;
    }

    /**
     * Double-checked lazy creation: the volatile field plus the second read inside the lock means
     * one client is built per process.
     */
    private static OkHttpClient defaultHttp() {
        OkHttpClient shared = sharedHttp;
        if (shared == null) {
            synchronized (CCGraphClient.class) {
                shared = sharedHttp;
                if (shared == null) {
                    // callTimeout bounds a whole call, body transfer included, while the other
                    // timeouts bound each connect, read or write step.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(20, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .callTimeout(30, TimeUnit.MINUTES)
                            .cache(null);

                    // Use the composite trust manager when one is available.
                    SSLSocketFactory socketFactory = null;
                    // When no trust manager or socket factory is available, OkHttp keeps the
                    // platform default TLS setup.
                    X509TrustManager customTm = CCTrustManager.getCompositeTrustManager();
                    if (customTm != null) {
                        socketFactory = CCTrustManager.socketFactoryForTrustManager(customTm);
                    }
                    if (socketFactory != null) {
                        builder.sslSocketFactory(socketFactory, customTm);
                    }

                    shared = builder.build();
                    sharedHttp = shared;
                }
            }
        }
        return shared;
    }

    /**
     * An interrupt while waiting for permits restores the interrupt flag and reports cancellation,
     * and no permit is held afterwards.
     */
    private void acquire(int permits) throws CCGraphException {
        try {
            slots.acquire(permits);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw CCGraphException.cancelled();
        }
    }

    /** Logs a marker every 500 requests. */
    private void count(int permits) {
        // Logs when the total crosses a multiple of 500: at 499 with 4 more permits, 503/500 = 1
        // exceeds 499/500 = 0, so it logs.
        long after = counted.addAndGet(permits);
        long before = after - permits;
        if (after / 500 > before / 500) {
            CCLog.d(tag, after + " Graph requests since start");
        }
    }

    /**
     * Zero or negative waits return at once; an interrupt is turned into cancellation like in
     * acquire.
     */
    private void sleep(long ms) throws CCGraphException {
        if (ms <= 0) return;
        try {
            sleeper.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw CCGraphException.cancelled();
        }
    }
}
