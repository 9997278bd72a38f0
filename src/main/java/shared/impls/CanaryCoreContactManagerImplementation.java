/*
 * Keeps an in-memory contact directory that is loaded from the local Realm store when the object
 * is built and grows as addresses are registered. Each contact is indexed by lowercased mailbox,
 * by lowercased display name, by a mailbox-plus-name key and by numeric cid. Lookup, completion,
 * search and sectioning methods read these indexes, and the mapping methods register new addresses
 * and write them back to Realm. Per-contact and per-mailbox flag bits and message counters are
 * kept in maps that are written through to Realm. The set of pinned (favourite) mailboxes is
 * pushed to and refreshed from Firebase through the delegate callbacks, and each pin change
 * triggers view refreshes and notifications.
 */
package shared.impls;

import classes.CCContactSearchResult;
import classes.CCSection;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreHumanErrorManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreReferralManager;
import managers.CanaryCoreRelationsManager;
import managers.blocks.CompletionBlock;
import managers.firebase.CanaryCoreFirebaseDelegateExtended;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.views.CanaryCoreViewManager;

import objects.CCContact;
import objects.CCContactGroup;
import objects.CCContactObject;
import objects.CCMailboxCount;
import objects.CCNullSafety;
import objects.CCSession;

import org.apache.commons.lang3.ObjectUtils;

import render.UniqueArray;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCRealm;
import shared.CCTextEmbedding;

public abstract class CanaryCoreContactManagerImplementation implements CanaryCoreFirebaseDelegateExtended {
    public static final int REQUEST_READ_CONTACTS = 79;
    /**
     * Every known contact object; the constructor and registerAddress add to it only while holding
     * the lock on this instance.
     */
    Set<CCContact> allContacts = new HashSet<CCContact>();
    public boolean loadedContacts;
    public boolean loadingContacts;
    /**
     * Contact groups searched by groupsForSearchTerm; the list is wrapped as a synchronized list.
     */
    List<CCContactGroup> contactsGroups;
    /**
     * Addresses built by validatedAddressForMailbox, keyed by the mailbox string exactly as the
     * caller passed it, so differently cased spellings get separate entries.
     */
    ConcurrentHashMap<String, InternetAddress> validatedInternetAddressCache;
    /**
     * Lowercased mailbox to every contact seen with that mailbox, since one mailbox can appear
     * under several display names.
     */
    ConcurrentHashMap<String, UniqueArray<CCContact>> contactsByMailbox;
    /**
     * Lowercased display name to the contacts that use it, filled by addContactByName.
     */
    ConcurrentHashMap<String, UniqueArray<CCContact>> contactsByName;
    /**
     * Key built by keyForMailbox (mailbox, underscore, display name) to contact; registerAddress
     * and isRegistered use it to detect an address already seen.
     */
    ConcurrentHashMap<String, CCContact> contactsByKey;
    /**
     * cid to contact; it is the main source that search, similarity and sectioning iterate.
     */
    ConcurrentHashMap<Integer, CCContact> contactsById;
    ConcurrentHashMap contactIdentifiers;
    /**
     * Lowercased mailboxes treated as local; completionsForTerm ranks recent contacts in this set
     * first.
     */
    Set<String> localMailboxes;
    /**
     * Flag bits per cid, loaded from Realm in the constructor and updated together with Realm by
     * setFlag and removeFlag.
     */
    ConcurrentHashMap<Integer, Integer> contactsFlags;
    /**
     * Flag bits per lowercased mailbox; this map starts empty and is filled only by setFlag(int,
     * String).
     */
    ConcurrentHashMap<String, Integer> mailboxFlags;
    /**
     * Lowercased mailbox to its CCMailboxCount, loaded from Realm; getMailboxCount creates missing
     * entries under a lock on this map.
     */
    public ConcurrentHashMap<String, Object> mailboxCounts;
    /**
     * Lowercased mailbox to a name that displayNameForMailbox returns ahead of any contact-derived
     * name.
     */
    ConcurrentHashMap<String, String> preferredDisplayNames;
    ConcurrentHashMap contactsGroupsByName;
    ArrayList searchContacts;
    Boolean isDirty;
    /**
     * Lowercased pinned mailboxes, used for fast membership checks.
     */
    Set pinnedMailboxes;
    /**
     * The same pinned mailboxes in the order they were added, which pinnedContacts follows.
     */
    List<String> pinnedOrderedMailboxes;

