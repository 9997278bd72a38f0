/*
 * A single-address contact built on CCContactObject, with synchronized accessors for name, mailbox
 * and cid. It derives initials, display strings, sort sections and search matches from displayName
 * and mailbox. Several methods prefer a name looked up in CanaryCoreContactManager by mailbox.
 * setDisplayName strips quotes, falls back to the mailbox, marks the contact dirty and clears the
 * InternetAddress that mc_address builds lazily.
 */
package objects;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.io.UnsupportedEncodingException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import javax.mail.internet.InternetAddress;

import managers.CanaryCoreContactManager;

import objects.blocks.ImageCompletionBlock;

public class CCContact extends CCContactObject {

    /**
     * setCompletionBlock needs a contact built with the four-argument constructor, which is the
     * only one that creates this list.
     */
    ArrayList<ImageCompletionBlock> completionBlocks;
    public int cid;
    /**
     * Filled by mc_address and reset to null by setDisplayName, which forces the next call to
     * rebuild it.
     */
    private InternetAddress cachedAddress;
    public boolean showRemoteContent;
    public boolean isLocal = false;
    public boolean isDirty;
    public boolean isPersistent = false;

    public CCContact(int cid, String displayName, String mailbox, boolean showRemoteContent) {
        super();
        this.cid = cid;
        // The mailbox is set before the display name so that a null or blank name can fall back to
        // the mailbox inside setDisplayName.
        this.setMailbox(mailbox);
        this.setDisplayName(displayName);
        this.showRemoteContent = showRemoteContent;
        this.completionBlocks = new ArrayList<>();
    }

    public CCContact(String displayName, String mailbox) {
        super();
        this.setMailbox(mailbox);
        this.setDisplayName(displayName);
    }

