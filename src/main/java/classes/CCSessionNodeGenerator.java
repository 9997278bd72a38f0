/*
 * Builds the outline-node trees for the sidebar from a session's folders, from the unified
 * outlines or from a shared inbox. For an expanded session, favorited critical folders and
 * favorited descendants of top-level type-0 folders go to the top level, and the remaining folders
 * are gathered under a "More_" group node. validateAndAddObject wraps each object in a node, skips
 * nodes already in the set it is given, and recurses into child folders to build subtrees. Each
 * top-level list is sorted with CCOutlineNode.compare before it is returned.
 */
package classes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import managers.CanaryCoreActiveManager;

import objects.CCFolder;
import objects.CCFolderGroup;
import objects.CCSession;

public class CCSessionNodeGenerator {
    
    /**
     * Depth-first search that stops descending at the first favorited folder on each branch, so a
     * favorited folder's descendants are not collected separately.
     */
    private static void checkFavoritedFolder(CCFolder folder, ArrayList foldersToAdd) {
        if (folder.favorited()) {
            foldersToAdd.add(folder);
            return;
        }
        ArrayList<CCFolder> children = folder.childFolders();
        for (CCFolder child : children) {
            checkFavoritedFolder(child, foldersToAdd);
        }
    }
    
    private static ArrayList<CCFolder> favoritesForSession(CCSession session) {
        ArrayList<CCFolder> foldersToAdd = new ArrayList<>();
        // The folder group is looked up by the session's username; with no group, the result is
        // empty.
        CCFolderGroup group = CanaryCoreActiveManager.kCore().outlineObjectForKey(session.username());
        if (group != null) {
            ArrayList<CCFolder> folders = group.outlineFoldersCopy();
            for (CCFolder folder : folders) {
                if (folder == null) continue;
                // Only top-level folders of type 0 are searched for favorites.
                if (folder.type() == 0) {
                    checkFavoritedFolder(folder, foldersToAdd);
                }
            }
        }
        return foldersToAdd;
    }
    
    public static ArrayList nodesForSession(CCSession session, boolean expanded) {
        return nodesForSession(session, expanded, true);
    }
    
    public static ArrayList nodesForSession(CCSession session, boolean expanded, boolean shouldShowMoreFolders) {
        ArrayList nodesToAdd = new ArrayList();
        Set childrenValidated = new HashSet<>();
        ArrayList child;
        // An expanded session splits folders into favorites at the top level and the rest under a
        // More group; a collapsed session lists only the top-level folders with a type above 0.
        if (expanded) {
            CCOutlineNode node;
            ArrayList moreFolders = new ArrayList();
            Set moreFoldersValidated = new HashSet<>();
            ArrayList<CCFolder> criticalFolders = session.criticalFolders();
            for (CCFolder folder : criticalFolders) {
                if (folder == null) continue;
                if (folder.favorited()) {
                    validateAndAddObject(folder, nodesToAdd, childrenValidated);
                } else {
                    validateAndAddObject(folder, moreFolders, moreFoldersValidated);
                }
            }
            /*
             * Add any favorited children to the critical folders list
             */
            child = favoritesForSession(session);
            for (CCFolder folder : (ArrayList<CCFolder>)child) {
                validateAndAddObject(folder, nodesToAdd, childrenValidated);
            }
            /*
             * If there are more folders, place them in an OutlineNodeGroup
             */
            CCFolderGroup group = CanaryCoreActiveManager.kCore().outlineObjectForKey(session.username());
            if (group != null) {
                ArrayList<CCFolder> folders = group.outlineFoldersCopy();
                for (CCFolder child2 : folders) {
                    if (child2 == null || child2.type() < 0)
                        continue;
                    // ignoreFavorites is true here, so favorited folders and favorited children
                    // are left out of the More group, since they already sit at the top level.
                    validateAndAddObject(child2, moreFolders, moreFoldersValidated, true);
                }
            }
            // The More group is added only when it has children and showing it is allowed.
            if (shouldShowMoreFolders && moreFolders.size() > 0) {
                node = CCOutlineNode.nodeForObject("More_"+session.username());
                node.addChildren(moreFolders);
                node.sortChildren();
                nodesToAdd.add(node);
            }
        } else {
            ArrayList<CCFolder> folders = CanaryCoreActiveManager.kCore().outlineObjectForKey(session.username()).outlineFoldersCopy();
            for (CCFolder child2 : folders) {
                if (child2.type() <= 0)
                    continue;
                validateAndAddObject(child2, nodesToAdd, childrenValidated);
            }
        }
        Collections.sort(nodesToAdd, (o1, o2) -> ((CCOutlineNode)o1).compare((CCOutlineNode)o2));
        return nodesToAdd;
    }
    
