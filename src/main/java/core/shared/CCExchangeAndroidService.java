/*
 * Supplies the Exchange Web Services client with its HTTP connection registry. Plain sockets serve
 * "http", and an EWS socket factory serves "https", with an SSL context whose trust manager wraps
 * the platform's default X509 trust manager. The inherited ignoreCertificates flag, set through
 * getService, decides whether server certificates are checked. Each server check records its
 * outcome in isCertificateValid.
 */
package core.shared;

import android.org.apache.http.config.Registry;
import android.org.apache.http.config.RegistryBuilder;
import android.org.apache.http.conn.socket.ConnectionSocketFactory;
import android.org.apache.http.conn.socket.PlainConnectionSocketFactory;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import microsoft.exchange.webservices.data.core.EwsSSLProtocolSocketFactory;

import objects.CCTrustManager;

import shared.impls.CCExchangeServiceImplementation;

public class CCExchangeAndroidService extends CCExchangeServiceImplementation {
  @Override
  protected Registry<ConnectionSocketFactory> createConnectionSocketFactoryRegistry() {
    try {
      // Any GeneralSecurityException from context creation or init is rethrown unchecked, so
      // registry creation fails outright instead of returning a partial registry.
      SSLContext sslContext = SSLContext.getInstance("SSL");
      sslContext.init(null, new TrustManager[]{ getTrustManager() }, new SecureRandom());
      EwsSSLProtocolSocketFactory sslSocketFactory = new EwsSSLProtocolSocketFactory(
          sslContext, new CCHostnameVerifier(ignoreCertificates));

      return RegistryBuilder.<ConnectionSocketFactory>create()
          .register("http", new PlainConnectionSocketFactory())
          .register("https", sslSocketFactory)
          .build();
    } catch (GeneralSecurityException exception) {
      throw new RuntimeException("Could not initialize ConnectionSocketFactory instances for HttpClientConnectionManager", exception);
    }
  }

  public CCExchangeAndroidService(){
    super();
  }

  private CCExchangeAndroidService(boolean shouldIgnoreCertificates) {
    super();
    ignoreCertificates.set(shouldIgnoreCertificates);
  }

  @Override
  public CCExchangeServiceImplementation getService(boolean shouldIgnoreCertificates){
    // Returns a new service with the flag set, leaving this instance's flag unchanged.
    return new CCExchangeAndroidService(shouldIgnoreCertificates);
  }

  private X509TrustManager getTrustManager(){
    try{
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory load the platform's default trusted CA store.
      trustManagerFactory.init((KeyStore) null);
      // The default system implementation of the X509TrustManager. This is
      // used as a basis for checking every certificate
      X509TrustManager trustManager = null;
      // Only the first X509TrustManager is used; if there is none, finalTrustManager stays null.
      for (TrustManager manager : trustManagerFactory.getTrustManagers()){
        if (manager instanceof X509TrustManager){
          trustManager = (X509TrustManager)manager;
          break;
        }
      }
      final X509TrustManager finalTrustManager = trustManager;

      // Delegates to the system trust manager unless certificates are ignored,
      // and records whether the server certificate was valid.
      CCTrustManager exchangeTrustManager = new CCTrustManager(() -> {
        if (finalTrustManager != null){
          return finalTrustManager.getAcceptedIssuers();
        }

        // Without a system manager, no issuers are advertised.
        return new X509Certificate[0];
      }, (chain, st) -> {
        // When certificates are ignored, every chain is accepted unchecked. Otherwise the system
        // verdict stands, and a failure is rethrown after the certificate is marked invalid.
        if (ignoreCertificates.get()) {
          // Certificates ignored, accept.
          isCertificateValid = true;
        } else if (finalTrustManager != null){
          try {
            finalTrustManager.checkServerTrusted(chain, st);
            isCertificateValid = true;
          } catch (CertificateException ex){
            isCertificateValid = false;
            throw ex;
          }
        } else {
          // No system trust manager available, the certificate cannot be verified.
          isCertificateValid = false;
          throw new CertificateException("No system trust manager available");
        }
      },  (chain, st) ->{
        // Client checks are skipped when certificates are ignored or no system manager exists;
        // otherwise failures propagate.
        if (!ignoreCertificates.get() && finalTrustManager != null) {
          finalTrustManager.checkClientTrusted(chain, st);
        }
      });
      return exchangeTrustManager;
    } catch (Exception ex){
      ex.printStackTrace();
      return null;
    }
  }
}
