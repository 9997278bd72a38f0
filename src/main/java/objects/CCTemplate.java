/*
 * Represents a mail template (title, subject, HTML body, recipient lists and attachments) kept
 * locally through CanaryCoreTemplatesManager and synced through Firestore. serializedDict writes
 * the fields under short keys, documentDict wraps them as JSON under "data", and syncedNew or
 * syncedUpdated parse that JSON back through the map constructor. Attachments are files in a
 * per-uuid directory: attIdToName maps each cloud id to a local filename, attNameToId is its
 * lazily built inverse, and attachmentModseq counts attachment changes. updateWithAttachments
 * reconciles those files with compose attachments, and downloadCloudAttachments rebuilds the
 * directory from the server.
 */
package objects;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreFirestoreManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreTemplatesManager;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCFirestoreSyncable;
import managers.blocks.CCPurgeFilesSuccessBlock;
import managers.blocks.CCTemplateAttachmentUpdateBlock;
import managers.cloudKit.CloudSnippet;
import managers.cloudKit.CloudSnippetType;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.impls.CCComposeAttachmentImplementation;

public class CCTemplate extends CCFirestoreSyncable implements CloudSnippet {
    public String uuid = CloudSnippet.uuid;
    public String html = CloudSnippet.html;
    public String templateTitle;
    public String templateSubject;
    public ArrayList<String> to;
    public ArrayList<String> cc;
    public ArrayList<String> bcc;
    /**
     * Maps a cloud attachment id to a local filename. copy and the attachment methods read it
     * without a null check; only downloadCloudAttachmentsIfNeeded tests it for null.
     */
    public HashMap<String, String>  attIdToName;
    /**
     * Inverse of attIdToName. It is built on the first call of attNameToId() and after that must
     * be kept in step by hand.
     */
    public HashMap<String, String>  attNameToId;
    /**
     * Raised by one on each updateWithAttachments call that saved or deleted files.
     */
    public int attachmentModseq;
    /**
     * Set while a download is running so that repeated calls return early; only the download's
     * response callback clears it.
     */
    private boolean isAttachmentDownloading;

    public CCTemplate() {
    }

    public CCTemplate(ConcurrentHashMap newTemplate) {
        if (newTemplate != null) {
            // Plain-text format. The uuid is title, underscore, session, and each line of "text"
            // becomes a div. Title "Hi", session "work" and text with lines "a" and "b" give uuid
            // "Hi_work" and html "<div>a<br/></div><div>b<br/></div>". A missing session is
            // concatenated as "null".
            if (newTemplate.get("title") != null) {
                // Plain-text format: the uuid is built from the title and the session.
                String combinedUuid = (String)newTemplate.get("title") + "_" + newTemplate.get("session");

                // Wrap each line of the plain text in a div ending with a line break.
                String[] lines = ((String)newTemplate.get("text")).split("\n");
                String combinedHtml = "";
                for (String line: lines) {
                    combinedHtml = combinedHtml + "<div>" + line + "<br/></div>";
                }

                uuid = combinedUuid;
                html = combinedHtml;
            }
            else {
                // Serialized format, as serializedDict writes it. A null map skips both branches
                // and leaves every field at its initial value.
                uuid = (String)newTemplate.get("uuid");

                html = (String)newTemplate.get("html");
            }



            // Prefer "t", then "title", then the default name
            templateTitle = CCNullSafety.nullOrEmpty((String)newTemplate.get("t"))
                    ? CCNullSafety.nullOrEmpty((String)newTemplate.get("title"))
                    ? CCLocalizationManager.STR(LocalStrings.New_Template) : (String)newTemplate.get("title")
                    : (String)newTemplate.get("t");
            templateSubject = CCNullSafety.getMap(newTemplate, "s", "");
            to = CCNullSafety.getMap(newTemplate, "to", new ArrayList<String>());
            cc = CCNullSafety.getMap(newTemplate, "cc", new ArrayList<String>());
            bcc = CCNullSafety.getMap(newTemplate, "bcc", new ArrayList<String>());

            attIdToName = new HashMap<>(CCNullSafety.getMap(newTemplate, "attIdToName", new HashMap<String, String>()));
            // Gson reads JSON numbers in an untyped map as Double, so the count arrives as a
            // double and is truncated: 3.0 becomes 3.
            attachmentModseq = CCNullSafety.getMap(newTemplate, "attModseq", 0.0D).intValue();
        }
    }

