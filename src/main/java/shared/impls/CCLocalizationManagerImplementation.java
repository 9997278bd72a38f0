/*
 * Resolves interface text and language names from a stored language preference. A lazily built
 * code-to-name map and its inverse let callers convert either way. A hard-coded prefix table picks
 * a language file per locale code. localizedStringForString looks up text in the activeLanguage
 * table and falls back to the input. The lazy builders and supportedlanguages are synchronized so
 * the first build happens once. The constructor builds the code-to-name map before any lookup
 * runs.
 */
package shared.impls;

import java.text.AttributedString;
import java.util.concurrent.ConcurrentHashMap;

import managers.preferences.CanaryCorePreferencesManager;

public abstract class CCLocalizationManagerImplementation {
    /**
     * Maps source strings to their translations. localizedStringForString only reads it, and
     * nothing in this class fills it.
     */
    protected ConcurrentHashMap<String, String> activeLanguage    = new ConcurrentHashMap<>();
    public boolean isRTL;
    /**
     * Stays null until localeToLanguageMap builds it. languageForLocale reads this field directly,
     * so it relies on the constructor's build.
     */
    ConcurrentHashMap<String, String> localeMap                   = null;
    /**
     * The inverse of localeMap, built on the first languageToLocaleMap call.
     */
    ConcurrentHashMap<String, String> languageMap                 = null;
    String[] supportedLanguages                                   = null;

    /**
     * Builds localeMap up front, so languageForLocale can use the field without a null check.
     */
    public CCLocalizationManagerImplementation() {
        localeToLanguageMap();
    }

    public String STR(Object key) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Falls back to appLanguage when the stored preference is null or empty, so an unset
     * preference still yields a code.
     */
    public String activeLanguageCode() {
        String current = CanaryCorePreferencesManager.kPreferences()
                .stringForKey(CanaryCorePreferencesManager.KEY_PREFS_LANGUAGE);
        if (current == null || current.length() == 0) {
            current = appLanguage();
        }
        return current;
    }

    /**
     * Gives an empty string when no preference is stored, where activeLanguageCode falls back
     * instead.
     */
    public String activeLanguageName() {
        String current = CanaryCorePreferencesManager.kPreferences()
                .stringForKey(CanaryCorePreferencesManager.KEY_PREFS_LANGUAGE);
        if (current == null || current.length() == 0) {
            return "";
        }
        String name = languageForLocale(current);
        // When the lookup gives an empty name or "Automatic", the raw code is passed through the
        // translation table and upper-cased for display.
        if (name.length() == 0 || name.equals("Automatic")) {
            String localized = localizedStringForString(current);
            name = localized.toUpperCase();
        }
        return name;
    }

    public String appLanguage() {
        throw new RuntimeException("Stub!");
    }

    public String getDefaultStringForID(Object ID) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Matches by prefix in order and returns the first hit, so longer codes must come before their
     * shorter prefixes. For example, "zh_Hant_TW" gives the Taiwan file only because it is tested
     * before "zh_Hant", and "pt_BR" comes before "pt". Matching is case-sensitive. English and
     * unmatched codes both give null.
     */
    public String languageFileForLocale(String locale) {
        if (locale.startsWith("en")) {
            return null;
        }
        if (locale.startsWith("Ar")) {
            return "Arabic.plist";
        }
        if (locale.startsWith("pt_BR")) {
            return "Brazilian Portuguese.plist";
        }
        if (locale.startsWith("br")) {
            return "Breton.plist";
        }
        if (locale.startsWith("zh_Hans")) {
            return "Chinese.plist";
        }
        if (locale.startsWith("zh_Hant_TW")) {
            return "Traditional Chinese (Taiwan).plist";
        }
        if (locale.startsWith("zh_Hant")) {
            return "Traditional Chinese.plist";
        }
        if (locale.startsWith("hr_HR")) {
            return "Croatian.plist";
        }
        if (locale.startsWith("cs")) {
            return "Czech.plist";
        }
        if (locale.startsWith("nl")) {
            return "Dutch.plist";
        }
        if (locale.startsWith("fr")) {
            return "French.plist";
        }
        if (locale.startsWith("de")) {
            return "German.plist";
        }
        if (locale.startsWith("hi")) {
            return "Hindi.plist";
        }
        if (locale.startsWith("id")) {
            return "Indonesian.plist";
        }
        if (locale.startsWith("it")) {
            return "Italian.plist";
        }
        if (locale.startsWith("ja")) {
            return "Japanese.plist";
        }
        if (locale.startsWith("lv")) {
            return "Latvian.plist";
        }
        // Polish needs an exact "pl_PL", unlike the prefix tests around it.
        if (locale.contentEquals("pl_PL")) {
            return "Polish.plist";
        }
        if (locale.startsWith("pt")) {
            return "Portuguese.plist";
        }
        if (locale.startsWith("ru")) {
            return "Russian.plist";
        }
        if (locale.startsWith("sk")) {
            return "Slovak.plist";
        }
        if (locale.startsWith("es")) {
            return "Spanish.plist";
        }
        if (locale.startsWith("sv")) {
            return "Swedish.plist";
        }
        if (locale.startsWith("tr")) {
            return "Turkish.plist";
        }
        if (locale.startsWith("el")) {
            return "Greek.plist";
        }
        if (locale.startsWith("vi")) {
            return "Vietnamese.plist";
        }
        if (locale.startsWith("is")) {
            return "Icelandic.plist";
        }
        if (locale.startsWith("ca_ES")) {
            return "Catalan.plist";
        }
        return null;
    }

