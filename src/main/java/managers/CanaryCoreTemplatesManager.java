package managers;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import managers.blocks.CCPurgeFilesSuccessBlock;
import managers.blocks.CCTemplateAttachmentSaveBlock;

import objects.CCTemplate;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import shared.CCAnalyticsManager;
import shared.CCRealm;
import shared.impls.CCAnalyticsManagerImplementation;

/**
 * Owns the in-memory template cache, keyed by uuid, and keeps it in step with the realm store,
 * analytics and firestore. Reached through kTemplates().
 */
public class CanaryCoreTemplatesManager {

    private static volatile CanaryCoreTemplatesManager mInstance;

    // Key is template.uuid
    public ConcurrentHashMap<String, CCTemplate> templates = new ConcurrentHashMap<>();

    // ------------
    // constructor
    // ------------

    public CanaryCoreTemplatesManager() {
        // On load, templates whose uuid contains "Example" are deleted from realm instead of being
        // cached, so they never reach templates.
        ArrayList<CCTemplate> templatesArr = CCRealm.kRealm().allTemplates();
        ArrayList<CCTemplate> deleteList = new ArrayList<>();
        for (CCTemplate snippet : templatesArr) {
        	if (snippet.uuid.contains("Example")) {
        		deleteList.add(snippet);
			} else {
				this.templates.put(snippet.uuid, snippet);
			}
		}

        // Clear example snippets
		if (!deleteList.isEmpty()) {
        	CCRealm.kRealm().deleteSnippets(deleteList);
		}

        // The reported count covers only cached templates, after the example ones were left out.
        CCAnalyticsManager.kAnalytics().updateUserProperty(
                CCAnalyticsManagerImplementation.kAnalyticsPropertyNumTemplates,
                this.templates.size());
    }

    // -------------------
    // singleton accessor
    // -------------------

    private static CanaryCoreTemplatesManager getInstance() {
        // Double-checked locking. mInstance is volatile, so a thread that passes check 1 sees a
        // fully constructed manager.
        if (mInstance == null) { // check 1
            synchronized (CanaryCoreTemplatesManager.class) {
                if (mInstance == null) // check 2
                    mInstance = new CanaryCoreTemplatesManager();
            }
        }
        return mInstance;
    }

    public static CanaryCoreTemplatesManager kTemplates() {
        return getInstance();
    }

    // convenience methods

    public ArrayList<CCTemplate> allTemplates() {
        ArrayList<CCTemplate> allArray = new ArrayList<>(this.templates.values());
        // Sorted by title for display, because the map has no order of its own.
        allArray.sort(Comparator.comparing(s -> s.templateTitle));
        return allArray;
    }

    /**
     * Returns the attachment directory path, creating it if needed
     *
     * @param templateUuid Template uuid to load
     * @return the path to the directory
     */
    public String attachmentDirectoryPathForUuid(String templateUuid) {
        String path = CanaryCoreUtilitiesManager.kUtils().applicationSupportPath() +
                "/CanaryDB/template-attachments";
        File attachmentDirectory = new File(path);
        if (!attachmentDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            attachmentDirectory.mkdirs();
        }

        // For uuid "abc" the result is <support path>/CanaryDB/template-attachments/abc. Both
        // levels are created on first use.
        path += "/" + templateUuid;

        File attachmentDir = new File(path);
        if (!attachmentDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            attachmentDir.mkdirs();
        }
        return path;
    }

    /**
     * Copies content and attachment mapping into a new template with a fresh uuid, then saves it
     * and reports it to firestore.
     */
    public CCTemplate createDuplicateTemplate(CCTemplate template) {
        CCTemplate newTemplate = new CCTemplate();
        newTemplate.setTitle(template.getTitle());
        newTemplate.setSubject(template.getSubject());
        newTemplate.setHtml(template.getHtml());
        newTemplate.setTo(template.getTo());
        newTemplate.setCc(template.getCc());
        newTemplate.setBcc(template.getBcc());

        // Copy over attachment data
        newTemplate.attIdToName = new HashMap<>(template.attIdToName);
        // Keeping the modseq marks the copy as holding the same attachment version as the source.
        // The map above is a new HashMap, so later edits to one mapping don't reach the other.
        newTemplate.attachmentModseq = template.attachmentModseq;

        // Update UUID
        newTemplate.uuid = UUID.randomUUID().toString();

        // This goes through the usual validation, so an empty body or an "Example" uuid deletes
        // the copy instead of caching it.
        kTemplates().saveTemplate(newTemplate);

        // Add the new template to firestore
        CanaryCoreFirestoreManager.kFirestore().createdItem(newTemplate);

        return newTemplate;
    }

    public CCTemplate createNewTemplate() {
        CCTemplate content = new CCTemplate();
        content.uuid = UUID.randomUUID().toString();
        // The default html has visible text ("Hi,"), so saveTemplate's empty-body check keeps the
        // new template.
        content.html = "Hi,<br/>";
        // Numbering follows the current count: with 3 templates the new one is titled "Template
        // 4".
        content.templateTitle = "Template " + (kTemplates().allTemplates().size() + 1);
        content.attIdToName = new HashMap<>();

        // Save to realm
        kTemplates().saveTemplate(content);

        // Add to firestore
        CanaryCoreFirestoreManager.kFirestore().createdItem(content);

        return content;
    }

    public void deleteTemplate(CCTemplate template) {
        deleteTemplateLocally(template);
    }