    public static ArrayList allItems() {
        return CanaryCoreTemplatesManager.kTemplates().allTemplates();
    }

    public static String documentCollection() {
        return "templates";
    }

    public static String documentKey() {
        return "uuid";
    }

    /**
     * Returns the text after the last dot, or "" when there is no dot or the dot is last.
     * "report.pdf" gives "pdf", "notes." and "README" give "", and ".bashrc" gives "bashrc".
     */
    private static String getExtensionForFilename(String filename) {
        if (null == filename) {
            return "";
        }
        int lastIndex = filename.lastIndexOf('.');
        if (lastIndex >= 0 && lastIndex < (filename.length() - 1)) {
            return filename.substring(lastIndex + 1);
        }
        return "";
    }

    /**
     * Returns true only when the file's canonical path lies strictly below the template's
     * canonical attachment directory. Path.startsWith compares whole name elements, so "dir2" is
     * not inside "dir", and names whose ".." resolves outside are rejected. The directory itself
     * and any IOException give false.
     */
    private boolean isInAttachmentDirectory(File file) {
        try {
            File directory = new File(CanaryCoreTemplatesManager.kTemplates().attachmentDirectoryPathForUuid(uuid)).getCanonicalFile();
            File canonicalFile = file.getCanonicalFile();
            return canonicalFile.toPath().startsWith(directory.toPath()) && !canonicalFile.equals(directory);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Never returns null: a missing path, a non-directory or a failed listing all give an empty
     * array.
     */
    private File[] getFilesFromDirectory(File directory) {
        if (!directory.exists() || !directory.isDirectory()) {
            return new File[0];
        }

        File[] files = directory.listFiles();
        return (files != null) ? files : new File[0];
    }

    /**
     * Deletes the regular files in the attachment directory whose names are not values of
     * attIdToName, and reports whether any such file was found. Subdirectories are left alone.
     */
    private boolean removeUnusedAttachment() {
        String attachmentPath = CanaryCoreTemplatesManager.kTemplates().attachmentDirectoryPathForUuid(uuid);
        File directory = new File(attachmentPath);
        ArrayList<String> stalledAttachments = new ArrayList<>();
        HashSet<String> valuesSet = new HashSet<>(attIdToName.values());

        File[] files = getFilesFromDirectory(directory);
        for (File file : files) {
            if (file.isFile() && !valuesSet.contains(file.getName())) {
                stalledAttachments.add(file.getName());
            }
        }

        boolean modified = false;
        for (String filename : stalledAttachments) {
            String filepath = attachmentPath + "/" + filename;
            File file = new File(filepath);
            if (file.exists()) {
                file.delete();
                modified = true;
            }
        }

        return modified;
    }

    /**
     * A remote delete removes the template found under the synced key.
     */
    public static void syncedDeleted(String itemUid) {
        CanaryCoreTemplatesManager.kTemplates().deleteTemplateLocally(CanaryCoreTemplatesManager.kTemplates().templateForKey(itemUid));
    }

    /**
     * Parses the JSON that documentDict stored under "data". serializedDict writes no "title" key,
     * so the constructor takes its uuid/html branch.
     */
    public static void syncedNew(ConcurrentHashMap img) {
        if (img == null) {
            return;
        }
        ConcurrentHashMap dict = new Gson().fromJson(String.valueOf(img.get("data")), ConcurrentHashMap.class);
        CCTemplate template = new CCTemplate(dict);
        CanaryCoreTemplatesManager.kTemplates().saveTemplate(template, false);
    }

    /**
     * Handled exactly like syncedNew: the template is rebuilt and saved.
     */
    public static void syncedUpdated(ConcurrentHashMap img) {
        if (img == null) {
            return;
        }
        ConcurrentHashMap dict = new Gson().fromJson(String.valueOf(img.get("data")), ConcurrentHashMap.class);
        CCTemplate template = new CCTemplate(dict);
        CanaryCoreTemplatesManager.kTemplates().saveTemplate(template, false);
    }

    /**
     * Builds the inverse only on first use; later changes to attIdToName show here only if the
     * caller updates both maps, as updateWithAttachments does. If two ids share a filename, the id
     * iterated last wins.
     */
    public HashMap attNameToId() {
        if (this.attNameToId == null) {
            this.attNameToId = new HashMap<>();
            for (String key : this.attIdToName.keySet()) {
                String value = this.attIdToName.get(key);
                this.attNameToId.put(value, key);
            }
        }
        return this.attNameToId;
    }

    /**
     * Joins the template's attachment directory and the filename with "/". With unique set, the
     * path is passed through uniquePathForPath.
     */
    public String attachmentPathForFilename(String filename, boolean unique) {
        String pathname = CanaryCoreTemplatesManager.kTemplates().attachmentDirectoryPathForUuid(uuid) + "/" + filename;
        return unique ? CanaryCoreUtilitiesManager.kUtils().uniquePathForPath(pathname) : pathname;
    }

    /**
     * Copies the content through the getters, so a null title or subject becomes "" and a null
     * html becomes "<br/>". Non-null recipient lists are handed over as the same list objects,
     * attIdToName goes into a new map, and the uuid keeps its initial value.
     */
    public CCTemplate copy() {
        CCTemplate template = new CCTemplate();
        template.setTitle(getTitle());
        template.setSubject(getSubject());
        template.setHtml(getHtml());
        template.setTo(getTo());
        template.setCc(getCc());
        template.setBcc(getBcc());
        template.attIdToName = new HashMap<>(this.attIdToName);
        template.attachmentModseq = this.attachmentModseq;
        return template;
    }

    /**
     * Stores the uuid under "uuid" (documentKey) and the JSON of serializedDict under "data", the
     * shape that syncedNew and syncedUpdated read back.
     */
    @Override
    public ConcurrentHashMap documentDict() {
        ConcurrentHashMap dict = new ConcurrentHashMap();
        dict.put(documentKey(), documentPath());
        dict.put("data", new Gson().toJson(serializedDict()));
        return dict;
    }

    @Override
    public String documentPath() {
        return this.uuid;
    }

    /**
     * Clears the local attachment directory without touching the server, then downloads every id
     * in attIdToName and writes each returned file under its mapped name. The ids are snapshotted
     * before the request, so the response loop walks exactly what was asked for, and ids with no
     * data are skipped. The flag is cleared and a modified notification posted when the response
     * arrives.
     */
    public void downloadCloudAttachments() {
        if (this.isAttachmentDownloading) {
            return;
        }
        this.isAttachmentDownloading = true;
        purgeAttachments(false, success -> {
            final ArrayList<String> keys = new ArrayList<>(this.attIdToName.keySet());

            CanaryCoreFirestoreManager.kFirestore().downloadAttachmentsForTemplateWithUid(
                this.uuid,
                keys,
                response -> {
                    for (String key: keys) {
                        byte[] data = response.get(key);
                        if (data != null) {
                            String filename = this.attIdToName.get(key);
                            saveAttachmentData(data, filename, false);
                        }
                    }

                    this.isAttachmentDownloading = false;

                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.NotificationSyncableModified, this);
                }
            );
        });
    }

    /**
     * Starts a full download as soon as one named attachment file is missing locally. Empty names
     * are ignored, and the loop stops at the first miss.
     */
    public void downloadCloudAttachmentsIfNeeded() {
        if (this.isAttachmentDownloading || this.attIdToName == null) {
            return;
        }

        for (String filename : this.attIdToName.values()) {
            if (CCNullSafety.nullOrEmpty(filename)) {
                continue;
            }
            String filepath = attachmentPathForFilename(filename, false);
            File file = new File(filepath);
            if (!file.exists()) {
                downloadCloudAttachments();
                break;
            }
        }
    }

    /**
     * Returns the same wrapped html as quoted().
     */
    @Override
    public String editable() {
        return quoted();
    }

    /**
     * After the uuid check, compares title, subject, html and recipients through the getters, so a
     * null subject equals an empty one. Attachments and modseq are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CCTemplate)) {
            return false;
        }

        CCTemplate that = (CCTemplate) obj;

        // Make sure the two uuids are equal first before checking the rest of the variables so
        // another nullexception isn't thrown.
        if (that.getUuid() == null || getUuid() == null) {
            return false;
        }
        else if (!that.getUuid().equals(getUuid())) {
            return false;
        }
        else if (!that.getTitle().equals(getTitle())) {
            return false;
        }
        else if (!that.getSubject().equals(getSubject())) {
            return false;
        }
        else if (!that.getHtml().equals(getHtml())) {
            return false;
        }
        else if (!that.getTo().equals(getTo())) {
            return false;
        }
        else if (!that.getCc().equals(getCc())) {
            return false;
        }
        else if (!that.getBcc().equals(getBcc())) {
            return false;
        }

        return true;
    }

    /**
     * Returns a new list of the attachment ids.
     */
    public ArrayList<String> getAttachmentIds() {
        return new ArrayList<>(this.attIdToName.keySet());
    }

    /**
     * Lists file URIs for attachments that exist on disk inside the attachment directory; empty
     * filenames are skipped.
     */
    public ArrayList<URI> getAttachmentURLs() {
        ArrayList<URI> urls = new ArrayList<>();
        for (String filename : new ArrayList<>(this.attIdToName.values())) {
            if (filename.isEmpty()) {
                continue;
            }
            String filePath = attachmentPathForFilename(filename, false);
            File file = new File(filePath);
            if (file.exists() && isInAttachmentDirectory(file)) {
                urls.add(file.toURI());
            }
        }
        return urls;
    }

    /**
     * With includeMissing set, lists a URI for every non-empty mapped filename inside the
     * attachment directory, whether or not the file exists.
     */
    public ArrayList<URI> getAttachmentURLs(boolean includeMissing) {
        if (!includeMissing) {
            return getAttachmentURLs();
        }

        ArrayList<URI> urls = new ArrayList<>();
        for (String filename : new ArrayList<>(this.attIdToName.values())) {
            if (filename.isEmpty()) {
                continue;
            }

            String filePath = attachmentPathForFilename(filename, false);
            File file = new File(filePath);
            if (!isInAttachmentDirectory(file)) {
                continue;
            }
            urls.add(file.toURI());
        }

        return urls;
    }

    /**
     * These getters return the stored value when it is non-null, and an empty list, "" or "<br/>"
     * for html otherwise.
     */
    public ArrayList<String> getBcc() {
        return (this.bcc != null) ? this.bcc : new ArrayList<String>();
    }

    public ArrayList<String> getCc() {
        return (this.cc != null) ? this.cc : new ArrayList<String>();
    }

    public String getHtml() {
        return (this.html != null) ? this.html : "<br/>";
    }

    public String getSubject() {
        return (this.templateSubject != null) ? this.templateSubject : "";
    }

    public String getTitle() {
        return (this.templateTitle != null) ? this.templateTitle : "";
    }

    public ArrayList<String> getTo() {
        return (this.to != null) ? this.to : new ArrayList<String>();
    }

    public String getUuid() {
        return this.uuid;
    }

    /**
     * Deletes the whole attachment directory, then either asks Firestore to purge the template's
     * files, passing onComplete on, or reports success. A missing directory reports success at
     * once, with no server call even when deleteFromServer is set; an IOException from the delete
     * reports false.
     */
    public void purgeAttachments(final boolean deleteFromServer, CCPurgeFilesSuccessBlock onComplete) {
        String attachmentPath = CanaryCoreTemplatesManager.kTemplates().attachmentDirectoryPathForUuid(uuid);
        File directory = new File(attachmentPath);
        if (!directory.exists()) {
            onComplete.call(true);
            return;
        }
        try {
            FileUtils.deleteDirectory(directory);

            if (deleteFromServer) {
                CanaryCoreFirestoreManager.kFirestore().purgeFilesForTemplate(this, onComplete);
            }
            else {
                onComplete.call(true);
            }
        } catch (IOException e) {
            onComplete.call(false);
            e.printStackTrace();
        }
    }

    /**
     * Wraps the html in a Helvetica div, using "<br/>" when the html is null or empty.
     */
    @Override
    public String quoted() {
        String template = this.html;
        template = "<div style=\"font-family:Helvetica;\">" + (template != null && template.length() > 0 ? this.html : "<br/>") + "</div>";
        return template;
    }

    /**
     * Writes the data to the attachment path and returns its File. It returns null when the path
     * falls outside the attachment directory or the write fails. Null data writes nothing but
     * still returns the File. With unique set, the file's name may differ from filename.
     */
    public File saveAttachmentData(byte[] data, String filename, boolean unique) {
        String filepath = attachmentPathForFilename(filename, unique);
        try {
            File file = new File(filepath);
            if (!isInAttachmentDirectory(file)) {
                return null;
            }
            if (data != null) {
                BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
                stream.write(data);
                stream.close();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the fields under the keys that the constructor's second branch reads.
     * attachmentModseq goes in as an int and comes back from Gson as a double.
     */
    public ConcurrentHashMap serializedDict() {
        ConcurrentHashMap dict = new ConcurrentHashMap();

        CCNullSafety.putMap(dict, "uuid", this.uuid);
        CCNullSafety.putMap(dict, "html", this.html);
        CCNullSafety.putMap(dict, "t", this.templateTitle);
        CCNullSafety.putMap(dict, "s", this.templateSubject);
        CCNullSafety.putMap(dict, "to", this.to);
        CCNullSafety.putMap(dict, "cc", this.cc);
        CCNullSafety.putMap(dict, "bcc", this.bcc);
        CCNullSafety.putMap(dict, "attIdToName", this.attIdToName);
        CCNullSafety.putMap(dict, "attModseq", this.attachmentModseq);

        return dict;
    }

    public void setBcc(ArrayList<String> newBcc) {
        this.bcc = newBcc;
    }

    public void setCc(ArrayList<String> newCc) {
        this.cc = newCc;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setSubject(String templateSubject) {
        this.templateSubject = templateSubject;
    }

    public void setTitle(String templateTitle) {
        this.templateTitle = templateTitle;
    }

    public void setTo(ArrayList<String> to) {
        this.to = to;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public CloudSnippetType snippetType() {
        return CloudSnippetType.CLOUD_TEMPLATE;
    }

    /**
     * Returns the plain text that Jsoup extracts from the html. Only a null html gives the
     * placeholder; an empty html gives "".
     */
    @Override
    public String title() {
        if (this.html != null) {
            return Jsoup.parse(this.html).text();
        }
        return "<Empty Signature>";
    }

    /**
     * Brings stored attachments in line with the compose attachments. Attachments that have a
     * filepath count as already saved: every mapped filename whose path is not among them is
     * dropped from both maps, and then removeUnusedAttachment deletes the files that are no longer
     * mapped. Attachments without a filepath are new: unless their filename is already mapped,
     * their data is saved under a unique path and the resulting name is mapped under a fresh id.
     * Only a deleted or saved file raises modseq and triggers a sync; otherwise onComplete gets
     * true at once.
     */
    public void updateWithAttachments(ArrayList<CCComposeAttachmentImplementation> attachments, CCTemplateAttachmentUpdateBlock onComplete) {
        ArrayList<String> filepaths = new ArrayList<>();
        for (CCComposeAttachmentImplementation attachment : attachments) {
            if (CCNullSafety.nullOrEmpty(attachment.getFilepath())) {
                continue;
            }
            filepaths.add(attachment.getFilepath());
        }

        // Iterates over a copy of the values because entries are removed from attIdToName inside
        // the loop.
        for (String filename : new ArrayList<>(this.attIdToName.values())) {
            if (filename.isEmpty()) {
                continue;
            }
            else if (filepaths.contains(attachmentPathForFilename(filename, false))) {
                continue;
            }

            // Remove from the local list
            this.attIdToName.remove(this.attNameToId().get(filename));
            // Runs after the id lookup above, which needs this name still in the inverse map.
            this.attNameToId().remove(filename);
        }

        boolean modified = removeUnusedAttachment();

        // Holds the filenames still mapped after the cleanup; a new attachment whose name is in
        // here is not saved again.
        HashSet<String> attFilenamesSet = new HashSet<>(this.attIdToName.values());
        for (CCComposeAttachmentImplementation attachment : attachments) {
            if (attachment.getFilepath() != null) {
                continue;
            }

            String filename = attachment.getFilename();
            if (attFilenamesSet.contains(filename)) {
                continue;
            }

            File newAttFile = saveAttachmentData(attachment.getData(), filename, true);
            attachment.setFilepath(newAttFile.getAbsolutePath());
            // The unique path may have renamed the file, so the map records the name that was
            // actually written.
            filename = newAttFile.getName();

            modified = true;

            // The id is a random UUID, a dot and the file's extension, such as a UUID followed by
            // ".pdf"; a name with no extension gives an id that ends in a dot.
            String nameIdUuid = String.format("%s.%s", UUID.randomUUID().toString(), getExtensionForFilename(filename));
            this.attIdToName.put(nameIdUuid, filename);
            this.attNameToId().put(filename, nameIdUuid);
        }


        if (modified) {
            // Raised before syncAttachmentsForTemplate receives this template.
            this.attachmentModseq = this.attachmentModseq + 1;
            CanaryCoreFirestoreManager.kFirestore().syncAttachmentsForTemplate(this, success -> onComplete.call(success));
        }
        else {
            onComplete.call(true);
        }
    }
}
