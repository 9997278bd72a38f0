/*
 * Keeps one websocket to a relay open while any key is registered, and runs a key's callback when
 * the relay sends that key. start registers a key and schedules a 30-second tick, and stop removes
 * it; both then call validate. validate opens, replaces or closes the socket based on the
 * registered keys, connectivity and connection age. While the socket is not connected, tick runs
 * each callback itself every two minutes as a poll. Keys the relay reports with no callback
 * registered are kept and delivered when start registers them. The instance lock guards the socket
 * and its flags, while opening and closing happen outside it.
 */
package objects;

import async.DelayedExecutor;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import managers.CanaryCoreUserDefaults;
import managers.preferences.CanaryCorePreferencesManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import shared.CCConnectivity;
import shared.CCLog;

/**
 * Watches for changes in the Graph mailbox through a websocket relay. Registered keys are
 * notified when the relay reports them, and polled while the relay is not connected.
 */
public final class CCGraphIdle {
    private static final String TAG = "[GraphIdle]";
    /**
     * Seconds between checks.
     */
    private static final long CHECK_SECONDS = 30;
    /**
     * How long a connection is kept before it is replaced by a fresh one.
     */
    private static final long RECONNECT_AFTER_MS = 500_000L;
    /**
     * Close code used when the connection is closed from this side.
     */
    private static final int CLOSE_CODE = 4000;
    /**
     * How often each key is polled while the relay is not connected.
     */
    private static final long POLL_WHILE_DISCONNECTED_MS = 120_000L;
    /**
     * How long the connection stays open after the last key was stopped.
     */
    private static final long KEEP_OPEN_AFTER_STOP_MS = 60_000L;
    /**
     * Preference key for the relay id on Windows.
     */
    private static final String RELAY_ID_KEY = "io.dallelin.graph.relay.id";
    /**
     * Default relay address; relayUri replaces it only with a loopback override.
     */
    static final String RELAY_URL = "wss://relay.example/";
    /**
     * System property that may point the relay at a local address.
     */
    static final String RELAY_URL_PROPERTY = "canary.graphIdleUrl";

    /**
     * Volatile so the unlocked first read in shared sees a fully built instance.
     */
    private static volatile CCGraphIdle instance;
    /**
     * Registered keys and their callbacks. A callback serves both for relay reports and for
     * disconnected polls.
     */
    private final Map<String, Runnable> callbacks = new ConcurrentHashMap<>();
    /**
     * When each key was last polled.
     */
    private final Map<String, Long> lastPolls = new ConcurrentHashMap<>();
    /**
     * Keys that were reported while nothing was registered for them.
     */
    private final Set<String> missed = ConcurrentHashMap.newKeySet();
    /**
     * Together with the three flags below, guarded by the instance lock.
     */
    private ScheduledFuture<?> timer;
    private Relay socket;
    private boolean connected;
    private boolean connecting;
    private long connectedAt;
    /**
     * Volatile because stop writes it without the lock and validate reads it the same way.
     */
    private volatile long lastStopAt;

    private CCGraphIdle() {
    }

    private void closed(Relay from, String reason) {
        synchronized (this) {
            // Events from a socket that was already replaced are ignored, so closing a stale
            // socket cannot clear the state of its successor.
            if (from != socket) return;
            socket = null;
            connected = false;
            connecting = false;
            connectedAt = 0;
        }

        CCLog.d(TAG, "Closed: " + reason);
    }

