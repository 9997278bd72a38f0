/*
 * A MimeMessage that carries its own Message-ID in the form "<random UUID@Canary>". Every
 * constructor generates that ID. The copy constructor instead keeps the ID of a source
 * CCSMTPMimeMessage, or else the source's Message-ID header. updateMessageID, which JavaMail runs
 * when changes are saved, keeps an existing header and falls back to this ID only when the header
 * is absent or blank.
 */
package objects;

import java.io.InputStream;
import java.util.UUID;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

public class CCSMTPMimeMessage extends MimeMessage {
   /**
    * Default Message-ID. It can be replaced through the setter before the message is saved.
    */
   String canaryMessageID;

   protected CCSMTPMimeMessage(Folder folder, int msgnum) {
      super(folder, msgnum);
      this.canaryMessageID = "<" + UUID.randomUUID() + "@Canary>";
   }

   protected CCSMTPMimeMessage(Folder folder, InputStream inputStream, int msgnum) throws MessagingException {
      super(folder, inputStream, msgnum);
      this.canaryMessageID = "<" + UUID.randomUUID() + "@Canary>";
   }

   protected CCSMTPMimeMessage(Folder folder, InternetHeaders internetHeaders, byte[] content, int msgnum) throws MessagingException {
      super(folder, internetHeaders, content, msgnum);
      this.canaryMessageID = "<" + UUID.randomUUID() + "@Canary>";
   }

   public CCSMTPMimeMessage(Session session) {
      super(session);
      this.canaryMessageID = "<" + UUID.randomUUID() + "@Canary>";
   }

   public CCSMTPMimeMessage(Session session, InputStream inputStream) throws MessagingException {
      super(session, inputStream);
      this.canaryMessageID = "<" + UUID.randomUUID() + "@Canary>";
   }

   /**
    * The ID is chosen in priority order: a source CCSMTPMimeMessage's own ID, then the source's
    * Message-ID header, then the freshly generated UUID, which also survives if reading the header
    * fails.
    */
   public CCSMTPMimeMessage(MimeMessage mimeMessage) throws MessagingException {
      super(mimeMessage);
      this.canaryMessageID = "<" + UUID.randomUUID() + "@Canary>";
      if (mimeMessage instanceof CCSMTPMimeMessage) {
         this.canaryMessageID = ((CCSMTPMimeMessage) mimeMessage).getCanaryMessageID();
         return;
      }
      try {
         String messageID = mimeMessage.getMessageID();
         if (messageID != null) {
            this.canaryMessageID = messageID;
         }
      } catch (MessagingException e) {
         // keep the generated ID
      }
   }

   public String getCanaryMessageID() {
      return this.canaryMessageID;
   }

   public void setCanaryMessageID(String canaryMessageID) {
      this.canaryMessageID = canaryMessageID;
   }

   /**
    * Keeps the sender's existing ID and adds angle brackets only when the first character isn't
    * "<", so "abc@host" becomes "<abc@host>". A missing or whitespace-only header is replaced with
    * canaryMessageID.
    */
   @Override
   protected void updateMessageID() throws MessagingException {
      String messageID;
      String header = getHeader("Message-ID", (String) null);
      if (header == null || header.trim().isEmpty()) {
         setHeader("Message-ID", this.canaryMessageID);
         return;
      }
      String trimmed = header.trim();
      if (trimmed.startsWith("<")) {
         messageID = trimmed;
      } else {
         messageID = "<" + trimmed + ">";
      }
      setHeader("Message-ID", messageID);
   }
}
