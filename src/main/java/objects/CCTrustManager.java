/*
 * Supplies X509 trust managers and TLS socket factories. Each instance passes every
 * X509TrustManager call to a block supplied by the caller. The static methods build the JDK
 * default trust manager and, on Windows only, one backed by the Windows ROOT store. They merge the
 * two into a composite that accepts a chain if either one accepts it, and cache the result in
 * volatile fields that are filled under the class lock. getWindowsSSLSocketFactory wraps that
 * cached trust manager in a TLS context once and then reuses the factory.
 */
package objects;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import objects.blocks.CheckClientTrustedBlock;
import objects.blocks.CheckServerTrustedBlock;
import objects.blocks.GetAcceptedIssuersBlock;

public class CCTrustManager implements X509TrustManager {

    GetAcceptedIssuersBlock getAcceptedIssuersBlock;
    CheckServerTrustedBlock serverTrustedBlock;
    CheckClientTrustedBlock clientTrustedBlock;

    /**
     * Set by getCompositeTrustManager; it stays null, and is rebuilt on the next call, when
     * neither the default nor the Windows manager could be built.
     */
    private static volatile X509TrustManager cachedCompositeTrustManager;
    private static volatile SSLSocketFactory cachedWindowsSSLSocketFactory;
    /**
     * Marks the factory as computed even when it is null, so a failed build is not retried; it is
     * written after the factory field, so a reader who sees true also sees the factory.
     */
    private static volatile boolean windowsFactoryInitialized;

