/*
 * Holds an answer option: a chat option type, a name, an id and whether it is a user reply.
 */
package io.dallelin.android.objects;

public class CCCopilotAnswer {

    public CCChatCardItem.CCChatMessageOptionType type;
    public String name;
    public int id;
    public boolean isUserReply;

    //
    // MARK: Constructor
    //
    public CCCopilotAnswer(CCChatCardItem.CCChatMessageOptionType type, String name, int id, boolean isUserReply) {
        this.type = type;
        this.name = name;
        this.id = id;
        this.isUserReply = isUserReply;
    }

    //
    // MARK: Class
    //
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CCCopilotAnswer)) {
            return false;
        }

        CCCopilotAnswer item = (CCCopilotAnswer) obj;
        // Every field takes part in equality, so answers with the same name but different types or
        // ids are different.
        return (item.type.equals(this.type)) && (item.name.equals(this.name)) && (item.id == this.id) && (item.isUserReply == this.isUserReply);
    }
}
