/*
 * Represents a named, saved mail search. It is built from a map whose "data" entry is a JSON
 * string of predicates, plus a title, an account session and a trash/spam flag. restore() pushes
 * complex predicates into the text indexer, preferences, view manager and active-search slot.
 * serializedDict() rebuilds the map form. The z-index and "show in Slack" flags live in
 * preferences and user defaults under derived keys.
 */
package objects;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import managers.CanaryCoreActiveManager;
import managers.CanaryCoreTextIndexer;
import managers.CanaryCoreUserDefaults;
import managers.preferences.CanaryCorePreferencesManager;
import managers.views.CanaryCoreViewManager;

public class CCSavedSearch {
    ArrayList complexPredicateStrings;
    ArrayList predicatesStrings;
    String uniqueKey;
    String title;
    String session;
    boolean includeTrashSpam;
    /**
     * Maps each predicate key to its list of values.
     */
    ConcurrentHashMap<String, ArrayList> complexPredicates;
    Predicate filter;
    ConcurrentHashMap predicates;

    /**
     * The parsed data takes one of three shapes. A "complex" entry gives complex predicates plus
     * "filter". A "predicate" entry gives simple predicates plus "filter". Otherwise the whole
     * parsed map is treated as simple predicates. Missing data leaves all three null.
     */
    public CCSavedSearch(ConcurrentHashMap map) {
        Predicate predicate;
        ConcurrentHashMap simplePredicates;
        ConcurrentHashMap<String, ArrayList> complex = null;
        String data = (String) map.get("data");
        if (data != null) {
            ConcurrentHashMap parsed = (ConcurrentHashMap) new Gson().fromJson(data, ConcurrentHashMap.class);
            ConcurrentHashMap dataMap = parsed == null ? new ConcurrentHashMap() : parsed;
            if (dataMap.get("complex") != null) {
                complex = (ConcurrentHashMap) dataMap.get("complex");
                predicate = (Predicate) dataMap.get("filter");
                simplePredicates = null;
            } else if (dataMap.get("predicate") != null) {
                simplePredicates = (ConcurrentHashMap) dataMap.get("predicate");
                predicate = (Predicate) dataMap.get("filter");
            } else {
                simplePredicates = dataMap;
                predicate = null;
            }
        } else {
            predicate = null;
            simplePredicates = null;
        }
        this.title = (String) map.get("title");
        this.session = (String) map.get("session");
        // A missing "include" entry defaults to false.
        this.includeTrashSpam = ((Boolean) CCNullSafety.ifNullThenDefault(map.get("include"), false)).booleanValue();
        this.complexPredicates = complex;
        this.filter = predicate;
        this.predicates = simplePredicates;
    }

    /**
     * Each entry becomes one line, so {"from": ["a", "b"]} gives "from: a, b". The order follows
     * the map's iteration order.
     */
    public ArrayList complexPredicateStrings() {
        if (this.complexPredicates == null) {
            return new ArrayList();
        }
        ArrayList strings = new ArrayList();
        this.complexPredicates.forEach((key, values) -> strings.add(key + ": " + String.join(", ", values)));
        return strings;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Reads one global preference key, so every saved search shares the same value.
     */
    public int getZIndex() {
        return CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.SPREF_KEY_ZINDEX);
    }

    /**
     * For example, title "Work" with session "s1" gives "SS_Slack_Work_s1".
     */
    public String keyForSavedSearchUsingSession(String accountSession) {
        return "SS_Slack_" + this.title + "_" + accountSession;
    }

    public ArrayList predicatesStrings() {
        if (this.predicates == null) {
            return new ArrayList();
        }
        ArrayList strings = new ArrayList();
        this.predicates.forEach((key, value) -> strings.add(String.valueOf(key) + ": " + String.valueOf(value)));
        return strings;
    }

    /**
     * Does nothing unless complex predicates exist. The session "All Accounts" clears the
     * indexer's search session to null, and any other value scopes the search to that session.
     */
    public void restore() {
        if (this.complexPredicates != null) {
            if (this.session.equals("All Accounts")) {
                CanaryCoreTextIndexer.kTextIndexer().searchSession = null;
            } else {
                CanaryCoreTextIndexer.kTextIndexer().searchSession = this.session;
            }
            CanaryCorePreferencesManager.kPreferences()
                    .setBool(CanaryCorePreferencesManager.KEY_PREFS_SEARCH_FILTER_TRASH, this.includeTrashSpam);
            CanaryCoreViewManager.kViews().setSearchComplexPredicates(this.complexPredicates);
            CanaryCoreActiveManager.kCore().activeSearch = this;
        }
        ConcurrentHashMap<String, ArrayList> complex = this.complexPredicates;
        if (complex != null) {
            if (this.session.equals("All Accounts")) {
                CanaryCoreTextIndexer.kTextIndexer().searchSession = null;
            } else {
                CanaryCoreTextIndexer.kTextIndexer().searchSession = this.session;
            }
            CanaryCorePreferencesManager.kPreferences()
                    .setBool(CanaryCorePreferencesManager.KEY_PREFS_SEARCH_FILTER_TRASH, this.includeTrashSpam);
            CanaryCoreViewManager.kViews().setSearchComplexPredicates(complex);
            CanaryCoreActiveManager.kCore().activeSearch = this;
        }
    }

    public String searchKeyForPref(String pref) {
        return this.uniqueKey + "_" + pref;
    }

    /**
     * Only the non-null predicate parts go into the "data" JSON, which is stored as a string next
     * to the title, session and include flag.
     */
    public ConcurrentHashMap serializedDict() {
        ConcurrentHashMap dict = new ConcurrentHashMap();
        ConcurrentHashMap dataMap = new ConcurrentHashMap();
        if (this.complexPredicates != null) {
            dataMap.put("complex", this.complexPredicates);
        }
        if (this.predicates != null) {
            dataMap.put("predicates", this.predicates);
        }
        if (this.filter != null) {
            dataMap.put("filter", this.filter);
        }
        String json = new Gson().toJson(dataMap);
        dict.put("title", this.title);
        dict.put("session", this.session);
        dict.put("include", Boolean.valueOf(this.includeTrashSpam));
        dict.put("data", json);
        return dict;
    }

    /**
     * A null session is ignored, so no key is written.
     */
    public void setShowInSlack(boolean show, String accountSession) {
        if (accountSession == null) {
            return;
        }
        CanaryCoreUserDefaults.kDefaults().setBool(keyForSavedSearchUsingSession(accountSession), show);
    }

    public void setZIndex(int zIndex) {
        CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.SPREF_KEY_ZINDEX, zIndex);
    }

    public boolean showInSlackForAccount(String accountSession) {
        return CanaryCoreUserDefaults.kDefaults().getBool(keyForSavedSearchUsingSession(accountSession));
    }

    /**
     * Computed from the class name and title, for example "objects.CCSavedSearch_Work", not read
     * from the uniqueKey field.
     */
    public String uniqueKey() {
        return CCSavedSearch.class.getName() + "_" + this.title;
    }

    /**
     * Returns getZIndex unchanged.
     */
    public int zIndexScaled() {
        return getZIndex();
    }
}
