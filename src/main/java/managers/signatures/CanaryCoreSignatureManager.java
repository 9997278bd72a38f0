/*
 * Keeps every email signature in an in-memory map keyed by uuid, filled from CCRealm when the
 * singleton is first built. Each signature carries a set of addresses (emails()), and most methods
 * add or remove account and alias mailboxes from those sets. A changed signature goes through
 * saveSignature, which updates the map and the Realm store, and is then reported to Firestore as
 * created or updated. Lookups scan every signature for one containing a given address.
 */
package managers.signatures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreAliasManager;
import managers.CanaryCoreFirestoreManager;

import objects.CCAlias;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCSignature;

import shared.CCRealm;

public class CanaryCoreSignatureManager {
    /**
     * Read without a lock in getInstance, so volatile is what lets another thread see a fully
     * built instance after the first null check.
     */
    private static volatile CanaryCoreSignatureManager mInstance;
    /**
     * Raw map from uuid string to CCSignature; it is the source that allSignatures copies from.
     */
    ConcurrentHashMap signs = new ConcurrentHashMap();
    /**
     * saveDefaultSignatureForAccount compares html against this exact string to spot an unedited
     * default signature.
     */
    private static String DEFAULT_SIGNATURE_HTML = "--<br>Sent from <a href=\"https://mailapp.example\">Mail App</a>";

