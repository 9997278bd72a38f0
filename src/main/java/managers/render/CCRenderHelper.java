/*
 * Turns a message's raw MIME bytes into stored render state: text, signature data, attachments,
 * metadata, summary and search index entries. renderData, or renderDataAsync on a shared lazily
 * created executor, parses the bytes. A PGP-encrypted main part short-circuits to an "Encrypted
 * Message" placeholder. Other mail goes through renderUnencryptedData, which gathers signature
 * data and attachments, caches the EML and picks the HTML text. renderByHTML then hands that text
 * to the relations manager and, in its callback, writes metadata, unsubscribe data, the summary
 * and indexes. The caller's completion block is called on every branch shown, from inside the
 * extraction callback on the HTML path.
 */
package managers.render;

import async.ParallelExecutor;

import classes.CCMimeHelper;
import classes.mime.CCMimeMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import managers.render.blocks.CCRenderHelperCompletionBlock;

import objects.CCHeader;
import objects.CCMessage;
import objects.CCNullSafety;
import objects.CCSession;
import objects.attachments.CCAttachment;
import objects.metadata.objects.CCEventMetadata;

import org.json.JSONObject;

import shared.CCLog;

import static caches.CanaryCoreAttachmentCache.kFiles;
import static caches.CanaryCoreEMLCache.kEML;
import static caches.CanaryCoreHeaderCache.kHeaders;
import static caches.CanaryCoreThreadCache.kThreads;
import static managers.CanaryCoreAccountsManager.kAccounts;
import static managers.CanaryCoreHumanErrorManager.kHumanError;
import static managers.CanaryCoreLinkManager.kLinks;
import static managers.CanaryCoreMetadataManager.kMetadata;
import static managers.CanaryCoreRelationsManager.kRelations;
import static managers.CanaryCoreTextIndexer.kTextIndexer;
import static managers.CanaryCoreUnsubscribeManager.kUnsubscribe;
import static managers.pgp.CanaryCorePGPManager.kPGP;
import static shared.CCRealm.kRealm;
import static shared.CCTextEmbedding.kEmbeddings;

public class CCRenderHelper {
	/**
	 * Created on the first call to renderer() and reused afterwards; renderDataAsync queues its
	 * renders on it.
	 */
	private static ParallelExecutor mRenderer;

    /**
     * Stores calendar event metadata for an attachment whose extension is exactly "ics"
     * (case-sensitive compare); null and other extensions are ignored. A downloaded file is parsed
     * at once; otherwise the file is fetched first and parsed in the fetch callback, so the
     * metadata may be saved after this method returns.
     */
    public static void extractICSMetadataFromAttachmentIfNeeded(final CCAttachment pAttachment){
        if (pAttachment == null) {
            return;
        }
        if (!pAttachment.extension().equals("ics")){
            return;
        }
        if (pAttachment.isDownloaded()){
            saveEventMetadataFromAttachment(pAttachment);
            return;
        }
        // The callback parses the attachment returned by the fetch, which carries the local path
        // needed by saveEventMetadataFromAttachment.
        kFiles().fetchAttachment(pAttachment, (pUpdatedAttachment, pError) -> {
            saveEventMetadataFromAttachment(pUpdatedAttachment);
        });
    }

