/*
 * Runs heuristic checks for likely sending mistakes and for suspicious senders, and each check
 * returns false or null when it finds nothing or lacks the data to decide. The name check compares
 * a display name with similarly named contacts and weighs how much mail was exchanged with each
 * mailbox. The attachment check looks through earlier attachments with the same extension. The
 * body check compares an embedding of the body's summary with stored embeddings of earlier threads
 * between the two parties. The missing-attachment check searches the visible text for attachment
 * phrases, and the shouldCheck flags fix which checks are on: only missing attachments returns
 * true.
 */
package managers;

import caches.CanaryCoreAttachmentCache;
import caches.CanaryCoreHeaderCache;

import classes.mime.CCMimePart;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;

import objects.CCContact;
import objects.CCEmbedding;
import objects.CCHeader;
import objects.CCHumanError;
import objects.CCNullSafety;
import objects.CCThread;
import objects.attachments.CCAttachment;
import objects.blocks.CCHumanErrorCode;

import org.apache.commons.io.FilenameUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCTextEmbedding;

import webviews.CCHTMLHelper;

  public class CanaryCoreHumanErrorManager
  {

    /**
     * Single shared instance, created lazily; volatile so that double-checked locking in
     * getInstance publishes a fully built object to other threads.
     */
    volatile private static CanaryCoreHumanErrorManager mInstance = null;

    private static CanaryCoreHumanErrorManager getInstance()
    {
      if (mInstance == null)
      {
        synchronized (CanaryCoreHumanErrorManager.class)
        {
          if (mInstance == null)
          {
            mInstance = new CanaryCoreHumanErrorManager();
          }
        }
      }
      return mInstance;
    }

    /**
     * Public accessor for the singleton; it is also synchronized on the class, on top of the
     * locking inside getInstance.
     */
    public static synchronized CanaryCoreHumanErrorManager kHumanError()
    {
      return getInstance();
    }

    //no indexing is done here
    public void indexAttachment(CCAttachment incoming) {

    }

    /**
     * Returns true only when the name is shared by two or more similar contacts and this mailbox
     * has little mail history compared with them; local mailboxes, own accounts and aliases are
     * never flagged.
     */
    public boolean areNameAndEmailSuspicious(String name, String email) {

      //nothing to check
      if(name == null || name.isEmpty()) return false;

      if(CanaryCoreContactManager.kContacts().isMailboxLocal(email)) return false;
      //the mailbox matches an account we control
      if(CanaryCoreAccountsManager.kAccounts().accountForUsername(email) != null) return false;

      //the mailbox matches an alias we control
      if(CanaryCoreAliasManager.kAlias().isMailBoxAlias(email)) return false;

      // Only contacts whose names score at least 0.95 similarity count, so one contact or none
      // means the name is not ambiguous.
      ArrayList<CCContact> similar = CanaryCoreContactManager.kContacts().contactsSimilarToName(name, 0.95f);
      if(similar.size() <= 1) return false;

      double totalEngagement = 0d;
      double thisEmailEngagement = 0d;

      for(CCContact con : similar) {
        if(con.mailbox() != null) {
          String cM = con.mailbox().toLowerCase();
          // Engagement is sent plus received message counts, summed over every similar contact
          // with a mailbox.
          totalEngagement += CanaryCoreContactManager.kContacts().numSentForMailbox(cM) + CanaryCoreContactManager.kContacts().numReceivedForMailbox(cM);
          // cM is lower-cased but the comparison ignores case anyway, so a mixed-case email still
          // matches.
          if(CCNullSafety.nullSafeEqualsIgnoreCase(cM, email)) {
            thisEmailEngagement += CanaryCoreContactManager.kContacts().numSentForMailbox(cM) + CanaryCoreContactManager.kContacts().numReceivedForMailbox(cM);
          }
        }
      }
      //similarly named contacts exist, but there is little or no engagement with this email
      if(totalEngagement == 0) return true;
      // Both limits must hold. With 50 in total and 3 for this email the ratio is 0.06, which is
      // suspicious; with 4 of 50 the ratio is 0.08, but 4 is over 3, so it is not flagged.
      if((thisEmailEngagement/totalEngagement) < 0.1d && thisEmailEngagement <= 3d) return true;

      return false;
    }

    public boolean isAddressSuspicious(InternetAddress address) {

      //nothing to check
      if(address == null) return false;

      // A null personal name falls through to the empty-name exit and gives false.
      return this.areNameAndEmailSuspicious(address.getPersonal(), address.getAddress());
    }

    public boolean isContactSuspicious(CCContact contact) {

      //nothing to check
      if(contact == null) return false;

      return this.areNameAndEmailSuspicious(contact.displayName(), contact.mailbox());
    }

    public boolean shouldCheckForImpersonationAttacks() {
      return false;
    }

    /**
     * Returns null when the attachment looks normal or when data is missing; otherwise returns an
     * error whose message names another address that usually gets this file type.
     */
    public CCHumanError isAttachmentSafe(Object incoming, String sender, String recipient, String senderName) {

      //can't tell because something is missing
      if(incoming == null || sender == null || recipient == null || senderName == null) return null;
      if(sender.isEmpty() || recipient.isEmpty() || senderName.isEmpty()) return null;

      String ext = null;
      // The extension comes from a CCAttachment directly or from a MIME part's filename; any other
      // object type leaves ext null and ends the check.
      if(incoming instanceof CCAttachment) {
        CCAttachment cast = (CCAttachment) incoming;
        String name = cast.name();
        ext = cast.extension();
      } else if(incoming instanceof CCMimePart) {
        CCMimePart cast = (CCMimePart) incoming;
        String name = cast.filename;
        if(name != null) {
          String n = FilenameUtils.getBaseName(name);
          ext = FilenameUtils.getExtension(name);
        }
      }

      if(ext == null || ext.isEmpty()) return null;

      // The sender has already sent this extension to this recipient, so the pair is known and
      // nothing is reported.
      if(CanaryCoreAttachmentCache.kFiles().attachmentsFromSender(sender, recipient, ext).isEmpty() == false) {
        //this relationship exists
        return null;
      }

      //this relationship doesn't exist, see if it would otherwise

      //files with the same extension sent to someone else
      ArrayList<CCAttachment> others = CanaryCoreAttachmentCache.kFiles().attachmentsFromSenderWithExtension(sender, ext);
      // With no files of this extension from the sender at all, there is no history to compare
      // against.
      if(others.isEmpty()) return null;

      for(CCAttachment next : others) {

        // Each earlier attachment's message header is looked up by mid to find who received it;
        // messages with no cached header are skipped.
        CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(next.mid);
        if(header == null || header.receipients() == null) continue;

        for(InternetAddress address : header.receipients()) {
          // Recipients without a display name cannot be compared by name and are skipped.
          if(address.getPersonal() == null || address.getPersonal().isEmpty()) continue;

          //we have the same extension sent to at least one other, examine this person's name
          if(CCTextEmbedding.kEmbeddings().isStringSimilar(address.getPersonal(), senderName)) {
            //this file was sent to someone with a similar name to the recipient
            CCHumanError out = new CCHumanError();
            out.setCode(CCHumanErrorCode.kErrorCodeAttachmentNotSimilar);
            out.setError("You usually send " + ext.toLowerCase() + "(s) to " + address.getAddress() + ", not " + recipient + ".");
            return out;
          }
        }
      }
      return null;
    }

    public boolean shouldCheckForAttachmentSimilarity() {
      return false;
    }

    //returns null if everything is ok
    public CCHumanError isBodySafeFromSenderToRecipient(String body, String sender, String recipient) {

      //threads between these two
      ArrayList<CCThread> threads = CanaryCoreSearchManager.kSearcher().threadsForSender(sender, recipient);
      // No earlier threads between the two means nothing to compare, so no error is raised.
      if(threads.isEmpty()) return null;

      // The summary of the body, not the full text, is embedded once and reused for every thread
      // comparison.
      String text = CanaryCoreRelationsManager.kRelations().extractSummary(body);
      CCEmbedding bodyEmbed = CCTextEmbedding.kEmbeddings().createEmbedding(text);

      for(CCThread next : threads) {
        String rootMid = next.rootMid();
        if(rootMid != null && rootMid.isEmpty() == false) {

          //compare against the stored embedding of the thread's root message
          CCEmbedding threadEmbedding = CCTextEmbedding.kEmbeddings().getEmbedding("eml_" + rootMid);
          // Thread embeddings are stored under "eml_" plus the root message id; one similar thread
          // is enough to accept the body.
          if(CCTextEmbedding.kEmbeddings().isVectorSimilar(bodyEmbed, threadEmbedding)) return null;
        }
      }

      CCHumanError out = new CCHumanError();
      out.setCode(CCHumanErrorCode.kErrorCodeBodyNotSimilar);

      // A null recipient is shown with the localized word for recipient instead.
      String rec = (recipient == null ? CCLocalizationManager.STR(LocalStrings.Recipient) : recipient);
      out.setError(CCLocalizationManager.STR(LocalStrings.You_do_not_usually_send_emails_with_this_content_to) + " " + rec);
      return out;

    }

    public boolean shouldCheckForBodySimilarity() {
      return false;
    }

    public boolean shouldCheckForMissingAttachments() {
      return true;
    }

    /**
     * Returns true when the visible text contains a common phrase announcing an attachment, such
     * as "Please find attached the report".
     */
    public boolean isMissingAttachments(String content) {

      Document html = CCHTMLHelper.documentForHTML(content);
      ArrayList<Element> forwards = new ArrayList<>();

      forwards.addAll(html.select("blockquote"));

      // Re-parsing the root's outer HTML with Jsoup gives a document whose text() flattens all
      // markup into plain text for matching.
      org.jsoup.nodes.Document doc = Jsoup.parse(html.root().outerHtml());
      String actualText = doc.text();

      // Case-insensitive and with no word boundaries, so a phrase counts anywhere, even inside
      // longer words; for example "attached files" also matches inside "Attached Filesystem".
      Pattern attachedPattern = Pattern.compile("see attached|see attachment|see included|is attached|attached is|are attached|attached are|attached to this email|attached to this message|I'm attaching|I am attaching|I've attached|I have attached|I attach|I attached|find attached|find the attached|find included|find the included|attached file|attached files|see the attached|see attachments|see the attachment"
          , Pattern.CASE_INSENSITIVE);
      Matcher attachedMatcher = attachedPattern.matcher(actualText);
      return attachedMatcher.find();
    }
  }