    /**
     * Each block is stored as given and called by the matching override; a null block makes that
     * method throw NullPointerException when it is called.
     */
    public CCTrustManager(GetAcceptedIssuersBlock getAcceptedIssuersBlock,
                          CheckServerTrustedBlock serverTrustedBlock,
                          CheckClientTrustedBlock clientTrustedBlock) {
        this.getAcceptedIssuersBlock = getAcceptedIssuersBlock;
        this.serverTrustedBlock = serverTrustedBlock;
        this.clientTrustedBlock = clientTrustedBlock;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        clientTrustedBlock.call(certs, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        serverTrustedBlock.call(certs, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return getAcceptedIssuersBlock.call();
    }

    public static X509TrustManager getDefaultTrustManager() {
        try {
            // Initializing with a null KeyStore yields the JDK default trust store.
            String alg = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(alg);
            tmFactory.init((KeyStore) null);
            // Returns the first X509TrustManager the factory yields; returns null if there is none
            // or if any step throws, after printing the stack trace.
            for (TrustManager tm : tmFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static SSLSocketFactory socketFactoryForTrustManager(X509TrustManager trustManager) {
        // A null input gives a null factory, so a failed trust manager lookup passes through as
        // null instead of throwing.
        if (trustManager == null) {
            return null;
        }
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom leave those at the context defaults; only
            // the given trust manager decides which peer certificates are accepted.
            ctx.init(null, new TrustManager[]{trustManager}, null);
            return ctx.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isWindows() {
        // Matches any os.name that contains win after lowercasing, e.g. Windows 10 becomes windows
        // 10 and matches; a missing property falls back to the default and gives false.
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("win");
    }

    /**
     * Returns an {@link SSLSocketFactory} for TLSv1.2 connections using the default key and trust managers.
     * Returns null when the TLSv1.2 context cannot be created.
     */
    public static SSLSocketFactory getSSLSocketFactoryTLSv1_2() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(null, null, null);
            return ctx.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an X509TrustManager backed by the Windows ROOT trust store.
     */
    private static X509TrustManager getWindowsRootTrustManager() {
        try {
            KeyStore windowsStore = KeyStore.getInstance("Windows-ROOT");
            // Loading with a null stream and null password reads the certificates from the
            // operating system store rather than from a file.
            windowsStore.load(null, null);

            String alg = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(alg);
            tmFactory.init(windowsStore);

            for (TrustManager tm : tmFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an SSLSocketFactory that chains JDK default roots with Windows ROOT store roots on Windows.
     * On non-Windows systems returns null.
     */
    public static SSLSocketFactory getWindowsSSLSocketFactory() {
        // On other systems this returns before the cache is touched, so windowsFactoryInitialized
        // is set only on Windows.
        if (!isWindows()) {
            return null;
        }
        // Double-checked locking: the read outside the lock serves calls after the first, and the
        // second check inside the lock stops two threads from both building the factory.
        if (windowsFactoryInitialized) {
            return cachedWindowsSSLSocketFactory;
        }
        synchronized (CCTrustManager.class) {
            if (windowsFactoryInitialized) {
                return cachedWindowsSSLSocketFactory;
            }
            // Uses the composite cache, so this factory and getCompositeTrustManager share one
            // trust manager instance; a null manager leaves the factory null.
            X509TrustManager tm = getCompositeTrustManager();
            cachedWindowsSSLSocketFactory = socketFactoryForTrustManager(tm);
            windowsFactoryInitialized = true;
            return cachedWindowsSSLSocketFactory;
        }
    }

    /**
     * Returns a composite X509TrustManager that tries JDK default roots first,
     * then falls back to Windows ROOT store roots if not trusted by default.
     */
    public static X509TrustManager getCompositeTrustManager() {
        if (cachedCompositeTrustManager != null) {
            return cachedCompositeTrustManager;
        }
        synchronized (CCTrustManager.class) {
            if (cachedCompositeTrustManager != null) {
                return cachedCompositeTrustManager;
            }
            X509TrustManager defaultTm = getDefaultTrustManager();
            // The Windows store is read only on Windows; elsewhere windowsTm is null and the
            // default manager, possibly null, is cached on its own.
            X509TrustManager windowsTm = isWindows() ? getWindowsRootTrustManager() : null;

            if (windowsTm == null) {
                cachedCompositeTrustManager = defaultTm;
                return defaultTm;
            }
            // When only the Windows manager could be built, it is used on its own without the
            // composite wrapper.
            if (defaultTm == null) {
                cachedCompositeTrustManager = windowsTm;
                return windowsTm;
            }
            CompositeX509TrustManager composite = new CompositeX509TrustManager(defaultTm, windowsTm);
            cachedCompositeTrustManager = composite;
            return composite;
        }
    }

    /**
     * Tries each delegate in list order and accepts on the first one that does not throw;
     * getCompositeTrustManager passes the default manager first and the Windows one second.
     */
    private static class CompositeX509TrustManager implements X509TrustManager {
        private final List<X509TrustManager> delegates = new ArrayList<>();

        /**
         * Null arguments are dropped, so the list is empty if every argument is null.
         */
        CompositeX509TrustManager(X509TrustManager... trustManagers) {
            for (X509TrustManager tm : trustManagers) {
                if (tm != null) {
                    delegates.add(tm);
                }
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Only the last CertificateException is kept, so if both default and Windows reject,
            // the Windows error is thrown; runtime exceptions are not caught and end the loop at
            // once.
            CertificateException last = null;
            for (X509TrustManager tm : delegates) {
                try {
                    tm.checkClientTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    last = e;
                }
            }
            if (last != null) {
                throw last;
            }
            throw new CertificateException("No trust manager available to verify client certificate");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Same order and error rule as checkClientTrusted: the first success returns,
            // otherwise the last delegate's exception is thrown, or a generic one when there are
            // no delegates.
            CertificateException last = null;
            for (X509TrustManager tm : delegates) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    last = e;
                }
            }
            if (last != null) {
                throw last;
            }
            throw new CertificateException("No trust manager available to verify server certificate");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // LinkedHashSet drops certificates that are equal across delegates and keeps
            // first-seen order, default issuers before Windows ones; null arrays are skipped.
            Set<X509Certificate> issuers = new LinkedHashSet<>();
            for (X509TrustManager tm : delegates) {
                X509Certificate[] accepted = tm.getAcceptedIssuers();
                if (accepted != null) {
                    for (X509Certificate ce : accepted) {
                        issuers.add(ce);
                    }
                }
            }
            return issuers.toArray(new X509Certificate[0]);
        }
    }
}
