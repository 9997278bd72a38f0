/*
 * Android locale handling. The constructor applies the language saved in user defaults. setLocale
 * maps some Chinese script codes to Android resource qualifiers, sets the per-app locale on API 33
 * and later, and rewraps the application context with a configuration that carries the locale.
 * String lookups go through Android resources by integer ID. A separate path loads plist
 * translation tables into a per-language cache and marks Arabic as right-to-left.
 */
package core.shared;

import android.app.LocaleManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.objects.CCActivity;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreUserDefaults;
import managers.preferences.CanaryCorePreferencesManager;

import shared.impls.CCLocalizationManagerImplementation;

public class CCLocalizationManagerAndroid extends CCLocalizationManagerImplementation {
    /**
     * Translation tables already loaded, keyed by language code.
     */
    ConcurrentHashMap<String, ConcurrentHashMap> languages = new ConcurrentHashMap<>();

    public CCLocalizationManagerAndroid() {
        setLocale(CanaryCoreUserDefaults.kDefaults().getString(CanaryCorePreferencesManager.KEY_PREFS_LANGUAGE), false);
    }


    public static ContextWrapper updateLocale(Context context, Locale locale) {
        Configuration config = context.getResources().getConfiguration();
        LocaleList list = new LocaleList(locale);

        // Also replaces the process-wide default locale list, not only the returned context's
        // configuration.
        LocaleList.setDefault(list);
        config.setLocales(list);

        // createConfigurationContext returns a new context; the caller receives that new context
        // wrapped.
        context = context.createConfigurationContext(config);


        return new ContextWrapper(context);
    }

    @Override
    public String STR(Object id) {
        // The id must be an Integer resource ID; any other type fails the cast.
        return CanaryCoreContextManager.kApplicationContext().getResources().getString((Integer) id);
    }

    @Override
    public String appLanguage() {
        // Reports the first entry of the default locale list, which updateLocale overwrites.
        return LocaleList.getDefault().get(0).getLanguage();
    }

    public ConcurrentHashMap loadTranslationsForLocale(String language) {
        String path = languageFileForLocale(language);

                // Only paths ending in plist are parsed; other paths and parse failures yield
                // null.
                if(path.endsWith("plist")) {
                    try {
                        NSDictionary dictionary = (NSDictionary) PropertyListParser.parse(new File(path));
                        return (ConcurrentHashMap) dictionary.toJavaObject();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


        return null;
    }

    public void selectLanguageForLocale(String language)
    {
        if(!languages.containsKey(language))
        {
            ConcurrentHashMap translations = loadTranslationsForLocale(language);
            languages.put(language, translations);
        }
        activeLanguage = languages.get(language);
        // Right-to-left is set only for language codes starting with ar.
        isRTL = language.startsWith("ar");
    }

    @Override
    public void setLocale(String lang, boolean restart) {
        // A null or empty language falls back to the JVM default locale's language.
        if (lang == null || lang.equals("")) {
            lang = Locale.getDefault().getLanguage();
            Log.e("[Locale]", "Setting locale to default");
        } else {
            Log.e("[Locale]", "Setting locale to: " + lang);
        }

        // For example, zh_Hant_TW and zh_Hant become zh-rTW and zh_Hans becomes zh-rCN; all other
        // codes pass through unchanged.
        if (lang.equals("zh_Hant_TW") || lang.equals("zh_Hant")) lang = "zh-rTW";
        if (lang.equals("zh_Hans")) lang = "zh-rCN";

        Locale locale = new Locale(lang);

        if(Build.VERSION.SDK_INT >= 33)
        {
            // On API 33 and later, the app's locale is also set through the system LocaleManager.
            LocaleList localeList = LocaleList.forLanguageTags(lang);

            // Get the system's LocaleManager
            LocaleManager localeManager = CanaryCoreContextManager.kApplicationContext().getSystemService(LocaleManager.class);
            localeManager.setApplicationLocales(localeList);
        }

        // Runs on every API level, after the optional system call.
        CanaryCoreContextManager.kContext().updateContext(updateLocale(CanaryCoreContextManager.kApplicationContext(), locale));

        // Recreating the current activity makes views that are already inflated pick up the new
        // strings.
        if (restart)
            CanaryCorePanesManager.kPanes().withCurrentActivity(CCActivity::recreate);
    }
}
