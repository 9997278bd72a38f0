/*
 * Importance entry for a thread awaiting a reply, mirroring the read item but with the theme's
 * green colour and a reply-arrow icon. Its backing list holds CCThread objects and the first one
 * drives the name, resolved through the contact manager from the sender's mailbox. Threads are
 * appended to the list that allThreads returns, so callers holding that list see additions.
 */
package Importance.objects;

import Importance.blocks.CCImportantThreadProtocol;
import Importance.enums.CCImportantItemType;

import java.util.ArrayList;

import managers.CanaryCoreContactManager;
import managers.CanaryCoreThemeManager;

import objects.CCNullSafety;
import objects.CCThread;

import resource.DrawableNames;

public class CCImportantReplyThreadItem extends CCImportantItem implements CCImportantThreadProtocol{

    public CCImportantReplyThreadItem(ArrayList items) {
        super(items);
    }

    @Override
    public CCImportantItemType type() {
        return CCImportantItemType.kImportantItemTypeReplyThread;
    }

    public CCThread getThread() {
        // Casts the first element from the null-safe lookup, so a non-thread element throws
        // ClassCastException.
        return (CCThread) CCNullSafety.safeFirstObject(this.items);
    }

    /**
     * Use this form when a ranking priority is already known; the other constructor leaves it at
     * 0.0.
     */
    public CCImportantReplyThreadItem(ArrayList items, double priority) {
        super(items, priority);
    }

    public String actionColor() {
        return CanaryCoreThemeManager.kTheme().systemGreenColor;
    }

    public DrawableNames actionImage() {
        return DrawableNames.ic_arrow_shape_turn_up_left_fill;
    }

    public String name() {
        // Assumes a first thread exists, since getThread() is dereferenced without a check.
        String displayName = CanaryCoreContactManager.kContacts().displayNameForMailbox(this.getThread().senderEmail());
        return displayName;
    }

    public void addThread(CCThread thread) {
        CCNullSafety.putList(this.items, thread);
    }

    public ArrayList allThreads() {
        return this.items;
    }
}
