/*
 * Represents one shared inbox that a license grants, built from a server JSON reply or from a map
 * saved earlier. Both creation paths read the license fields and the first entry of "inboxes",
 * then attach the same four fixed routes, with Inbox as the default. serializableDict writes the
 * map that fromDict reads back. Requests to the sync service pass through authorize, which adds
 * the license credentials. folder lazily creates a single folder object that stands for the inbox
 * within its account session.
 */
package classes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreNetworkManager;
import managers.CanaryCoreUtilitiesManager;

import objects.CCFolder;
import objects.CCNullSafety;

import org.json.JSONArray;
import org.json.JSONObject;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCResourceManager;
import shared.impls.CCUtilityManagerImplementation;

public class CCSharedInbox {
    
    private ArrayList<CCSharedInboxRoute> routes;
    /**
     * Raw server reply, kept so it can be saved and passed to the embedded page.
     */
    private JSONObject json;
    private boolean isRefreshing;
    private String username;
    private String licenseKey;
    private String sharedEmail;
    private String displayColor;
    private String name;
    private String displayColorHex;
    private String orgId;
    /**
     * Set only when setIsRefreshing(false) ends a refresh; null means no refresh has finished yet.
     */
    private Date lastUpdated;
    private CCFolder sharedFolder;
    
    private CCSharedInbox() {}
    
    public CCSharedInbox(JSONObject json) {
        this.json = json;
        this.username = CCNullSafety.getJSONString(json, "license_email", null);
        this.licenseKey = CCNullSafety.getJSONString(json, "license_key", null);
        JSONArray sharedInboxes = CCNullSafety.getJSONArray(json, "inboxes");
        // Only the first entry of "inboxes" is read; the constructor expects the array to be
        // present and not empty.
        JSONObject sharedJson = (JSONObject)sharedInboxes.get(0);
        this.sharedEmail = CCNullSafety.getJSONString(sharedJson, "user", null);
        this.name = CCNullSafety.getJSONString(sharedJson, "display_name", null);
        this.orgId = CCNullSafety.getJSONString(sharedJson, "org_id", null);
        this.displayColorHex = CCNullSafety.getJSONString(sharedJson, "display_color");
        this.routes = CCNullSafety.newList(new CCSharedInboxRoute[0]);
        // Route order matters: defaultRoute returns the first entry, the Inbox route.
        this.routes.add(new CCSharedInboxRoute("/mail", "Inbox", "b-inbox", this));
        this.routes.add(new CCSharedInboxRoute("/mail/assigned", "Assigned to me", "b-person-assign", this));
        this.routes.add(new CCSharedInboxRoute("/mail/mentions", "Mentions", "b-at", this));
        this.routes.add(new CCSharedInboxRoute("/mail/analytics", "Analytics", "b-analytics", this));
    }
    
    /**
     * Reads the layout that serializableDict writes; the json field is stored as a string and
     * parsed again, defaulting to "{}".
     */
    public static CCSharedInbox fromDict(Map serializableDict) {
        CCSharedInbox inbox = new CCSharedInbox();
        inbox.json = CCNullSafety.newJSONObject(CCNullSafety.getMap(serializableDict, "json", "{}"));
        inbox.username = CCNullSafety.getMap(serializableDict, "license_email", null);
        inbox.licenseKey = CCNullSafety.getMap(serializableDict, "license_key", null);
        List<ConcurrentHashMap> sharedInboxes = CCNullSafety.getMap(serializableDict, "inboxes", null);
        ConcurrentHashMap sharedJson = sharedInboxes.get(0);
        inbox.sharedEmail = CCNullSafety.getMap(sharedJson, "user", null);
        inbox.name = CCNullSafety.getMap(sharedJson, "display_name", null);
        inbox.orgId = CCNullSafety.getMap(sharedJson, "org_id", null);
        inbox.displayColorHex = CCNullSafety.getMap(sharedJson, "display_color", null);
        inbox.routes = CCNullSafety.newList(new CCSharedInboxRoute[0]);
        inbox.routes.add(new CCSharedInboxRoute("/mail", "Inbox", "b-inbox", inbox));
        inbox.routes.add(new CCSharedInboxRoute("/mail/assigned", "Assigned to me", "b-person-assign", inbox));
        inbox.routes.add(new CCSharedInboxRoute("/mail/mentions", "Mentions", "b-at", inbox));
        inbox.routes.add(new CCSharedInboxRoute("/mail/analytics", "Analytics", "b-analytics", inbox));
        return inbox;
    }
    
    /**
     * Sends the payload, decoded as UTF-8 text, for appending to the shared mailbox's INBOX; the
     * completion gets the error and -1 on a transport failure or a status other than 200, and
     * otherwise null with created_uid or -1.
     */
    public void appendMessage(byte[] payload, BiConsumer<Exception, Integer> completion) {
        String url = String.format("%s%s", "https://api.inboxsync.example", "/sync/append");
        String body = new String(payload, StandardCharsets.UTF_8);
        JSONObject params = new JSONObject();
        CCNullSafety.putInJSONObject(params, "user", this.sharedEmail);
        CCNullSafety.putInJSONObject(params, "dest_path", "INBOX");
        CCNullSafety.putInJSONObject(params, "message", body);
        JSONObject object = this.authorize(params);
        CanaryCoreNetworkManager.kNetwork().post(url, object, (error, response) -> {
            Integer msgId = -1;
            if (error != null) {
                CCLog.e("[Enterprise][Shared]", String.format("Failed to append message, error - %s", error));
                completion.accept(error, msgId);
                return;
            }
            JSONObject parser = CCNullSafety.newJSONObject(response);
            int appendStatus = parser.optInt("status", 0);
            if (appendStatus != 200) {
                CCLog.e("[Enterprise][Shared]", String.format("Failed to append message, status - %d", appendStatus));
                completion.accept(new Exception("Failed to append message"), msgId);
                return;
            }
            msgId = parser.optInt("created_uid", -1);
            completion.accept(null, msgId);
        });
    }
    
