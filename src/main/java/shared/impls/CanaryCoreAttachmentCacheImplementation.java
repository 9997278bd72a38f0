/*
 * Maps MIME parts of messages onto stored attachment records, looks those records up by message
 * id, sender or search terms, and downloads, saves, moves and thumbnails their data. The ensure
 * methods build a key from the filename, a part identifier (the content id for Exchange, the
 * unique id otherwise) and the message id, return the realm record under that key, and create and
 * save a record only when none is found. Downloads go through fetchAttachment, which keeps one
 * AttachmentTask per attachment key in the downloads map so concurrent requests share one fetch.
 * Saving to a location either copies an already downloaded local file or fetches the raw data
 * through the account that owns the message. Two caches are kept: a static thumbnail cache filled
 * by generateThumbnail and emptied under memory pressure, and a per-instance cache of encrypted
 * attachment bytes keyed by unique id.
 */
package shared.impls;

import async.ParallelExecutor;

import caches.CanaryCoreAttachmentCache;
import caches.CanaryCoreKeyCache;
import caches.blocks.CCAttachmentCompletionBlock;
import caches.blocks.CCAttachmentProgressBlock;

import classes.CCAtomicCounter;
import classes.CCCache;
import classes.CCMimeHelper;
import classes.mime.CCMimePart;

import com.google.common.collect.Lists;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreTextIndexer;
import managers.CanaryCoreUtilitiesManager;
import managers.mailcorefolderoperations.blocks.CCIMAPDataDownloadedBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchDataBlock;

import net.coobird.thumbnailator.Thumbnails;

import objects.CCKey;
import objects.CCNullSafety;
import objects.CCSession;
import objects.attachments.CCAttachment;
import objects.attachments.CCEncryptedAttachment;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import render.UniqueArray;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCRealm;

public abstract class CanaryCoreAttachmentCacheImplementation {

	static final 		String 																kExchangePrefix = "exxxxuid";
	
	/**
	 * Shared by every instance and created lazily by thumbnailCache, so it stays null until the
	 * first thumbnail lookup or store; freeCache reads this field directly rather than through the
	 * accessor.
	 */
	static CCCache cache								= null;
	/**
	 * Synchronized so that two threads asking at once cannot each build a separate cache and lose
	 * the entries put into the first one.
	 */
	public static synchronized CCCache 											thumbnailCache() {
		if (cache == null) {
			cache = new CCCache(200);
		}
		return cache;
	}
	
	/**
	 * In-flight downloads keyed by attachment.uniqueKey(); entries whose task is no longer
	 * fetching are pruned at the start of each fetchAttachment call.
	 */
	ConcurrentHashMap<String, AttachmentTask> 							downloads = new ConcurrentHashMap<>();
	ConcurrentHashMap<String, AttachmentTask> 							attachments = new ConcurrentHashMap<>();
	
	public CanaryCoreAttachmentCacheImplementation() {
		// Each instance subscribes its own freeCache, but every subscription clears the same
		// static thumbnail cache.
		CCMemoryManagerImplementation.subscribeToMemoryEvent(this::freeCache);
	}
	
	
	/**
	 * Raw bytes of encrypted attachments keyed by unique id; fetchAttachments consults it so an
	 * encrypted attachment whose data is already here is not fetched again.
	 */
	CCCache													encryptedAttachmentCache = new CCCache(6553600);
	public void 												addEncyptedAttachmentData(byte[] data, String	uuid) {
		encryptedAttachmentCache.setObject(data, uuid);
	}
	public byte[]												getEncyptedAttachmentDataForUniqueId(String uniqueId) {
		// The cast means only byte arrays may be stored here; addEncyptedAttachmentData is the
		// only writer in this class.
		return (byte[]) encryptedAttachmentCache.objectForKey(uniqueId);
	}
	public void 												removeEncryptedAttachmentForUniqueId(String uniqueId) {
		encryptedAttachmentCache.removeObjectForKey(uniqueId);
	}
	
	
	/**
	 * prctInRam is compared as a fraction: 0.49 leaves the thumbnail cache alone, 0.5 or more
	 * empties it. The encrypted data cache is never cleared here.
	 */
	public void 												freeCache(double prctInRam) {
		// Reading the static field once keeps the null check and the clear on the same reference.
		CCCache _cache = cache;
		if (_cache != null) {
			if (prctInRam >= 0.5) {
				_cache.removeAllObjects();
			}
		}
	}

