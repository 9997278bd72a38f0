/*
 * Wraps one JavaMail Session and its default Transport for sending through SMTP. The host, port,
 * user and password come from the session properties under CCProperties keys. Sends, closes and
 * disconnects are queued on a SerialExecutor, and their result goes to a callback with null on
 * success or the exception. check() instead connects and closes on the caller's thread. A failure
 * whose cause is an SSL handshake error clears isCertificateValid. A connection refusal may
 * trigger the connectivity VPN dialog.
 */
package objects;

import async.SerialExecutor;

import com.sun.mail.util.MailConnectException;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLHandshakeException;

import managers.mailcorefolderoperations.blocks.CCSMTPCompletionBlock;
import managers.preferences.CanaryCorePreferencesManager;

import objects.blocks.CloseTransportBlock;
import objects.blocks.DisconnectCompletionBlock;
import objects.blocks.SendMessageBlock;
import objects.exceptions.TransportNotFoundException;

import shared.CCConnectivity;
import shared.CCLog;

public class CCSMTPSession {
   private static final String TAG = "CCSMTPSession";

   /**
    * Cleared only by a successful closeStore.
    */
   boolean isAlive;
   /**
    * Set to false when a handshake fails. Nothing shown here sets it back to true.
    */
   public boolean isCertificateValid = true;
   SerialExecutor queue = new SerialExecutor("canary.smtp");
   Session session;
   Transport transport;

