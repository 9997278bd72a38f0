package classes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import managers.CanaryCoreUserDefaults;

import objects.CCContact;
import objects.CCFolder;
import objects.CCFolderGroup;
import objects.CCFolderObject;
import objects.CCGraphMigration;
import objects.CCSession;

import resource.DrawableNames;
import resource.LocalStrings;

import shared.CCLocalizationManager;

/**
 * One row of the folder list's tree. el is what the row shows: a folder, a folder group, an
 * account, a contact, a shared inbox or route, or a String title ("More_" + key for the node that
 * holds the folders not shown at the top). Two nodes are equal when they show the same element in
 * the same role (group or row). Whether a node is expanded is kept in the user defaults, so it
 * survives rebuilding the tree.
 */
public class CCOutlineNode {
    private static final String kMorePrefix = "More_";

    public Object el;
    public int section;
    public int level;
    public boolean isGroup;
    /**
     * The modseq the row was last drawn with.
     */
    public int displayedModseq = -1;

    private final ArrayList<CCOutlineNode> children = new ArrayList<>();
    private String preferredTitle;

    public static CCOutlineNode nodeForObject(Object el) {
        CCOutlineNode node = new CCOutlineNode();
        node.el = el;
        return node;
    }

    public void addChild(CCOutlineNode child) {
        children.add(child);
    }

    public void addChildren(List nodes) {
        for (Object node : nodes) {
            addChild((CCOutlineNode) node);
        }
    }

    public ArrayList<CCOutlineNode> childNodes() {
        return children;
    }

    public void sortChildren() {
        children.sort(CCOutlineNode::compare);
    }

    public boolean canExpand() {
        return !children.isEmpty();
    }

    public boolean isGroup() {
        return isGroup;
    }

    public boolean isMore() {
        return el instanceof String && ((String) el).startsWith(kMorePrefix);
    }

    private String expandedKey() {
        String key;
        if (el instanceof CCFolderObject) {
            key = ((CCFolderObject) el).uniqueKey();
        } else if (el instanceof CCSession) {
            key = "session_" + ((CCSession) el).username();
        } else if (el instanceof CCSharedInbox) {
            key = "shared_" + ((CCSharedInbox) el).key();
        } else {
            key = String.valueOf(el);
        }
        return "outline_expanded_" + key;
    }

    public boolean isExpanded() {
        return CanaryCoreUserDefaults.kDefaults().getBool(expandedKey());
    }

    public void setIsExpanded(boolean expanded) {
        CanaryCoreUserDefaults.kDefaults().setBool(expandedKey(), expanded);
    }

    /**
     * A node that has never been expanded or collapsed starts expanded.
     */
    public void ensureDefaultIsExpanded() {
        CanaryCoreUserDefaults.kDefaults().ensureObject(expandedKey(), true);
    }

    public void setFavorited(boolean favorited) {
        if (el instanceof CCFolder) {
            ((CCFolder) el).setFavorited(favorited);
        } else if (el instanceof CCFolderGroup) {
            ((CCFolderGroup) el).setFavorited(favorited);
        }
    }

    public void setPreferredTitle(String title) {
        this.preferredTitle = title;
    }

    public String title() {
        if (preferredTitle != null) {
            return preferredTitle;
        }
        if (isMore()) {
            return CCLocalizationManager.STR(LocalStrings.More);
        }
        if (el instanceof String) {
            return (String) el;
        }
        if (el instanceof CCFolderObject) {
            return ((CCFolderObject) el).localizedDisplayName();
        }
        if (el instanceof CCSession) {
            return ((CCSession) el).sessionName();
        }
        if (el instanceof CCContact) {
            return ((CCContact) el).displayName();
        }
        if (el instanceof CCSharedInbox) {
            return ((CCSharedInbox) el).name();
        }
        if (el instanceof CCSharedInboxRoute) {
            return ((CCSharedInboxRoute) el).name();
        }
        return "";
    }

    public DrawableNames image() {
        if (el instanceof CCFolderObject) {
            return ((CCFolderObject) el).displayImage;
        }
        if (el instanceof CCSession) {
            return DrawableNames.round_inbox_24;
        }
        if (isMore()) {
            return DrawableNames.round_more_horiz_24;
        }
        return null;
    }

    /**
     * The account colour, as a hex string, or null.
     */
    public String color() {
        if (el instanceof CCSession) {
            return ((CCSession) el).displayColor();
        }
        if (el instanceof CCFolder && ((CCFolder) el).session() != null) {
            return ((CCFolder) el).session().displayColor();
        }
        if (el instanceof CCSharedInbox) {
            return ((CCSharedInbox) el).displayColorHex();
        }
        return null;
    }

    public boolean showUnread() {
        return el instanceof CCFolderObject || el instanceof CCSession;
    }

    public int count() {
        if (el instanceof CCFolder) {
            return ((CCFolder) el).numUnreadEmails();
        }
        if (el instanceof CCFolderGroup) {
            return ((CCFolderGroup) el).numUnreadEmails();
        }
        if (el instanceof CCSession && ((CCSession) el).inbox() != null) {
            return ((CCSession) el).inbox().numUnreadEmails();
        }
        return 0;
    }

    /**
     * For an account that must sign in again or reconnect, the reason; otherwise "".
     */
    public String connectionWarning() {
        if (el instanceof CCSession) {
            CCSession session = (CCSession) el;
            if (CCGraphMigration.reconnectsWithGraph(session)) {
                return CCGraphMigration.reconnectStatus(session);
            }
            if (session.hasInvalidCredentials) {
                return CCLocalizationManager.STR(LocalStrings.Account_Sign_In_Again_Reason);
            }
        }
        return "";
    }

    /**
     * Changes whenever what the row shows changes.
     */
    public int modseq() {
        return Objects.hash(title(), count(), color(), image(), isExpanded(), connectionWarning(), level);
    }

    /**
     * Folders and folder groups come first, by their z-index (folders then by path), and every
     * other node after them, by title.
     */
    public int compare(CCOutlineNode other) {
        if (el instanceof CCFolder && other.el instanceof CCFolder) {
            CCFolder f1 = (CCFolder) el;
            CCFolder f2 = (CCFolder) other.el;
            int byIndex = Integer.compare(f1.zIndexScaled(), f2.zIndexScaled());
            return byIndex != 0 ? byIndex : f1.path().compareTo(f2.path());
        }
        if (el instanceof CCFolderGroup && other.el instanceof CCFolderGroup) {
            return Integer.compare(((CCFolderGroup) el).zIndex(), ((CCFolderGroup) other.el).zIndex());
        }
        boolean folder = el instanceof CCFolderObject;
        boolean otherFolder = other.el instanceof CCFolderObject;
        if (folder != otherFolder) {
            return folder ? -1 : 1;
        }
        return title().compareTo(other.title());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CCOutlineNode)) {
            return false;
        }
        CCOutlineNode other = (CCOutlineNode) o;
        return isGroup == other.isGroup && Objects.equals(el, other.el);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(el);
    }
}