    /**
     * Wraps the whole of displayInitials in white, light-weight text attributes, so it shows the
     * same letters as displayInitials.
     */
    public AttributedString attributedInitials() {
        AttributedString initialsString = new AttributedString(this.displayInitials());
        initialsString.addAttribute(TextAttribute.FOREGROUND, Color.WHITE);
        initialsString.addAttribute(TextAttribute.FONT, 14);
        initialsString.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_LIGHT);
        return initialsString;
    }

    public synchronized int cid() {
        return this.cid;
    }

    /**
     * Takes the first character of up to two space-separated words after removing characters
     * outside letters, digits, whitespace and '+'. For example, "Jane Q. Public" gives "JQ", and
     * the loop stops before "Public".
     */
    public synchronized String displayInitials() {
        String[] strArr;
        String displayInitials = "";
        if (this.displayName() != null) {
            strArr = this.displayName().split(" ");
        } else {
            strArr = new String[0];
        }
        int count = 0;
        for (String comp : strArr) {
            if (comp.length() != 0) {
                String sanitizedComp = comp.replaceAll("[^a-zA-Z0-9\\s+]", "");
                if (sanitizedComp.length() != 0) {
                    count++;
                    displayInitials = displayInitials + sanitizedComp.substring(0, 1).toUpperCase();
                    if (count >= 2) {
                        break;
                    }
                }
            }
        }

        // If no word produced an initial, it falls back to the uppercased first mailbox character.
        // A mailbox of one character or fewer returns the empty string instead.
        if (displayInitials.length() != 0 || this.mailbox().length() <= 1) {
            return displayInitials;
        }

        return this.mailbox().substring(0, 1).toUpperCase();
    }

    public synchronized String displayName() {
        return super.displayName();
    }

    /**
     * Returns the first space-separated word of the display name, for example "Ada Lovelace" gives
     * "Ada". Because setDisplayName falls back to the mailbox, this is often the mailbox itself.
     */
    @Override
    public String displayString() {
        if (this.displayName() != null) {
            return this.displayName().split(" ")[0];
        } else if (this.mailbox() != null) {
            return this.mailbox();
        } else {
            return "";
        }
    }

    /**
     * Two contacts are equal when both display name and mailbox match under
     * CCNullSafety.nullOrEqualsIgnoreCase. cid, the flags and the cached address play no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        boolean result = false;
        if (obj != null && getClass() == obj.getClass()) {
            CCContact contact = (CCContact) obj;
            if (CCNullSafety.nullOrEqualsIgnoreCase(contact.displayName(), this.displayName()) && CCNullSafety.nullOrEqualsIgnoreCase(contact.mailbox(), this.mailbox())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Picks the first non-empty source among the contact manager's name for this mailbox, the
     * display name, and the mailbox. For the mailbox it keeps only the part before '@'. It then
     * returns only the first space-separated word, so a stored name "Ada Lovelace" gives "Ada".
     */
    public String extractedName() {
        String resultName = CCNullSafety.ifNullThenDefault(CanaryCoreContactManager.kContacts().displayNameForMailbox(this.mailbox()), "");
        if (resultName.length() == 0) {
            resultName = CCNullSafety.ifNullThenDefault(this.displayName(), "");
        }
        if (resultName.length() == 0) {
            resultName = CCNullSafety.ifNullThenDefault(this.mailbox(), "");
            if (resultName.contains("@")) {
                resultName = resultName.split("@")[0];
            }
        }
        String[] comps = resultName.split(" ");
        if (comps.length > 1) {
            return comps[0];
        } else {
            return resultName;
        }
    }

    /**
     * Uses the same source order as extractedName but returns the name whole, and uses the mailbox
     * unsplit as the last fallback.
     */
    public String fullName() {
        String resultName = CCNullSafety.ifNullThenDefault(CanaryCoreContactManager.kContacts().displayNameForMailbox(this.mailbox()), "");
        if (resultName.length() == 0) {
            resultName = CCNullSafety.ifNullThenDefault(this.displayName(), "");
        }
        return resultName.length() == 0 ? CCNullSafety.ifNullThenDefault(this.mailbox(), "") : resultName;
    }

    /**
     * Builds the map with keys mailBox, displayName and isFavorite. The favorite flag is looked up
     * from the contact manager's pinned state on each call.
     */
    public HashMap<String, Object> getIpcData() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("mailBox", this.mailbox());
        result.put("displayName", this.displayName());
        result.put("isFavorite", CanaryCoreContactManager.kContacts().isPinnedMailbox(this.mailbox()));
        return result;
    }

    /**
     * Combines the same two fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.displayName(), this.mailbox());
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    public synchronized String mailbox() {
        return super.mailbox(); // if mailbox is not set, this returns null.
    }

    /**
     * Always returns a one-element list. Because String.valueOf is used, a null mailbox becomes
     * the four-character string "null" rather than a null element.
     */
    @Override
    public synchronized ArrayList<String> mailboxes() {
        ArrayList<String> mailboxes = new ArrayList<>();
        mailboxes.add(String.valueOf(this.mailbox()));
        return mailboxes;
    }

    /**
     * A null or empty term matches every contact. Otherwise it does a case-insensitive prefix test
     * against the whole full name, each word of it, the whole mailbox, and the parts either side
     * of '@'; for example, "lov" matches "Ada Lovelace".
     */
    public boolean matchesFullTerm(String searchTerm) {
        if (searchTerm == null || searchTerm.length() == 0) {
            return true;
        }
        String search = searchTerm.toLowerCase();

        if (this.fullName() != null) {
            if (this.fullName().toLowerCase().startsWith(search)) {
                return true;
            }
            for (String component : this.fullName().toLowerCase().split(" ")) {
                if (component.startsWith(search)) {
                    return true;
                }
            }
        }

        if (this.mailbox() != null) {
            if (this.mailbox().toLowerCase().startsWith(search)) {
                return true;
            }
            for (String component : this.mailbox().toLowerCase().split("@")) {
                if (component.startsWith(search)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Like matchesFullTerm, but it uses preferredName and also splits the mailbox on '.' and '_'.
     * For example, "doe" matches the "_"-split piece of a mailbox starting "jane_doe". The mailbox
     * must be non-null, since it is lowercased without a check.
     */
    public boolean matchesPreferredTerm(String searchTerm) {
        if (searchTerm == null || searchTerm.length() == 0) {
            return true;
        }
        String search = searchTerm.toLowerCase();
        for (String component : this.preferredName().toLowerCase().split(" ")) {
            if (component.startsWith(search)) {
                return true;
            }
        }
        for (String component : this.mailbox().toLowerCase().split("\\.")) {
            if (component.startsWith(search)) {
                return true;
            }
        }
        for (String component : this.mailbox().toLowerCase().split("_")) {
            if (component.startsWith(search)) {
                return true;
            }
        }
        for (String component : this.mailbox().toLowerCase().split("@")) {
            if (component.startsWith(search)) {
                return true;
            }
        }
        if (this.preferredName().toLowerCase().startsWith(search) || this.mailbox().toLowerCase().startsWith(search)) {
            return true;
        }
        return false;
    }

    /**
     * Tests prefixes of each display-name word, then of the mailbox pieces split on '.', '_' and
     * '@', and then of the whole mailbox. A null mailbox makes this return false unless a name
     * word has already matched.
     */
    @Override
    public boolean matchesSearchTerm(String searchTerm) {
        if (searchTerm == null || searchTerm.length() == 0) {
            return true;
        }
        String search = searchTerm.toLowerCase();

        if (this.displayName() != null) {
            for (String component : this.displayName().toLowerCase().split(" ")) {
                if (component.startsWith(search)) {
                    return true;
                }
            }
        }

        if (this.mailbox() != null) {
            for (String component : this.mailbox().toLowerCase().split("\\.")) {
                if (component.startsWith(search)) {
                    return true;
                }
            }
            for (String component : this.mailbox().toLowerCase().split("_")) {
                if (component.startsWith(search)) {
                    return true;
                }
            }
            for (String component : this.mailbox().toLowerCase().split("@")) {
                if (component.startsWith(search)) {
                    return true;
                }
            }
            return this.mailbox().toLowerCase().startsWith(search) || this.mailbox().toLowerCase().startsWith(search);
        } else {
            return false;
        }
    }

    /**
     * Builds the address once from the display name and mailbox, and returns the cached instance
     * until setDisplayName clears it. An encoding failure while setting the personal name is
     * printed, and the address is still cached.
     */
    public javax.mail.internet.InternetAddress mc_address() {
        if (this.cachedAddress != null) {
            return this.cachedAddress;
        }

        InternetAddress address = new javax.mail.internet.InternetAddress();
        try {
            address.setPersonal(this.displayName());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        address.setAddress(this.mailbox());
        this.cachedAddress = address;

        return address;
    }

    /**
     * Formats the contact as "name <mailbox>". A null name leaves a leading space before "<".
     */
    @Override
    public String nameAndEmail() {
        String result = "";
        if (this.displayName() != null) {
            result = result + this.displayName();
        }
        result = result + " <";
        result = result + this.mailbox();
        result = result + ">";
        return result;
    }

    /**
     * Uses the same source order as fullName but returns only the first word. extractedName and
     * section build on this ordering.
     */
    public String preferredName() {
        String resultName = CCNullSafety.ifNullThenDefault(CanaryCoreContactManager.kContacts().displayNameForMailbox(this.mailbox()), "");
        if (resultName.length() == 0) {
            resultName = CCNullSafety.ifNullThenDefault(this.displayName(), "");
        }
        if (resultName.length() == 0) {
            resultName = CCNullSafety.ifNullThenDefault(this.mailbox(), "");
        }
        String[] components = resultName.split(" ");
        if (components.length > 1) {
            return components[0];
        } else {
            return resultName;
        }
    }

    /**
     * Gives a grouping key for sorted lists. The first character of preferredName is uppercased if
     * Character.isLetter accepts it, so "ada" gives "A" while "42 Club" gives "#". An empty name
     * gives "".
     */
    public String section() {
        String section;
        String prefName = this.preferredName();
        if (prefName.length() > 0) {
            if (Character.isLetter(prefName.charAt(0))) {
                section = prefName.substring(0, 1).toUpperCase();
            } else {
                section = "#";
            }
        } else {
            section = "";
        }
        return section;
    }

    public synchronized void setCompletionBlock(ImageCompletionBlock block) {
        this.completionBlocks.add(block);
    }

    /**
     * Removes double quotes, for example "\"Ada\"" becomes "Ada". A null name, a whitespace-only
     * name, or a name made only of quotes stores the current mailbox instead, so the mailbox must
     * be set first for that fallback to work.
     */
    @Override
    public synchronized void setDisplayName(String displayName) {
        String sanitized = displayName;
        if (sanitized != null && !displayName.trim().isEmpty()) {
            sanitized = displayName.replaceAll("\"", "");
            if (sanitized.trim().isEmpty()) {
                super.setDisplayName(this.mailbox());
            } else {
                super.setDisplayName(sanitized);
            }
        } else {
            super.setDisplayName(this.mailbox());
        }

        // Every change marks the contact dirty and drops the cached InternetAddress, so the next
        // mc_address call picks up the new personal name.
        this.isDirty = true;
        this.cachedAddress = null;
    }

    public synchronized void setShowRemoteContent(boolean showRemoteContent) {
        this.showRemoteContent = showRemoteContent;
    }

    /**
     * Compares in ascending cid order, returning negative, zero or positive in the same way as
     * Integer.compare.
     */
    public int sortCid(CCContact contact) {
        return Integer.compare(this.cid, contact.cid);
    }

    @Override
    public String toString() {
        return this.displayName() + " <" + this.mailbox() + ">";
    }
}
