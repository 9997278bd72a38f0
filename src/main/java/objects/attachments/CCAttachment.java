/*
 * Models one mail attachment, whether it is downloaded or not, and looks up what it lacks in the
 * header cache. The owning header, found by mid, supplies the received time, sender and session,
 * and savedName locates the downloaded file under the application support cache directory.
 * Identity comes from uniqueKey(), which equals, hashCode and key() all share. Several getters
 * fill fields lazily: receivedTime() and session() cache header values, and size() reads the file
 * length from disk once the file exists. serializedDict() and the Map constructor use the same key
 * names to persist and restore an instance.
 */
package objects.attachments;

import caches.CanaryCoreHeaderCache;

import classes.TimeConverter;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import managers.CanaryCoreUtilitiesManager;

import objects.CCHeader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Model object for an attached file, downloaded or not
 * CCAttachment
 */
public class CCAttachment
{
    public String filename;

    public String mid;

    public String mimeType;

    public String sender;

    public boolean isInline;

    public String uniqueID;

    public String contentId;

    public String partId;

    public String encoding;

    /**
     * File name inside the cache directory; while it is unset, path() returns null and
     * isDownloaded() returns false.
     */
    public String savedName;

    /**
     * Assigned by the Map constructor; key() and serializedDict() use uniqueKey() rather than this
     * field.
     */
    public String key;

    /**
     * Byte count where zero or less means unknown, in which case size() reads the length from the
     * downloaded file.
     */
    public Integer size = 0;

    /**
     * Filled by receivedTime() from the header; 0 means it has not been looked up yet.
     */
    public double cachedReceivedTime;

    /**
     * Filled by session(); a null or empty value makes the next call look up the header again.
     */
    public String cachedSession;

    public double lastOpenTime;

    public boolean isDownloading;

    public boolean wantsOpen;

    public double downloadProgress;

    public double receivedTime;

    public boolean isDeleted;

    public boolean isGeneratingThumbnail;

    /**
     * True for instances rebuilt by the Map constructor.
     */
    public boolean isPersistent;
    /* *******************
    CONSTRUCTORS
    ******************* */
    public CCAttachment() {
    }

    /**
     * Restores the fields that serializedDict() writes. A missing isInline or size entry throws
     * NullPointerException on unboxing, size must be a Long, and Math.toIntExact throws
     * ArithmeticException if the value exceeds int range.
     */
    public CCAttachment(Map map)
    {
        this.filename = (String) map.get("filename");
        this.mid = (String) map.get("mid");
        this.mimeType = (String) map.get("mimeType");
        this.sender = (String) map.get("sender");
        this.isInline = (boolean) map.get("isInline");
        this.uniqueID = (String) map.get("uniqueID");
        this.contentId = (String) map.get("contentId");
        this.partId = (String) map.get("partId");
        this.encoding = (String) map.get("encoding");
        this.savedName = (String) map.get("savedName");
        this.key = (String) map.get("key");
        this.size = Math.toIntExact((Long) map.get("size"));
        isPersistent = true;
    }

    /* *******************
    DATA STORAGE HELPER
    ******************* */
    public static String keyForFilename(String filename, String cid, String mid)
    {
        String key = null;

        // No key can be built without both a filename and a mid, so null is returned.
        if (filename == null || mid == null)
        {
            return key;
        }

        // For example, filename a.pdf with cid c9 and mid m1 gives a.pdf_c9_m1, and with no cid it
        // gives a.pdf_m1_m1.
        key = filename + "_";

        if (cid != null)
        {
            key += cid;
        }
        else
        {
            key += mid;
        }

        // attachment/header relationship key
        return key + "_" + mid;
    }

    public String dateAndFilesizeString()
    {
        // Without a header for this mid there is no date, so the whole string is empty.
        CCHeader h = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);

        if (h == null)
        {
            return "";
        }

        long dateReceived = h.receivedTime;

        // The header time is in seconds; TimeConverter turns it into a Date.
        Date d = TimeConverter.getInstance().secondsToDate(dateReceived);

        String ds = CanaryCoreUtilitiesManager.kUtils().attachmentDateDescription(d);