	public CCAttachment 										attachmentForKey(String key) {
		if (key == null) return null;

		// The realm result is cast, so whatever the realm stores under an attachment key must be a
		// CCAttachment or a subclass.
		return (CCAttachment) CCRealm.kRealm().attachmentForKey(key);
	}

	/**
	 * Unlike ensureAttachment, the key is always built from the content id whatever isExchange
	 * says. An existing encrypted record is returned as is; only MimeBodyPart parts are handled,
	 * and any other part gives null.
	 */
	public CCAttachment 										ensureEncryptedAttachment(Part part, String mid, boolean isExchange) {
		if (mid == null) return null;
		
		if (part instanceof MimeBodyPart) {
			// we need to set the filename on the part..
			CCMimeHelper.fixFilename((MimeBodyPart)part);
			
			String key = null;
			try {
				// for canarycrypt encrypted files, the content id is part of the key
				key = CCAttachment.keyForFilename(part.getFileName(), CCMimeHelper.getContentID((MimeBodyPart)part), mid);
			} catch (MessagingException e) {e.printStackTrace();
			}
			// If reading the content id failed, key is still null here, so the lookup returns null
			// and a new record is built below.
			CCAttachment encAtt = attachmentForKey(key);
			
			CCEncryptedAttachment encAtt2 = null;
			// A record stored under this key that is a plain CCAttachment is not reused; a fresh
			// encrypted record replaces it.
			if (encAtt instanceof CCEncryptedAttachment) {
				encAtt2 = (CCEncryptedAttachment)encAtt;
			}
			
			if (encAtt2 == null) {
				// it doesnt exist, do it
				encAtt2 = new CCEncryptedAttachment();
				
				try {
					encAtt2.filename = part.getFileName();
					encAtt2.mid = mid;
					encAtt2.mimeType = part.getContentType();
					// The disposition must be present, and the comparison is case-sensitive, so
					// "INLINE" counts as not inline.
					encAtt2.isInline = part.getDisposition().equals("inline");
					encAtt2.uniqueID = CCMimeHelper.getUniqueId((MimeBodyPart)part);
					encAtt2.contentId = CCMimeHelper.getContentID((MimeBodyPart)part);
					encAtt2.savedName = null;
					
					// Data is read only when the part reports a positive size; a size of 0, or -1
					// for unknown, leaves data unset.
					if (part.getSize() > 0) {
						// Stream content is copied fully into memory; any other content object is
						// Java-serialized and its serialized bytes are stored instead.
						if (part.getContent() instanceof InputStream) {
							try(InputStream content = (InputStream)part.getContent()) {
								encAtt2.data = IOUtils.toByteArray(content);
							}
						}
						else {
							try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bos)) {
								out.writeObject(part.getContent());
								encAtt2.data = bos.toByteArray();
							}
						}
					}
					
					
				} catch (MessagingException | IOException e) {
					// A failure part-way leaves the fields set so far, and the partly filled
					// record is still saved below.
					e.printStackTrace();
				}
				
				// The record is stored through both realm calls, the second also receiving the
				// message id.
				CCRealm.kRealm().saveEncryptedAttachment(encAtt2);
				CCRealm.kRealm().saveDecryptedAttachment(encAtt2, mid);
			}
			