    /**
     * A full purge removes remote attachments first. Cache, realm and firestore are updated only
     * if that purge succeeded, and successBlock (which may be null) gets the purge result either
     * way.
     */
    public void deleteTemplate(CCTemplate template,
                                    boolean fullPurge,
                                    CCPurgeFilesSuccessBlock successBlock) {

        // A null template returns without calling successBlock.
        if (template == null) {
            return;
        }

        // Without fullPurge the template is deleted locally, and successBlock is never called.
        if (!fullPurge) {
            deleteTemplateLocally(template);
            return;
        }

        // Delete all remote attachments
        template.purgeAttachments(true, (purgeSucceeded) -> {
            if (purgeSucceeded) {
                this.templates.remove(template.uuid);
                CCRealm.kRealm().deleteSnippet(template);
                // Update user property
                CCAnalyticsManager.kAnalytics().updateUserProperty(
                        CCAnalyticsManagerImplementation.kAnalyticsPropertyNumTemplates,
                        this.templates.size());

                // Send notification to firestore
                CanaryCoreFirestoreManager.kFirestore().deletedItem(template);
            }

            // Call the success block
            if (successBlock != null) {
                successBlock.call(purgeSucceeded);
            }
        });
    }

    /**
     * Removes the template from cache and realm whatever the purge result. It then notifies the
     * sync service rather than firestore.
     */
    public void deleteTemplateLocally(CCTemplate template) {
        if (template == null) {
            return;
        }

        template.purgeAttachments(false, (purgeSucceeded) -> {
            this.templates.remove(template.uuid);
            CCRealm.kRealm().deleteSnippet(template);
            // Update user property
            CCAnalyticsManager.kAnalytics().updateUserProperty(
                    CCAnalyticsManagerImplementation.kAnalyticsPropertyNumTemplates,
                    this.templates.size());

            // Notify sync service that something is modified
            CanaryCoreNotificationService.kNotifications().postNotification(
                    CanaryCoreNotificationService.NotificationSyncableModified, null);
        });
    }

    /**
     * Order follows map iteration, not title.
     */
    public ArrayList<ConcurrentHashMap> generateSerializableArray() {
        // Serialize all templates
        ArrayList<ConcurrentHashMap> arr = new ArrayList<>();

        for (CCTemplate template : this.templates.values()) {
            arr.add(template.serializedDict());
        }
        return arr;
    }

    public int getNumTemplates() {
        return this.templates.size();
    }

    /**
     * Each entry passes through saveTemplate, so invalid entries are deleted rather than cached.
     * No firestore or attachment work happens here.
     */
    public void processSerializedArray(ArrayList<ConcurrentHashMap> arr) {
        for (ConcurrentHashMap dict : arr) {
            saveTemplate(new CCTemplate(dict));
        }
    }

    /**
     * Gatekeeper for the cache. A null uuid or html, an "Example" uuid, or html with no visible
     * text deletes the template instead of storing it.
     */
    public void saveTemplate(CCTemplate template) {
        // Verify the uuid and the html aren't null
        if (template.uuid == null ||
                template.html == null) {

            // We shouldn't save this entry
            deleteTemplateLocally(template);
            return;
        }

        // Do not save any template that has "Example" in the uuid
        Document htmlDocument = Jsoup.parse(template.html);
        // Jsoup's text() drops tags, so html such as "<br/>" or "<p> </p>" counts as empty and is
        // removed.
        if (template.uuid.contains("Example") ||
                htmlDocument.body().text().trim().isEmpty()) {
            // Remove empty template
            deleteTemplateLocally(template);
            return;
        }

        this.templates.put(template.uuid, template);
        CCRealm.kRealm().saveSnippet(template);
        // Update user property
        CCAnalyticsManager.kAnalytics().updateUserProperty(
                CCAnalyticsManagerImplementation.kAnalyticsPropertyNumTemplates,
                this.templates.size());
    }

    /**
     * The template is saved only after its attachments update successfully, and it is saved as a
     * remote update so it is pushed to firestore. block is always called with the result and must
     * not be null.
     */
    public void saveTemplate(CCTemplate template,
                             ArrayList newAttachments,
                             CCTemplateAttachmentSaveBlock block) {

        // First update the attachments in the update block
        template.updateWithAttachments(newAttachments, (success) -> {
            // If the update succeeded, save the template
            if (success) {
                saveTemplate(template, true);
            }

            // Call the success block
            block.call(success);
        });
    }

    /**
     * localTemplate is read after saveTemplate has already stored template under its uuid. When
     * the save kept it, localTemplate is therefore template itself.
     */
    public void saveTemplate(CCTemplate template, boolean isRemoteUpdate) {
        saveTemplate(template);

        // Check if the local version is the same as the remote version
        CCTemplate localTemplate = this.templates.get(template.uuid);

        // Push the update to firestore
        if (isRemoteUpdate) {
            // A remote update is pushed to firestore and skips all attachment downloads.
            CanaryCoreFirestoreManager.kFirestore().updatedItem(template);
        } else if (localTemplate == null
                || localTemplate.attachmentModseq != template.attachmentModseq) {
            // Local attachments are older than remote attachments
            template.downloadCloudAttachments();
        } else if (!Objects.equals(localTemplate.attIdToName, template.attIdToName)) {
            // If there are differences in the mapping, that there may be a
            // difference in the attachments, or the files may be missing.
            template.downloadCloudAttachments();
        } else {
            // This is the same version, so we just check if we need to download anything
            template.downloadCloudAttachmentsIfNeeded();
        }
    }

    public CCTemplate templateForKey(String uuid) {
        return this.templates.get(uuid);
    }

}
