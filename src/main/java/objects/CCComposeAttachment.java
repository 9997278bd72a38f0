/*
 * Wraps a platform-specific CCComposeAttachmentImplementation and forwards its accessors to it.
 * setComposeAttachment must register a static implementation before any file or uri constructor or
 * newAttachment call, because getInstance throws a RuntimeException while none is set. That static
 * instance acts as a factory: it creates per-attachment implementations and generates attachments
 * asynchronously through callbacks. The no-argument constructor leaves the wrapped implementation
 * null.
 */
package objects;

import java.io.File;
import java.util.ArrayList;

import javax.mail.internet.MimeBodyPart;

import objects.search.CCComposeAttachmentGenerationBlock;
import objects.search.CCComposeAttachmentsGenerationBlock;

import org.apache.commons.io.FileUtils;

import shared.impls.CCComposeAttachmentImplementation;

public class CCComposeAttachment {
    /**
     * Shared factory registered by the platform; reads and writes go through synchronized static
     * methods.
     */
    private static CCComposeAttachmentImplementation mInstance;
    /**
     * Per-attachment implementation that every instance accessor delegates to.
     */
    CCComposeAttachmentImplementation mComposeAttachment;

    public CCComposeAttachment() {

    }

    public CCComposeAttachment(File file) {
        // Encryption defaults to off.
        this(file, false);
    }

    public CCComposeAttachment(File file, boolean enableEncryption) {
        this.mComposeAttachment = getInstance().composeAttachmentWithFile(file, enableEncryption);
    }

    public CCComposeAttachment(String uri, boolean enableEncryption) {
        this.mComposeAttachment = getInstance().composeAttachmentWithUri(uri, enableEncryption);
    }

    public CCComposeAttachment(CCComposeAttachmentImplementation implementation) {
        this.mComposeAttachment = implementation;
    }

    /**
     * Fails fast with a RuntimeException when no platform has registered an implementation.
     */
    private synchronized static CCComposeAttachmentImplementation getInstance() {
        if (mInstance == null) {
            throw new RuntimeException("ComposeAttachment's platform has not been defined!!");
        }
        return mInstance;
    }

    public static void newAttachment(String uri, CCComposeAttachmentGenerationBlock callback) {
        newAttachment(uri, false, callback);
    }

    /**
     * Wraps the uri in a one-element list and reuses newAttachments. The callback then gets either
     * the error with a null attachment, or the entry at index 0 taken through
     * CCNullSafety.getList.
     */
    public static void newAttachment(String uri, boolean enableEncryption, CCComposeAttachmentGenerationBlock callback) {
        newAttachments(CCNullSafety.newList(new String[]{uri}), enableEncryption, (error, attachments) -> {
            if (error != null) {
                callback.call(error, null);
            } else {
                callback.call(null, CCNullSafety.getList(attachments, 0));
            }
        });
    }

    public static void newAttachments(ArrayList<String> uris, boolean enableEncryption, CCComposeAttachmentsGenerationBlock callback) {
        getInstance().newAttachments(uris, enableEncryption, callback);
    }


    public static synchronized void setComposeAttachment(CCComposeAttachmentImplementation composeAttachment) {
        CCComposeAttachment.mInstance = composeAttachment;
    }

    public String getCachedFileUrl() {
        return getComposeAttachment().getCachedFileUrl();
    }

    public CCComposeAttachmentImplementation getComposeAttachment() {
        return mComposeAttachment;
    }

    public byte[] getData() {
        return getComposeAttachment().getData();
    }

    public File getFile() {
        return getComposeAttachment().getFile();
    }

    public String getFileSizeString() {
        // filesize is a byte count, and byteCountToDisplaySize rounds it down to a whole unit,
        // e.g. 1536 bytes shows as 1 KB.
        return FileUtils.byteCountToDisplaySize(getComposeAttachment().filesize);
    }

    public String getFilename() {
        return getComposeAttachment().getFilename();
    }

    public String getFilepath() {
        return getComposeAttachment().getFilepath();
    }

    public MimeBodyPart getMimeBodyPart() {
        return getComposeAttachment().getMimeBodyPart();
    }

    public String getMimeType(String string) {
        return getComposeAttachment().getMimeType(string);
    }

    public void setFilepath(String path) {
        getComposeAttachment().setFilepath(path);
    }
}
