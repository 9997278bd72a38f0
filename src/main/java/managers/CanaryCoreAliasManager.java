/*
 * Keeps aliases per session in aliasDict (session to list) and keeps every alias mailbox,
 * lowercased, in the aliases set for session-independent lookups. The constructor loads both from
 * the realm store. registerAlias, removeAlias and updateAlias change a session's list while
 * holding the aliasDict lock, then write the whole list back through replaceAliases; register and
 * remove also keep the signature manager in step. Registering or updating an alias flagged default
 * clears that flag on the session's other aliases and raises their modseq. One shared instance is
 * reached through kAlias.
 */
package managers;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import managers.signatures.CanaryCoreSignatureManager;

import objects.CCAlias;
import objects.CCThreadSafeSet;

import shared.CCRealm;

public class CanaryCoreAliasManager {

    // MARK: Initialization
    private static volatile CanaryCoreAliasManager mInstance  = null;
    public CanaryCoreAliasManager() {

        // aliasDict and aliases are declared below, but their initializers run before this
        // constructor body, so both already exist here. Each session's list goes into aliasDict as
        // returned, and each non-null mailbox is added to the set in lowercase.
        Map aliasesDict = CCRealm.kRealm().allAliases();
        for (String session : (Set<String>) aliasesDict.keySet()) {
            aliasDict.put(session, aliasesDict.get(session));
            for (CCAlias alias : (ArrayList<CCAlias>) aliasesDict.get(session)) {
                if (alias != null && alias.mailbox != null) aliases.add(alias.mailbox.toLowerCase());
            }
        }

    }
    private static CanaryCoreAliasManager getInstance() {
        if (mInstance == null) synchronized (CanaryCoreAliasManager.class) { if (mInstance == null) mInstance  = new CanaryCoreAliasManager(); } return mInstance;
    }
    public  static CanaryCoreAliasManager kAlias() { return CanaryCoreAliasManager.getInstance(); }

    // MARK: Interface
    public Map aliasDict = new ConcurrentHashMap<>();
    /**
     * Lowercased mailboxes from all sessions, so isMailBoxAlias can answer without knowing the
     * session.
     */
    public CCThreadSafeSet aliases = new CCThreadSafeSet();
    /**
     * Matches case-insensitively and returns the first hit in list order. A null session or
     * mailbox, or a session with no list, gives null.
     */
    public CCAlias aliasForMailbox(String mailbox, String session) {
        if (session == null) return null;
        if (mailbox == null) return null;
        CCAlias aliasFound = null;
        synchronized (aliasDict) {
            ArrayList<CCAlias> aliases =  (ArrayList<CCAlias>) aliasDict.get(session);
            if (aliases != null) {
                for (CCAlias alias : aliases) {
                    if (alias.mailbox.equalsIgnoreCase(mailbox)) {
                        aliasFound = alias;
                        break;
                    }
                }
            }
        }
        return aliasFound;
    }

    public ArrayList<CCAlias> aliasesForSession(String session) {
        if (session == null) return new ArrayList<>();
        synchronized (aliasDict) {
            // Returns the stored list itself rather than a copy, so a caller that changes it
            // changes this manager's state.
            return aliasDict.get(session) != null ? (ArrayList<CCAlias>) aliasDict.get(session) : new ArrayList<>();
        }
    }

    /**
     * Flattens all sessions into a new list, built under the lock.
     */
    public ArrayList allAliases() {
        synchronized (aliasDict) {
        ArrayList allAliases = new ArrayList<>();
            for (String session : (Set<String>) aliasDict.keySet()) {
                for (CCAlias alias : (ArrayList<CCAlias>) aliasDict.get(session)) {
                    allAliases.add(alias);
                }
            }
            return allAliases;
        }
    }

    /**
     * Returns the first alias flagged default in list order, or null if the session has none.
     */
    public CCAlias defaultAliasForSession(String session) {
        if (session == null) return null;
        synchronized (aliasDict) {
            CCAlias aliasFound = null;
            ArrayList<CCAlias> aliases =  (ArrayList<CCAlias>) aliasDict.get(session);
            if (aliases != null) {
                for (CCAlias alias : aliases) {
                    if (alias.isDefault) {
                        aliasFound = alias;
                        break;
                    }
                }
            }
            return aliasFound;
        }
    }

    /**
     * Produces a flat list of each alias's serializedDict across all sessions, the shape that
     * processSerializedAliases reads back.
     */
    public ArrayList generateSerializableDict() {
        ArrayList serializedAliases = new ArrayList<>();
        for (Object value : aliasDict.values()) {
            for (CCAlias alias : (ArrayList<CCAlias>) value) {
                serializedAliases.add(alias.serializedDict());
            }
        }
        return serializedAliases;
    }