        // The size part comes from filesizeString(), so an unfetched file of unknown size shows
        // Download.
        return ds + " • " + filesizeString();
    }

    public int dateCompare(CCAttachment att)
    {
        // Orders by receivedTime() ascending; attachments without a header all share time 0.
        return Double.valueOf(receivedTime()).compareTo(att.receivedTime());
    }

    public String dateInformativeString()
    {
        String ds = "";

        CCHeader h = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);

        if (h == null)
        {
            return ds;
        }

        long time = h.receivedTime;

        Date d = TimeConverter.getInstance().secondsToDate(time);

        // Pattern of day, abbreviated month and four-digit year, using the default locale.
        DateFormat df = new SimpleDateFormat("dd MMM, yyyy");

        ds = df.format(d);

        return ds;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof CCAttachment)) {
            return false;
        }

        // Equality rests on uniqueKey(), which hashCode also uses. When uniqueID doesn't qualify,
        // uniqueKey() returns null if filename or mid is missing, so both methods need those
        // fields set.
        return uniqueKey().equals(((CCAttachment) obj).uniqueKey());
    }

    /**
     * File extension
     *
     * @return extension of filename, or empty
     */
    public String extension()
    {
        if (filename != null)
        {
            // getExtension returns the text after the last dot, so report.pdf gives pdf, and a
            // name with no dot gives an empty string.
            return FilenameUtils.getExtension(filename);
        }

        return "";
    }

    public String filesizeString()
    {
        // Download appears only when the file isn't on disk and no size is known; otherwise the
        // size is shown rounded down, so 2048 bytes show as 2 KB and 1536 bytes as 1 KB.
        if (!isDownloaded() && size() <= 0) {
            return "Download";
        } else {
            return FileUtils.byteCountToDisplaySize(size());
        }
    }

    /**
     * @return generated key from filename and uniqueID, or filename and mid
     */
    public String generateKey()
    {
        String filename = "";

        if (this.filename != null)
        {
            filename = this.filename + "_";
        }

        String uID = "";

        // For example, a.pdf with uniqueID u1 gives a.pdf_u1_; with no uniqueID but mid m1 it
        // gives a.pdf_m1; with neither it gives a.pdf_.
        if (uniqueID != null)
        {
            uID += (uniqueID + "_");

            return filename + uID;
        }


        if (mid != null)
        {
            return filename + mid;
        }

        return filename;
    }

    public String getCachePath()
    {
        // Returns the name relative to the cache directory, whereas getPath() returns a full path.
        if (this.savedName != null) {
            return this.savedName;
        }

        return null;
    }

    public String getPath()
    {
        if (this.savedName != null) {
            // Builds the same location as path(), but joins the parts with backslashes.
            return CanaryCoreUtilitiesManager.kUtils().applicationSupportPath()+"\\CanaryDB\\cache\\"+this.savedName;
        }

        return null;
    }

    @Override
    public int hashCode()
    {
        return uniqueKey().hashCode();
    }

    public String informativeString()
    {
        String ds = "";

        CCHeader h = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);

        if (h == null)
        {
            return ds;
        }

        long time = h.receivedTime;

        // Joins the sender name and filesizeString() with a bar.
        ds = h.senderName() + " | "+ filesizeString();
        return ds;
    }

    public String informativeStringWithSize()
    {
        String ds = "";

        CCHeader h = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);

        if (h == null)
        {
            return ds;
        }

        long time = h.receivedTime;

        Date d = TimeConverter.getInstance().secondsToDate(time);

        ds = h.senderName() +" • "+ CanaryCoreUtilitiesManager.kUtils().attachmentDateDescription(d) +" • "+ filesizeString();

        return ds;
    }

    public boolean isCanaryCryptAttachment() {
        if (uniqueID != null) {
            // A uniqueID with this marker prefix makes CCEncryptedAttachment read the bytes from
            // the attachment cache by uniqueID.
            return uniqueID.startsWith("CanaryCrypt#_#");
        }

        return false;
    }

    /**
     * @return true if saved and the file exists at path
     */
    public boolean isDownloaded()
    {
        if (savedName == null) {
            return false;
        }

        // Because savedName is set, path() is normally non-null here; the file must also exist on
        // disk.
        return (path() != null) && new File(path()).exists();
    }

    public boolean isEncrypted() {
        return false;
    }

    public boolean isImage()
    {
        boolean result = false;

        try
        {
            // The type is guessed through the platform's file type detectors, and a null result
            // counts as not an image. filename must be non-null for Paths.get.
            String contentType = Files.probeContentType(Paths.get(filename));

            if (contentType != null && contentType.startsWith("image/")) {
                return true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public String key()
    {
        return uniqueKey();
    }

    /**
     * Filename for display
     *
     * @return filename for display
     */
    public String name()
    {
        if (filename != null)
        {
            // getBaseName drops the directories and the extension, so docs/report.pdf gives
            // report.
            return FilenameUtils.getBaseName(filename);
        }

        return "";
    }

    /**
     * Path of downloaded attachment, or nil
     *
     * @return path of downloaded attachment, or nil
     */
    public String path()
    {
        if (savedName != null) {
            // CCEncryptedAttachment overrides this method, so base methods such as size() and
            // url() use the subclass path for those instances.
            return CanaryCoreUtilitiesManager.kUtils().applicationSupportPath()+"/CanaryDB/cache/"+savedName;
        }

        return null;
    }

    public double receivedTime()
    {
        // A header time of 0 is never cached, so such attachments look up the header again on
        // every call.
        if (cachedReceivedTime > 0) {
            return cachedReceivedTime;
        }

        CCHeader h = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);

        if (h != null) {
            cachedReceivedTime = h.receivedTime;
        }

        return cachedReceivedTime;
    }

    /**
     * @return sender name and address, or empty
     */
    public String sender()
    {
        InternetAddress sender = null;

        if (CanaryCoreHeaderCache.kHeaders().headerForMid(mid) != null) {
            sender = CanaryCoreHeaderCache.kHeaders().headerForMid(mid).sender();
        }

        if (sender != null) {
            // Joins the personal name and the address with a space.
            return sender.getPersonal() + " " + sender.getAddress();
        }

        return "";
    }

    public HashMap serializedDict()
    {
        HashMap map = new HashMap<>();

        map.put("filename", filename);
        map.put("mid", mid);
        map.put("mimeType", mimeType);
        // Writes the sender from the header rather than the sender field, and key from
        // uniqueKey(), so the restored fields reflect the header data at save time.
        map.put("sender", sender());
        map.put("isInline", isInline);
        map.put("uniqueID", uniqueID);
        map.put("contentId", contentId);
        map.put("partId", partId);
        map.put("encoding", encoding);
        map.put("savedName", savedName);
        map.put("key", uniqueKey());
        // size() may first read the length from disk, and the value is stored as an Integer.
        map.put("size", size());

        return map;
    }

    /**
     * @return session
     */
    public String session()
    {
        // Only a non-empty cached value is reused; a missing header leaves the cache null, so the
        // next call tries again.
        if (cachedSession != null && !cachedSession.isEmpty()) {
            return cachedSession;
        }
        String s = null;

        CCHeader h = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);

        if (h != null) {
            s = h.session;
        }

        cachedSession = s;

        return s;
    }

    public Integer size()
    {
        // The on-disk length is read only when the file exists and no size was given; once stored,
        // the value is reused.
        if (isDownloaded() && size <= 0 && path() != null)
        {
            //Get file size on disk
            try {
                size = Long.valueOf(Files.readAttributes(Paths.get(path()), BasicFileAttributes.class).size()).intValue();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return size;
    }

    public String tempKey()
    {
        // For example, an attachment keyed a.pdf_m1_m1 gets TEMP|a.pdf_m1_m1.
        return "TEMP|" + uniqueKey();
    }

    @Override
    public String toString()
    {
        return filename + " | " + partId + " | " + contentId + " | " + uniqueID
                + " | " + mid + " | " + mimeType;
    }

    public String uniqueKey()
    {
        // A uniqueID that already contains both filename and mid is used as it is; otherwise the
        // key is rebuilt by keyForFilename, so a.pdf with no cid and mid m1 gives a.pdf_m1_m1.
        if (uniqueID != null && uniqueID.contains(filename) && uniqueID.contains(mid)) {
            return uniqueID;
        }

        return keyForFilename(filename, contentId, mid);
    }

    public URL url()
    {
        if (path() == null)
        {
            return null;
        }

        try
        {
            File file = new File(path());
            // An existing file gives a file: URL. Otherwise the path is parsed as a URL, and a
            // path without a protocol throws, which yields null.
            if (file.exists()) {
                return file.toURI().toURL();
            } else {
                return new URL(path());
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
