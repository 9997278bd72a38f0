/*
 * Importance entry for a thread to read. Its backing list holds CCThread objects; the first one
 * supplies the displayed name, looked up as the contact manager's display name for the sender's
 * mailbox. Colour is the theme's main colour and the icon is a fixed read-circle drawable. New
 * threads are appended to the same list that allThreads returns.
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

public class CCImportantReadThreadItem extends CCImportantItem implements CCImportantThreadProtocol {

    public CCImportantReadThreadItem(ArrayList items, double priority) {
        super(items, priority);
    }

    public CCImportantReadThreadItem(ArrayList items) {
        super(items);
    }

    @Override
    public CCImportantItemType type() {
        return CCImportantItemType.kImportantItemTypeReadThread;
    }

    /**
     * First element through the null-safe lookup, cast to CCThread; any other element type raises
     * ClassCastException.
     */
    public CCThread getThread() {
        return (CCThread) CCNullSafety.safeFirstObject(this.items);
    }

    public String actionColor() {
        return CanaryCoreThemeManager.kTheme().themeColor;
    }

    public DrawableNames actionImage() {
        return DrawableNames.circle_read_shape;
    }

    public String name() {
        // Dereferences getThread() directly, so the list is expected to hold at least one thread.
        String displayName = CanaryCoreContactManager.kContacts().displayNameForMailbox(this.getThread().senderEmail());
        return displayName;
    }

    public void addThread(CCThread thread) {
        // Mutates the shared list, so a list obtained earlier from allThreads sees the new thread.
        CCNullSafety.putList(this.items, thread);
    }

    public ArrayList allThreads() {
        return this.items;
    }
}
