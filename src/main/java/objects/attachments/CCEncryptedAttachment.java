/*
 * Attachment whose stored bytes are encrypted, so callers get a decrypted copy on disk instead of
 * the stored file. path(), url() and getPath() all go through ensureFileOnPath(), which reuses an
 * existing decrypted file or else writes the bytes out. For CanaryCrypt attachments those bytes
 * come from the attachment cache by uniqueID; for all others they come from the data field.
 * decryptedPath and savedName then record where that copy is.
 */
package objects.attachments;

import caches.CanaryCoreAttachmentCache;

import java.io.File;
import java.net.URL;

import managers.CanaryCoreUtilitiesManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class CCEncryptedAttachment
extends CCAttachment
{
    /**
     * Bytes that are written out for non-CanaryCrypt attachments and measured by filesizeString().
     */
    public byte[] data;

    private String decryptedPath;

    private void ensureFileOnPath()
    {
        //Temporarily store decrypted file on disk
        boolean fileDoesntExist = true;

        if (decryptedPath != null) {
            fileDoesntExist = !new File(decryptedPath).exists();
        } else {
            // This local variable shadows the savedName field only inside this block; the later
            // assignments set the field.
            String savedName = CanaryCoreAttachmentCache.kFiles().pathForFilename("decrypted/" + FilenameUtils.getName(filename));
            if (new File(savedName).exists()) {
                decryptedPath = savedName;
                fileDoesntExist = false;
            }
        }

        if (fileDoesntExist)
        {
            String path = CanaryCoreUtilitiesManager.kUtils().uniqueDecryptedPathForFile(FilenameUtils.getName(filename));
            if (this.isCanaryCryptAttachment()) {
                byte[] decryptedData = CanaryCoreAttachmentCache.kFiles().getEncyptedAttachmentDataForUniqueId(uniqueID);
                CanaryCoreUtilitiesManager.kUtils().writeData(decryptedData, path);
            } else {
                CanaryCoreUtilitiesManager.kUtils().writeData(data, path);
            }
            // Recording the path lets later calls find the existing file and skip writing it
            // again.
            decryptedPath = path;
            savedName = new File(decryptedPath).getName();
        } else {
            savedName = new File(decryptedPath).getName();
        }
    }

    @Override
    public String filesizeString()
    {
        if (this.isCanaryCryptAttachment())
        {
            byte[] data = CanaryCoreAttachmentCache.kFiles().getEncyptedAttachmentDataForUniqueId(uniqueID);
            if (data != null) {
                return FileUtils.byteCountToDisplaySize((data).length);
            } else {
                return "Download";
            }
        }
        else
        {
            return FileUtils.byteCountToDisplaySize(data!=null?data.length:0);
        }
    }

    @Override
    public String getCachePath()
    {
        if(savedName != null) {

            return "decrypted/"+savedName;
        }
        else {

            return "decrypted/"+FilenameUtils.getName(filename);
        }
    }

    @Override
    public String getPath()
    {
       return path();
    }

    @Override
    public int hashCode()
    {
        // Hashes filename and mid concatenated, so a.pdf with m1 hashes as the string a.pdfm1.
        return (filename + mid).hashCode();
    }

    @Override
    public boolean isDownloaded() {
        // Reports CanaryCrypt attachments as not downloaded and all others as downloaded, without
        // checking the disk.
        return !isCanaryCryptAttachment();
    }

    @Override
    public boolean isEncrypted() {
        return true;
    }

    /*

        We cannot give the path to our encrypted stored files, a decrypted version on disk must be generated

     */
    @Override
    public String path() {
        // Runs on every call, so a decrypted copy that has been deleted is written again.
        ensureFileOnPath();

        return decryptedPath;
    }

    @Override
    public URL url() {
        ensureFileOnPath();

        // super.url() calls path() again, which re-checks the file before building a file: URL.
        return super.url();
    }

}
