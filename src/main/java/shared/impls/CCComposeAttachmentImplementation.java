/*
 * Holds one file being attached to a message being composed, and turns it into a MIME part for
 * sending. The File constructor records the name, resolves the MIME type through getMimeType from
 * the file URI, and reads the whole file into memory. getMimeBodyPart then wraps those in-memory
 * bytes with that MIME type, adds a fresh content ID from the attachment cache, and marks the part
 * inline when requested.
 */
package shared.impls;

import caches.CanaryCoreAttachmentCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

import objects.search.CCComposeAttachmentsGenerationBlock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class CCComposeAttachmentImplementation {
    /**
     * Set only by the File constructor; it stays null for instances built with the no-argument
     * constructor.
     */
    File file;
    /**
     * filepath is never set by the constructors, only through setFilepath.
     */
    public String filepath, filename, mimeType;
    public byte[] data;
    /**
     * Equals data.length after a successful read, and stays 0 if reading failed.
     */
    public long filesize;
    /**
     * Read by getMimeBodyPart to decide whether the part gets an inline disposition.
     */
    protected boolean isInline;

    protected CCComposeAttachmentImplementation () {
    }

    /**
     * The MIME type is resolved before the bytes are read, so it depends only on the file URI and
     * not on the content.
     */
    protected CCComposeAttachmentImplementation(File file, boolean isInline) {
        this.file = file;
        this.filename = file.getName();
        String fileUri = file.toURI().toString();
        this.mimeType = this.getMimeType(fileUri);
        this.isInline = isInline;

        // try-with-resources closes the stream even when the read fails. On IOException the trace
        // is printed, data stays null and filesize stays 0.
        try (FileInputStream stream = new FileInputStream(file)) {
            this.data = IOUtils.toByteArray(stream);
            this.filesize = this.data.length;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public CCComposeAttachmentImplementation composeAttachmentWithFile(File file, boolean isInline) { throw new RuntimeException("Stub!!"); }

    public CCComposeAttachmentImplementation composeAttachmentWithUri(String uri, boolean isInline) { throw new RuntimeException("Stub!!"); }

    public String getCachedFileUrl() { throw new RuntimeException("Stub!!"); }

    public byte[] getData() { return data;}

    public File getFile() { return file;}

    public String getFileSizeString() {
        // Commons IO rounds down to whole units, so for example 1,572,864 bytes is shown as "1
        // MB".
        String readableFileSize = FileUtils.byteCountToDisplaySize(filesize);
        return readableFileSize;
    }

    public String getFilename() { return filename;}

    public String getFilepath() { return filepath; }

    public MimeBodyPart getMimeBodyPart() {
        MimeBodyPart attachmentPart = new MimeBodyPart();
        // The part is built from the bytes held in memory, not re-read from disk, so later changes
        // to the file do not reach the message.
        ByteArrayDataSource byteArrayDataSource = new ByteArrayDataSource(this.data, this.mimeType);
        try {
            attachmentPart.setDataHandler(new DataHandler(byteArrayDataSource));
            // filename can be null only when the no-argument constructor was used.
            if (this.filename != null) {
                attachmentPart.setFileName(this.filename);
            }
            // Every part gets a new content ID, inline or not, so HTML that refers to it by cid
            // can find it.
            attachmentPart.setContentID(CanaryCoreAttachmentCache.kFiles().generateContentID());
            // Setting this after setFileName lets the inline value replace any disposition the
            // filename call created.
            if (isInline) {
                attachmentPart.setDisposition("inline");
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return attachmentPart;
    }

    public String getMimeType(String uri) { throw new RuntimeException("Stub!!"); }

    public String getUri() { throw new RuntimeException("Stub!!"); }

    public void newAttachments(ArrayList<String> attachmentUris, boolean isInline, CCComposeAttachmentsGenerationBlock generationBlock) { throw new RuntimeException("Stub!!"); }

    /**
     * This is the only place in this class where filepath is assigned.
     */
    public void setFilepath(String filepath) { this.filepath = filepath; }
}
