/*
 * Holds the single login draft, loginObject, that onboarding screens fill in, and the listeners to
 * tell when it changes. Each reset method replaces loginObject with a new object, then seeds it
 * from one source: nothing, an enterprise config, an existing session, or a username and provider.
 * A flag on the draft records which source was used. Listeners are held through weak references,
 * so registering does not keep them alive. notifyListeners skips collected ones. No reset method
 * calls notifyListeners, so callers notify listeners themselves.
 */
package managers;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import objects.CCEnterpriseConfig;
import objects.CCLoginObject;
import objects.CCNullSafety;
import objects.CCOnboardingListener;
import objects.CCProperties;
import objects.CCSession;
import objects.enumerations.LoginType;

public class CanaryCoreOnboardingManager {
   private static volatile CanaryCoreOnboardingManager mInstance = null;
   public CCLoginObject loginObject;
   /**
    * WeakReference keeps identity equality, so registering the same listener twice stores two
    * entries and it is notified twice. Cleared references stay in the set.
    */
   public Set<WeakReference> listeners;
   public boolean isServerSettings;
   public boolean isModal;
   public boolean hasPurchased;

   /**
    * Package-private; elsewhere the instance is reached through getInstance() or kOnboard(). The
    * three boolean flags start false.
    */
   CanaryCoreOnboardingManager() {
      this.loginObject = new CCLoginObject();
      this.listeners = ConcurrentHashMap.newKeySet();
   }

   public static CanaryCoreOnboardingManager getInstance() {
      if (mInstance == null) {
         synchronized (CanaryCoreOnboardingManager.class) {
            if (mInstance == null) mInstance = new CanaryCoreOnboardingManager();
         }
      }

      return mInstance;
   }

   public static CanaryCoreOnboardingManager kOnboard() {
      return getInstance();
   }

   /**
    * Holds the set's lock while listeners run, so a registration from another thread waits until
    * every listener has been called. The cast holds because registration admits only
    * CCOnboardingListener instances.
    */
   public void notifyListeners() {
      synchronized(this.listeners) {
         for(WeakReference listener : this.listeners) {
            Object target = listener.get();
            if (target != null) {
               ((CCOnboardingListener)target).onboardingLoginWasUpdated();
            }
         }

      }
   }

   /**
    * A null or non-listener argument is ignored without error.
    */
   public void registerOnboardingListener(Object listener) {
      synchronized(this.listeners) {
         if (listener != null && listener instanceof CCOnboardingListener) {
            this.listeners.add(new WeakReference(listener));
         }

      }
   }

   public void resetLoginObject() {
      this.loginObject = new CCLoginObject();
   }

   /**
    * config must not be null. Server hosts, ports and connection types come from the config, while
    * username and password are cleared for the user to enter. useExchange is true only for
    * LOGIN_EXCHANGE, and insecure certificates are turned off whatever the config says.
    */
   public void resetLoginObjectWithConfig(CCEnterpriseConfig config) {
      this.loginObject = new CCLoginObject();
      this.loginObject.isBasedOnConfig = true;
      this.loginObject.config = config;
      this.loginObject.username = null;
      this.loginObject.password = null;
      this.loginObject.imapHostname = config.imapHostname();
      this.loginObject.imapPort = config.imapPort();
      this.loginObject.imapConnectionType = config.imapSSL();
      this.loginObject.smtpHostname = config.smtpHostname();
      this.loginObject.smtpPort = config.smtpPort();
      this.loginObject.smtpConnectionType = config.smtpSSL();
      this.loginObject.useExchange = config.providerType() == LoginType.LOGIN_EXCHANGE;
      this.loginObject.isProtonMail = config.providerType() == LoginType.LOGIN_PROTON;
      this.loginObject.exchangeServiceEndpoint = config.exchangeEndpoint();
      this.loginObject.allowInsecureCertificate = false;
   }

   /**
    * The Exchange branch copies only Exchange fields and leaves the IMAP and SMTP fields at their
    * defaults. The other branch copies IMAP and SMTP settings from the session's properties, and
    * password takes the IMAP password.
    */
   public void resetLoginObjectWithSession(CCSession originalSession) {
      this.loginObject = new CCLoginObject();
      this.loginObject.isBasedOnSession = true;
      this.loginObject.originalSession = originalSession;
      this.loginObject.username = originalSession.username();
      this.loginObject.allowInsecureCertificate = originalSession.ignoreCertificate();
      if (originalSession.useExchange) {
         this.loginObject.useExchange = originalSession.useExchange;
         this.loginObject.exchangeEmailAddress = originalSession.exchangeEmailAddress;
         this.loginObject.exchangeUsername = originalSession.exchangeUsername;
         this.loginObject.exchangePassword = originalSession.exchangePassword;
         this.loginObject.exchangeApiVersion = originalSession.exchangeApiVersion;
         this.loginObject.exchangeServiceEndpoint = originalSession.exchangeServiceEndpoint;
      } else {
         CCProperties imapProperties = originalSession.imap().getProperties();
         this.loginObject.password = imapProperties.getImapPassword();
         this.loginObject.imapUsername = imapProperties.getImapUser();
         this.loginObject.imapPassword = imapProperties.getImapPassword();
         this.loginObject.imapHostname = imapProperties.getImapHost();
         this.loginObject.imapPort = CCNullSafety.nullSafeInt(imapProperties.getImapPort());
         // TLS is checked before SSL, so when both read "true" the type is 2. Boolean.parseBoolean
         // treats null or any text other than "true" (case ignored) as false. Example: TLS "false"
         // and SSL "TRUE" gives 4, while both null gives 0.
         if (Boolean.parseBoolean(imapProperties.getImapTLS())) {
            this.loginObject.imapConnectionType = 2;
         } else if (Boolean.parseBoolean(imapProperties.getImapSSL())) {
            this.loginObject.imapConnectionType = 4;
         } else {
            this.loginObject.imapConnectionType = 0;
         }

         CCProperties smtpProperties = originalSession.smtp().getProperties();
         this.loginObject.smtpUsername = smtpProperties.getSmtpUser();
         this.loginObject.smtpPassword = smtpProperties.getSmtpPassword();
         this.loginObject.smtpHostname = smtpProperties.getSmtpHost();
         this.loginObject.smtpPort = CCNullSafety.nullSafeInt(smtpProperties.getSmtpPort());
         if (Boolean.parseBoolean(smtpProperties.getSmtpTLS())) {
            this.loginObject.smtpConnectionType = 2;
         } else if (Boolean.parseBoolean(smtpProperties.getSmtpSSL())) {
            this.loginObject.smtpConnectionType = 4;
         } else {
            this.loginObject.smtpConnectionType = 0;
         }

      }
   }

   /**
    * Records only the username and provider; every server setting is left at the new object's
    * defaults.
    */
   public void resetLoginObjectWithUsername(String username, CCProvider provider) {
      this.loginObject = new CCLoginObject();
      this.loginObject.isBasedOnProvider = true;
      this.loginObject.provider = provider;
      this.loginObject.username = username;
   }
}
