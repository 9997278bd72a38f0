/*
 * Finds an avatar for one mail address by trying sources in order, starting from the status given
 * to the constructor: local contacts, Gravatar, Google contact photos, then the domain's icon. It
 * stops at the first source that yields bytes. status is the step pointer: runNextSubtask runs the
 * current step on a shared executor, and each step reports to subTaskDidComplete, which either
 * finishes at 5 or advances and schedules the next step. runWithCompletion queues callbacks and
 * starts the chain through validate; callCompletions hands the final bytes, possibly null, to each
 * queued callback.
 */
package managers.images;

import async.ParallelExecutor;

import classes.CCArray;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreContactManager;

import objects.CCSession;
import objects.blocks.CCNodeVisitor;
import objects.enumerations.GoogleApiRequestType;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import shared.impls.CCUtilityManagerImplementation;

/**
 @brief Task abstraction that stores identifier -> image
 */
public class CCImageTask {

    private String mailbox;
    private byte[] bytes;
    /**
     * The next step to run, from 0 to 5; 5 means finished, with bytes holding the result or null.
     */
    private int status;
    private boolean isRunning;
    /**
     * Static, so all tasks share one executor, and the steps block on network calls there.
     */
    private static ParallelExecutor queue = new ParallelExecutor();
    private CCArray<CCImageTaskCompletionBlock> completions;

    public CCImageTask(String mail, int status) {
        this.mailbox = mail;
        this.isRunning = false;
        this.status = status;
        this.completions = new CCArray<CCImageTaskCompletionBlock>();
    }

    /**
     * Tries the public logo service first, then scrapes the domain's home page over HTTP for icon
     * links and returns the first candidate that downloads as non-empty bytes. Any page or parse
     * error gives null.
     */
    private byte[] iconForDomain(String domain) {

        // Start with clearbit
        String iconURL = "https://logo.clearbit.com/" + domain;
        byte[] iconCache = CCImageCache.getCache().fetch(iconURL);
        if (iconCache != null && iconCache.length > 0) {
            return iconCache;
        }
        try {
            Document doc = Jsoup.connect("http://" + domain).get();
            ArrayList<String> urls = getElements(doc, "link", "rel=icon", "href", domain);
            // Candidates are tried in this order: rel icon, shortcut icon, touch icon, then the
            // og:image meta tag.
            urls.addAll(getElements(doc, "link", "rel=shortcut icon", "href", domain));
            urls.addAll(getElements(doc, "link", "rel=apple-touch-icon", "href", domain));
            urls.addAll(getElements(doc, "meta", "property=og:image", "content", domain));
            for (String url: urls) {
                iconCache = CCImageCache.getCache().fetch(url);
                if (iconCache != null && iconCache.length > 0) {
                    return iconCache;
                }
            }
            return null;

        } catch (Exception e) {
            return null;
        }
    }

    public synchronized void callCompletions() {
        for (CCImageTaskCompletionBlock completion: completions.iterable()) {
            completion.call(null, bytes);
        }
        // Clearing after the calls keeps a later finish from invoking the same callbacks twice.
        completions.removeAllObjects();
    }

    public String convertLinkToProperFormat(String href, String domain) {
        if (href.startsWith("//")) {
            return "http:" + href;
        } else if (href.startsWith("/")) {
            return "http://" + domain + href;
        } else {
            return href;
        }
    }

    ArrayList<String> getElements(Document document, String elementId, String idPath, String found, String domain) {
        ArrayList<String> found_attributes = new ArrayList<String>();
        // idPath has the form "attribute=value"; only its first two parts are used and the value
        // must match exactly, so a search for rel "icon" skips an element whose rel is "shortcut
        // icon".
        String[] components = idPath.split("=");
        document.traverse(new CCNodeVisitor((node, i) -> {
            return;
        }, (node, i) -> {
            // This is an exact class check. The first visitor callback does nothing, so all
            // matching happens here, and tag names are compared in lower case.
            if (node.getClass() == Element.class) {
                Element el = (Element)node;
                if (el.tagName().toLowerCase().equals(elementId) && Objects.equals(el.attr(components[0]), components[1])) {
                    if (el.hasAttr(found)) {
                        found_attributes.add(convertLinkToProperFormat(el.attr(found), domain));
                    }
                }
            }
        }));
        return found_attributes;
    }

    public void populateFavIcon() {
        String[] components = mailbox.split("@");

        // An address without exactly one @ finishes this step with no image.
        if (components.length != 2) {
            subTaskDidComplete(null);
            return;
        }

        String domainName = components[1];
        // Tries each domain suffix down to two labels: for a.b.c it tries a.b.c, then b.c, and
        // never c alone.
        ArrayList<String> domainComponents = new ArrayList<String>(Arrays.asList(domainName.split("[.]")));

        // Try to construct the domain
        while (domainComponents.size() > 1) {
            byte [] imageData = iconForDomain(String.join(".", domainComponents));
            if (imageData != null && imageData.length > 0) {
                subTaskDidComplete(imageData);
                return;
            }
            // Remove first element
            domainComponents.remove(0);
        }

        subTaskDidComplete(null);
    }

