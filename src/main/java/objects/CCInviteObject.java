package objects;

import org.json.JSONObject;

/**
 * One referral invite: the invited mailbox and the invite's status, e.g. "pending" or "accepted".
 */
public class CCInviteObject {
    private final String mailbox;
    private final String inviteStatus;

    public CCInviteObject(JSONObject json) {
        this.mailbox = CCNullSafety.getJSONString(json, "invited_email");
        this.inviteStatus = CCNullSafety.getJSONString(json, "status");
    }

    public String getMailbox() {
        return this.mailbox;
    }

    public String getInviteStatus() {
        return this.inviteStatus;
    }
}