    /**
     * If the connectivity check throws, this counts as online, so the relay is still tried.
     */
    private static boolean isOnline() {
        try {
            return CCConnectivity.kConnectivity().isConnected();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Exceptions from a handler are logged and swallowed, so one failing handler cannot stop the
     * tick loop or the socket's message thread.
     */
    private void notify(String deltaToken, Runnable callback) {
        try {
            callback.run();
        } catch (Exception e) {
            CCLog.e(TAG, "Change handler for " + deltaToken + " threw", e);
        }
    }

    private void opened(Relay from) {
        synchronized (this) {
            if (from != socket) return;
            connecting = false;
            connected = true;
            connectedAt = System.currentTimeMillis();
        }

        CCLog.d(TAG, "Opened, registering");

        try {
            // The relay registration message is just the device id.
            from.send(relayDeviceId());
        } catch (Exception e) {
            CCLog.w(TAG, "Couldn't register: " + e);
        }
    }

    private void received(Relay from, String token) {
        if (token == null) return;

        String deltaToken = token.trim();
        Runnable callback = callbacks.get(deltaToken);

        CCLog.d(TAG, "Change reported" + (callback != null ? "" : ", kept until the account waits again"));

        if (callback != null) {
            notify(deltaToken, callback);
            return;
        }

        // Empty messages are dropped; other unknown keys wait in missed until start picks them up.
        if (!deltaToken.isEmpty()) missed.add(deltaToken);
    }

    /**
     * Off Windows, this is the stored device id preference. On Windows, a 32-character hex id is
     * made from a random UUID on first use and saved. The method is synchronized so two first
     * callers cannot create two different ids.
     */
    public static synchronized String relayDeviceId() {
        if (CanaryCorePreferencesManager.platformType != CCPlatformType.WINDOWS)
            return CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_DEVICE_ID);

        String value = CanaryCoreUserDefaults.kDefaults().getString(RELAY_ID_KEY);
        if (value == null || value.isEmpty()) {
            value = UUID.randomUUID().toString().replace("-", "");
            CanaryCoreUserDefaults.kDefaults().setString(RELAY_ID_KEY, value);
        }
        return value;
    }

    private static URI relayUri() {
        String override = System.getProperty(RELAY_URL_PROPERTY);
        // Only a local relay may replace the default one
        if (override != null && (override.startsWith("ws://127.0.0.1:") || override.startsWith("ws://localhost:"))) {
            return URI.create(override);
        }
        return URI.create(RELAY_URL);
    }

    public static CCGraphIdle shared() {
        // Double-checked locking — fast path avoids lock contention once initialized
        CCGraphIdle local = instance;
        if (local == null) {
            synchronized (CCGraphIdle.class) {
                local = instance;
                if (local == null) {
                    instance = local = new CCGraphIdle();
                }
            }
        }
        return local;
    }

    private void tick() {
        synchronized (this) {
            // The next tick is scheduled before validate and stops only when no keys and no socket
            // exist at that moment. A tick that closes the socket therefore schedules one more,
            // which then ends the chain.
            timer = callbacks.isEmpty() && socket == null ? null :
                    DelayedExecutor.getInstance().executeDelayed(this::tick, CHECK_SECONDS, TimeUnit.SECONDS);
        }

        validate();

        // While the relay is connected it reports changes itself, so no polling is done.
        if (isConnected()) return;

        long now = System.currentTimeMillis();
        for (Map.Entry<String, Runnable> entry : callbacks.entrySet()) {
            Long last = lastPolls.get(entry.getKey());

            // A key started at t=0 gets its first poll at the first tick at or after 120 seconds,
            // then at most once per 120 seconds.
            if (last == null || now - last >= POLL_WHILE_DISCONNECTED_MS) {
                lastPolls.put(entry.getKey(), now);
                notify(entry.getKey(), entry.getValue());
            }
        }
    }

    private void validate() {
        // With no keys, the socket is still wanted for 60 seconds after the last stop. For
        // example, stop at t=0 keeps it at t=30s and drops it at t=60s or later. lastStopAt starts
        // at 0, so with no keys and no stop yet it is unwanted. Being offline makes it unwanted
        // even with keys.
        boolean wanted = !(callbacks.isEmpty() && System.currentTimeMillis() - lastStopAt >= KEEP_OPEN_AFTER_STOP_MS) && isOnline();
        Relay stale = null;
        Relay fresh = null;

        synchronized (this) {
            // A socket connected for more than 500,000 ms (about 8.3 minutes) is replaced by a new
            // one.
            boolean expired = connected && System.currentTimeMillis() - connectedAt > RECONNECT_AFTER_MS;

            if (!wanted || expired) {
                stale = socket;

                if (stale != null) {
                    socket = null;
                    connected = false;
                    connecting = false;
                    connectedAt = 0;
                }
            } else if (!connected && !connecting) {
                // Marking connecting here stops a second call from opening another socket before
                // onOpen or onClose runs.
                connecting = true;
                fresh = new Relay(relayUri());
                socket = fresh;
            }
        }

        if (stale != null) {
            CCLog.d(TAG, "Disconnecting");
            stale.closeQuietly();

            // After a stale socket is dropped while one is still wanted, this opens a fresh one at
            // once. The nested call sees connected false, so it cannot expire again and recurses
            // only one level.
            if (wanted) validate();
        }

        if (fresh != null) {
            CCLog.d(TAG, "Connecting");
            // connect is called outside the lock because the socket's callbacks take the same
            // lock.
            fresh.connect();
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public void start(String deltaToken, Runnable callback) {
        callbacks.put(deltaToken, callback);
        // Marking the key as polled now delays its first disconnected poll by the full interval.
        lastPolls.put(deltaToken, System.currentTimeMillis());

        synchronized (this) {
            // Only one timer chain runs; if one already exists, tick keeps it going.
            if (timer == null) timer = DelayedExecutor.getInstance().executeDelayed(this::tick, CHECK_SECONDS, TimeUnit.SECONDS);
        }

        validate();

        // Delivers a change the relay reported before this key was registered.
        if (missed.remove(deltaToken)) notify(deltaToken, callback);
    }

    /**
     * The timer is not cancelled here; tick ends it once no keys and no socket remain.
     */
    public void stop(String deltaToken) {
        lastStopAt = System.currentTimeMillis();
        callbacks.remove(deltaToken);
        lastPolls.remove(deltaToken);
        validate();
    }

    private final class Relay extends WebSocketClient {
        Relay(URI uri) {
            super(uri);
            // 300 / 5 is a 60-second lost-connection timeout.
            setConnectionLostTimeout((int) (300 / 5));

            if ("wss".equals(uri.getScheme()))
                try {
                    // The Windows socket factory is preferred. Without it, a TLSv1.2 context with
                    // default key and trust managers is used. On failure the error is only logged
                    // and the client's default socket setup stays.
                    SSLSocketFactory factory = CCTrustManager.getWindowsSSLSocketFactory();

                    if (factory == null) {
                        SSLContext context = SSLContext.getInstance("TLSv1.2");
                        context.init(null, null, null);
                        factory = context.getSocketFactory();
                    }

                    setSocketFactory(factory);
                } catch (Exception e) {
                    CCLog.e(TAG, "TLS setup failed: " + e);
                }
        }

        void closeQuietly() {
            try {
                // Closes with the local close code 4000; any failure is only logged.
                close(CLOSE_CODE, "Client closed the connection");
            } catch (Exception e) {
                CCLog.d(TAG, "Close failed: " + e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            closed(this, code + " " + reason + (remote ? " (relay)" : ""));
        }

        @Override
        public void onError(Exception e) {
            CCLog.d(TAG, "Error: " + e);

            // An error on a socket that is still open leaves the state alone, and onClose resets
            // it later.
            if (!isOpen()) closed(this, "error " + e);
        }

        @Override
        public void onMessage(String message) {
            received(this, message);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            opened(this);
        }
    }
}
