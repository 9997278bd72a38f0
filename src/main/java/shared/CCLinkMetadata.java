/*
 * Reads typed fields from a metadata map and turns its owner and recipient strings into mail
 * addresses and contact IDs. Contact IDs are looked up once and cached, with -1 and null marking
 * not yet resolved.
 */
package shared;

import java.util.ArrayList;
import java.util.Map;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import managers.CanaryCoreContactManager;

import objects.CCNullSafety;

public class CCLinkMetadata {
    public Map<String, Object> linkMetadata;

    private ArrayList<Integer> recIds;
    private Integer senderId;

    public CCLinkMetadata(Map linkMetadata) {
        this.linkMetadata = linkMetadata;
        senderId = -1;
        recIds = null;
    }

    public String contentType() {
        return (String) CCNullSafety.getMap(linkMetadata, "contentType");
    }

    /**
     * Like expiry and size, the stored value must be a Double: a null throws NullPointerException
     * on unboxing and another Number type throws ClassCastException.
     */
    public double created() {
        return (double) CCNullSafety.getMap(linkMetadata, "created");
    }

    public boolean deauthorized() {
        // The value may be stored either as a boolean or as a number
        if (CCNullSafety.getMap(linkMetadata, "deauthorized", false) instanceof Boolean) {
            return (boolean) CCNullSafety.getMap(linkMetadata, "deauthorized", false);
        } else {
            // A non-Boolean value counts as true only when its integer part is 1, so 1.0 or 1.9
            // gives true and 0.0 or 2.0 gives false.
            return (CCNullSafety.getMap(linkMetadata, "deauthorized", 0.0).intValue() == 1);
        }
    }

    public double expiry() {
        return (double) CCNullSafety.getMap(linkMetadata, "expiry");
    }

    public String filename() { return (String) CCNullSafety.getMap(linkMetadata, "filename"); }

    public String getId() { return (String) CCNullSafety.getMap(linkMetadata, "getId"); }

    /**
     * Built on the first call and cached; if mapContacts returns null, the lookup repeats on the
     * next call.
     */
    public ArrayList getRecIds() {
        if (recIds == null) {
            Address addresses[] = new Address[to().size()];

            addresses = to().toArray(addresses);

            recIds = CanaryCoreContactManager.kContacts().mapContacts(addresses);
        }

        return recIds;
    }

    public Integer getSenderId() {
        // Resolved once from the owner address; a result of -1 makes the lookup run again next
        // time.
        if (senderId == -1) {
            senderId = CanaryCoreContactManager.kContacts().mapContact(sender());
        }

        return senderId;
    }

    public String kind() { return (String) CCNullSafety.getMap(linkMetadata, "kind"); }

    public String owner() { return (String) CCNullSafety.getMap(linkMetadata, "owner"); }

    public String parentObjectId() { return (String) CCNullSafety.getMap(linkMetadata, "parentObjectId"); }

    public InternetAddress sender() {
        InternetAddress emailSender = null;
        if (owner() != null) {
            try {
                // An owner that is not a valid address is logged and yields null, the same as a
                // missing owner.
                emailSender = new InternetAddress(owner());
            } catch (AddressException e) {
                e.printStackTrace();
            }
        }
        return emailSender;
    }

    public double size() {
        return (double) CCNullSafety.getMap(linkMetadata, "size");
    }

    public ArrayList<Address> to() {
        ArrayList<Address> address = new ArrayList<>();

        // A missing "to" list gives an empty list, and entries that fail to parse are skipped, so
        // the result can be shorter than the stored list.
        if ((ArrayList<String>) CCNullSafety.getMap(linkMetadata, "to") != null) {
            for (String email: (ArrayList<String>) CCNullSafety.getMap(linkMetadata, "to")) {
                try {
                    address.add(new InternetAddress(email));
                } catch (AddressException e) {
                    e.printStackTrace();
                }
            }
        }

        return address;
    }
}