    public boolean isMailBoxAlias(String mailbox) {
        return mailbox != null && aliases.contains(mailbox.toLowerCase());
    }

    /**
     * Returns true when the mailbox equals the session string ignoring case, or matches one of
     * that session's aliases.
     */
    public boolean isMailbox(String mailbox, String session) {
        if (mailbox == null) return false;
        if (session == null) return false;
        boolean isMailbox = false;
        if (mailbox.equalsIgnoreCase(session)) isMailbox = true;

        if (aliasForMailbox(mailbox, session) != null) isMailbox = true;
        return isMailbox;
    }

    /**
     * Each element must be a ConcurrentHashMap. Each one goes through registerAlias, so default
     * handling and persistence apply to each.
     */
    public void processSerializedAliases(ArrayList serializedAliases) {
        for (ConcurrentHashMap serializedAlias : (ArrayList<ConcurrentHashMap>) serializedAliases) {
            CCAlias alias = new CCAlias(serializedAlias);
            registerAlias(alias);
        }
    }

    public void registerAlias(CCAlias alias) {

        synchronized (aliasDict) {

            String session = alias.session;

            // The first alias for a session creates its list.
            if (!aliasDict.containsKey(session)) {
                aliasDict.put(session, new ArrayList());
            }

            if (alias.mailbox != null) aliases.add(alias.mailbox.toLowerCase());

            ArrayList<CCAlias> aliases = (ArrayList<CCAlias>) aliasDict.get(session);
            // The loop walks a clone because removing from the list it iterates would throw
            // ConcurrentModificationException. For example, with [A(default), B], registering a
            // default C clears A's flag and raises A's modseq, and C is appended to give [A, B,
            // C].
            for (CCAlias existingAlias : (ArrayList<CCAlias>) aliases.clone()) {
                if (existingAlias.equals(alias)) {
                    aliases.remove(existingAlias);
                }

                if (!existingAlias.equals(alias)) {
                    if (alias.isDefault) {
                        existingAlias.isDefault = false;
                        existingAlias.modseq += 1;
                    }
                }
            }

            aliases.add(alias);
            CanaryCoreSignatureManager.kSignatures().addAliasInSignatures(alias);

            // The whole session list is written, not just the new alias.
            CCRealm.kRealm().replaceAliases(aliases, session);
        }
    }

    public void removeAlias(CCAlias alias) {
        synchronized (aliasDict) {
            ArrayList<CCAlias> aliases =  (ArrayList<CCAlias>) aliasDict.get(alias.session);
            if (aliases != null) aliases.remove(alias);
            if (alias.mailbox != null) this.aliases.remove(alias.mailbox.toLowerCase());
            CanaryCoreSignatureManager.kSignatures().removeAliasInSignatures(alias);
            CCRealm.kRealm().replaceAliases(aliases, alias.session);
        }
    }

    /**
     * The key is compared with equals against the lowercased mailbox, so only a lowercase key
     * matches, and only the first match is removed.
     */
    public void removeAliasForKey(String key) {
        for (CCAlias alias : (ArrayList<CCAlias>) allAliases()) {
            if (alias.mailbox.toLowerCase().equals(key)) {
                removeAlias(alias);
                break;
            }
        }
    }

    /**
     * Writes the current in-memory list for the session back to the realm store.
     */
    public void saveAliasesForSession(String session) {
        ArrayList<CCAlias> aliases = aliasesForSession(session);
        if (aliases != null) {
            CCRealm.kRealm().replaceAliases(aliases, session);
        }
    }

    /**
     * An alias equal to an existing one is removed and re-added at the end of the list. An alias
     * with no equal entry is not added. When the alias is not default, the other entries are left
     * unchanged.
     */
    public void updateAlias(CCAlias alias) {
        synchronized (aliasDict) {
            String session = alias.session;
            ArrayList<CCAlias> aliases = (ArrayList<CCAlias>) aliasDict.get(session);
            for (CCAlias existingAlias : (ArrayList<CCAlias>) aliases.clone()) {
                if (existingAlias.equals(alias)) {
                    aliases.remove(existingAlias);
                    aliases.add(alias);
                    continue;
                }

                if (!existingAlias.equals(alias)) {
                    if (alias.isDefault) {
                        existingAlias.isDefault = false;
                        existingAlias.modseq += 1;
                        continue;
                    }
                }
            }

            CCRealm.kRealm().replaceAliases(aliases, session);
        }
    }
}
