package shared.impls;

import java.util.concurrent.atomic.AtomicBoolean;

import microsoft.exchange.webservices.data.core.ExchangeService;

public abstract class CCExchangeServiceImplementation extends ExchangeService {
  /**
   * Starts false. It is atomic so other threads can toggle it; isCertificateValid is a plain field
   * that starts true.
   */
  public AtomicBoolean ignoreCertificates = new AtomicBoolean(false);
  public boolean isCertificateValid = true;

  /**
   * Passes in a parameter to ignore certs
   * @param shouldIgnoreCert if we should ignore certs regardless
   */
  public CCExchangeServiceImplementation getService(boolean shouldIgnoreCert){
    throw new RuntimeException("Stub!!");
  }
}
