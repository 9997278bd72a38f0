/*
 * Read-tracking record for one message, turned into display JSON by getIpcData. That method looks
 * up the header for mid and builds a localized relative date, the subject, a short recipient label
 * and the sender's mailbox. When readBy holds receipts, userHash picks the named recipient by
 * comparing it with the MD5 of each lowercased mailbox.
 */
package managers.server;

import caches.CanaryCoreHeaderCache;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import managers.CanaryCoreContactManager;
import managers.CanaryCoreUtilitiesManager;

import objects.CCContact;
import objects.CCHeader;

import org.json.JSONObject;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCResourceManager;
import shared.impls.CCUtilityManagerImplementation;

public class CCTrackingStruct {

    public long timeStamp;
    public String mid;
    public String tid;
    public String session;
    public String userHash;
    public Map<String, Long> readBy;

    public CCTrackingStruct() {
    }

    public CCTrackingStruct(String mid, String tid, long timeStamp, String session, String recipientHash, Map readReceipt) {
        this.mid = mid;
        this.tid = tid;
        this.session = session;
        this.timeStamp = timeStamp;
        this.userHash = recipientHash;
        this.readBy = readReceipt;
    }


    public JSONObject getIpcData() {
        JSONObject d = new JSONObject();
        CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
        if (header == null) {
            // An unknown mid yields an empty object rather than partial data.
            return new JSONObject();
        }
        // timeStamp is in seconds; multiplying gives the milliseconds Date expects, e.g. 1000
        // becomes 1000000 ms.
        Date dt = new Date(timeStamp * 1000);
        String description = CanaryCoreUtilitiesManager.kUtils().readDescription(dt);
        String ago = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.ago));
        description = description + " " + ago;
        d.put("date", description);
        String subject = (header.subject == null) ? "(No Subject)" : header.subject;

        d.put("subject", subject);

        String identity = "Recipient";
        // Uses the first word of the display name of the first recipient, self excluded, whose
        // mailbox hash matches; with no match the generic label stays.
        if ((readBy != null) && (readBy.size() > 0)) {
            identity = "1 or more recipients";
            HashSet recipientSet = new HashSet<>(header.contactsForRecipientsExcludingSelf());
            for (Object contact : recipientSet) {
                CCContact c = (CCContact) contact;
                if (CCUtilityManagerImplementation.kMD5(c.mailbox().toLowerCase()).equals(userHash)) {
                    String firstName = c.displayName().split(" ")[0];
                    if (firstName != null && !firstName.isEmpty()) {
                        identity = firstName;
                    }
                    break;
                }
            }
        } else if (header.allRecipients().size() > 1) {
            identity = "1 or more recipients";
        } else if (header.receipients().size() != 1) {
            identity = "Recipient";
        } else {
            InternetAddress a = (InternetAddress) header.receipients().get(0);
            // First word of the personal name, or the bare address when none is set.
            identity = (a.getPersonal() != null) ? a.getPersonal().split(" ")[0] : a.getAddress();
        }

        d.put("displayString", identity);
        CCContact sender = CanaryCoreContactManager.kContacts().contactForId(header.senderId());
        d.put("mid", mid);
        d.put("tid", tid);
        // Empty string when the sender has no contact entry.
        d.put("mailbox", sender != null ? sender.mailbox() : "");
        return d;
    }

    @Override
    public String toString() {
        return new Date(timeStamp * 1000) + " --> " + mid;
    }
}
