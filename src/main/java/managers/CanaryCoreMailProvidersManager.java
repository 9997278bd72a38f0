/*
 * Builds an in-memory table of mail providers from the bundled providers.json when the singleton
 * is first created. Each top-level key becomes a CCProvider holding its IMAP, SMTP and POP service
 * lists, its domain and MX pattern lists and its mailbox names. Lookups by email or MX host scan
 * all providers and return the first one that matches, in the map's unspecified iteration order. A
 * read or parse failure is printed and leaves whatever providers were loaded before it.
 */
package managers;

import com.google.common.io.Resources;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import objects.CCNullSafety;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shared.CCResourceManager;

  public class CanaryCoreMailProvidersManager
  {
    private static volatile CanaryCoreMailProvidersManager mInstance = null;

    /**
     * Keyed by provider name; filled during construction and also by getProvider, which adds an
     * empty provider for any new name.
     */
    ConcurrentHashMap<String, CCProvider> allProviders = new ConcurrentHashMap<>();

    private CanaryCoreMailProvidersManager() {

      URL url = CCResourceManager.kResources().getUrlForResource("providers.json");

      try {
        String text = Resources.toString(url, StandardCharsets.UTF_8);

        JSONObject object = new JSONObject(text);

        Iterator<String> keys = object.keys();
        while(keys.hasNext()) {
          String next = keys.next();
          // getProvider creates and registers the entry, so the provider is already in the map
          // before its fields are filled.
          CCProvider prov = this.getProvider(next);
          if(prov == null) {
            continue;
          }
          CanaryCoreMailProvidersManager.fillProvider(prov, object.getJSONObject(next));
        }

      } catch (Exception e) {
        // Errors are only printed; the manager is still created, possibly with few or no
        // providers.
        e.printStackTrace();
      }
    }

    /**
     * Missing "servers" gives empty service lists rather than null ones; missing pattern keys give
     * empty lists too.
     */
    private static void fillProvider(CCProvider prov, JSONObject object) {
      if(object.has("servers")) {
        JSONObject servers = CCNullSafety.getJSONObject(object, "servers");
        prov.imapServices = CanaryCoreMailProvidersManager.getServices(servers, "imap");
        prov.smtpServices = CanaryCoreMailProvidersManager.getServices(servers, "smtp");
        prov.popServices = CanaryCoreMailProvidersManager.getServices(servers, "pop");
      } else {
        prov.imapServices = new ArrayList<>();
        prov.smtpServices = new ArrayList<>();
        prov.popServices = new ArrayList<>();
      }

      prov.domainMatches = CanaryCoreMailProvidersManager.getRegexs(object, "domain-match");
      prov.domainExcludes = CanaryCoreMailProvidersManager.getRegexs(object, "domain-exclude");
      prov.mxMatches = CanaryCoreMailProvidersManager.getRegexs(object, "mx-match");
      // Without a "mailboxes" object the provider's mailboxes field is left as it was.
      if(object.has("mailboxes")) {
        JSONObject mailboxes = CCNullSafety.getJSONObject(object, "mailboxes");
        ConcurrentHashMap<String, String> boxes = new ConcurrentHashMap<>();

        Iterator<String> keys = mailboxes.keys();
        while(keys.hasNext()) {
          String next = keys.next();
          String i = CCNullSafety.getJSONString(mailboxes, next);
          boxes.put(next, i);
        }
        prov.mailboxes = boxes;
      }
    }

    private static CanaryCoreMailProvidersManager getInstance() {
      if(mInstance == null) {
        synchronized (CanaryCoreMailProvidersManager.class) {
          if(mInstance == null) {
            mInstance = new CanaryCoreMailProvidersManager();
          }
        }
      }
      return mInstance;
    }

    private static ArrayList<String> getRegexs(JSONObject object, String key) {
      if(object.has(key) == false) {
        return new ArrayList<>();
      }
      JSONArray jArray = CCNullSafety.getJSONArray(object, key);
      ArrayList<String> list = new ArrayList<String>();
      for(int i = 0; i < jArray.length(); i++){
        try {
          // Backslashes are removed from each entry, so the JSON string "a\\.com" (decoded as
          // a\.com) is stored as a.com; unreadable entries are skipped.
          list.add(jArray.getString(i).replace("\\", ""));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      return list;
    }

    private static ArrayList<CCMailService> getServices(JSONObject object, String key) {
      if(object.has(key) == false) {
        return new ArrayList<>();
      }
      JSONArray jArray = CCNullSafety.getJSONArray(object, key);
      ArrayList<CCMailService> list = new ArrayList<CCMailService>();
      for(int i = 0; i < jArray.length(); i++){
        try {
          JSONObject jObject = jArray.getJSONObject(i);
          // Each JSON object becomes one CCMailService; elements that are not objects are printed
          // and skipped.
          list.add(new CCMailService(jObject));

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      return list;
    }

    public static CanaryCoreMailProvidersManager kProviders() {
      return getInstance();
    }

    /**
     * Get-or-create: a null name returns null, and an unknown name gets a new empty provider
     * stored under it.
     */
    public CCProvider getProvider(String name) {
      if(name == null) return null;
      if(allProviders.containsKey(name)) {
        return allProviders.get(name);
      }
      CCProvider prov = new CCProvider(name);
      allProviders.put(name, prov);
      return prov;
    }

    public CCProvider getProviderForEmail(String email) {
      // Returns the first provider whose rules accept the email, or null when none do.
      for(CCProvider prov : allProviders.values()) {
        if(prov.matchesEmail(email)) return prov;
      }
      return null;
    }

    public CCProvider getProviderForMx(String host) {
      for(CCProvider prov : allProviders.values()) {
        if(prov.matchesMx(host)) return prov;
      }
      return null;
    }

  }
