/*
 * Translates user search keys into index field names, runs one lookup per word with a cost budget,
 * and combines the resulting id sets. `prepareSearchDict` normalizes a raw request into lists of
 * strings under known keys, and `getMidsUsingSearchDictionary` feeds those through
 * `fieldsForSearchKey` into `getMids` or `getMidsInField`. Article searches follow the same budget
 * pattern but union their results. Messages to index are buffered in `messagesToIndex` under its
 * own lock and flushed in one batch once more than 100 are queued, or when `persistQueuedMessages`
 * is called.
 */
package shared.impls;

import async.SerialExecutor;

import caches.CanaryCoreHeaderCache;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.InternetAddress;

import objects.CCHeader;
import objects.CCMessage;
import objects.CCNullSafety;
import objects.attachments.CCAttachment;

import org.json.JSONArray;

public abstract class CCTextIndexerImplementation
{
    /**
     * Serial queue for search work
     */
    protected SerialExecutor searchQueue = new SerialExecutor("canary.text.indexer");

    /**
     * Current search session
     */
    public String searchSession;

    /**
     * Map from a field name to the tables containing it
     */
    private static ConcurrentHashMap<String, ArrayList<String>> mTablesForField;

    /**
     * Map from a table name to its fields searched by "any"
     */
    private static ConcurrentHashMap<String, ArrayList<String>> mAnyFieldsForTable;

    /**
     * Messages queued for indexing
     */
    protected HashSet<CCMessage> messagesToIndex = new HashSet<>();

    // MARK: - Meta
    protected static ArrayList<String> anyFieldsForTable(String table)
    {
        // Unknown or null tables get a fresh empty list, while known tables return the list stored
        // in the map, so changes made by a caller persist.
        if(table == null)
            return new ArrayList<>();

        // Built lazily on first use and never rebuilt afterwards.
        if(mAnyFieldsForTable == null)
        {
            mAnyFieldsForTable = new ConcurrentHashMap<>();

            // An "any" search over headers covers the sender, recipients, cc and subject columns.
            mAnyFieldsForTable.put("headers",
                    CCNullSafety.newList("sender",
                            "recs",
                            "cc",
                            "subject"));

            mAnyFieldsForTable.put("messages",
                    CCNullSafety.newList("summary"));

            mAnyFieldsForTable.put("attachments",
                    CCNullSafety.newList("filename",
                            "extension"));

            mAnyFieldsForTable.put("articles",
                    CCNullSafety.newList("title",
                            "body"));
        }

        if(mAnyFieldsForTable.containsKey(table))
        {
            return mAnyFieldsForTable.get(table);
        }

        return new ArrayList<>();
    }

    protected static ArrayList<String> tablesForField(String field)
    {
        // Null fields get a fresh empty list; known fields return the stored list itself.
        if(field == null)
            return new ArrayList<>();

        if(mTablesForField == null)
        {
            mTablesForField = new ConcurrentHashMap<>();

            // mid is present in headers, messages and attachments, and session only in headers and
            // messages.
            mTablesForField.put("mid", CCNullSafety.newList("headers", "messages", "attachments"));
            mTablesForField.put("session", CCNullSafety.newList("headers", "messages"));
            mTablesForField.put("sender", CCNullSafety.newList("headers"));
            mTablesForField.put("recs", CCNullSafety.newList("headers"));
            mTablesForField.put("cc", CCNullSafety.newList("headers"));
            mTablesForField.put("subject", CCNullSafety.newList("headers", "messages"));

            mTablesForField.put("filename", CCNullSafety.newList("attachments"));
            mTablesForField.put("extension", CCNullSafety.newList("attachments"));

            mTablesForField.put("id", CCNullSafety.newList("articles"));
            mTablesForField.put("title", CCNullSafety.newList("articles"));
            mTablesForField.put("body", CCNullSafety.newList("articles"));
        }

        if(mTablesForField.containsKey(field))
        {
            return mTablesForField.get(field);
        }

        return new ArrayList<>();
    }

    /**
     * An unknown or null key returns an empty list, which the callers treat as "skip this key".
     */
    public ArrayList<String> fieldsForSearchKey(String key)
    {
        if(key == null)
            return new ArrayList<String>();

        // "any" stays the pseudo-field "any", which getMidsUsingSearchDictionary sends to getMids
        // instead of a field lookup.
        if(key.equals("any"))
            return CCNullSafety.newList("any");

        if(key.equals("session"))
            return CCNullSafety.newList("session");

        if(key.equals("sender"))
            return CCNullSafety.newList("sender");

        // The key is matched exactly as spelled here and maps to the "recs" column.
        if(key.equals("receipients"))
            return CCNullSafety.newList("recs");

        if(key.equals("subject"))
            return CCNullSafety.newList("subject");

        // Body searches look in the message summary field.
        if(key.equals("body"))
            return CCNullSafety.newList("summary");

        // One attachment search key expands to two columns, so each word is looked up twice.
        if(key.equals("attachments"))
            return CCNullSafety.newList("filename",
                    "extension");

        if(key.equals("cc"))
            return CCNullSafety.newList("cc");

        return CCNullSafety.newList(new String[0]);
    }