    private static void validateAndAddObject(Object obj, ArrayList list, Set validationSet) {
        validateAndAddObject(obj, list, validationSet, false);
    }
    
    /**
     * Duplicates are checked against the given set only, and each folder's children get a new set,
     * so repeats are filtered among siblings but not across levels of the tree.
     */
    private static void validateAndAddObject(Object obj, ArrayList list, Set validationSet, boolean ignoreFavorites) {
        if (obj == null) return;
        CCOutlineNode node = CCOutlineNode.nodeForObject(obj);
        if (validationSet.contains(node))
            return;
        try {
            // The favorited method is found by reflection; for an object without one, the
            // exception is printed and the node is still added.
            Method favorited = obj.getClass().getMethod("favorited");
            if (favorited != null && ignoreFavorites && (boolean)favorited.invoke(obj)) return;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        list.add(node);
        validationSet.add(node);
        if (obj instanceof CCFolder) {
            CCFolder folder = (CCFolder)obj;
            ArrayList nodeChildren = new ArrayList();
            Set validatedChildren = new HashSet<>();
            ArrayList<CCFolder> childFolders = folder.childFolders();
            // Children are passed the same ignoreFavorites flag, so favorited folders are left out
            // at every depth.
            for (CCFolder childFolder : childFolders) {
                validateAndAddObject(childFolder, nodeChildren, validatedChildren, ignoreFavorites);
            }
            node.addChildren(nodeChildren);
            node.sortChildren();
        }
    }
    
    public static ArrayList nodesForUnified() {
        return nodesForUnifiedAndShowMore(true);
    }
    
    /**
     * Favorited folder groups become top-level nodes, and the others go under a "More_Unified"
     * group node when showMore is true.
     */
    public static ArrayList nodesForUnifiedAndShowMore(boolean showMore) {
        ArrayList unifiedNodes = new ArrayList();
        ArrayList moreNodes = new ArrayList();
        List outlines = CanaryCoreActiveManager.kCore().unifiedOutlines();
        try {
            for (CCFolderGroup node : (List<CCFolderGroup>)outlines) {
                if (node.favorited()) {
                    unifiedNodes.add(CCOutlineNode.nodeForObject(node));
                } else {
                    moreNodes.add(CCOutlineNode.nodeForObject(node));
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        if (showMore && moreNodes.size() > 0) {
            CCOutlineNode groupNode = CCOutlineNode.nodeForObject("More_Unified");
            Collections.sort(moreNodes, (o1, o2) -> ((CCOutlineNode)o1).compare((CCOutlineNode)o2));
            groupNode.addChildren(moreNodes);
            unifiedNodes.add(groupNode);
        }
        Collections.sort(unifiedNodes, (o1, o2) -> ((CCOutlineNode)o1).compare((CCOutlineNode)o2));
        return unifiedNodes;
    }
    
    /**
     * Route children are added only when the node is expanded after ensureDefaultIsExpanded, and
     * each is titled with the route's name.
     */
    public static CCOutlineNode sharedInboxNodeForInboxV1(CCSharedInbox inbox) {
        CCOutlineNode sharedInboxNode = CCOutlineNode.nodeForObject(inbox);
        sharedInboxNode.isGroup = true;
        sharedInboxNode.ensureDefaultIsExpanded();
        if (sharedInboxNode.isExpanded()) {
            ArrayList<CCSharedInboxRoute> routes = inbox.routes();
            for (CCSharedInboxRoute route : routes) {
                CCOutlineNode routeNode = CCOutlineNode.nodeForObject(route);
                routeNode.setPreferredTitle(route.name());
                sharedInboxNode.addChild(routeNode);
            }
        }
        return sharedInboxNode;
    }
    
}