	/**
	 * Searches nested multiparts depth-first and returns the multipart whose direct child is a
	 * multipart/signed part, not the signed part itself; e.g. for mixed → [alternative, signed] it
	 * returns the mixed multipart. Returns null when no signed part exists, or when reading any
	 * part throws, since the exception is printed and swallowed.
	 */
	private static MimeMultipart getMultipartSigned(final MimeMultipart pMultipart)
	{
		try
		{
			MimeMultipart innerMultipart;

			for(int i = 0; i < pMultipart.getCount(); ++i)
			{
				if(pMultipart.getBodyPart(i).getContent() instanceof MimeMultipart)
				{
					innerMultipart = (MimeMultipart)pMultipart.getBodyPart(i).getContent();

					// A child multipart without a content type is skipped, together with
					// everything nested inside it.
					if(innerMultipart.getContentType() != null){
						if(innerMultipart.getContentType().toLowerCase().contains("multipart/signed")){
							return pMultipart;
						}
						else{
							// Recursing lets signed parts at any depth be found; a null result
							// means the scan moves on to the next sibling.
							MimeMultipart false_ret = getMultipartSigned(innerMultipart);
							if(false_ret != null){
                                return false_ret;
                            }
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Marks the stored header for pMid as encrypted and refreshes its attachment count from the
	 * parsed message. It persists only when something changed: a header already encrypted with 2
	 * attachments and a message with 2 writes nothing, while a message with 3 writes the new
	 * count. Does nothing when no header exists for the mid.
	 */
	static void markEncryptedHeader(final MimeMessage pMimeMessage, final String pMid)
	{
		CCHeader rHeader = kHeaders().headerForMid(pMid);
		if(rHeader != null)
		{
			final CCMimeMessage mMsg = new CCMimeMessage(pMimeMessage, rHeader.session);
			int attsCount = mMsg.getNumAttachments();
			// True whenever the stored and parsed counts differ, in either direction.
			boolean moreThanOne =  rHeader.numAttachments != attsCount;
			if(rHeader.encrypted != true || moreThanOne)
			{
				rHeader.encrypted = true;
				rHeader.numAttachments = attsCount;
				kHeaders().persistHeader(rHeader);
			}
		}
	}

    /**
     * Returns the content itself when it is a String; otherwise treats it as a Multipart and
     * returns the content of the first body part whose content type contains text/plain, ignoring
     * case. Returns null when no such part exists or when a MessagingException or IOException
     * occurs.
     */
    public static String plainTextPartForParser(Object pContent) {
        try {
            if (pContent instanceof String) {
                return (String) pContent;
            } else {
                Multipart pgpMultipart = (Multipart) pContent;
                for (int i = 0; i < pgpMultipart.getCount(); i++) {
                    MimeBodyPart part = (MimeBodyPart)pgpMultipart.getBodyPart(i);
                    if (part.getContentType().toLowerCase().contains("text/plain")) {
                        return (String) part.getContent();
                    }
                }
            }
        } catch (MessagingException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the four-argument overload with pIsDecrypted false, so stored PGP data for the
     * message is kept.
     */
    public static void renderByHTML(final String pHtml, final CCMessage pMessage, final CCRenderHelperCompletionBlock pCompletionBlock) {
        renderByHTML(pHtml, pMessage, false, pCompletionBlock);
    }

	/**
	 * Marks the message rendered up front, then sends the HTML and the sender's lowercased address
	 * to the relations manager. Everything else, including the completion block, runs in its
	 * callback once extraction has produced a summary, metadata objects, unsubscribe URLs and
	 * object fields.
	 */
	public static void renderByHTML(final String pHtml, final CCMessage pMessage, final boolean pIsDecrypted, final CCRenderHelperCompletionBlock pCompletionBlock) {
        //Set Cached Flags
        kHeaders().setCustomFlags(1, pMessage.uniqueMessageId());

        //Register as Rendered
		kRealm().registerMidAsRendered(pMessage.uniqueMessageId());

        //Find Information In Message
        kRelations().extractInformationFromHtml(pHtml, CCMimeHelper.getAddress(pMessage.sender(), "").toLowerCase(), (pSummary, pObjects, pUnsubscribeURLs, pSuspectedNewsletter, pObjectId, pObjectKey, pObjectValue, pObjectString, pObjectAuthId) -> {
            //Save Metadata
            if (pObjects.size() > 0){
                // Only non-empty object lists are saved, so messages without extracted objects
                // write no metadata.
                kMetadata().saveAllMetadata(pObjects, pMessage.uniqueMessageId());
            }

            //Register Unsubscribe URLs
            kUnsubscribe().registerUnsubscribeURLs(pUnsubscribeURLs, pMessage.uniqueMessageId());

            //Save Newsletter Suspected
            if (pSuspectedNewsletter){
                kUnsubscribe().registerSuspectedNewsletter(pMessage.uniqueMessageId());
            }

            //Categorize If Not Suspected Newsletter
            if (pUnsubscribeURLs.size() == 0 && !pSuspectedNewsletter){
                // Only messages with no unsubscribe URLs and no newsletter suspicion get category
                // 1 set here.
                kThreads().ensureThreadCategory(1, pMessage.uniqueMessageId());
            }

            //Set Full Simple Representation
            pMessage.fullSimpleRepr = pSummary;

            //Synchronize
            kRealm().synchronizeUnsubscribeChangesSync();

            //Train With Text
            trainWithText(pSummary, pMessage);

            //Save Embedding For Similarity if enabled
            if (kHumanError().shouldCheckForBodySimilarity() && pSummary != null && !pSummary.isEmpty()){
                // The embedding key is the mid with an "eml_" prefix, e.g. mid "42" gives
                // "eml_42".
                kEmbeddings().ensureEmbedding(pSummary, "eml_"+pMessage.uniqueMessageId());
            }

            //Complete Authentications for links contained in this email
            if (!CCNullSafety.nullOrEmpty(pObjectAuthId)){
                CCMimeMessage mimeMessage = pMessage.getUnderlyingMessage();
                if (mimeMessage != null){
                    String messageId = mimeMessage.getMessageID();
                    if (messageId != null){
                        String[] components = messageId.split("@");
                        if (components.length > 0){
                            kLinks().continueAuth(pMessage.session, pObjectAuthId, components[0]);
                        }
                    }
                }
            }

            //Index Tokens
            kTextIndexer().indexMessage(pMessage);
            kRelations().setBody(pSummary, pMessage.uniqueMessageId());

            //Save EML
            kEML().savePartialEmlIfNeeded(pMessage, pHtml, pMessage.uniqueMessageId());

            //Index tokens by mid
            kRelations().indexTokenForMid(pMessage.uniqueMessageId());

            //Simple Representation
            String tmp = "";
            // A null summary leaves tmp empty, so both the representation and the stored summary
            // become "".
            if(pSummary != null)
            {
            	// Remove Zero width non-joiner characters and combining grapheme joiner
            	tmp = pSummary.replace("\u200C", "");
                tmp = tmp.replace("\u034F", "");
                tmp = tmp.trim();
            }
            // Caps the preview at 200 characters after cleanup: a 350-character summary keeps its
            // first 200, while a 50-character one is kept whole.
            final String repr = tmp.substring(0, Math.min(tmp.length(), 200));
            pMessage.simpleRepresentation = repr != null ? repr : "";

            //Set Summary
            kRelations().setSummary(repr != null ? repr : "", pMessage.uniqueMessageId());

            //If Has Object, Save Object Details
            if (pObjectId != null && pObjectId.length() > 0 && pObjectKey.length() > 0){
                // Object details are applied only when both the object id and key are non-empty.
                pMessage.updateWithObjectId(pObjectId, pObjectKey, pObjectValue, pObjectString);
            }

            //Decrypted
            if (pIsDecrypted){
                //Remove Stored Data
                kPGP().removeDataForMid(pMessage.uniqueMessageId());
            }

            //Run Completion Block
            pCompletionBlock.call();

        });
	}
	
	/**
	 * Parses pData. When it holds a PGP-encrypted main part, the message keeps the encrypted bytes
	 * and attachment parts, gets the "Encrypted Message" placeholder as summary and body, category
	 * 1 and the rendered flags, and the completion block runs without any HTML rendering.
	 * Otherwise renderUnencryptedData does the work; any exception it throws is printed and the
	 * completion block still runs. Null data or a null message only calls the completion block.
	 */
	public static void renderData(final MimeMessage pMimeMessage, final byte[] pData, final CCMessage pMessage, final CCRenderHelperCompletionBlock pCompletionBlock) {
		if(pData != null && pMessage != null)
		{
            //Read Mime Message
			final MimeMessage mimeMessage = CCMimeHelper.readMimeMessage(pData);

            //Check If Encrypted
            final byte[] encryptedMainPartData = CCMimeHelper.encryptedMainPartData(mimeMessage);
            ConcurrentHashMap<String,MimeBodyPart> attachments = CCMimeHelper.encryptedAttachments(mimeMessage);
            if(encryptedMainPartData != null){
                //If is valid pgp encrypted data, just set that as encryptedData and mark this message has encrypted
                pMessage.encryptedData = encryptedMainPartData;
                pMessage.encryptedAtts = attachments;
                pMessage.htmlData = null;
                //Mark As Encrypted
                markEncryptedHeader(mimeMessage, pMessage.uniqueMessageId());
                //Set default message summary
                pMessage.fullSimpleRepr = "Encrypted Message";
                pMessage.simpleRepresentation = "Encrypted Message";

                //Set In DB
                kRelations().setSummary("Encrypted Message", pMessage.uniqueMessageId());
                kRelations().setBody("Encrypted Message", pMessage.uniqueMessageId());
                kRelations().indexTokenForMid(pMessage.uniqueMessageId());

                //Set Thread Category
                kThreads().ensureThreadCategory(1, pMessage.uniqueMessageId());

                //Set Rendered
                kHeaders().setCustomFlags(1, pMessage.uniqueMessageId());

                //Register as Rendered
                kRealm().registerMidAsRendered(pMessage.uniqueMessageId());

                //Execute completion block
                pCompletionBlock.call();
                return;
            }

            if(encryptedMainPartData == null) {
                //Render unencrypted data
                try {
                    renderUnencryptedData(pMimeMessage, pData, pMessage, pCompletionBlock);
                } catch (Exception e) {
                    e.printStackTrace();
                    pCompletionBlock.call();
                }
            }
		}
		else
		{
			pCompletionBlock.call();
		}
	}

	/**
	 * Runs renderData on the shared executor with no caller-supplied MimeMessage, so attachments
	 * are read from the message parsed out of pData.
	 */
	public static void renderDataAsync(final byte[] pData, final CCMessage pMessage, final CCRenderHelperCompletionBlock pCompletionBlock) {
		renderer().executeAsync(() -> renderData(null, pData, pMessage, pCompletionBlock));
	}

	/**
	 * Handles a message with no encrypted main part, in this order: inline armored signature,
	 * early exit for a message already holding encrypted data, detached signature,
	 * multipart/signed bytes, attachments, header count, EML cache, then the HTML text handed to
	 * renderByHTML. pMimeMessage, when non-null, is used only as the source of attachments.
	 */
	private static void renderUnencryptedData(MimeMessage pMimeMessage, final byte[] pData, final CCMessage pMessage, final CCRenderHelperCompletionBlock pCompletionBlock) {
		final MimeMessage mimeMessage = CCMimeHelper.readMimeMessage(pData);
        //Check Mime Parts For signedMessage
        ArrayList<Part> signedParts = CCMimeHelper.partsForMimeType(mimeMessage, "text/plain");

        if(signedParts != null && signedParts.size()>0){
            try{
                //Enumerate Parts
                for (Object part:signedParts) {
                    // Part objects are replaced by their content; anything that is neither a Part
                    // nor a String becomes null before the armor check.
                    if(part instanceof Part){
                        part = ((Part) part).getContent();
                    }else if(part instanceof String){
                        part = (String)part;
                    }else{
                        //Unsupported part
                        part = null;
                    }
                    //Get Signed Parts
                    ConcurrentHashMap signedData = CCMimeHelper.armoredSignatureData(part);
                    //If have Signed Data then
                    if(signedData != null){
                        //Set Message
                        pMessage.signedMessageSignature = (byte[]) signedData.get("signature");
                        pMessage.signedMessage = (byte[]) signedData.get("message");
                        break;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        //If is encrypted, mark as rendered and stop
        if(pMessage.encryptedData != null){
            //Set default message summary
            pMessage.fullSimpleRepr = "Encrypted Message";
            pMessage.simpleRepresentation = "Encrypted Message";

            //Set In DB
            kRelations().setSummary("Encrypted Message", pMessage.uniqueMessageId());
            kRelations().setBody("Encrypted Message", pMessage.uniqueMessageId());
            kRelations().indexTokenForMid(pMessage.uniqueMessageId());

            //Set Rendered
            kHeaders().setCustomFlags(1, pMessage.uniqueMessageId());

            //Register as Rendered
            kRealm().registerMidAsRendered(pMessage.uniqueMessageId());

            //Execute completion block
            pCompletionBlock.call();
            return;
        }

        //Grab Signing Data
        final ArrayList<Part> signature = CCMimeHelper.partsForMimeType(mimeMessage, "application/pgp-signature");
        if (signature.size() > 0){
            for (Object part: signature) {
                if (part instanceof Part){
                    //Extract Signature Data
                    final byte[] signData = CCMimeHelper.getData((Part)part);
                    if (pMessage.signature == null){
                        pMessage.signature = signData;
                    }else{
                        if (kPGP().containsArmoredData(pMessage.signature)){
                            pMessage.signature = signData;
                        }
                    }
                    break;
                }
            }
        }

        //Extract Signed Data
        try{
            //Render Output
            final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            //Check If Message Signed
            MimeMultipart r_message = null;
            // If the top-level multipart is itself multipart/signed, the whole message is written;
            // otherwise the nested multipart holding a signed part is written, if any. Extraction
            // runs whenever the top-level multipart has a content type, even when nothing was
            // written and the byte array is empty.
            if(mimeMessage.getContent() instanceof MimeMultipart){
                final MimeMultipart multipart = (MimeMultipart)mimeMessage.getContent();
                if(multipart.getContentType() != null){
                    if(multipart.getContentType().toLowerCase().contains("multipart/signed")){
                        mimeMessage.writeTo(byteOut);
                    }else{
                        r_message = getMultipartSigned(multipart);
                        if(r_message != null)
                        {
                            //Write to stream
                            r_message.writeTo(byteOut);
                        }
                    }
                    //Extract Signed Data
                    kRelations().extractSignedDataFromData(byteOut.toByteArray(), (pSignedData) -> {
                        //Save Signed Data
                        pMessage.signedData = pSignedData;
                    });
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        //Set Effective Mime Message
        MimeMessage effectiveMimeMessage = pMimeMessage != null ? pMimeMessage : mimeMessage;

        //Extract Is Sent Message
        boolean usingusingServerMessageStorage = false;
        boolean isSelfSender = pMessage.isSelfSender();
        CCSession rAccount = kAccounts().accountForUsername(pMessage.session);
        if (rAccount != null){
            if (rAccount.useExchange){
                usingusingServerMessageStorage = true;
            }
        }

        //Ensure Attachment
        final ArrayList<Part> attachmentParts = CCMimeHelper.getAttachments(effectiveMimeMessage);
        // Regular and inline attachments are registered the same way; ICS metadata is extracted
        // only when the user is not the sender.
        for(Part attachmentPart : attachmentParts)
        {
            //Grab Attachment
            final CCAttachment attachment = kFiles().ensureAttachment(attachmentPart, pMessage.uniqueMessageId(), usingusingServerMessageStorage);

            //Extract metadata if ics
            if (!isSelfSender){
                extractICSMetadataFromAttachmentIfNeeded(attachment);
            }
        }

        final ArrayList<Part> inlineAttachmentParts = CCMimeHelper.getInlineAttachments(effectiveMimeMessage);
        for(Part attachmentPart : inlineAttachmentParts)
        {
            //Grab Attachment
            final CCAttachment attachment = kFiles().ensureAttachment(attachmentPart, pMessage.uniqueMessageId(), usingusingServerMessageStorage);

            //Extract metadata if ics
            if (!isSelfSender){
                extractICSMetadataFromAttachmentIfNeeded(attachment);
            }
        }

        // The header count is updated only when a header exists for the mid.
        final CCHeader rHeader = kHeaders().headerForMid(pMessage.uniqueMessageId());
        if(rHeader != null){
            // Only regular attachments are counted: 2 regular parts plus 1 inline part store 2.
            rHeader.numAttachments = attachmentParts.size();
            kHeaders().persistHeader(rHeader);
        }

        //Save eml in cache
        kEML().saveEml(pData, pMessage.uniqueMessageId());

        //Grab Message String
        String htmlDataString = null;
        // A message with an inline signed block renders that signed text, decoded with the
        // platform default charset, instead of the MIME body text.
        if(pMessage.signedMessage != null)
        {
            //Use Signed Message String
            htmlDataString = new String(pMessage.signedMessage);
        }
        else
        {
            //Use Message String
            try {
                htmlDataString = CCMimeHelper.getText(mimeMessage);
            } catch (Exception e) {
				CCLog.d("[MimeHelperError]", e.getMessage());
				e.printStackTrace();
				pCompletionBlock.call();
            }
        }

        //Make sure message has text
        if(htmlDataString == null || htmlDataString.length() == 0){
            // Null or empty text becomes a minimal HTML document, so renderByHTML always receives
            // non-empty input.
            htmlDataString = "<html></html>";
        }

        //Set String Representation
        pMessage.setHtmlString(htmlDataString);

        //Render By String
        renderByHTML(htmlDataString, pMessage, pCompletionBlock);
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one executor.
	 */
	public synchronized static ParallelExecutor renderer()
	{
		if(mRenderer == null)
		{
			mRenderer = new ParallelExecutor();
		}
		
		return mRenderer;
	}

    /**
     * Reads the attachment file at its stored path into a byte array sized to the file length and
     * checks it with validateEventMetadata. Valid data is decoded as UTF-8, placed in a JSON
     * object under kMetadataKeyEventData and saved as event metadata under the attachment's mid. A
     * null path returns at once; I/O and encoding errors are printed and nothing is saved.
     */
    public static void saveEventMetadataFromAttachment(final CCAttachment pAttachment){
        if (pAttachment.path() == null) {
            return;
        }
        File file = new File(pAttachment.path());

        FileInputStream is = null;
        try {

            is = new FileInputStream(file);

            int len = (int) file.length();
            byte[] bytes = new byte[len];

            BufferedInputStream bufInput = new BufferedInputStream(is); //buffering
            bufInput.read(bytes, 0, len); //read buffer
            bufInput.close();
            boolean isValidEvent = kMetadata().validateEventMetadata(bytes);
            if (isValidEvent){
                //Parse ICS
                CCEventMetadata event = new CCEventMetadata(new JSONObject().put(CCEventMetadata.kMetadataKeyEventData, new String(bytes, "UTF-8")));
                kMetadata().saveMetadata(event, pAttachment.mid);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }finally {
            // The raw stream is closed here as well, so the file is released even when reading
            // failed before the buffered stream was closed.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Returns early when no account matches the message's session; otherwise it checks whether the
	 * mid is stored in the account's inbox or junk folder.
	 */
	public static void trainWithText(String pText, CCMessage message){
        CCSession pAccount = kAccounts().accountForUsername(message.session);
        if (pAccount == null) return;

        String mid = message.uniqueMessageId();
        if (kRealm().hasKeyForFolder(pAccount.inbox(), mid)){
            pAccount.inbox().movingMids.contains(mid);
        }
        if (kRealm().hasKeyForFolder(pAccount.junk(), mid)){
            pAccount.junk().movingMids.contains(mid);
        }
    }
	
}