    /**
     * Keys stay as the caller's search keys rather than field names. For example, {"subject":"hi",
     * "body":"", "foo":"x", "sender":[a,b]} becomes {"subject":["hi"], "sender":[a,b]}: foo has no
     * fields, and the empty body is a String that is not a list.
     */
    public ConcurrentHashMap prepareSearchDict(ConcurrentHashMap dictionary)
    {
        ConcurrentHashMap proper_dict = new ConcurrentHashMap();
        Enumeration searchKeysEnumerator = dictionary.keys();
        while(searchKeysEnumerator.hasMoreElements())
        {
            // Keys must be Strings, or the cast throws.
            String key = (String)searchKeysEnumerator.nextElement();
            ArrayList<String> fields_for_key = fieldsForSearchKey(key);
            if(fields_for_key.isEmpty())
                continue;

            Object value = dictionary.get(key);
            // Non-empty strings other than the literal "string" are wrapped into one-element
            // lists; ArrayList values are kept as they are; everything else is dropped.
            if(!(value instanceof String) || (((String)value).equals("string")) || ((String)value).isEmpty())
            {
                if(!(value instanceof ArrayList))
                {
                    continue;
                }
                proper_dict.put(key, value);
            }
            else
            {
                ArrayList<String> value_array = CCNullSafety.newList((String)value);
                proper_dict.put(key, value_array);
            }
        }
        return proper_dict;
    }

    // MARK: - Searching
    @SuppressWarnings("unchecked")
    public HashSet articleIdMatchingTerm(String term)
    {
        throw new RuntimeException("Stub!!");
    }

    public HashSet<String> getMids(String term)
    {
        return getMids(term, null);
    }

    public HashSet<String> getMids(String term, String session)
    {
        throw new RuntimeException("Stub!!");
    }

    public HashSet<String> getMidsInField(String term, String field)
    {
        return getMidsInField(term, field, null);
    }

