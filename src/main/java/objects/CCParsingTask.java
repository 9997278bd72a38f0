/*
 * Parses one message's HTML for display in a single synchronous run and leaves the results in this
 * task's public fields. run takes the message's full HTML and emojifies it when the theme inverts.
 * CCLinkParser then yields metadata, unsubscribe URLs, a newsletter hint and blocked trackers,
 * which are handed to the metadata and unsubscribe managers. CCHTMLParser turns the parsed
 * document into full and pruned HTML. Only after every field is filled does reportCompletion post
 * the delegate and completion-block callbacks, so receivers read the results from the task they
 * are given.
 */
package objects;

import caches.CanaryCoreAttachmentCache;

import classes.CCMimeHelper;

import java.util.ArrayList;

import managers.CanaryCoreMetadataManager;
import managers.CanaryCoreThemeManager;
import managers.CanaryCoreUnsubscribeManager;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCCopilotParsingTaskCompletionBlock;

import objects.blocks.CCParsingDelegate;
import objects.metadata.CCMetadata;

import shared.CCHandler;
import shared.CCRealm;

import webviews.CCHTMLParser;
import webviews.CCLinkParser;

public class CCParsingTask {
    public String mid;
    public String fullHtml;
    public String prunedHtml;
    public boolean didPrune;
    public boolean didUseInvertCss;
    public boolean keepOriginal = false;

    public ArrayList<String> attachmentsToIgnore;
    public boolean blockCanaryTrackers;
    public boolean blockRemoteContent;
    public boolean blockTrackers;
    public ArrayList blockedTrackers;
    public CCCopilotParsingTaskCompletionBlock completionBlock;
    public boolean ignoreInvert;
    public boolean isNewsletter;
    public CCMessage message;
    public CCParsingDelegate parsingDelegate;

    /**
     * The delegate is copied into a local before posting, so the one called is whatever was set at
     * posting time. The completion block is read only when the posted closure runs. The delegate,
     * if any, is notified before the block.
     */
    private void reportCompletion() {
        final CCParsingDelegate parsingDelegate = this.parsingDelegate;

        CCHandler.post(() -> {
            if (parsingDelegate != null) {
                parsingDelegate.parsingTaskCompleted(CCParsingTask.this);
            }

            CCCopilotParsingTaskCompletionBlock completionBlock = CCParsingTask.this.completionBlock;
            if (completionBlock != null) {
                completionBlock.call(CCParsingTask.this);
            }
        });
    }

    public void run() {
        // With neither receiver set, nobody could see the results, so all parsing and all manager
        // side effects are skipped.
        if (parsingDelegate == null && completionBlock == null) {
            return;
        }

        String html = null;

        if (message != null) {
            html = message.fullHtmlRepresentation();
        }

        // Reached when message is null or yields no HTML; the other output fields keep their
        // previous values.
        if (html == null) {
            // mark that there aren't any blocked trackers and no attachments to ignore
            blockedTrackers = new ArrayList();
            // Empty lists rather than null, so callbacks can iterate both lists without checks.
            attachmentsToIgnore = new ArrayList<>();
            this.reportCompletion();

            return;
        }

        // A separate variable keeps the raw html intact for the fallback in the catch block
        // further down.
        String parsableHtml = html;

        // Emojifying happens only when the theme says to invert for this task's ignoreInvert
        // setting.
        if (CanaryCoreThemeManager.kTheme().shouldInvert(ignoreInvert)) {
            parsableHtml = CanaryCoreUtilitiesManager.kUtils().emojifiedHtml(parsableHtml);
        }

        CCLinkParser linkParser = new CCLinkParser(parsableHtml);
        linkParser.blockTrackers = this.blockTrackers;
        linkParser.blockCanaryTrackers = this.blockCanaryTrackers;
        // message is non-null here, because a non-null html could only come from it.
        linkParser.session = this.message.session;
        linkParser.mid = mid;

        // A parse failure is only printed; the steps below still read whatever the link parser had
        // set by then.
        try {
            linkParser.parse();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // collect metadata from the extracted JSON and the parsed document
        ArrayList<CCMetadata> listOfMetadata = new ArrayList<>();

        // JSON metadata is added as a whole list; document metadata is matched against the
        // sender's address lowercased, with "" passed as the address fallback.
        CCNullSafety.putAllList(listOfMetadata, CanaryCoreMetadataManager.kMetadata().metadataFromJSON(linkParser.extractedJSON));
        CCNullSafety.putList(listOfMetadata, CanaryCoreMetadataManager.kMetadata().metadataFromDocument(linkParser.parsedDoc, CCMimeHelper.getAddress(this.message.sender(), "").toLowerCase()));

        // apply metadata changes
        if (listOfMetadata.size() > 0) {
            // Saving is skipped when neither source produced metadata.
            CanaryCoreMetadataManager.kMetadata().saveAllMetadata(listOfMetadata, mid);
        }

        // apply unsubscribe changes
        CanaryCoreUnsubscribeManager.kUnsubscribe().registerUnsubscribeURLs(linkParser.unsubscribeURLs, mid);

        if (linkParser.suspectedNewsletter) {
            CanaryCoreUnsubscribeManager.kUnsubscribe().registerSuspectedNewsletter(mid);
        }
        // Runs after both unsubscribe registrations above and before canUnsubscribe is queried
        // below.
        CCRealm.kRealm().synchronizeUnsubscribeChangesSync();

        blockedTrackers = linkParser.blockedTrackers;
        // Example: a message with zero unsubscribe URLs still counts as a newsletter if the
        // manager already reports that this mid can be unsubscribed. suspectedNewsletter on its
        // own does not set the flag here.
        isNewsletter = (linkParser.unsubscribeURLs.size() > 0 ||
                CanaryCoreUnsubscribeManager.kUnsubscribe().canUnsubscribe(mid));

        CCHTMLParser parser = new CCHTMLParser(linkParser.parsedDoc, CanaryCoreAttachmentCache.kFiles().attachmentsForMid(mid));
        // OR-assignment keeps any newsletter flag the parser already holds.
        parser.isNewsletter |= isNewsletter;
        parser.mid = mid;
        parser.blockRemoteContent = blockRemoteContent;
        parser.parseDelegate = this.parsingDelegate;
        parser.ignoreInvert = this.ignoreInvert;
        parser.keepOriginal = this.keepOriginal;
        try {
            parser.parse(linkParser.parsedDoc);
        } catch (Exception e) {
            // On failure, both outputs fall back to the raw message HTML, not the emojified copy,
            // and both flags are cleared.
            e.printStackTrace();
            parser.fullHtml = html;
            parser.parsedHtml = html;
            parser.didPrune = false;
            parser.didUseInvertCss = false;
        }

        // The HTML parser can turn the newsletter flag on but never off.
        isNewsletter |= parser.isNewsletter;
        fullHtml = parser.fullHtml;
        prunedHtml = parser.parsedHtml;
        didPrune = parser.didPrune;
        didUseInvertCss = parser.didUseInvertCss;
        attachmentsToIgnore = parser.attachmentsToIgnore;

        this.reportCompletion();
    }
}