   /**
    * If no transport provider is found, transport stays null and each later operation reports
    * TransportNotFoundException.
    */
   public CCSMTPSession(Properties properties) {
      this.session = Session.getInstance(properties);
      try {
         this.transport = this.session.getTransport();
      } catch (NoSuchProviderException e) {
         handleException(e);
         e.printStackTrace();
      }
      CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_VERBOSE_LOGGING);
   }

   /**
    * Only a MailConnectException whose message contains "Couldn't connect to host" triggers the
    * VPN dialog. Other errors pass through untouched.
    */
   private void handleException(Exception e) {
      if ((e instanceof MailConnectException) && e.getMessage().contains("Couldn't connect to host")) {
         CCConnectivity.kConnectivity().showVPNErrorDialogIfNeeded();
      }
   }

   /**
    * Reuses an open connection and connects only when the transport is closed, so queued sends
    * share one connection. A missing session or transport is reported at once on the caller's
    * thread rather than on the queue.
    */
   public void SendMessageWithData(final MimeMessage mimeMessage, final SendMessageBlock sendMessageBlock) {
      CCLog.d(TAG, "Starting SendMessageWithData");

      if (this.session == null || this.transport == null) {
         CCLog.e(TAG, "Session or transport is null. Cannot send message.");
         sendMessageBlock.call(new TransportNotFoundException());
         return;
      }

      this.queue.executeAsync(() -> {
         try {
            CCLog.d(TAG, "Preparing to send message");
            Properties properties = this.session.getProperties();

            if (!this.transport.isConnected()) {
               CCLog.d(TAG, "Transport not connected. Attempting to connect...");
               this.transport.connect(
                       properties.getProperty(CCProperties.kSmtpPropertyHost),
                       CCNullSafety.nullSafeInt(properties.getProperty(CCProperties.kSmtpPropertyPort)),
                       properties.getProperty(CCProperties.kSmtpPropertyUser),
                       properties.getProperty(CCProperties.kSmtpPropertyPassword)
               );
               CCLog.d(TAG, "Transport connected successfully");
            }

            CCLog.d(TAG, "Sending message...");
            this.transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
            CCLog.d(TAG, "Message sent successfully");
            sendMessageBlock.call(null);
         } catch (MessagingException e) {
            CCLog.e(TAG, "Error sending message: " + e.getMessage());
            if (e.getCause() instanceof SSLHandshakeException) {
               this.isCertificateValid = false;
               CCLog.e(TAG, "SSL Handshake Exception. Certificate may be invalid.");
            }
            handleException(e);
            e.printStackTrace();

            // A failure with the exact message "Exception reading response" is reported as
            // success, so the caller gets null.
            if (e.getMessage() != null && e.getMessage().equals("Exception reading response")) {
               CCLog.w(TAG, "Exception reading response, but considering message as sent");
               sendMessageBlock.call(null);
            } else {
               sendMessageBlock.call(e);
            }
         } catch (NullPointerException e2) {
            CCLog.e(TAG, "NullPointerException: " + e2.getMessage());
            e2.printStackTrace();
            sendMessageBlock.call(e2);
         }
      });
   }

   /**
    * Runs synchronously on the caller's thread, not on the queue. It opens the connection and
    * closes it again, so the transport is left disconnected afterwards.
    */
   public void check(final CCSMTPCompletionBlock completionBlock) {
      Session session = this.session;
      if (session == null || this.transport == null) {
         completionBlock.call(new TransportNotFoundException());
         return;
      }
      try {
         Properties properties = session.getProperties();
         this.transport.connect(properties.getProperty(CCProperties.kSmtpPropertyHost), CCNullSafety.nullSafeInt(properties.getProperty(CCProperties.kSmtpPropertyPort)), properties.getProperty(CCProperties.kSmtpPropertyUser), properties.getProperty(CCProperties.kSmtpPropertyPassword));
         this.transport.close();
         completionBlock.call(null);
      } catch (MessagingException e) {
         if (e.getCause() instanceof SSLHandshakeException) {
            this.isCertificateValid = false;
         }
         handleException(e);
         e.printStackTrace();
         completionBlock.call(e);
      }
   }

   /**
    * The callback fires before isAlive is cleared. A null transport is reported synchronously.
    */
   public void closeStore(final CloseTransportBlock closeTransportBlock) {
      if (this.transport == null) {
         closeTransportBlock.call(new TransportNotFoundException());
      } else {
         this.queue.executeAsync(() -> {
            try {
               CCSMTPSession.this.transport.close();
               closeTransportBlock.call(null);
               CCSMTPSession.this.isAlive = false;
            } catch (MessagingException e) {
               CCSMTPSession.this.handleException(e);
               e.printStackTrace();
               closeTransportBlock.call(e);
            }
         });
      }
   }

   /**
    * Unlike closeStore, even the null-transport error is delivered through the queue. This path
    * leaves isAlive unchanged.
    */
   public void disconnect(final DisconnectCompletionBlock disconnectCompletionBlock) {
      if (this.transport == null) {
         this.queue.executeAsync(() -> disconnectCompletionBlock.call(new Exception("transport is null")));
         return;
      }
      this.queue.executeAsync(() -> {
         try {
            this.transport.close();
            disconnectCompletionBlock.call(null);
         } catch (MessagingException e) {
            this.handleException(e);
            e.printStackTrace();
            disconnectCompletionBlock.call(e);
         }
      });
   }

   /**
    * The cast only succeeds when the session was created from a CCProperties instance.
    */
   public CCProperties getProperties() {
      return (CCProperties) this.session.getProperties();
   }

   public String getProperty(String key) {
      return this.session.getProperty(key);
   }

   public Session getSession() {
      return this.session;
   }

   /**
    * Connects this.transport on every call. The static Transport.send then delivers the message
    * through its own transport from the message's session, using the configured user and password,
    * not through this.transport.
    */
   public void sendMessage(final Message message, final SendMessageBlock sendMessageBlock) {
      if (this.session == null || this.transport == null) {
         sendMessageBlock.call(new TransportNotFoundException());
         return;
      }
      this.queue.executeAsync(() -> {
         try {
            Properties properties = this.session.getProperties();
            this.transport.connect(properties.getProperty(CCProperties.kSmtpPropertyHost), CCNullSafety.nullSafeInt(properties.getProperty(CCProperties.kSmtpPropertyPort)), properties.getProperty(CCProperties.kSmtpPropertyUser), properties.getProperty(CCProperties.kSmtpPropertyPassword));
            Transport.send(message, properties.getProperty(CCProperties.kSmtpPropertyUser), properties.getProperty(CCProperties.kSmtpPropertyPassword));
            sendMessageBlock.call(null);
         } catch (MessagingException e) {
            if (e.getCause() instanceof SSLHandshakeException) {
               this.isCertificateValid = false;
            }
            handleException(e);
            e.printStackTrace();
            sendMessageBlock.call(e);
         }
      });
   }
}
