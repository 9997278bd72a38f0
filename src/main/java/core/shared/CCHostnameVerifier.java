package core.shared;

import android.org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier that accepts any hostname while the given
 * ignore-certificates flag is set, and otherwise uses browser-compatible
 * hostname verification.
 */
class CCHostnameVerifier implements HostnameVerifier {
  private final AtomicBoolean ignoreCertificates;

  public CCHostnameVerifier(AtomicBoolean ignoreCertificates) {
    this.ignoreCertificates = ignoreCertificates;
  }

  @Override
  public boolean verify(String hostname, SSLSession session) {
    if (ignoreCertificates != null && ignoreCertificates.get()) return true;
    return BrowserCompatHostnameVerifier.INSTANCE.verify(hostname, session);
  }
}