    public void populateGoogleContactsImage()  {
        // Lower-cases the stored address in place; the address goes into the query unencoded,
        // asking for up to 20 matches with names, emails and photos.
        this.mailbox = this.mailbox.toLowerCase();
        String url = String.format("https://people.googleapis.com/v1/people:searchContacts?query=%s&pageSize=20&readMask=names,emailAddresses,photos", mailbox);
        CCSession session = CanaryCoreActiveManager.kCore().activeSession;
        // Uses the active session only if it is Gmail, otherwise any Gmail account; with no such
        // account, the step ends empty.
        if (session == null || !session.isGmail()) {
            session = CanaryCoreAccountsManager.kAccounts().anyGmailAccount();
        }
        if (session != null) {
            CanaryCoreAccountsManager.kAccounts().executeGoogleApiRequest(url, (response) -> {
                try {
                    // Walks results, then person, then photos, then url, and takes the first photo
                    // that downloads non-empty. A missing key skips that entry; any cast or other
                    // error ends the step empty.
                    ArrayList<LinkedTreeMap<String, Object>> results = (ArrayList<LinkedTreeMap<String, Object>>)response.get("results");
                    if (results == null || results.isEmpty()) {
                        subTaskDidComplete(null);
                        return;
                    }

                    for (LinkedTreeMap<String, Object> obj: results) {
                        LinkedTreeMap<String, Object> person = (LinkedTreeMap<String, Object>)obj.get("person");
                        if (person == null) continue;

                        ArrayList<LinkedTreeMap<String, Object>> photos = (ArrayList<LinkedTreeMap<String, Object>>)person.get("photos");
                        if (photos == null || photos.isEmpty()) continue;

                        for (LinkedTreeMap<String, Object> photo: photos) {
                            String imageURL = (String)photo.get("url");
                            if (imageURL == null || imageURL.isEmpty()) continue;

                            byte[] data = CCImageCache.getCache().fetch(imageURL);
                            if (data != null && data.length > 0) {
                                subTaskDidComplete(data);
                                return;
                            }
                        }
                    }
                    // not found?
                    subTaskDidComplete(null);
                } catch (Exception e) {
                    // Something failed?
                    e.printStackTrace();
                    subTaskDidComplete(null);
                    return;
                }
            }, (exception) -> {
                exception.printStackTrace();
                subTaskDidComplete(null);
            }, session.username(), GoogleApiRequestType.GAPI_JSON);

        } else {
            subTaskDidComplete(null);
        }
    }

    public void populateGravatar() {
        // The lower-case hex hash of the lower-cased address names the avatar, and the query asks
        // for a 64-pixel image.
        String md5 = CCUtilityManagerImplementation.kMD5(mailbox.toLowerCase()).toLowerCase();
        String url = "http://www.gravatar.com/avatar/" + md5 + "?s=64&d=404";
        byte[] gravatar = CCImageCache.getCache().fetch(url);
        // There is no length check here, so any non-null result, even an empty one, ends the chain
        // as found.
        subTaskDidComplete(gravatar);
    }

    public void populateLocalImage() {
        mailbox = mailbox.toLowerCase();
        byte [] mailImage = CanaryCoreContactManager.kContacts().fetchImageForMailbox(mailbox);
        subTaskDidComplete(mailImage);
    }

    // Status steps: 0/1 local image, 2 gravatar, 3 Google contacts, 4 favicon, 5 completed
    public synchronized void runNextSubtask() {
        queue.executeAsync(() -> {
            // status is read when the task runs, not when it is queued. Both 0 and 1 run the local
            // lookup, so a task starting at 0 tries it twice.
            if (status == 0 || status == 1) {
                populateLocalImage();
            } else if (status == 2) {
                populateGravatar();
            } else if (status == 3) {
                populateGoogleContactsImage();
            } else if (status == 4) {
                populateFavIcon();
            } else {
                // Reached after step 4 fails, so the completions receive null bytes.
                isRunning = false;
                callCompletions();
            }
        });
    }

    public synchronized void runWithCompletion(CCImageTaskCompletionBlock completion) {
        if (status == 5) {
            completion.call(null, this.bytes);
        } else {
            this.completions.put(completion);
            this.validate();
        }
    }

    public synchronized void subTaskDidComplete(byte[] data) {
        // Any non-null data ends the chain, while null advances it. For example, a task at 2 moves
        // through 3 and 4 and, if all of them fail, reaches 5 and reports null.
        if (data != null || status == 5) {
            this.status = 5;
            this.bytes = data;
            this.isRunning = false;
            this.callCompletions();
        } else {
            this.status++;
            this.runNextSubtask();
        }
    }

    public synchronized void validate() {
        // While a chain is running, later calls only leave their completion queued for it.
        if (this.isRunning) return;
        this.isRunning = true;
        this.runNextSubtask();
    }
}
