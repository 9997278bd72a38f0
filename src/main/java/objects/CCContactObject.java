/*
 * Abstract base holding plain stored display state for a contact or group: name, mailbox, mailbox
 * list, initials, colors, count and a group flag. Each getter returns its field and each setter
 * overwrites it. Subclasses override several getters to compute values instead of returning stored
 * ones. Every field starts as null, 0 or false.
 */
package objects;

import java.text.AttributedString;
import java.util.ArrayList;

public abstract class CCContactObject {

    public AttributedString attributedInitials() {
        return this.attributedInitials;
    }
    public int count() {
        return this.count;
    }
    public String displayColor() {
        return this.displayColor;
    }
    public String displayInitials() {
        return this.displayInitials;
    }
    public String displayName() {
        return this.displayName;
    }
    public String displayString() {
        return this.displayString;
    }
    /**
     * Returns the stored flag. The subclasses shown override this with a constant, so setGroup
     * does not change their answer.
     */
    public boolean isGroup() {
        return this.isGroup;
    }
    public String mailbox() {
        return this.mailbox;
    }
    public ArrayList<String> mailboxes() {
        return this.mailboxes;
    }
    /**
     * Returns false for every term in the base class. Only subclass overrides perform any real
     * matching.
     */
    public boolean matchesSearchTerm(String searchTerm) {
        return false;
    }
    public String nameAndEmail() {
        return this.nameAndEmail;
    }
    /**
     * Stores the value as given. Subclasses that compute attributedInitials ignore this field.
     */
    public void setAttributedInitials(AttributedString attributedString) {
        this.attributedInitials = attributedString;
    }
    public void setCount(int count) {
        this.count = count;
    }
    public void setDisplayColor(String displayColor) {
        this.displayColor = displayColor;
    }
    public void setDisplayInitials(String displayInitials) {
        this.displayInitials = displayInitials;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }
    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }
    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }
    public void setMailboxes(ArrayList<String> mailboxes) {
        this.mailboxes = mailboxes;
    }
    public void setNameAndEmail(String nameAndEmail) {
        this.nameAndEmail = nameAndEmail;
    }
    public void setVibrantColor(String vibrantColor) {
        this.vibrantColor = vibrantColor;
    }
    public String vibrantColor() {
        return this.vibrantColor;
    }
    private AttributedString attributedInitials = null;
    private int count = 0;
    private String displayColor = null;
    private String displayInitials  = null;
    private String displayName = null;
    private String displayString = null;
    private boolean isGroup = false;
    private String mailbox = null;
    private ArrayList<String> mailboxes = null;
    private String nameAndEmail = null;
    private String vibrantColor = null;
}
