/*
 * Treats a list of CCContact objects as one recipient entry. Its mailbox string and mailbox list
 * are recomputed from the members on every call, lowercased, with duplicates dropped in first-seen
 * order. The display name falls back to the contact manager's name for that joined mailbox string.
 * Instances come from groupWithContacts, and the contacts list stays public.
 */
package objects;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.io.UnsupportedEncodingException;
import java.text.AttributedString;
import java.util.ArrayList;

import javax.mail.internet.InternetAddress;

import managers.CanaryCoreContactManager;

public class CCContactGroup extends CCContactObject {

    private CCContactGroup(ArrayList<CCContact> contacts) {
        super();
        this.contacts = contacts;
    }

    public static CCContactGroup groupWithContacts(ArrayList<CCContact> contacts) {
        return new CCContactGroup(contacts);
    }

    public AttributedString attributedInitials() {
        AttributedString initialsString = new AttributedString(this.displayInitials());
        initialsString.addAttribute(TextAttribute.FOREGROUND, Color.WHITE);
        initialsString.addAttribute(TextAttribute.FONT, 14);
        initialsString.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_LIGHT);
        return initialsString;
    }

    /**
     * Returns the first two characters of the display name, or else of the joined mailbox string,
     * without changing case; for example, "Team" gives "Te". The display name must be non-null,
     * because its length is read first.
     */
    public String displayInitials() {
        return displayName().length() > 1 ? displayName().substring(0, 2) : mailbox().length() > 1 ? mailbox().substring(0, 2) : "";
    }

    /**
     * The fallback lookup passes the whole comma-joined mailbox string, not a single address, to
     * displayNameForMailbox.
     */
    public String displayName() {
        if (super.displayName() != null) return super.displayName();
        String name = CanaryCoreContactManager.kContacts().displayNameForMailbox(this.mailbox());
        if (name != null) return name;
        return null;
    }

    @Override
    public String displayString() {
        return this.displayName();
    }

    /**
     * XOR of the joined mailbox and display-name hashes. The display name must be non-null.
     */
    public int hash() {
        return this.mailbox().hashCode() ^ this.displayName().hashCode();
    }

    /**
     * Compares case-insensitively against a single contact's name and mailbox. Both objects need
     * non-null values for these fields.
     */
    public boolean isEqual(CCContact contact) {
        return (
            this.displayName().toLowerCase().equals(contact.displayName().toLowerCase()) &&
            this.mailbox().toLowerCase().equals(contact.mailbox().toLowerCase())
        );
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    /**
     * Joins the unique lowercased member mailboxes with ", ". For example, members "X", "x" and
     * "Y" give "x, y".
     */
    public String mailbox() {
        ArrayList<String> mbs = new ArrayList<>();
        for (CCContact mc : this.contacts) {
            if (!mbs.contains(mc.mailbox().toLowerCase()))
                mbs.add(mc.mailbox().toLowerCase());
        }
        return String.join(", ", mbs);
    }

    public ArrayList<String> mailboxes() {
        ArrayList<String> mbs = new ArrayList<>();
        for (CCContact mc : this.contacts) {
            if (!mbs.contains(mc.mailbox().toLowerCase()))
                mbs.add(mc.mailbox().toLowerCase());
        }
        return mbs;
    }

    /**
     * Matches if any member matches, which includes every empty term. Otherwise it tries a
     * case-insensitive prefix test on the words of the group's display name.
     */
    public boolean matchesSearchTerm(String searchTerm) {
        for (CCContact mc : this.contacts) {
            if (mc.matchesSearchTerm(searchTerm)) return true;
        }
        for (String component : this.displayName().split(" ")) {
            if (component.toLowerCase().startsWith(searchTerm.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * Creates one InternetAddress per unique lowercased mailbox, named from the contact manager.
     * An address whose construction throws an encoding error is printed and left out.
     */
    public ArrayList<InternetAddress> mc_addresses() {
        ArrayList<InternetAddress> addresses = new ArrayList<>();
        for (String email : this.mailboxes()) {
            String name = CanaryCoreContactManager.kContacts().displayNameForMailbox(email);
            try {
                addresses.add(new InternetAddress(email, name));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return addresses;
    }

    @Override
    public String nameAndEmail() {
        return (this.displayName() != null ? this.displayName() : "") + " <" + this.mailbox() + ">";
    }

    public String toString() {
        return "MRContact: " + (this.displayName() != null ? this.displayName() : "()") + "<" + this.mailbox() + ">";
    }

    public ArrayList<CCContact> contacts;
}