    private static CanaryCoreSignatureManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreSignatureManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreSignatureManager();
                }
            }
        }
        return mInstance;
    }

    public static CanaryCoreSignatureManager kSignatures() {
        return CanaryCoreSignatureManager.getInstance();
    }

    /**
     * Loads every stored signature once, so the map starts in step with Realm.
     */
    private CanaryCoreSignatureManager() {
        for (CCSignature sig : (ArrayList<CCSignature>) CCRealm.kRealm().allSigs()) {
            signs.put(sig.uuid, sig);
        }
    }

    /**
     * Adds the alias mailbox to each signature whose emails include alias.session, so the alias
     * shares its account's signature.
     */
    public void addAliasInSignatures(CCAlias alias) {
        for (CCSignature sig : this.signaturesForEmail(alias.session)) {
            if (!sig.emails().contains(alias.mailbox)) {
                sig.emails().add(alias.mailbox);
                kSignatures().saveSignature(sig);
                CanaryCoreFirestoreManager.kFirestore().updatedItem(sig);
            }
        }
    }

    /**
     * Returns a fresh list, so callers can change or save signatures while looping without
     * altering the map they iterate. Order follows the map and is not defined.
     */
    public ArrayList allSignatures() {
        return new ArrayList(signs.values());
    }

    public CCSignature createNewSignatureForEmails(HashSet set) {
        CCSignature sig = new CCSignature();

        sig.uuid = UUID.randomUUID().toString();
        sig.html = DEFAULT_SIGNATURE_HTML;
        sig.setEmails(set);

        // Name counts existing signatures plus one, e.g. two stored gives "Signature 3".
        sig.setName("Signature " + (CanaryCoreSignatureManager.kSignatures().allSignatures().size() + 1));

        CanaryCoreSignatureManager.kSignatures().saveSignature(sig);
        CanaryCoreFirestoreManager.kFirestore().createdItem(sig);

        return sig;
    }

    public void deleteSignature(CCSignature sig) {
        signs.remove(sig.uuid);
        CCRealm.kRealm().deleteSnippet(sig);
    }

    /**
     * Strips every address held by sign from all other signatures. Example: sign has {a}, another
     * has {a, b}; that one becomes {b} and is saved and sent as updated.
     */
    public void ensureEmailsForOtherSignatureUsingSignature(CCSignature sign) {
        for (CCSignature ssign : (ArrayList<CCSignature>) this.allSignatures()) {
            boolean shouldUpdate = false;

            // The signature being enforced must keep its own addresses.
            if (ssign.uuid.equals(sign.uuid))
                continue;

            ArrayList tmpemails = new ArrayList(ssign.emails()); // make a copy to iterate (prevents concurrency crash)

            for (Object email : tmpemails) {
                if (sign.emails().contains(email)) {
                    ssign.emails().remove(email);
                    shouldUpdate = true;
                }
            }

            if (shouldUpdate) {
                // if impacted, save and update on remote
                CanaryCoreSignatureManager.kSignatures().saveSignature(ssign);
                CanaryCoreFirestoreManager.kFirestore().updatedItem(ssign);
            }
        }
    }

    /**
     * Output is one serializedDict per signature, the form processSerializedArray reads back.
     */
    public ArrayList generateSerializableArray() {
        ArrayList signatures = new ArrayList();

        for (CCSignature sign : (ArrayList<CCSignature>) this.allSignatures()) {
            signatures.add(sign.serializedDict());
        }

        return signatures;
    }
    /**
     * Returns false at the first enabled account or alias mailbox missing from the signature. With
     * no enabled accounts the loop never runs and the result is true.
     */
    public boolean isSignatureForAllAccounts(CCSignature signature) {
        for (String account_str : this.listMailboxesForAllAccountsAndAliases()) {
            if (!signature.emails().contains(account_str)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mixed list of CCSession and alias objects, each session followed directly by its aliases.
     */
    public ArrayList listAllAccountsWithAliases() {
        ArrayList signatureObjects = new ArrayList();

        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            signatureObjects.add(session);

            for (Object alias : CanaryCoreAliasManager.kAlias().aliasesForSession(session.username())) {
                signatureObjects.add(alias);
            }
        }

        return signatureObjects;
    }

    /**
     * Same order as listAllAccountsWithAliases, but as addresses: each username, then its alias
     * mailboxes.
     */
    public ArrayList<String> listMailboxesForAllAccountsAndAliases() {
        ArrayList<String> strings = new ArrayList<>();

        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            strings.add(session.username());

            for (CCAlias alias : CanaryCoreAliasManager.kAlias().aliasesForSession(session.username())) {
                strings.add(alias.mailbox);
            }
        }

        return strings;
    }
    /**
     * Each dict becomes a CCSignature stored locally only; a dict whose uuid is already known
     * replaces that entry.
     */
    public void processSerializedArray(ArrayList<ConcurrentHashMap> dicts) {
        for (ConcurrentHashMap d : dicts) {
            CCSignature sig = new CCSignature(d);
            this.saveSignature(sig);
        }
    }

    public void removeAccountFromSignatureLists(CCSession sess) {
        ArrayList signatures = this.allSignatures();

        // Nothing is changed for a missing session or an empty username.
        if (sess == null)
            return;

        String account = sess.username();

        if (CCNullSafety.nullOrEmpty(account))
            return;

        for (CCSignature sign : (ArrayList<CCSignature>) signatures) {
            boolean shouldUpdate = false;
            // remove actual session

            if (sign.emails().contains(account)) {
                sign.emails().remove(account);
                shouldUpdate = true;
            }

            // remove aliases

            for (CCAlias alias : CanaryCoreAliasManager.kAlias().aliasesForSession(account)) {
                if (sign.emails().contains(alias.mailbox)) {
                    sign.emails().remove(alias.mailbox);
                    shouldUpdate = true;
                }
            }

            // Only signatures that actually lost an address are saved and sent to Firestore.
            if (shouldUpdate) {
                CanaryCoreSignatureManager.kSignatures().saveSignature(sign);
                CanaryCoreFirestoreManager.kFirestore().updatedItem(sign);
            }
        }
    }

    public void removeAliasInSignatures(CCAlias alias) {
        for (CCSignature sig : (ArrayList<CCSignature>) this.allSignatures()) {
            if (sig.emails().contains(alias.mailbox)) {
                sig.emails().remove(alias.mailbox);
                kSignatures().saveSignature(sig);
                CanaryCoreFirestoreManager.kFirestore().updatedItem(sig);
            }
        }
    }

    /**
     * Three outcomes: the address already has a signature and nothing happens; an existing
     * signature with the unedited default html gains the address; otherwise a new default
     * signature is created for it.
     */
    public void saveDefaultSignatureForAccount(String email) {
        // if signature already exists, we don't care
        CCSignature findSignature = null;

        for (CCSignature signature : (ArrayList<CCSignature>) this.allSignatures()) {
            if (signature.emails().contains(email)) {
                return;
            } else if (signature.html.equals(DEFAULT_SIGNATURE_HTML)) {
                // If several default signatures exist, the last one met in iteration wins.
                findSignature = signature;
            }
        }

        if (findSignature != null) {
            // if the user has no signature, but there is a default signature with the wrong parent, add the new parent instead of creating a new one
            findSignature.emails().add(email);
            CanaryCoreSignatureManager.kSignatures().saveSignature(findSignature);
            CanaryCoreFirestoreManager.kFirestore().updatedItem(findSignature);
        } else {

            CCSignature sig = this.createNewSignatureForEmails(CCNullSafety.newSet(new String[]{email}));

            CanaryCoreSignatureManager.kSignatures().saveSignature(sig);
            CanaryCoreFirestoreManager.kFirestore().createdItem(sig);
        }
    }

    /**
     * Used for both new and changed signatures, since put replaces any entry with the same uuid.
     */
    public void saveSignature(CCSignature sig) {
        signs.put(sig.uuid, sig);
        CCRealm.kRealm().saveSnippet(sig);
    }

    /**
     * Gives the first signature containing the address, taken in map iteration order.
     */
    public CCSignature signatureForId(String accountAddress) {
        return (CCSignature) CCNullSafety.safeFirstObject(this.signaturesForEmail(accountAddress));
    }

    /**
     * Direct map lookup by uuid; an unknown uuid gives null.
     */
    public CCSignature signatureForKey(String uuid) {
        return (CCSignature) signs.get(uuid);
    }

    public ArrayList<CCSignature> signaturesForEmail(String email) {
        ArrayList<CCSignature> nSigns = new ArrayList<>();

        Predicate<CCSignature> filter = signature -> signature.emails().contains(email);

        for (CCSignature sing : (ArrayList<CCSignature>) this.allSignatures()) {
            if (filter.test(sing)) {
                nSigns.add(sing);
            }
        }

        return nSigns;
    }

}