    /**
     * Copies every non-null parameter, then adds the license email, key and an ID header value;
     * these are written last, so they replace any parameters with the same names. A null input
     * returns null.
     */
    public JSONObject authorize(JSONObject parameters) {
        if (parameters == null) {
            return null;
        }
        JSONObject baseDict = new JSONObject();
        String key;
        Iterator<String> iterator = parameters.keys();
        while (iterator.hasNext()) {
            key = iterator.next();
            Object o = CCNullSafety.getObjectFromJSON(parameters, key);
            if (o == null) continue;
            baseDict.put(key, o);
        }
        baseDict.put("email", this.username);
        baseDict.put("auth_key", this.licenseKey);
        // The ID value is the upper-cased result of kMD5 applied to the license email.
        baseDict.put("X-Canary-ID", CCUtilityManagerImplementation.kMD5(this.username).toUpperCase());
        return baseDict;
    }
    
    public CCSharedInboxRoute defaultRoute() {
        return this.routes.get(0);
    }
    
    public String displayColorHex() {
        return this.displayColorHex;
    }
    
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof CCSharedInbox)) {
            return false;
        }
        CCSharedInbox obj = (CCSharedInbox)object;
        // Two inboxes are equal when their key, name and display color all match.
        return this.key().equals(obj.key()) && this.name.equals(obj.name) && this.displayColorHex.equals(obj.displayColorHex);
    }
    
    /**
     * Double-checked lazy creation: the unlocked check skips the lock once the folder exists, and
     * the check inside the lock stops two threads from both creating one.
     */
    public CCFolder folder() {
        if (this.sharedFolder != null) {
            return this.sharedFolder;
        }
        synchronized (this) {
            if (this.sharedFolder != null) {
                return this.sharedFolder;
            }
            // The folder gets type -8 and a full name of the form "<license email>/SHARED_INBOX",
            // and it is tied to the account whose username matches the license email.
            CCFolder folder = new CCFolder(-8, CCLocalizationManager.STR(LocalStrings.Inbox));
            folder.mSession = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.username);
            folder.imapFullname = String.format("%s/SHARED_INBOX", this.username);
            folder.setSharedInbox(this);
            this.sharedFolder = folder;
            return folder;
        }
    }
    
    /**
     * Returns a JavaScript snippet that sets the embedded user and supplies a cached login reply,
     * which wraps the stored json in a shared_inboxes array with status 200.
     */
    public String getUserEmbedUrl() {
        JSONObject multiInbox = new JSONObject();
        multiInbox.put("status", 200);
        multiInbox.put("shared_inboxes", new JSONArray().put(json));
        return String.format("window.canary.setEmbeddedUser({\"email\": \"%s\",\"authKey\": \"temp\"});window.canary.setCachedLoginResponse(%s);", this.username(), multiInbox);
    }
    
    public boolean isRefreshing() {
        return this.isRefreshing;
    }
    
    public String key() {
        // For a shared email "x" and an org id "7", the key is "x_7".
        return this.sharedEmail + '_' + this.orgId;
    }
    
    /**
     * Shows the localized "Last updated" label with the refresh time, or the Waiting label before
     * any refresh has finished.
     */
    public String lastUpdated() {
        if (this.lastUpdated != null) {
            return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Last_updated)) + ' ' + CanaryCoreUtilitiesManager.kUtils().dateDescription(this.lastUpdated);
        }
        return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Waiting));
    }
    
    public String name() {
        return this.name;
    }
    
    public ArrayList<CCSharedInboxRoute> routes() {
        return this.routes;
    }
    
    /**
     * Only the json, the license fields and a one-entry inboxes list are saved; routes, refresh
     * state and lastUpdated are not stored.
     */
    public Map serializableDict() {
        ConcurrentHashMap serializableDict = new ConcurrentHashMap();
        CCNullSafety.putMap(serializableDict, "json", this.json.toString());
        CCNullSafety.putMap(serializableDict, "license_email", this.username);
        CCNullSafety.putMap(serializableDict, "license_key", this.licenseKey);
        ConcurrentHashMap sharedInboxPayload = new ConcurrentHashMap();
        CCNullSafety.putMap(sharedInboxPayload, "user", this.sharedEmail);
        CCNullSafety.putMap(sharedInboxPayload, "display_name", this.name);
        CCNullSafety.putMap(sharedInboxPayload, "org_id", this.orgId);
        CCNullSafety.putMap(sharedInboxPayload, "display_color", this.displayColorHex);
        ArrayList inboxes = CCNullSafety.newList(new Object[0]);
        inboxes.add(sharedInboxPayload);
        CCNullSafety.putMap(serializableDict, "inboxes", inboxes);
        return serializableDict;
    }
    
    public void setIsRefreshing(boolean isRefreshing) {
        this.isRefreshing = isRefreshing;
        // Ending a refresh stamps the current time, which lastUpdated then shows.
        if (!isRefreshing) {
            this.lastUpdated = new Date();
        }
    }
    
    public String sharedEmail() {
        return this.sharedEmail;
    }
    
    public String username() {
        return this.username;
    }
    
}
