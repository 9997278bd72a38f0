/*
 * Pairs a chat option type with a list of strings for that option.
 */
package io.dallelin.android.objects;

import java.util.ArrayList;

public class CCChatDetailItem {

    public CCChatCardItem.CCChatMessageOptionType optionType;
    public ArrayList<String> items;

    //
    // MARK: Constructor
    //
    public CCChatDetailItem(CCChatCardItem.CCChatMessageOptionType type, ArrayList<String> items) {
        this.optionType = type;
        this.items = items;
    }

    //
    // MARK: Class
    //
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CCChatDetailItem)) {
            return false;
        }

        CCChatDetailItem item = (CCChatDetailItem) obj;
        // Only the option type decides equality; items are ignored, so two details of the same
        // type with different lists are equal.
        return item.optionType.equals(this.optionType);
    }
}