			return encAtt2;
		}
		return null;
	}
	
	/**
	 * For Exchange the key uses the content id, otherwise the part's unique id; for example, with
	 * isExchange true the key is keyForFilename(filename, contentId, mid). A missing record is
	 * built by attachmentFromIMAPPart and saved under that key, so a second call with the same
	 * part finds it. Any exception, including from the realm, is printed and null is returned.
	 */
	public CCAttachment 										ensureAttachment(Part part, String mid, boolean isExchange) {
		try {
			if ((mid == null) || (part == null)) return null;

			if (part instanceof MimeBodyPart) {
				// The filename is fixed before getFileName is read, so the key and the new record
				// both use the corrected name.
				CCMimeHelper.fixFilename((MimeBodyPart)part);
				
				String keyUid = CCMimeHelper.getUniqueId((MimeBodyPart)part);
				String genKey = isExchange ? CCMimeHelper.getContentID((MimeBodyPart)part) : keyUid;
				
				String key = CCAttachment.keyForFilename(part.getFileName(), genKey, mid);
				CCAttachment att = attachmentForKey(key);

				if (att == null) {
					att = attachmentFromIMAPPart((MimeBodyPart)part, mid, isExchange);
					CCRealm.kRealm().saveAttachment(att, key);
				}
				return att;
				
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	/**
	 * Same key scheme as the MimeBodyPart overload, for parts produced by file parsing; records
	 * found without a partId are refreshed from the part and saved again.
	 */
	public CCAttachment 										ensureAttachment(CCMimePart part, String mid, boolean isExchange) {
		try {
			if ((mid == null) || (part == null)) return null;

			if (part instanceof CCMimePart) {
				// fix the filename of the part
				part.filename = CCMimeHelper.fixMimeFilename(part);
				
				String genKey = isExchange ? part.getContentId() : part.getUniqueId();
				
				String key = CCAttachment.keyForFilename(part.filename, genKey, mid);
				CCAttachment att = attachmentForKey(key);

				if (att == null) {
					att = attachmentFromMimePart(part, mid, isExchange);
					CCRealm.kRealm().saveAttachment(att, key);
					return att;
				}
				else if (att.partId == null) {
					// stored attachments without a part id get the part data filled in again
					att.partId = part.partId;
					att.encoding = part.encoding;
					att.contentId = part.getContentId();
					// Exchange keeps the part's own unique id; other accounts get the full key,
					// matching what attachmentFromMimePart assigns to new records.
					att.uniqueID = isExchange ? part.getUniqueId() : key;
					CCRealm.kRealm().saveAttachment(att, key);
				}
				
				return att;
				
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Removes the first and last characters when the id starts with "<", so "<abc@host>" becomes
	 * "abc@host"; ids without the bracket pass through unchanged.
	 */
	public String 												getImageContentID(String contentID) {
		if (contentID.startsWith("<")) {
			contentID = contentID.substring(1, contentID.length() - 1);
		}
		return contentID;
	}

	/**
	 * The cache folder is created on demand on every call; for "a.png" the result is the
	 * application support path followed by "/CanaryDB/cache/a.png".
	 */
	public String 												pathForFilename(String filename) {
		
		String path = CanaryCoreUtilitiesManager.kUtils().applicationSupportPath() + "/CanaryDB/cache";
		File cacheFolder = new File(path);
		if (!cacheFolder.exists()) cacheFolder.mkdirs();
		return path + "/" + filename;
	}

	/**
	 * Produces an upper-case random UUID wrapped in angle brackets, the form getImageContentID
	 * strips back off.
	 */
	public String 												generateContentID() {
		return "<" + UUID.randomUUID().toString().toUpperCase() + ">";
	}

	public ArrayList<CCAttachment> 								attachmentsForMid(String mid) {
		// A null message id yields an empty list rather than null.
		if (mid == null) return CCNullSafety.newList(new CCAttachment[0]);

		return CCRealm.kRealm().attachmentsForMid(mid);
	}
	
	public ArrayList											attachmentsForMids(Set<String> mids) {
		// Unlike attachmentsForMid, a null or empty set returns null, so callers such as
		// attachmentsForSearchDictionary must check for it.
		if (mids == null || mids.isEmpty()) return null;
		return CCRealm.kRealm().attachmentsForMids(mids);
	}
	
	public ArrayList attachmentsFromSender(String sender, String subject, String path) {
		return CCRealm.kRealm().attachmentsForSender(sender, subject, path);
	}
	public ArrayList attachmentsFromSenderWithExtension(String sender, String extension) {
		return CCRealm.kRealm().attachmentsForSenderWithExtension(sender, extension);
	}
	public ArrayList attachmentsFromSender(String sender, String subject) {
		return CCRealm.kRealm().attachmentsForSenderWithRecipient(sender, subject);
	}
	
	public ArrayList 											attachmentsForTerm(String searchTerm) {
		return CCRealm.kRealm().attachmentsForTerm(searchTerm);
	}

	public ArrayList 											attachmentsForSearchDictionary(ConcurrentHashMap searchDict) {
		return attachmentsForSearchDictionary(searchDict, null);
	}
	
	/**
	 * The text indexer turns the dictionary and optional term into message ids, whose attachments
	 * are then loaded. The HashSet drops duplicates by CCAttachment equality and loses ordering;
	 * with no matching ids the result is an empty list, never null.
	 */
	public ArrayList 											attachmentsForSearchDictionary(ConcurrentHashMap searchDict, String searchTerm) {
		Set<CCAttachment> atts = new HashSet<>();
		Set<String> mids = CanaryCoreTextIndexer.kTextIndexer().getMidsUsingSearchDictionary(searchDict, searchTerm);
		if (mids != null && !mids.isEmpty()) {
			ArrayList<CCAttachment> _atts = attachmentsForMids(mids);
			if (_atts != null) {
				atts.addAll(_atts);
			}
		}
		return Lists.newArrayList(atts);
	}
	
	public ArrayList 											attachmentsForSender(String sender) {
		return attachmentsForSender(sender, null);
	}
	
	/**
	 * Runs three single-field searches with the address as "sender", "receipients" and "cc", and
	 * merges the results through UniqueArray. The dictionary is cleared between runs so each
	 * search filters on one field only; the keys go to the indexer exactly as written. A null or
	 * empty sender gives an empty list.
	 */
	public ArrayList 											attachmentsForSender(String sender, String searchTerm) {

		if (sender == null || sender.isEmpty()) {
			return CCNullSafety.newList(new Object[0]);
		}

		UniqueArray atts = new UniqueArray();

		ConcurrentHashMap searchDict = new ConcurrentHashMap();

		searchDict.put("sender", CCNullSafety.newList(new String[]{sender}));
		atts.addAll(attachmentsForSearchDictionary(searchDict, searchTerm));
		searchDict.clear();

		searchDict.put("receipients", CCNullSafety.newList(new String[]{sender}));
		atts.addAll(attachmentsForSearchDictionary(searchDict, searchTerm));
		searchDict.clear();

		searchDict.put("cc", CCNullSafety.newList(new String[]{sender}));
		atts.addAll(attachmentsForSearchDictionary(searchDict, searchTerm));
		searchDict.clear();

		return atts.iterable();
	}

	public ArrayList 											attachmentsForThread() {
		return null;
	}

	/**
	 * Builds a record from headers alone without reading content; on a MessagingException it
	 * returns null, whereas attachmentFromIMAPPart returns the partly filled record.
	 */
	public CCAttachment 										attachmentFromAttachment(MimeBodyPart part, String mid, boolean isExchange) {
		
		if (mid == null) return null;

		CCAttachment attachment = new CCAttachment();
		try {
			attachment.filename = part.getFileName();
			attachment.mimeType = part.getContentType();
			attachment.mid = mid;
			// Exchange keeps the raw unique id; other accounts store the composed key from
			// filename, unique id and message id.
			attachment.uniqueID = isExchange ? CCMimeHelper.getUniqueId(part) : CCAttachment.keyForFilename(part.getFileName(), CCMimeHelper.getUniqueId(part), mid);
			attachment.contentId = CCMimeHelper.getContentID(part);
			attachment.size = part.getSize();
			attachment.savedName = null;
		
		} catch (MessagingException e) {
			e.printStackTrace();
			return null;
		}

		return attachment;
	}

	/**
	 * Size comes from InputStream.available(), which reports bytes readable without blocking and
	 * need not equal the full part size. partId is left null, which is the case
	 * ensureAttachment(CCMimePart) later fills in.
	 */
	public CCAttachment 										attachmentFromIMAPPart(MimeBodyPart part, String mid, boolean isExchange) {
		
		if (mid == null) return null;

		CCAttachment attachment = new CCAttachment();
		try(InputStream stream = part.getInputStream()) {
			attachment.filename = part.getFileName();
			attachment.mid = mid;
			attachment.mimeType = part.getContentType();
			// Lower-cased first, so "Inline" and "INLINE" both count as inline.
			attachment.isInline = part.getDisposition().toLowerCase().equals("inline");
			attachment.uniqueID = isExchange ? CCMimeHelper.getUniqueId(part) : CCAttachment.keyForFilename(part.getFileName(), CCMimeHelper.getUniqueId(part), mid);
			attachment.contentId = CCMimeHelper.getContentID(part);
			attachment.partId = null;
			attachment.encoding = part.getEncoding();
			attachment.size = stream.available();
			
		} catch (MessagingException | IOException e) {
			// On failure the fields set up to that point are kept and the record is still
			// returned.
			e.printStackTrace();
		}
		
		attachment.savedName = null;

		return attachment;
	}
	/**
	 * This is from an instance of part from file parse
	 */
	public CCAttachment 										attachmentFromMimePart(CCMimePart mimePart, String mid, boolean isExchange) {
		// Copies fields from the parsed part without reading data; it keeps partId and encoding,
		// which fetchDataFromAttachment needs for IMAP downloads.
		if (mid == null) return null;
		CCAttachment attachment = new CCAttachment();
		
		attachment.filename = mimePart.filename;
		attachment.mid = mid;
		attachment.mimeType = mimePart.getMimeType();
		attachment.isInline = mimePart.isInline();
		attachment.uniqueID = isExchange ? mimePart.getUniqueId() : CCAttachment.keyForFilename(mimePart.filename, mimePart.getUniqueId(), mid);
		attachment.contentId = mimePart.getContentId();
		attachment.partId = mimePart.partId;
		attachment.encoding = mimePart.encoding;
		attachment.size = mimePart.size;
		attachment.savedName = null;
		
		return attachment;
	}

	/**
	 * For each JSON entry a bare MimeBodyPart is built with only a filename, a composite content
	 * id and a content type, then passed to ensureEncryptedAttachment. Because that method keys on
	 * the content id, the entry id, source message and session all become part of the key. An
	 * unknown session counts as non-Exchange.
	 */
	public void 												ensureCanaryCryptAttachments(ArrayList<JSONObject> jArray, String mid, String fromMid, String session) {
		if (jArray != null) {
			CCSession account = CanaryCoreAccountsManager.kAccounts().accountForUsername(session);
			boolean isExchange = (account != null && account.useExchange);
			for (JSONObject jDict : jArray) {
				String key = CCNullSafety.getJSONString(jDict, "id");
				String filename = CCNullSafety.getJSONString(jDict, "filename");
				String contentType = CCNullSafety.getJSONString(jDict, "content_type");
				
				MimeBodyPart mimePart = new MimeBodyPart();
				try {
					mimePart.setFileName(filename);
				}
				catch(MessagingException mex) {
					mex.printStackTrace();
				}
				
				try {
					// Fields are joined with "#_#" in the order entry id, source message id,
					// session.
					mimePart.setContentID("CanaryCrypt#_#" + key + "#_#" + fromMid + "#_#" + session);
					mimePart.addHeader("Content-Type", contentType);
				}
				catch(MessagingException mex) {
					mex.printStackTrace();
				}
				
				// Goes through the kFiles() accessor rather than this instance.
				CanaryCoreAttachmentCache.kFiles().ensureEncryptedAttachment(mimePart, mid, isExchange);
				
			}
		}
	}
	
	/**
	 * Probes basePath + "Attachments", then "Attachments_1", "Attachments_2" and so on until a
	 * name is unused; if the first two exist the result is "Attachments_2". Only that last path
	 * component is returned and nothing is created. basePath is concatenated directly, so it must
	 * end with a separator.
	 */
	public String 												uniqueAttachmentsDirectoryForBasePath(String basePath) {
		if (basePath == null) return null;

		String source = basePath + "Attachments";
		File file = new File(source);

		Integer count = 0;
		while (file.exists()) {
			count++;
			source = basePath + "Attachments_" + count.toString();
			file = new File(source);
		}

		String lastPathComponent;
		if (count == 0) {
			lastPathComponent = "Attachments";
		} else {
			lastPathComponent = "Attachments_" + count.toString();
		}

		return lastPathComponent;
	}

	public void 												fetchAttachments(ArrayList<CCAttachment> attachments, CCAttachmentCompletionBlock completion) {
		// An empty list completes at once with (null, false).
		if (attachments != null && attachments.size() == 0) {
			completion.call(null, false);
			return;
		}

		// The counter fires the completion when it reaches zero; completion always receives (null,
		// false), whatever each fetch reported. With three attachments of which one is downloaded,
		// one decrement happens right away and two follow their fetch callbacks.
		CCAtomicCounter count = new CCAtomicCounter(attachments.size(), ()->{
			completion.call(null, false);
		});

		for (CCAttachment attachment : attachments) {
			// The count starts at the number of attachments, each matched by exactly one
			// decrement: in the fetch callback, or right away when no fetch is needed.
			byte[] cData = getEncyptedAttachmentDataForUniqueId(attachment.uniqueID);
			// The fetch is skipped when the attachment is already downloaded, or when it is an
			// encrypted attachment whose bytes already sit in encryptedAttachmentCache.
			if (!attachment.isDownloaded() && !(attachment.isCanaryCryptAttachment() && cData != null)) {
				fetchAttachment(attachment, new CCAttachmentCompletionBlock() {@Override
					public void call(CCAttachment _attachment, boolean completed) {
						count.decrementCounter();
					}
				});
			}
			else {
				count.decrementCounter();
			}
		}
	}

	public void fetchAttachment(CCAttachment attachment) {
		fetchAttachment(attachment, null);
	}

	public void fetchAttachment(CCAttachment attachment, CCAttachmentCompletionBlock completion) {
		fetchAttachment(attachment, null, completion);
	}

	/**
	 * Each download runs as an AttachmentTask kept in the downloads map, so an attachment
	 * that is already being fetched only gets the blocks registered
	 */
	public void fetchAttachment(CCAttachment attachment, CCAttachmentProgressBlock progress, CCAttachmentCompletionBlock completion) {
		
		// A null attachment reports (null, false), which needs a non-null completion; a downloaded
		// one reports (attachment, true) at once and the progress block is never called.
		if (attachment == null) {
			completion.call(null, false);
			return;
		}

		if (attachment.isDownloaded()) {
			completion.call(attachment, true);
			return;
		}

		// Locking the instance makes prune, lookup and insert one step, so two callers for the
		// same key cannot create two tasks.
		synchronized(this) {

			// ConcurrentHashMap iteration tolerates removing entries during the loop.
			for (AttachmentTask task : downloads.values()) {
				if (!task.isFetching) {
					downloads.remove(task.key);
				}
			}
			
			AttachmentTask task = downloads.get(attachment.uniqueKey());
			if (task == null) {
				task = new AttachmentTask(attachment);
				downloads.put(attachment.uniqueKey(), task);
			}
			
			// progress may be null when called through the shorter overloads.
			task.registerProgressBlock(progress, completion);
		}
	}

	public void openAttachment(CCAttachment attachment, Object resourceID) {
		throw new RuntimeException("Stub!");
	}

	public void quicklookAttachment(CCAttachment attachment, CCAttachmentProgressBlock progress, CCAttachmentCompletionBlock completion) {
		fetchAttachment(attachment, progress, completion);
	}

	public void saveAttachmentToDownload(CCAttachment attachment) {
		// Slashes are replaced so the name cannot point into a subfolder, e.g. "a/b.pdf" is saved
		// as "a_b.pdf" in the Downloads folder.
		String filename = attachment.filename.replaceAll("/", "_");

			saveAttachmentToGivenLocation(
					attachment,
					new File(System.getProperty("user.home") + "/Downloads/" + filename)
					);
			

	}

	public void saveAttachmentToGivenLocation(CCAttachment attachment, File file) {
		saveAttachmentToGivenLocation(attachment, file, null);
	}

	/**
	 * A null attachment does nothing and never calls completion. A downloaded attachment is copied
	 * from its local path; if the target exists a warning is shown, the file is left unchanged and
	 * completion still receives the path. Otherwise the raw data is fetched and then written.
	 */
	public void saveAttachmentToGivenLocation(CCAttachment attachment, File file, CCIMAPDataDownloadedBlock completion) {

		//TODO error handling
		if (attachment != null) {
			if (attachment.isDownloaded()) {
				if (file.exists()) {
					CanaryCoreAlertDialogManager.kDialog().warning(CCLocalizationManager.STR(LocalStrings.Error), CCLocalizationManager.STR(LocalStrings.File_already_exists));
					if (completion != null) {
						completion.call(file.getAbsolutePath(), attachment.generateKey());
					}
				}
				else {
					try {
						Files.copy(Paths.get(attachment.path()), Paths.get(file.getAbsolutePath()));
						// The mark is applied only after the copy succeeds.
						CanaryCoreUtilitiesManager.kUtils().applyMarkOfTheWeb(file.getAbsolutePath());
						if (completion != null) {
							completion.call(file.getAbsolutePath(), attachment.generateKey());
						}
					} catch (IOException | InvalidPathException e) {
						e.printStackTrace();
						CCLog.e("[Attachment]", "Failed to save attachment to file " + file.getAbsolutePath() + " with error " + e.getMessage());
					}
				}
			}
			else {
				// fetch the attachment data and then write it to the file
				fetchDataFromAttachment(attachment, (e, data) -> {
					if (e != null) {
						CCLog.e("[Attachment]", "Failed to fetch attachment with error " + e.getMessage());
						CanaryCoreAlertDialogManager.kDialog().warning(CCLocalizationManager.STR(LocalStrings.Error), CCLocalizationManager.STR(LocalStrings.Failed_to_download_file));
						if (completion != null) {
							// An empty path tells the completion that the download failed.
							completion.call("", attachment.generateKey());
						}
					}
					else {
						saveAttachmentToFile(file, data, completion, attachment);
					}
				});
			}
		}

	}

	private void 													saveAttachmentToFile(File file, byte[] data) {
		saveAttachmentToFile(file, data, null, null);
	}
	
	/**
	 * Null data writes nothing and skips the completion. The mark and the completion run in
	 * finally, so they run even when the write throws.
	 */
	private void 													saveAttachmentToFile(File file, byte[] data, CCIMAPDataDownloadedBlock completion, CCAttachment attachment) {
		if (data != null) {
			try(FileOutputStream stream = new FileOutputStream(file); BufferedOutputStream outputStream = new BufferedOutputStream(stream);) {
				outputStream.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				CanaryCoreUtilitiesManager.kUtils().applyMarkOfTheWeb(file.getPath());
				if (completion != null  && attachment != null) {
					completion.call(file.getPath(), attachment.generateKey());
				}
			}
		}
	}

	/**
	 * The valid key for the message gives the owning session, folder and uid. Exchange sessions
	 * fetch by attachment; IMAP sessions fetch by folder, uid, partId and encoding. With no key or
	 * no session the completion is never called.
	 */
	private void 													fetchDataFromAttachment(CCAttachment attachment, CCIMAPFetchDataBlock completion) {
		
		
		//to do pick a random account that can access this to fetch the attachment, should be part of realm really, but oh well
		CCKey key = CanaryCoreKeyCache.kKeys().validKeyForMid(attachment.mid);
		
		if (key != null) {
			
			CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(key.session);
			if (session != null) {
				
				if (session.useExchange) {
					session.exchange().fetchAttachment(attachment, (e, d)->{
						completion.call(e, d);
					});
				}
				else {
					session.downloadImap().fetchAttachment(key.folder, key.uid, attachment.partId, attachment.encoding, completion);
				}
				
			}
			
		}
	}

	public void 													openFile(File local) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Encrypted attachments are copied from attachment.url() and report (attachment, true) even
	 * when that copy throws. Others are fetched first, then copied from their local file.
	 */
	public void 												moveAttachment(CCAttachment attachment, String destinationPath, CCAttachmentProgressBlock progress, CCAttachmentCompletionBlock completion) {

		if(attachment.isEncrypted()) {
			// Any existing destination is deleted before the copy.
			if(new File(destinationPath).exists()) {
				new File(destinationPath).delete();
			}
			try {
				FileUtils.copyURLToFile(attachment.url(), new File(destinationPath));
			} catch (IOException e) {e.printStackTrace();
			}
			completion.call(attachment, true);
			return;
		}

		fetchAttachment(attachment, progress, new CCAttachmentCompletionBlock() {
			public void call(CCAttachment a, boolean  s) {
				// The path comparison matters because the destination is deleted first: copying a
				// file onto itself would delete the source.
				if(new File(a.path()).canRead() && !Paths.get(a.path()).equals(Paths.get(destinationPath)) ){
					if(new File(destinationPath).exists()) {
						new File(destinationPath).delete();
					}
					try {
						FileUtils.copyFile(new File(a.path()), new File(destinationPath));
					} catch (IOException e) {e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Looks up every record for the message in the realm and deletes them in one call.
	 */
	public void 												deleteAttachmentsForMid(String mid) {
		if (mid == null) return;
		CCRealm.kRealm().deleteAttachments(CCRealm.kRealm().attachmentsForMid(mid));
	}

	public void 												locatePath(String path, Object resourceID) {
		throw new RuntimeException("Stub!");
	}

	public void 												locateAttachment(CCAttachment attachment, Object resourceID) {
		throw new RuntimeException("Stub!");
	}

	public void 												openAttachmentWithIntent(CCAttachment attachment, Object intent) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Runs on the background executor. The requested size is multiplied by the screen scale, using
	 * at least 2, so 100x80 at scale 1.5 becomes 200x160 and at scale 3 becomes 300x240. The
	 * thumbnail is cached under the attachment's local path, and a download-updated notification
	 * carrying the attachment is posted on success.
	 */
	public void 												generateThumbnail(CCAttachment attachment, double width, double height) {
		ParallelExecutor.kAsync().executeAsync(()->{
			BufferedImage thumbnailImage = null;
			try {
				String key = attachment.path();
				attachment.isGeneratingThumbnail = true;
				int _width = (int)(width * Math.max(2.0, CanaryCoreUtilitiesManager.kUtils().getScreenScaleX()));
				int _height =(int) (height * Math.max(2.0, CanaryCoreUtilitiesManager.kUtils().getScreenScaleY()));
				thumbnailImage = Thumbnails.of(attachment.path()).size(_width, _height).outputFormat("png").asBufferedImage();
				thumbnailCache().setObject(thumbnailImage, key);
				attachment.isGeneratingThumbnail = false;
				CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.AttachmentDownloadUpdated, attachment);
				
			}
			catch(Exception e) {
				CCLog.e("[Thumbnail]", "Failed to generate thumbnail for type " + attachment.mimeType + " with error " + e.getMessage());
			}
			finally {
				// Runs on success and failure alike, whenever an image was produced.
				if (thumbnailImage != null) thumbnailImage.flush();
			}
		});
	}

	public Object 												thumbnailForAttachment(CCAttachment attachment, double width, double height) {
		throw new RuntimeException("Stub!!");
	}

	/**
	 * Returns false for a null or empty message id, a message with no valid key, or an unknown
	 * session; otherwise the owning session's useExchange flag.
	 */
	public static boolean isExchangeSessionForMid(String mid) {
		if (mid == null || mid.isEmpty()) return false;
		CCKey key = CanaryCoreKeyCache.kKeys().validKeyForMid(mid);
		if (key == null) return false;
		
		CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(key.session);
		if (session == null) return false;
		
		return session.useExchange;
		
	}
	
}