    /**
     * Creates every index, then fills them from all contacts stored in Realm.
     */
    public CanaryCoreContactManagerImplementation() {
        contactsGroups = Collections.synchronizedList(new ArrayList<CCContactGroup>());
        Collections.sort(contactsGroups, (t1, t2) -> t1.displayName().toLowerCase().compareTo(t2.displayName().toLowerCase()));
        validatedInternetAddressCache = new ConcurrentHashMap<String, InternetAddress>();
        contactsByMailbox = new ConcurrentHashMap<String, UniqueArray<CCContact>>();
        contactsByName = new ConcurrentHashMap<>();
        contactsByKey = new ConcurrentHashMap<String, CCContact>();
        contactsById = new ConcurrentHashMap<Integer, CCContact>();
        contactIdentifiers = new ConcurrentHashMap();
        localMailboxes = ConcurrentHashMap.newKeySet();
        contactsFlags = CCRealm.kRealm().getAllContactFlags();
        mailboxFlags = new ConcurrentHashMap<String, Integer>();
        mailboxCounts = CCRealm.kRealm().getAllMailboxCounts();
        preferredDisplayNames = new ConcurrentHashMap<String, String>();
        contactsGroupsByName = new ConcurrentHashMap();
        searchContacts = new ArrayList();
        List<CCContact> contacts = (ArrayList<CCContact>) CCRealm.kRealm().getAllContacts();
        // Each stored contact goes into the mailbox and name indexes, the key index and the id
        // index, so later lookups by any of these find the same object.
        for (CCContact contact : contacts) {
            // A contact that fails to index is printed and skipped, so one bad record does not
            // stop the others from loading.
            try {
                addContactByMailbox(contact);
                contactsByKey.put(keyForMailbox(contact.mailbox(), contact.displayName()), contact);
                contactsById.put(contact.cid, contact);
                synchronized (this) {
                    allContacts.add(contact);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Marks the in-memory state as changed right after the initial load.
        isDirty = true;
        pinnedMailboxes = ConcurrentHashMap.newKeySet();
        pinnedOrderedMailboxes = Collections.synchronizedList(new ArrayList<String>());
        // Registration comes last so that Firebase callbacks, which clear and refill the pinned
        // sets, never run before those sets exist.
        CanaryCoreFirebaseManager.kFirebase().registerDelegate(this, "contacts");
    }

    /**
     * Returns false for null. Otherwise the whole string must match: a local part of 1 to 256
     * letters, digits or + . _ % -, then @, then a domain label that starts with a letter or
     * digit, then one or more dot-separated labels of the same form.
     */
    public static boolean isValidEmail(String like) {
        if (like == null) {
            return false;
        }
        String emailExpression = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
        // The pattern is compiled again on every call.
        Pattern emailPattern = Pattern.compile(emailExpression);
        return emailPattern.matcher(like).matches();
    }

    public boolean canLoadContact() {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Loads without a completion callback.
     */
    public void loadContact() {
        loadContactsWithCompletion(null);
    }

    public void loadContactsWithCompletion(CompletionBlock completionBlock) {
        throw new RuntimeException("Stub!!");
    }

    public boolean isContactsLoaded() {
        return loadedContacts;
    }

    public void setLoadedContacts(boolean loaded) {
        loadedContacts = loaded;
    }

    public void addContactByMailbox(CCContact contact) {
        addContactByMailboxHelper(contact, true);
    }

    /**
     * Returns false and indexes nothing when the contact has no mailbox. Otherwise the contact is
     * added under its lowercased mailbox, creating the list on first use, and is then indexed by
     * name.
     */
    public boolean addContactByMailboxHelper(CCContact contact, boolean sort) {
        String mailbox = contact.mailbox();
        if (mailbox == null) {
            return false;
        }

        String lookupMailbox = mailbox.toLowerCase();
        UniqueArray<CCContact> contacts = contactsByMailbox.get(lookupMailbox);
        if (contacts == null) {
            contacts = new UniqueArray<CCContact>();
            contactsByMailbox.put(lookupMailbox, contacts);
        }
        contacts.addObject(contact);
        // When sort is true, the mailbox's contacts are ordered by ascending cid after each
        // addition.
        if (sort) {
            Collections.sort(contacts.iterable(), (c1, c2) -> {
                return Integer.compare(c1.cid(), c2.cid());
            });
        }
        addContactByName(contact);
        return true;
    }

    /**
     * Contacts with a null or empty display name are left out of the name index. Names are
     * lowercased, so "Ann" and "ANN" share one entry.
     */
    public void addContactByName(CCContact contact) {
        if (contact != null && contact.displayName() != null && !contact.displayName().isEmpty()) {
            String name = contact.displayName().toLowerCase();
            UniqueArray<CCContact> contacts = contactsByName.get(name);
            if (contacts == null) {
                contacts = new UniqueArray<CCContact>();
                contactsByName.put(name, contacts);
            }
            contacts.addObject(contact);
            // When impersonation checks are enabled, the lowercased name's embedding is cached
            // ahead of later similarity checks.
            if (CanaryCoreHumanErrorManager.kHumanError().shouldCheckForImpersonationAttacks()) {
                CCTextEmbedding.kEmbeddings().cacheEmbedding(name);
            }
        }
    }

    /**
     * Builds a placeholder contact rather than looking one up.
     */
    public CCContact addContactDummy() {
        return new CCContact("Add", "addcontact@mailer.example");
    }

    /**
     * Returns null when contactForId finds nothing, which includes null or non-positive cids.
     */
    public InternetAddress addressForId(Integer cid) {
        CCContact contact = contactForId(cid);
        if (contact != null) {
            return contact.mc_address();
        }
        return null;
    }

    /**
     * Ids with no contact are skipped, so the result can be shorter than the input. A null or
     * empty input gives a new empty list.
     */
    public ArrayList<InternetAddress> addressesForIds(ArrayList<Integer> cids) {
        if (cids == null || cids.size() == 0) {
            return new ArrayList<InternetAddress>();
        }

        ArrayList<InternetAddress> addresses = new ArrayList<InternetAddress>();
        for (Integer cid : cids) {
            InternetAddress address = addressForId(cid);
            if (address != null) {
                addresses.add(address);
            }
        }

        return addresses;
    }

    /**
     * Groups the given contacts by lowercased mailbox, keeping mailboxes in the order they first
     * appear; contacts with no mailbox are dropped.
     */
    public ArrayList<CCContactObject> cleanupContacts(ArrayList<CCContactObject> fullContacts, boolean sorted) {
        ConcurrentHashMap<String, Set<CCContactObject>> lookup = new ConcurrentHashMap<String, Set<CCContactObject>>();
        ArrayList<String> ordered = new ArrayList<String>();
        for (CCContactObject contact: fullContacts) {
            String mailbox = contact.mailbox();
            if (mailbox == null) {
                continue;
            }
            String lookupMailbox = mailbox.toLowerCase();
            if (!lookup.containsKey(lookupMailbox)) {
                ordered.add(lookupMailbox);
                lookup.put(lookupMailbox, new HashSet<CCContactObject>());
            }

            // Each contact replaces the mailbox's set with a set holding only itself, so the last
            // contact seen for a mailbox is the one kept.
            Set<CCContactObject> contacts = new HashSet<CCContactObject>();
            contacts.add(contact);
            lookup.put(lookupMailbox, contacts);
        }

        ArrayList<CCContactObject> contacts = new ArrayList<CCContactObject>();
        for (String mailbox : ordered) {
            Set<CCContactObject> foundContacts = lookup.get(mailbox);

            if (foundContacts != null && foundContacts.size() > 1) {
                CCContactObject foundContact = null;
                int totalCount = 0;
                String displayName = displayNameForMailbox(mailbox);
                for (CCContactObject contactObject : fullContacts) {
                    totalCount += contactObject.count();
                    if (foundContact != null) {
                        continue;
                    }

                    if (displayName.equals(contactObject.displayName())) {
                        foundContact = contactObject;
                    }
                }

                if (foundContact == null) {
                    foundContact = new CCContact(displayName, mailbox);
                }

                if (totalCount == 0) {
                    totalCount = 1;
                }

                foundContact.setCount(totalCount);
                contacts.add(foundContact);
            }
            else if (foundContacts.size() == 1) {
                contacts.add(foundContacts.stream().findFirst().get());
            }
        }

        // When sorted is true, the result is ordered by ascending count.
        if (sorted) {
            Collections.sort(contacts, (a, b) -> Integer.compare(a.count(),b.count()));
        }
        return contacts;
    }

    /**
     * Short form with no session and no groups; returns null for a null term.
     */
    public ArrayList completionsForTerm(String term) {
        if (term != null) {
            return completionsForTerm(term, null, false);
        }
        return null;
    }

    /**
     * Builds completions in rank order: recent sent-to contacts matching the term (local mailboxes
     * first), then local contacts matching it, then all matching contacts. cleanupContacts then
     * reduces them to one entry per mailbox, and matching group members are appended when
     * shouldInjectGroups is true.
     */
    public ArrayList<CCContactObject> completionsForTerm(String term, CCSession session, boolean shouldInjectGroups) {
        if (term != null) {
            ArrayList<CCContact> startsWith = new ArrayList<CCContact>();
            ArrayList<CCContact> contains = new ArrayList<CCContact>();

            ArrayList<CCContact> mostRecentContactsContaining;
            // Recent contacts come from the session's sent data when available, otherwise from the
            // active core's sent data; either way the limit is 10.
            if (session != null && session.sent() != null) {
                mostRecentContactsContaining = session.sent().recentContacts(10, term);
            } else {
                mostRecentContactsContaining = CanaryCoreActiveManager.kCore().sent().recentContacts(10, term);
            }
            for (CCContact contact : mostRecentContactsContaining) {
                if (localMailboxes.contains(contact.mailbox().toLowerCase())) {
                    startsWith.add(contact);
                    continue;
                }
                contains.add(contact);
            }

            // Non-local recent contacts go after the local ones.
            startsWith.addAll(contains);

            UniqueArray<CCContact> localContactsStarting = contactsForSearchTerm(term, true);
            for (CCContact contact : localContactsStarting.iterable()) {
                startsWith.add(contact);
            }

            UniqueArray<CCContact> network = contactsForSearchTerm(term, false);
            startsWith.addAll(network.iterable());

            // Widens the list to CCContactObject so it matches cleanupContacts' parameter and the
            // group entries added later.
            ArrayList<CCContactObject> contacts = new ArrayList<CCContactObject>(startsWith);
            ArrayList<CCContactObject> all = cleanupContacts(contacts, false);
            if (shouldInjectGroups == true) {
                ArrayList<CCContactObject> groupCollections = groupsForSearchTerm(term);
                if (groupCollections.size() > 0) {
                    all.addAll(groupCollections);
                }
            }
            return all;
        }
        return null;
    }

    /**
     * Only positive cids are looked up; a miss is logged under "[CONTACTS]" and returns null.
     */
    public CCContact contactForId(Integer cid) {
        if (cid != null && cid > 0) {
            CCContact contact = contactsById.get(cid);
            if (contact != null) {
                return contact;
            } else {
                CCLog.d("[CONTACTS]", "Missing contact for cid: " + cid);
            }
        }
        return null;
    }

    /**
     * Lowercases the mailbox and returns the first contact in that mailbox's list, or null when
     * there is none.
     */
    public CCContact contactForMailbox(String mailbox) {
        if (mailbox != null) {
            String lookupMailbox = mailbox.toLowerCase();
            UniqueArray<CCContact> contacts = contactsByMailbox.get(lookupMailbox);
            if (contacts != null) {
                return contacts.firstObject();
            }
        }
        return null;
    }

    /**
     * Builds completions for a typed term. Surrounding whitespace and any leading dots are
     * removed, so " ..ann" searches for "ann". The session's recent contacts matching the term are
     * then grouped by lowercased mailbox in first-seen order. Returns null for a null term.
     */
    public ArrayList contactsForCompletionsUsingSearchTerm(String term, CCSession completionActiveSession) {
        if (term == null) {
            return null;
        }
        ArrayList orderedMailboxes = new ArrayList<String>();
        String trimmedLeadingSpaces = term.trim();

        while (trimmedLeadingSpaces.startsWith(".")) {
            trimmedLeadingSpaces = trimmedLeadingSpaces.substring(1);
        }

        ConcurrentHashMap<String, Set<CCContact>> lookup = new ConcurrentHashMap<String, Set<CCContact>>();
        ArrayList contacts = new ArrayList();
        ArrayList<CCContact> contactsFromSearchTermsThatStartWith = new ArrayList<CCContact>();

        // Add recent contacts of the session that match the search term
        for (CCContact contact : (ArrayList<CCContact>) getMostRecentContactsForSession(completionActiveSession, trimmedLeadingSpaces)) {
            String lookupMailbox = contact.mailbox().toLowerCase();
            if (!lookup.containsKey(lookupMailbox)) {
                orderedMailboxes.add(lookupMailbox);
                lookup.put(lookupMailbox, new HashSet<CCContact>());
            }
            lookup.get(lookupMailbox).add(contact);
        }

        for (CCContact contact : contactsFromSearchTermsThatStartWith) {
            String lookupMailbox = contact.mailbox().toLowerCase();
            if (lookupMailbox != null) {
                if (!lookup.containsKey(lookupMailbox)) {
                    orderedMailboxes.add(lookupMailbox);
                    lookup.put(lookupMailbox, new HashSet<CCContact>());
                }
                lookup.get(contact).add(contact);
            }
        }

        // For a mailbox with several contacts, the one whose display name equals
        // displayNameForMailbox is chosen; if none matches, a new contact with that name is made.
        // A mailbox with one contact uses it directly.
        for (String mailbox : (ArrayList<String>) orderedMailboxes) {
            Set<CCContact> foundContacts = lookup.get(mailbox);
            if (foundContacts.size() > 1) {
                String displayName = displayNameForMailbox(mailbox);
                boolean found = false;
                for (CCContact contact : foundContacts) {
                    if (displayName.equals(contact.displayName())) {
                        contacts.add(contact);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    contacts.add(new CCContact(displayName, mailbox));
                }
            } else if (foundContacts.size() == 1) {
                contacts.add(foundContacts.stream().findFirst().get());
            }
        }
        return contacts;
    }

    /**
     * Looks up the contacts with no mailbox filter.
     */
    public Set<CCContact> contactsForIds(ArrayList<Integer> cids) {
        return contactsForIds(cids, null);
    }

    /**
     * Builds a set of contacts for the ids, skipping unknown ids and contacts without a mailbox.
     * Repeated ids collapse to one entry. filterOut is compared against the mailbox exactly as
     * stored, so the comparison is case-sensitive.
     */
    public Set<CCContact> contactsForIds(ArrayList<Integer> cids, Set<String> filterOut) {
        Set<CCContact> contacts = new HashSet<>();
        if (cids == null || cids.size() == 0) {
            return contacts;
        }

        for (Integer cid : cids) {
            CCContact contact = contactForId(cid);
            if (contact != null && contact.mailbox() != null) {
                if (filterOut != null) {
                    if (!filterOut.contains(contact.mailbox())) {
                        contacts.add(contact);
                    }
                } else {
                    contacts.add(contact);
                }
            }
        }
        return contacts;
    }

    /**
     * Looks up the mailbox exactly as given, without lowercasing, so callers must pass the
     * lowercased form used as the key. It never returns null: a miss gives a new empty array.
     */
    public UniqueArray<CCContact> contactsForMailbox(String mailbox) {
        if (mailbox != null) {
            UniqueArray<CCContact> contactsForMailbox = contactsByMailbox.get(mailbox);
            return CCNullSafety.ifNullThenDefault(contactsForMailbox, new UniqueArray<CCContact>());
        }
        return new UniqueArray<CCContact>();
    }

    /**
     * Returns the backing ordered list of contacts for the lowercased name, or null when the name
     * or the entry is missing.
     */
    public ArrayList contactsForName(String name) {
        if (name == null) {
            return null;
        }
        String lookupName = name.toLowerCase();
        UniqueArray<CCContact> contactsForName = contactsByName.get(lookupName);
        if (contactsForName != null) {
            return contactsForName.ordered;
        }
        return null;
    }

    /**
     * Collects contacts whose matchesSearchTerm accepts the term, keeping only one per lowercased
     * mailbox. When shouldFilterLocal is true, non-local contacts are skipped. The result is
     * sorted by raw mailbox prefix and mailbox text. Returns null for a null term.
     */
    public UniqueArray<CCContact> contactsForSearchTerm(String term, boolean shouldFilterLocal) {
        if (term != null) {
            synchronized (this) {
                UniqueArray<CCContact> foundContacts = new UniqueArray<CCContact>();
                foundContacts.uniqueBlock = (contact) -> {
                    return ((CCContact) contact).mailbox().toLowerCase();
                };

                for (CCContact contact : contactsById.values()) {
                    if (!contact.matchesSearchTerm(term)) {
                        continue;
                    }

                    if (shouldFilterLocal == true && contact.isLocal == false) {
                        continue;
                    }
                    foundContacts.addObject(contact);
                }

                if (term == null) {
                    return foundContacts;
                }

                // Two mailboxes that both start with the term, or that both do not, compare
                // alphabetically. Otherwise the one that starts with the term is ordered after the
                // other. The startsWith check is case-sensitive.
                foundContacts.sortUsingComparator((t1, t2) -> {
                    String mailbox1 = ((CCContact) t1).mailbox();
                    String mailbox2 = ((CCContact) t2).mailbox();
                    if (mailbox1.startsWith(term) && mailbox2.startsWith(term)) {
                        return mailbox1.compareTo(mailbox2);
                    }
                    if (mailbox1.startsWith(term)) {
                        return 1;
                    }
                    if (mailbox2.startsWith(term)) {
                        return -1;
                    }
                    return mailbox1.compareTo(mailbox2);
                });

                return foundContacts;
            }
        }
        return null;
    }

    /**
     * Returns every contact whose lowercased display name the embedding service judges similar to
     * the lowercased name, using the service's default threshold. A null name gives an empty list.
     */
    public ArrayList contactsSimilarToName(String name) {
        if (name == null) {
            return new ArrayList();
        }

        CCTextEmbeddingImplementation textEmbedding = CCTextEmbedding.kEmbeddings();
        ArrayList<CCContact> similarContacts = new ArrayList<>();
        for (CCContact contact : contactsById.values()) {
            if (contact.displayName() != null && textEmbedding.isStringSimilar(contact.displayName().toLowerCase(), name.toLowerCase())) {
                similarContacts.add(contact);
            }
        }
        return similarContacts;
    }

    /**
     * Same as the single-argument form, but passes the caller's similarity threshold to the
     * embedding check.
     */
    public ArrayList contactsSimilarToName(String name, float similarity) {
        if (name == null) {
            return new ArrayList();
        }

        CCTextEmbeddingImplementation textEmbedding = CCTextEmbedding.kEmbeddings();
        ArrayList<CCContact> similarContacts = new ArrayList<>();
        for (CCContact contact : contactsById.values()) {
            if (contact.displayName() != null && textEmbedding.isStringSimilar(contact.displayName().toLowerCase(), name.toLowerCase(), similarity)) {
                similarContacts.add(contact);
            }
        }
        return similarContacts;
    }

    /**
     * Picks a contact for demo display: the first top contact that is not pinned. Otherwise it
     * uses the first enabled account's own mailbox, as a known contact or a new one built from the
     * account's name, and otherwise a fixed placeholder.
     */
    public CCContact demoContact() {
        CCContactSearchResult result = new CCContactSearchResult();
        CanaryCoreActiveManager.kCore().sent().updatedOrderedContacts(result, null);
        for (CCContact contact : result.topContacts()) {
            if (isPinnedMailbox(contact.mailbox())) {
                continue;
            }
            return contact;
        }

        if (!CanaryCoreAccountsManager.kAccounts().enabledAccounts().isEmpty()) {
            CCSession session = (CCSession) CanaryCoreAccountsManager.kAccounts().enabledAccounts().get(0);
            if (session.username() != null) {
                CCContact contact = contactForMailbox(session.username());
                if (contact != null) {
                    return contact;
                }
                return new CCContact(session.yourName, session.username());
            }
        }
        return new CCContact("Demo Sender", "info@mailer.example");
    }

    /**
     * Chooses a display name for a mailbox in this order. First a non-blank preferred name. Then a
     * contact whose flags equal exactly 4 and whose trimmed name is non-empty and differs from the
     * mailbox. Then any contact with such a name. Returns null only for a null mailbox.
     */
    public String displayNameForMailbox(String mailbox) {
        if (mailbox != null) {
            mailbox = mailbox.toLowerCase();
            String displayName = ((String) ObjectUtils.defaultIfNull(preferredDisplayNames.get(mailbox), "")).trim();
            if (displayName.length() > 0) {
                return displayName;
            }

            // The mailbox was lowercased above, which matches the key format that
            // contactsForMailbox needs.
            UniqueArray<CCContact> contacts = contactsForMailbox(mailbox);
            for (CCContact contact : contacts.iterable()) {
                // flagsForCid is compared for equality, so a contact with that bit plus any other
                // bit does not match this pass.
                if (flagsForCid(contact.cid) == 4) {
                    if (contact.displayName() != null) {
                        displayName = contact.displayName().trim();
                        if (displayName.length() > 0 && displayName.toLowerCase().equals(mailbox.toLowerCase()) == false) {
                            return displayName;
                        }
                    }
                }
            }

            for (CCContact contact : contacts.iterable()) {
                if (contact.displayName() == null) {
                    continue;
                }
                displayName = contact.displayName().trim();
                if (displayName.length() > 0 && displayName.toLowerCase().equals(mailbox.toLowerCase()) == false) {
                    return displayName;
                }
            }

            // When nothing qualifies, this returns the last trimmed name examined. That can be
            // empty or equal to the mailbox, and it is "" when no contact has a name.
            return displayName;
        }
        return null;
    }

    /**
     * Uses the contact's own display name when present and falls back to the mailbox-based lookup.
     * The contact must not be null.
     */
    public String displayNameForMailbox(CCContact contact) {
        if (contact.displayName() != null) {
            return contact.displayName();
        }
        return displayNameForMailbox(contact.mailbox());
    }

    public byte[] fetchImageForMailbox(String mailbox) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * A Firebase login pulls the pinned contacts again.
     */
    @Override
    public void firebaseDidLogin() {
        firebaseRefresh();
    }

    @Override
    public void firebaseDidModifyContainer(String container, ConcurrentSkipListMap set) {
        if (set != null) {
            updateWithDictionary(set);
        }
    }

    @Override
    public void firebaseDidModifyContainer(String container, String oldValue, Map newValue) {

    }

    /**
     * Fetches the pinned-contacts map from Firebase. On a null map or an error it returns without
     * changes. Otherwise it rebuilds the pinned sets, then announces the favourites update and
     * refreshes focused folders.
     */
    public void firebaseRefresh() {
        CanaryCoreFirebaseManager.kFirebase().contactsWithCompletionBlock((dictionary, error) -> {
            if (dictionary == null || error != null) {
                return;
            }

            updateWithDictionary(dictionary);
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.notificationFavoritesUpdated, null);
            CanaryCoreActiveManager.kCore().refreshFocusedFoldersIfNeeded();
        });
    }

    /**
     * Returns the stored flag bits for the cid, or 0 when none are stored.
     */
    public int flagsForCid(int cid) {
        Integer flags = contactsFlags.get(cid);
        if (flags != null) {
            return flags;
        }
        return 0;
    }

    /**
     * Returns the bits for the mailbox key as given, defaulting to 0; setFlag stores keys
     * lowercased.
     */
    public int flagsForMailbox(String mailbox) {
        return CCNullSafety.getMap(mailboxFlags, mailbox, Integer.valueOf(0)).intValue();
    }

    public ConcurrentHashMap getContactIdentifiers() {
        return contactIdentifiers;
    }

    public List<CCContactGroup> getContactsGroups() {
        return contactsGroups;
    }

    public ConcurrentHashMap getContactsGroupsByName() {
        return contactsGroupsByName;
    }

    public Set<String> getLocalMailboxes() {
        return localMailboxes;
    }

    /**
     * Returns null for a null or empty mailbox. Otherwise it returns the counter for the
     * lowercased mailbox, first creating and storing a zeroed counter if none exists. Reading a
     * count therefore adds an entry to mailboxCounts.
     */
    public CCMailboxCount getMailboxCount(String mailbox) {
        if (mailbox == null || mailbox.isEmpty()) {
            return null;
        }

        String lookupMailbox = mailbox.toLowerCase();
        // Locking the shared map makes the check and the insert one step, so two threads cannot
        // each create a separate counter for the same mailbox.
        synchronized (mailboxCounts) {
            CCMailboxCount count = ((CCMailboxCount) mailboxCounts.get(lookupMailbox));
            if (count == null) {
                count = new CCMailboxCount();
                count.mailbox = lookupMailbox;
                count.numReceived = 0l;
                count.numSent = 0l;
                count.numReply = 0l;
                count.replyTime = 0l;
                mailboxCounts.put(lookupMailbox, count);
            }
            return count;
        }
    }

    /**
     * Up to 100 recent contacts from the session's sent data; an empty list when there is no
     * session or no sent data.
     */
    public ArrayList getMostRecentContactsForSession(CCSession session) {
        if (session != null && session.sent() != null) {
            return session.sent().recentContacts(100);
        }
        return new ArrayList();
    }

    /**
     * Up to 10 recent contacts matching the term; an empty list when the term, the session or its
     * sent data is missing.
     */
    public ArrayList getMostRecentContactsForSession(CCSession session, String term) {
        if (term != null && session != null && session.sent() != null) {
            return session.sent().recentContacts(10, term);
        }
        return new ArrayList();
    }

    public ConcurrentHashMap<String, String> getPreferredDisplayNames() {
        return preferredDisplayNames;
    }

    /**
     * Gathers the members of every group matching the term. Only the first group with a given
     * display name contributes, so same-named groups are not added twice. Members are sorted the
     * same way contactsForSearchTerm sorts. Returns null for a null term.
     */
    public ArrayList<CCContactObject> groupsForSearchTerm(String term) {
        if (term != null) {
            synchronized (this) {
                Set groupNames = new HashSet<String>();
                ArrayList<CCContactObject> contacts = new ArrayList<CCContactObject>();
                for (CCContactGroup group : contactsGroups) {
                    if (group.matchesSearchTerm(term) && !groupNames.contains(group.displayName())) {
                        groupNames.add(group.displayName());
                        contacts.addAll(group.contacts);
                    }
                }

                Collections.sort(contacts, (category1, category2) -> {
                    String str1 = ((CCContact) category1).mailbox();
                    String str2 = ((CCContact) category2).mailbox();
                    if (str1.startsWith(term) && str2.startsWith(term)) {
                        return str1.compareTo(str2);
                    }
                    if (str1.startsWith(term)) {
                        return 1;
                    }
                    if (str2.startsWith(term)) {
                        return -1;
                    }
                    return str1.compareTo(str2);
                });
                return contacts;
            }
        }
        return null;
    }

    public boolean hasIdentifierForMailbox(String mailbox) {
        if (mailbox != null) {
            String lookupMailbox = mailbox.toLowerCase();
            Object value = contactIdentifiers.get(lookupMailbox);
            if (value == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each increment reuses or creates the mailbox's counter and saves it to Realm straight away.
     * A null or empty mailbox is ignored.
     */
    public void incrementNumOpenedForMailbox(String mailbox) {
        CCMailboxCount mailboxCount = getMailboxCount(mailbox);
        if (mailboxCount != null) {
            mailboxCount.numOpened++;
            CCRealm.kRealm().saveMailboxCount(mailboxCount);
        }
    }

    public void incrementReceivedForMailbox(String mailbox) {
        CCMailboxCount mailboxCount = getMailboxCount(mailbox);
        if (mailboxCount != null) {
            mailboxCount.numReceived++;
            CCRealm.kRealm().saveMailboxCount(mailboxCount);
        }
    }

    /**
     * Adds time to the running total and bumps the reply count, so the average is replyTime
     * divided by numReply. For example, replies taking 30 and 90 give replyTime 120 and numReply
     * 2, an average of 60.
     */
    public void incrementReplyTime(long time, String mailbox) {
        CCMailboxCount mailboxCount = getMailboxCount(mailbox);
        if (mailboxCount != null) {
            mailboxCount.replyTime += time;
            mailboxCount.numReply++;
            CCRealm.kRealm().saveMailboxCount(mailboxCount);
        }
    }

    public void incrementSentForMailbox(String mailbox) {
        CCMailboxCount mailboxCount = getMailboxCount(mailbox);
        if (mailboxCount != null) {
            mailboxCount.numSent++;
            CCRealm.kRealm().saveMailboxCount(mailboxCount);
        }
    }

    /**
     * Checks membership using the lowercased mailbox; null gives false.
     */
    public boolean isMailboxLocal(String mailbox) {
        if (mailbox != null) {
            String lookupMailbox = mailbox.toLowerCase();
            return localMailboxes.contains(lookupMailbox);
        }
        return false;
    }

    public boolean isPinnedMailbox(String mailbox) {
        if (mailbox != null) {
            String lookupMailbox = mailbox.toLowerCase();
            return pinnedMailboxes.contains(lookupMailbox);
        }
        return false;
    }

    /**
     * True only when an exact key match exists for the address and its personal name. The same
     * mailbox under a different name counts as unregistered.
     */
    public boolean isRegistered(InternetAddress address) {
        boolean isRegistered = false;
        if (address != null && address.getAddress() != null) {
            String key = keyForMailbox(address.getAddress(), address.getPersonal());
            CCContact contact = (CCContact) contactsByKey.get(key);
            if (contact != null) {
                isRegistered = true;
            }
        }
        return isRegistered;
    }

    public String keyForMailbox(String mailbox, String displayName) {
        String key = "Missing";
        if (mailbox != null && !mailbox.isEmpty()) {
            if (displayName != null) {
                key = mailbox + "_" + displayName;
            } else {
                key = mailbox;
            }
        }
        return key;
    }

    public String mailboxForId(int cid) {
        CCContact contact = contactForId(cid);
        if (contact != null) {
            return contact.mailbox();
        }
        return null;
    }

    /**
     * Registers the address as non-local if needed, persists the contact and returns its cid.
     * Returns -1 for a null address, a null address string, or an address that registerAddress
     * rejects.
     */
    public int mapContact(InternetAddress address) {
        if (address == null || address.getAddress() == null) {
            return -1;
        }

        synchronized (this) {
            int cid = registerAddress(address, false);
            CCContact contact = contactForId(cid);
            if (contact == null) {
                return -1;
            }
            CCRealm.kRealm().saveContact(contact);
            return contact.cid();
        }
    }

    /**
     * Registers each address as non-local, keeps the cids in input order and saves the distinct
     * contacts to Realm in one call. Rejected addresses are skipped and a mismatch in counts is
     * logged. Returns null when no cid was produced, including for a null or empty array.
     */
    public ArrayList<Integer> mapContacts(Address[] addresses) {
        ArrayList<Integer> cids = new ArrayList<Integer>();
        if (addresses != null) {
            if (addresses.length == 0) {
                return cids;
            }

            // Holding the lock across the whole loop keeps the registrations and the batch save
            // together with respect to other synchronized contact updates.
            synchronized (this) {
                Set<CCContact> contacts = new HashSet<CCContact>();
                for (Address address : addresses) {
                    int cid = registerAddress((InternetAddress) address, false);
                    CCContact contact = contactForId(cid);
                    if (cid == -1) {
                        continue;
                    }
                    contacts.add(contact);
                    cids.add(contact.cid());
                }
                CCRealm.kRealm().saveContacts(new ArrayList<>(contacts));
            }

            if (addresses.length != cids.size()) {
                CCLog.d("[CONTACTS]", "Missed mapping contacts: " + Arrays.toString(addresses));
            }
        }

        if (cids.size() == 0) {
            return null;
        }
        return cids;
    }

    /**
     * Like mapContact, but also forces Realm to synchronize contact changes before returning. The
     * address itself must not be null.
     */
    public int mapSyncContact(InternetAddress address) {
        if (address.getAddress() == null) {
            return -1;
        }

        synchronized (this) {
            int cid = registerAddress(address, false);
            CCContact contact = contactForId(cid);
            if (contact != null) {
                CCRealm.kRealm().saveContact(contact);
                CCRealm.kRealm().synchronizeContactsChangesSync();
                return contact.cid();
            }
            return -1;
        }
    }

    /**
     * Skips the synchronous write when the exact mailbox-and-name key is already registered.
     */
    public void mapSyncContactIfNeeded(InternetAddress address) {
        if (address != null && address.getAddress() != null && isRegistered(address) == false) {
            mapSyncContact(address);
        }
    }

    /**
     * These readers go through getMailboxCount, so asking about an unseen mailbox creates a zeroed
     * counter for it. They return 0 only for a null or empty mailbox.
     */
    public long numOpenedForMailbox(String mailbox) {
        CCMailboxCount mailboxCount = getMailboxCount(mailbox);
        if (mailboxCount != null) {
            return mailboxCount.numOpened;
        }
        return 0;
    }

    public long numReceivedForMailbox(String mailbox) {
        CCMailboxCount mailboxCount = getMailboxCount(mailbox);
        if (mailboxCount != null) {
            return mailboxCount.numReceived;
        }
        return 0;
    }

    public long numReplyForMailbox(String mailbox) {
        CCMailboxCount mailboxCount = getMailboxCount(mailbox);
        if (mailboxCount != null) {
            return mailboxCount.numReply;
        }
        return 0;
    }

    public long numSentForMailbox(String mailbox) {
        CCMailboxCount mailboxCount = getMailboxCount(mailbox);
        if (mailboxCount != null) {
            return mailboxCount.numSent;
        }
        return 0;
    }

    /**
     * Adds recent matching contacts first, then local contacts that match the full term, then
     * non-local ones, keeping only one per lowercased mailbox. The result is then sorted with the
     * same mailbox-prefix rule used by contactsForSearchTerm.
     */
    public UniqueArray<CCContact> orderedContactsForSearchTerm(String term) {
        synchronized (this) {
            UniqueArray<CCContact> foundContacts = new UniqueArray<CCContact>();
            foundContacts.uniqueBlock = (contact) -> {
                return ((CCContact) contact).mailbox().toLowerCase();
            };
            foundContacts.addAll(CanaryCoreActiveManager.kCore().sent().recentContacts(10, term, 2));
            for (CCContact contact : contactsById.values()) {
                if (contact.matchesFullTerm(term) && contact.isLocal) {
                    foundContacts.add(contact);
                }
            }
            for (CCContact contact : contactsById.values()) {
                if (contact.matchesFullTerm(term) && !contact.isLocal) {
                    foundContacts.add(contact);
                }
            }

            if (term == null) {
                return foundContacts;
            }

            foundContacts.sortUsingComparator((t1, t2) -> {
                String mailbox1 = ((CCContact) t1).mailbox();
                String mailbox2 = ((CCContact) t2).mailbox();
                if (mailbox1.startsWith(term) && mailbox2.startsWith(term)) {
                    return mailbox1.compareTo(mailbox2);
                }
                if (mailbox1.startsWith(term)) {
                    return 1;
                }
                if (mailbox2.startsWith(term)) {
                    return -1;
                }
                return mailbox1.compareTo(mailbox2);
            });

            return foundContacts;
        }
    }

    /**
     * Adds the lowercased mailbox to both pinned collections if it is new. It then sends the pin
     * to Firebase with the current pinned count as its order; for example, pinning a third mailbox
     * sends 3. It then refreshes views, posts the favourites notification and records a feature
     * event. The mailbox must not be null.
     */
    public void pinMailbox(String mailbox) {
        if (!pinnedMailboxes.contains(mailbox.toLowerCase())) {
            pinnedMailboxes.add(mailbox.toLowerCase());
            pinnedOrderedMailboxes.add(mailbox.toLowerCase());
        }
        CanaryCoreFirebaseManager.kFirebase().pinContact(mailbox.toLowerCase(), (pinnedMailboxes.size()));
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
        CanaryCoreViewManager.kViews().refreshFolderSelectionView();
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.notificationFavoritesUpdated, null);
        CanaryCoreActiveManager.kCore().refreshFocusedFoldersIfNeeded();
        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventAddedFavorite);
    }

    /**
     * Follows pin order, skipping repeated mailboxes case-insensitively and pinned mailboxes with
     * no known contact.
     */
    public ArrayList<CCContact> pinnedContacts() {
        Set<String> addedMailboxes = new HashSet<>();

        ArrayList<CCContact> allContacts = new ArrayList<CCContact>();
        // Iterates over a copy because the synchronized list can change while this loop runs.
        ArrayList<String> pMailboxes = new ArrayList<>(pinnedOrderedMailboxes);
        for (String mailbox : pMailboxes) {
            if (addedMailboxes.contains(mailbox.toLowerCase())) {
                continue;
            }
            addedMailboxes.add(mailbox.toLowerCase());
            CCContact contact = contactForMailbox(mailbox);
            if(contact != null && !allContacts.contains(contact)) {
                allContacts.add(contact);
            }
        }
        return allContacts;
    }

    /**
     * Logs the counter, creating it first if it is absent.
     */
    public void printMailboxCount(String mailbox) {
        CCLog.d("[Count][" + mailbox + "]", getMailboxCount(mailbox).toString());
    }

    /**
     * Returns the cid of the contact already stored under this address and name, OR-ing isLocal
     * into it so a contact once marked local stays local. A new address must pass isValidEmail, or
     * -1 is returned.
     */
    public int registerAddress(InternetAddress address, boolean isLocal) {
        if (address != null && address.getAddress() != null) {
            CCContact contact = contactsByKey.get(keyForMailbox(address.getAddress(), address.getPersonal()));
            if (contact != null) {
                contact.isLocal = contact.isLocal | isLocal;
                return contact.cid;
            }

            if (isValidEmail(address.getAddress()) == false) {
                return -1;
            }

            // A new contact gets its display name with quotes and commas removed and a cid hashed
            // from its key. It is then added to every index, so later lookups by mailbox, name,
            // key or id all find it.
            synchronized (this) {
                String displayName = address.getPersonal();
                if (displayName != null) {
                    displayName = address.getPersonal().replace("\"", "").replace(",", "");
                }
                contact = new CCContact(displayName, address.getAddress());
                String key = keyForMailbox(contact.mailbox(), contact.displayName());
                contact.cid = CanaryCoreRelationsManager.kRelations().hashForCid(key);
                contact.isLocal = isLocal | contact.isLocal;
                addContactByMailbox(contact);
                contactsByKey.put(key, contact);
                contactsById.put(contact.cid, contact);
                allContacts.add(contact);
            }
            return contact.cid;
        }
        return -1;
    }

    /**
     * Clears the given bits and writes the result to both Realm and the cache. For example, flags
     * 5 with flag 4 removed leave 1.
     */
    public void removeFlag(int flag, int cid) {
        int flags = (flagsForCid(cid) & ~flag);
        CCRealm.kRealm().writeFlag(flags, cid);
        contactsFlags.put(cid, flags);
    }

    /**
     * Clears the bits on every contact stored under this mailbox key, which must already be
     * lowercased.
     */
    public void removeFlag(int flag, String mailbox) {
        UniqueArray<CCContact> contacts = contactsForMailbox(mailbox);
        for (CCContact contact : contacts.iterable()) {
            removeFlag(flag, contact.cid);
        }
    }

    /**
     * Builds alphabetical sections of contacts matching the term, keeping only one contact per
     * lowercased mailbox. When the term is empty, a suggested section of up to three top contacts
     * is placed first. Returns null for a null term.
     */
    public ArrayList<CCSection> sectionedContacts(String term, boolean search) {
        if (term != null) {
            Set<String> mailboxes = new HashSet<String>();
            ArrayList<CCContact> foundContacts = new ArrayList<CCContact>();
            for (CCContact contact : contactsById.values()) {
                if (contact.matchesPreferredTerm(term) && !mailboxes.contains(contact.mailbox().toLowerCase())) {
                    foundContacts.add(contact);
                    mailboxes.add(contact.mailbox().toLowerCase());
                }
            }

            // Sorting by uppercased preferred name before sectioning keeps each section's items
            // alphabetical.
            Collections.sort(foundContacts, (t1, t2) -> t1.preferredName().toUpperCase().compareTo(t2.preferredName().toUpperCase()));
            ArrayList<CCSection> sections = CCSection.sectionsFromItems(foundContacts, arrayObject -> ((CCContact) arrayObject).section());

            ArrayList<CCContact> recommendations = new ArrayList<CCContact>();
            if (term.length() == 0) {
                CCContactSearchResult result = new CCContactSearchResult();
                CanaryCoreActiveManager.kCore().sent().updatedOrderedContacts(result, null);
                for (CCContact contact : result.topContacts()) {
                    // In search mode, contacts whose mailbox has already been invited are skipped;
                    // otherwise pinned contacts are skipped, since they are already shown as
                    // favourites.
                    if ((search == true && CanaryCoreReferralManager.kRefer().isMailBoxInvited(contact.mailbox())) || (search == false && isPinnedMailbox(contact.mailbox()))) {
                        continue;
                    }
                    recommendations.add(contact);
                    if (recommendations.size() == 3) {
                        break;
                    }
                }
            }


            ArrayList<CCSection> finalSections = new ArrayList<CCSection>();
            if (recommendations.size() > 0) {
                finalSections.add(new CCSection(CCLocalizationManager.STR(LocalStrings.Suggested), "", true, recommendations, null));
            }

            // Sorts a copy so the list returned by sectionsFromItems is left unchanged; a section
            // titled "#" compares as smaller when it is the first argument.
            ArrayList<CCSection> copySections = (ArrayList<CCSection>) sections.clone();
            Collections.sort(copySections, (category, category2) -> {
                CCSection section1 = ((CCSection) category);
                CCSection section2 = ((CCSection) category2);
                if (section1.title.equals("#")) {
                    return -1;
                } else {
                    return section1.title.compareTo(section2.title);
                }
            });

            finalSections.addAll(copySections);
            return finalSections;
        }
        return null;
    }

    /**
     * Adds the given bits to the cid's flags and writes the result to both Realm and the cache.
     * For example, flags 1 with flag 4 become 5.
     */
    public void setFlag(int flag, int cid) {
        int flags = flag | flagsForCid(cid);
        CCRealm.kRealm().writeFlag(flags, cid);
        contactsFlags.put(cid, flags);
    }

    /**
     * Adds bits to the lowercased mailbox's flags in Realm and the cache; a null or empty mailbox
     * is ignored.
     */
    public void setFlag(int flag, String mailbox) {
        if (mailbox == null || mailbox.length() == 0) {
            return;
        }
        String lookup = mailbox.toLowerCase();

        int flags = flag | flagsForMailbox(lookup);
        CCRealm.kRealm().writeFlag(flags, lookup);
        mailboxFlags.put(lookup, flags);
    }

    /**
     * Switches the pinned state and returns the new state; a null mailbox gives false.
     */
    public boolean toggleMailbox(String mailbox) {
        if (mailbox != null) {
            if (isPinnedMailbox(mailbox)) {
                unpinMailbox(mailbox);
            } else {
                pinMailbox(mailbox);
            }
            return isPinnedMailbox(mailbox);
        }
        return false;
    }

    /**
     * Undoes pinMailbox: it removes the mailbox from both pinned collections and from Firebase,
     * then refreshes the same views and notifications, without recording a feature event. The
     * mailbox must not be null.
     */
    public void unpinMailbox(String mailbox) {
        pinnedMailboxes.remove(mailbox.toLowerCase());
        pinnedOrderedMailboxes.remove(mailbox.toLowerCase());
        CanaryCoreFirebaseManager.kFirebase().unpinContact(mailbox.toLowerCase());
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
        CanaryCoreViewManager.kViews().refreshFolderSelectionView();
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.notificationFavoritesUpdated, null);
        CanaryCoreActiveManager.kCore().refreshFocusedFoldersIfNeeded();
    }

    /**
     * Sends a new order for the mailbox to Firebase without touching the local pinned sets.
     */
    public void updateMailbox(String mailbox, int order) {
        CanaryCoreFirebaseManager.kFirebase().pinContact(mailbox.toLowerCase(), order);
    }

    public void updateMailboxesDidComplete() {
        firebaseRefresh();
    }

    /**
     * Replaces the local pinned sets with the map's keys. Each key is Base64 decoded as UTF-8 and
     * lowercased. Pinned order follows the map's key iteration order. A favourite notification is
     * posted for each key, then the mail selection view is refreshed once.
     */
    public void updateWithDictionary(Map dictionary) {
        if (dictionary != null) {
            pinnedMailboxes.clear();
            pinnedOrderedMailboxes.clear();
            // Keys are Base64-encoded pinned mailboxes
            Set<String> keys = dictionary.keySet();
            for (String key : keys) {
                String mailbox = new String(Base64.getDecoder().decode(key), StandardCharsets.UTF_8);
                if (!pinnedMailboxes.contains(mailbox.toLowerCase())) {
                    pinnedMailboxes.add(mailbox.toLowerCase());
                    pinnedOrderedMailboxes.add(mailbox.toLowerCase());
                }
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationFavouriteUpdated, mailbox);
            }
            CanaryCoreViewManager.kViews().refreshMailSelectionView();
        }
    }

    /**
     * Returns a cached address when one exists. Otherwise it builds one from the mailbox and its
     * display name and caches it by the mailbox string as given. Later display name changes do not
     * update an address already cached.
     */
    public InternetAddress validatedAddressForMailbox(String mailbox) {
        if (mailbox != null) {
            InternetAddress cached = validatedInternetAddressCache.containsKey(mailbox) ? validatedInternetAddressCache.get(mailbox) : null;
            if (cached != null) {
                return cached;
            }

            InternetAddress address = new InternetAddress();
            address.setAddress(mailbox);
            try {
                // If the display name cannot be encoded, the error is printed and the address is
                // cached with no personal name.
                address.setPersonal(displayNameForMailbox(mailbox.toLowerCase()));
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }

            validatedInternetAddressCache.put(mailbox, address);
            return address;
        }
        return null;
    }
}
