/*
 * Read-only view over a map of contact details with fixed keys. It exposes each field through a
 * string accessor, gathers the links that are present into display entries with icons, and packs
 * the links and profile text into a JSON object. Values are cast to String when read, so a
 * non-string value under one of these keys throws ClassCastException. update is the only method
 * that changes the map.
 */
package managers;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import objects.CCNullSafety;

import org.json.JSONObject;

import resource.DrawableNames;

import shared.CCResourceManager;

public class CCFullContact {
    private static final String kKeyAgeRange = "ageRange";
    private static final String kKeyAvatar = "avatar";
    private static final String kKeyBio = "bio";
    private static final String kKeyDetails = "details";
    private static final String kKeyEmail = "email";
    private static final String kKeyFacebook = "facebook";
    private static final String kKeyFullName = "fullName";
    private static final String kKeyGender = "gender";
    private static final String kKeyLinkedIn = "linkedin";
    private static final String kKeyLocation = "location";
    private static final String kKeyOrganization = "organization";
    private static final String kKeyPhone = "phone";
    private static final String kKeyTitle = "title";
    private static final String kKeyTwitter = "twitter";
    private static final String kKeyWebsite = "website";

    /**
     * The map is stored by reference, not copied, so changes made through update are visible to
     * whoever built it.
     */
    public ConcurrentHashMap<String, Object> json;

    public CCFullContact(ConcurrentHashMap<String, Object> json) {
        this.json = json;
    }

    public String ageRange() {
        return (String) objects.CCNullSafety.getMap(json, kKeyAgeRange);
    }

    public String avatar() {
        return (String) objects.CCNullSafety.getMap(json, kKeyAvatar);
    }

    public String bio() {
        return (String) objects.CCNullSafety.getMap(json, kKeyBio);
    }

    public String email() {
        return (String) objects.CCNullSafety.getMap(json, kKeyEmail);
    }

    public String facebook() {
        return (String) objects.CCNullSafety.getMap(json, kKeyFacebook);
    }

    public String fullName() {
        return (String) objects.CCNullSafety.getMap(json, kKeyFullName);
    }

    public String gender() {
        return (String) objects.CCNullSafety.getMap(json, kKeyGender);
    }

    /**
     * {@code getIpcData} returns the contact's links and details as a {@link JSONObject}
     */
    @SuppressWarnings("unchecked")
    public JSONObject getIpcData() {
        // Email comes from mailto, which never returns null; the other six values may be absent.
        final JSONObject output = new JSONObject();
        output.put("LinkedIn", linkedIn());
        output.put("Facebook", facebook());
        output.put("Twitter", twitter());
        output.put("Website", website());
        output.put("Email", mailto());
        output.put("bio", bio());
        output.put("fullName", fullName());
        return output;
    }

    public String linkedIn() {
        return (String) objects.CCNullSafety.getMap(json, kKeyLinkedIn);
    }

    public String location() {
        return (String) objects.CCNullSafety.getMap(json, kKeyLocation);
    }

    /**
     * String concatenation turns a missing email into "mailto:null", so callers should check email
     * first, as socials does.
     */
    public String mailto() {
        return "mailto:" + email();
    }

    public String organization() {
        return (String) objects.CCNullSafety.getMap(json, kKeyOrganization);
    }

    /**
     * Returns the details entry, cast to Map rather than String.
     */
    public Map other() {
        return (Map) objects.CCNullSafety.getMap(json, kKeyDetails);
    }

    public String phone() {
        return (String) objects.CCNullSafety.getMap(json, kKeyPhone);
    }

    /**
     * Adds one entry, with its icon, for each field that is present, in the fixed order LinkedIn,
     * Facebook, Twitter, Website, Email. The email entry's url is the mailto form. With only
     * twitter and email set, the list holds two entries: Twitter, then Email.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<CCFullContactSocial> socials() {
        ArrayList<CCFullContactSocial> localSocials = new ArrayList<>();

        if (linkedIn() != null) {
            localSocials.add(new CCFullContactSocial("LinkedIn", CCResourceManager.kResources().getDrawable(resource.DrawableNames.b_linkedin), linkedIn()));

        }

        if (facebook() != null) {
            localSocials.add(new CCFullContactSocial("Facebook", CCResourceManager.kResources().getDrawable(resource.DrawableNames.b_facebook), facebook()));
        }

        if (twitter() != null) {
            localSocials.add(new CCFullContactSocial("Twitter", CCResourceManager.kResources().getDrawable(resource.DrawableNames.b_twitter), twitter()));
        }

        if (website() != null) {
            localSocials.add(new CCFullContactSocial("Website", CCResourceManager.kResources().getDrawable(resource.DrawableNames.b_website), website()));
        }

        if (email() != null) {
            localSocials.add(new CCFullContactSocial("Email", CCResourceManager.kResources().getDrawable(resource.DrawableNames.b_mail), mailto()));
        }

        return localSocials;
    }

    public String title() {
        return (String) objects.CCNullSafety.getMap(json, kKeyTitle);
    }

    public String twitter() {
        return (String) objects.CCNullSafety.getMap(json, kKeyTwitter);
    }

    public void update(String key, String value) {
        // ConcurrentHashMap throws NullPointerException on a null key or value, so such updates
        // are skipped instead. Any key is accepted, not only the keys read above.
        if (value == null || key == null) {
            return;
        }

        json.put(key, value);
    }

    public String website() {
        return (String) objects.CCNullSafety.getMap(json, kKeyWebsite);
    }
}