    /**
     * Null or empty gives "Automatic", the same name the "" map entry holds. A code absent from
     * the map gives null.
     */
    public String languageForLocale(String localeCode) {
        if (localeCode == null || localeCode.isEmpty()) {
            return "Automatic";
        }
        return localeMap.get(localeCode);
    }

    /**
     * Inverts the code-to-name map. If two codes share a name, the first one met during iteration
     * is kept, and ConcurrentHashMap does not fix that order.
     */
    public synchronized ConcurrentHashMap<String, String> languageToLocaleMap() {
        if (languageMap == null) {
            languageMap = new ConcurrentHashMap<String, String>();
            for (Object key : localeToLanguageMap().keySet()) {
                String language = localeToLanguageMap().get(key);
                if (languageMap.containsKey(language)) continue;
                languageMap.put(language, (String) key);
            }
        }
        return languageMap;
    }

    /**
     * Gives an empty string for null or for a name with no code. "Automatic" also gives "",
     * through its "" entry.
     */
    public String localeForLanguage(String language) {
        if (language == null) {
            return "";
        }
        if (languageToLocaleMap().get(language) != null) {
            return languageToLocaleMap().get(language);
        }
        return "";
    }

    /**
     * Filled once under the lock. Its 13 names match the supportedlanguages array, so adding a
     * language means updating both.
     */
    public synchronized ConcurrentHashMap<String, String> localeToLanguageMap() {
        if (localeMap == null) {
            localeMap = new ConcurrentHashMap<String, String>();
            localeMap.put("", "Automatic");
            localeMap.put("zh_Hans", "Chinese (Simplified)");
            localeMap.put("zh_Hant_TW", "Chinese (Taiwanese)");
            localeMap.put("zh_Hant", "Chinese (Traditional)");
            localeMap.put("nl", "Dutch");
            localeMap.put("en", "English");
            localeMap.put("fr", "French");
            localeMap.put("de", "German");
            localeMap.put("it", "Italian");
            localeMap.put("ja", "Japanese");
            localeMap.put("pt", "Portuguese");
            localeMap.put("ru", "Russian");
            localeMap.put("es", "Spanish");
        }
        return localeMap;
    }

    public AttributedString localizedAttributedStringForString(AttributedString string) {
        String localized = localizedStringForString(string.toString());
        // The new AttributedString holds only the localized text. No attributes from the input are
        // carried into it.
        AttributedString attributedString = new AttributedString(localized);
        return attributedString;
    }

    /**
     * Follows the same steps as the one-argument overload.
     */
    public AttributedString localizedAttributedStringForString(AttributedString string, Float size) {
        String localized = localizedStringForString(string.toString());
        AttributedString attributedString = new AttributedString(localized);
        return attributedString;
    }

    public String localizedStringForString(String string) {
        // The check fails only for null, so null input returns null.
        if (!(string instanceof String)) {
            return null;
        }
        // Empty strings and strings missing from the table come back unchanged. For example,
        // "Inbox" is returned as-is unless activeLanguage holds a key "Inbox".
        if (string.length() > 0 && activeLanguage.containsKey(string)) {
            return activeLanguage.get(string);
        }
        return string;
    }

    public void setLocale(String key, boolean languageChanged) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Built once under the lock: "Automatic" first, then the language names in alphabetical order.
     */
    public synchronized String[] supportedlanguages() {
        if (supportedLanguages == null) {
            supportedLanguages = new String[]{"Automatic", "Chinese (Simplified)", "Chinese (Taiwanese)", "Chinese (Traditional)", "Dutch", "English", "French", "German", "Italian", "Japanese", "Portuguese", "Russian", "Spanish"};
        }
        return supportedLanguages;
    }
}