    @SuppressWarnings("unchecked")
    public HashSet<String> getMidsInField(String term, String field, String session)
    {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Defaults to intersecting the results, so every word must match.
     */
    public HashSet<String> getMidsUsingSearchDictionary(Map<String, ArrayList<String>> dictionary, String intersectionSession)
    {
        return getMidsUsingSearchDictionary(dictionary, intersectionSession, false);
    }

    /**
     * Each word costs 3 operations for "any" and 1 for a field lookup, and all loops stop once the
     * total exceeds 100. That allows at most 34 "any" lookups (33 give 99, the 34th gives 102) or
     * 101 field lookups. A lookup that throws is printed, adds nothing and costs nothing.
     */
    public HashSet<String> getMidsUsingSearchDictionary(Map<String, ArrayList<String>> dictionary, String intersectionSession, boolean fieldScope)
    {
        int searchLimit = 100;
        ArrayList<HashSet> results = new ArrayList<>();
        boolean exit_search = false;
        int search_ops = 0;
        for(String field : dictionary.keySet())
        {
            ArrayList<String> keys_for_field = fieldsForSearchKey(field);
            if(keys_for_field.size() == 0)
            {
                continue;
            }

            Iterator key_enumerator = keys_for_field.iterator();
            while(key_enumerator.hasNext())
            {
                String key = (String)key_enumerator.next();
                // The same value list is walked again for every field the key maps to.
                Iterator<String> value_enumerator_iterator = dictionary.get(field).iterator();
                while(value_enumerator_iterator.hasNext())
                {
                    String value = value_enumerator_iterator.next();
                    // Single quotes are doubled and words are split on single spaces: "o'neil
                    // smith" becomes "o''neil", "", "smith", and the empty piece is skipped below.
                    String[] composites = value.trim().replace("'", "''").split(" ");

                    for(int i = 0; i < composites.length; i++)
                    {
                        String composite = composites[i];
                        if(composite.length() == 0)
                        {
                            continue;
                        }

                        if(field.equals("any"))
                        {
                            try
                            {
                                results.add(getMids(composite, intersectionSession));
                                search_ops += 3;
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            try
                            {
                                results.add(getMidsInField(composite, key, intersectionSession));
                                search_ops += 1;
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // The flag is set after every word and checked at each loop level, so
                        // passing the budget unwinds all four loops at once.
                        if(search_ops <= searchLimit)
                        {
                            exit_search = false;
                        }
                        else
                        {
                            exit_search = true;
                        }

                        if(!exit_search)
                        {
                            continue;
                        }

                        break;
                    }

                    if(!exit_search)
                    {
                        continue;
                    }

                    break;
                }

                if(!exit_search)
                {
                    continue;
                }

                break;
            }

            if(!exit_search)
            {
                continue;
            }

            break;
        }

        // The first result is copied and later ones are unioned when fieldScope is set, otherwise
        // intersected: {a,b} and {b,c} give {a,b,c} or {b}. When no lookup succeeded, mids is
        // still null at this point.
        HashSet mids = null;
        for(HashSet result : results)
        {
            if(mids == null)
            {
                mids = new HashSet(result);
                continue;
            }

            if(fieldScope)
            {
                mids.addAll(result);
            }
            else
            {
                mids.retainAll(result);
            }
        }

        CanaryCoreHeaderCache cache = CanaryCoreHeaderCache.kHeaders();
        // The combined set is passed through the header cache's limitMids with 1000.
        mids = cache.limitMids(mids, 1000);
        return mids;
    }

    /**
     * Keys are not translated here; every value of every key is searched as an article term. Each
     * lookup costs 2, so the loops stop after the 51st (the 50th gives 100, the 51st gives 102).
     * Results are always unioned, and an empty set is returned when none succeeded.
     */
    public HashSet<String> getArticlesIdUsingSearchDictionary(Map<String, ArrayList<String>> dictionary)
    {
        ArrayList<HashSet> results = new ArrayList<>();
        boolean exit_search = false;
        int search_ops = 0;
        Iterator key_enumerator = dictionary.keySet().iterator();

        while (key_enumerator.hasNext()) {
            String key = (String)key_enumerator.next();
            Iterator<String> value_enumerator_iterator = dictionary.get(key).iterator();

            while(value_enumerator_iterator.hasNext()) {
                String value = (String)value_enumerator_iterator.next();
                // Empty values and the literal "string" are skipped, as in prepareSearchDict.
                if (value.length() == 0 || value.equals("string")) {
                    continue;
                }

                String[] composites = value.trim().replace("'", "''").split(" ");
                int count = composites.length;

                for(int index = 0; index < count; ++index) {
                    String composite = composites[index];
                    if (composite.length() != 0) {
                        try {
                            results.add(this.articleIdMatchingTerm(composite));
                            ++search_ops;
                            ++search_ops;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (search_ops <= 100) {
                            exit_search = false;
                        } else {
                            exit_search = true;
                        }

                        if (exit_search) {
                            break;
                        }
                    }
                }

                if (exit_search) {
                    break;
                }
            }

            if (exit_search) {
                break;
            }
        }

        HashSet ret_val = null;
        Iterator result_iterator = results.iterator();

        while(result_iterator.hasNext()) {
            HashSet result = (HashSet)result_iterator.next();
            if (ret_val == null) {
                ret_val = new HashSet(result);
            } else {
                ret_val.addAll(result);
            }
        }

        if (ret_val == null) {
            ret_val = new HashSet();
        }

        return ret_val;
    }

    /**
     * Gives the personal name, a space, and the address when a name is present; the bare address
     * otherwise; and "" for null.
     */
    protected String searchSafeString(InternetAddress address)
    {
        if(address == null)
        {
            return "";
        }

        if(address.getPersonal() != null)
        {
            return address.getPersonal() + " " + address.getAddress();
        }

        return address.getAddress();
    }

    /**
     * Joins the entries with single spaces; a null list gives "", and a null element contributes
     * "" and so an extra space.
     */
    protected String searchSafeString(ArrayList<InternetAddress> addresses)
    {
        if(addresses == null)
        {
            return "";
        }

        ArrayList<String> nsaddresses = new ArrayList<>();
        for(InternetAddress address : addresses)
        {
            String address_string = searchSafeString(address);
            nsaddresses.add(address_string);
        }

        return String.join(" ", nsaddresses);
    }

    // MARK: - Indexing
    public void removeSearchResults(String session)
    {
        throw new RuntimeException("Stub!!");
    }

    public void purge()
    {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Null messages are ignored and duplicates collapse under HashSet equality; the flush happens
     * at the 101st distinct queued message.
     */
    public void indexMessage(CCMessage message)
    {
        if(message == null)
        {
            return;
        }

        synchronized(messagesToIndex)
        {
            messagesToIndex.add(message);

            if(messagesToIndex.size() > 100)
            {
                // persistQueuedMessages takes this same monitor again, which works because Java
                // monitors are reentrant on the holding thread.
                persistQueuedMessages();
            }
        }
    }

    public void indexMessages(ArrayList<CCMessage> messages)
    {
        throw new RuntimeException("Stub!!");
    }

    public void indexHeaders(ArrayList<CCHeader> headers)
    {
        throw new RuntimeException("Stub!!");
    }

    public void indexAttachments(ArrayList<CCAttachment> attachments)
    {
        throw new RuntimeException("Stub!!");
    }

    public void indexArticles(JSONArray articles)
    {
        throw new RuntimeException("Stub!!");
    }

    public void persistQueuedMessages()
    {
        synchronized(messagesToIndex)
        {
            // A copy is passed so that clearing the set afterwards leaves the batch intact; the
            // lock is held throughout, so concurrent indexMessage calls wait.
            indexMessages(new ArrayList<>(messagesToIndex));

            for(CCMessage message : messagesToIndex)
            {
                // fullSimpleRepr is nulled on every message in the batch only after indexMessages
                // has returned.
                message.fullSimpleRepr = null;
            }

            messagesToIndex.clear();
        }
    }
}
