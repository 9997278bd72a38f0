/*
 * Holds a chat card option: its kind from a fixed set of option types, an id, a display name and
 * whether it is a user reply.
 */
package io.dallelin.android.objects;

public class CCChatCardItem {

    /**
     * The option kinds a chat card can carry, including a none kind.
     */
    public enum CCChatMessageOptionType {
        chatMessageImportantMailOptionType,
        chatMessageSendReplyOptionType,
        chatMessageUpcomingEventOptionType,
        chatMessageUnsubscribeMailOptionType,
        chatMessageReadReceiptOptionType,
        chatMessageNoneOptionType
    }

    public CCChatMessageOptionType type;
    public int id;
    public String name;
    public boolean isUserReply;

    //
    // MARK: Constructor
    //
    public CCChatCardItem(CCChatMessageOptionType type, int id, String name, boolean isUserReply) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.isUserReply = isUserReply;
    }

    //
    // MARK: Class
    //
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CCChatCardItem)) {
            return false;
        }

        CCChatCardItem item = (CCChatCardItem) obj;
        // Every field takes part in equality; two items with the same name but different ids are
        // different.
        return (item.type.equals(this.type)) && (item.isUserReply == this.isUserReply) && (item.name.equals(this.name)) && (item.id == this.id);
    }
}
