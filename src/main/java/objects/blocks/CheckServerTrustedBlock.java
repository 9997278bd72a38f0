/*
 * Callback taking an X509Certificate array and an auth type string; it can throw
 * CertificateException.
 */
package objects.blocks;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface CheckServerTrustedBlock {

    void call(X509Certificate[] certificate, String authType) throws CertificateException;
}
