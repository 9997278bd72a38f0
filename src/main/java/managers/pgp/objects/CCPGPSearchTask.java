/*
 * Runs one key search against several sources at once and gathers the resulting key rings into one
 * deduplicated, ordered list. resume starts the sources. Each source increments tasksRemaining
 * before its request and decrements it when its callback ends. Each decrement either reports the
 * keys found so far or, at zero, calls complete, which hands the error field and keys to the
 * completion block once and then drops both callbacks. Requests go through runTaskForURL or
 * runJSONTaskForURL, HTML index pages are parsed with Jsoup, and key text becomes rings through
 * the PGP manager. Every source feeds its rings into addKeys, which decides per key ID which ring
 * to keep.
 */
package managers.pgp.objects;

import async.ParallelExecutor;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreNetworkManager;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.blocks.CCPGPRunJSONTaskForURLCompletionBlock;
import managers.pgp.blocks.CCPGPRunTaskForURLCompletionBlock;
import managers.pgp.blocks.CCPGPSearchTaskCompletionBlock;
import managers.pgp.blocks.CCPGPSearchTaskProgressBlock;
import managers.pgp.enumerations.CCPGPKeySource;
import managers.pgp.task.CCPGPFetchTask;

import objects.CCCallback;
import objects.CCEnterpriseKeyServer;

import okhttp3.Request;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import render.UniqueArray;

public class CCPGPSearchTask {

    /**
     * Number of started source requests not yet finished; completion fires when it falls to 0. It
     * changes only under the task's own lock.
     */
    public int tasksRemaining;
    public String searchTerm;
    /**
     * Results in insertion order, deduplicated by ring key ID through the extractor given in the
     * constructor; callbacks receive copies of its ordered list.
     */
    public UniqueArray<CCPGPKeyRing> keys;
    /**
     * The ring currently kept for each key ID, consulted by addKeys when another source returns
     * the same key.
     */
    public ConcurrentHashMap<Long, CCPGPKeyRing> keysMap;
    public CCPGPSearchTaskCompletionBlock completionBlock;
    public CCPGPSearchTaskProgressBlock progressBlock;
    /**
     * Handed to the completion block; the keys.openpgp.org and ProtonMail callbacks add results
     * only while it is null.
     */
    public Exception error;

    /**
     * Creates a task with no callbacks; the public block fields can be set before resume.
     */
    public CCPGPSearchTask(String searchTerm) {
        this.searchTerm = searchTerm;
        this.keys = new UniqueArray<>(object -> ((CCPGPKeyRing)object).getKeyId());
        this.keysMap = new ConcurrentHashMap<>();
    }

    public CCPGPSearchTask(String searchTerm, CCPGPSearchTaskProgressBlock progressBlock, CCPGPSearchTaskCompletionBlock completionBlock) {
        this.searchTerm = searchTerm;
        this.completionBlock = completionBlock;
        this.progressBlock = progressBlock;
        this.keys = new UniqueArray<>(object -> ((CCPGPKeyRing)object).getKeyId());
        this.keysMap = new ConcurrentHashMap<>();
    }

    /**
     * A ring replaces the current entry for its ID when there is none, or when the current ring's
     * keySource is not 5 and its keySourcePriority is no higher than the new one's, so ties go to
     * the later ring. Example: stored priority 2 with incoming 2 replaces, but incoming 1 does
     * not. A stored ring with source 5 is never replaced.
     */
    void addKeys(ArrayList<CCPGPKeyRing> keys) {
        synchronized (this) {
            for (CCPGPKeyRing keyRing : keys) {
                CCPGPKeyRing existingKey = keysMap.get(keyRing.getKeyId());
                if (existingKey == null || (existingKey.keySource != 5 && existingKey.keySourcePriority <= keyRing.keySourcePriority)) {
                    keysMap.put(keyRing.getKeyId(), keyRing);
                    this.keys.addObject(keyRing);
                }
            }
        }
    }

    /**
     * Runs the completion block at most once by clearing it after the call. The progress block is
     * dropped too, so later decrements report nothing.
     */
    synchronized public void complete() {
        if (completionBlock != null) {
            completionBlock.call(this.error, new ArrayList<>(this.keys.ordered));
            completionBlock = null;
        }

        progressBlock = null;
    }

    /**
     * Called once per finished subtask. At zero the search completes. Otherwise listeners get a
     * copy of the keys found so far, and only when there is at least one.
     */
    public void decrementSubtasks() {
        synchronized (this) {
            tasksRemaining--;

            if (tasksRemaining == 0) {
                complete();
            } else {
                synchronized (this) {
                    if (keys.size() > 0) {
                        if (progressBlock != null) {
                            progressBlock.call(searchTerm, new ArrayList<>(keys.ordered));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads components.username.val from each completion and keeps distinct usernames in response
     * order; without a completions entry the list is empty.
     */
    public ArrayList extractCompletionsFromResponse(ConcurrentHashMap<String, ArrayList<ConcurrentHashMap>> jsonResponse) {
        ArrayList<String> completions = new ArrayList<>();
        if (jsonResponse.get("completions") != null) {
            for (ConcurrentHashMap autocomplete : jsonResponse.get("completions")) {
                String username = (String) ((ConcurrentHashMap) ((ConcurrentHashMap) autocomplete.get("components")).get("username")).get("val");
                if (!completions.contains(username)) {
                    completions.add(username);
                }
            }
        }

        return completions;
    }

    /**
     * Scans every link on a key-server index page, makes server-relative /pks/ links absolute, and
     * takes the query text after "search=" as a key identifier. Each new identifier starts its own
     * fetch.
     */
    public void extractKeysFromResponse(String responseBody, CCEnterpriseKeyServer server) {
        Document doc = Jsoup.parse(responseBody);

        Set<String> searchIdentifiers = new HashSet<>();
        Elements links = doc.getElementsByTag("a");
        for (Element link : links) {
            String url = link.attr("href");
            if (url.startsWith("/pks/")) {
                // Fix urls when a relative path is provided
                url = server.url() + url;
            }

            try {
                URL extractedUrl = new URL(url);
                String query = extractedUrl.getQuery();
                if (query == null) {
                    continue;
                }

                String searchQueryIdentifier = "search=";
                int identifierLocation = query.indexOf(searchQueryIdentifier);
                if (identifierLocation != -1) {
                    // Everything after "search=" is kept, including any later query parameters.
                    String identifier = query.substring(identifierLocation + searchQueryIdentifier.length());
                    // The size test runs before the add, so it passes at sizes 0 through 7 and at
                    // most 8 identifiers are fetched per page.
                    if (!searchIdentifiers.contains(identifier) && searchIdentifiers.size() <= 7) {
                        // Limit the number of keys fetched for a single search
                        searchIdentifiers.add(identifier);

                        fetchPublicKeyForIdentifier(identifier, server);
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads them[].public_keys.primary.bundle from a Keybase lookup and imports each bundle as
     * source 1. The loop stops at the first account without a primary key, so later accounts are
     * not read.
     */
    public void extractPrimaryKeyFromResponse(ConcurrentHashMap jsonResponse) {
        ArrayList<LinkedTreeMap<String, Object>> accounts = (ArrayList) jsonResponse.get("them");
        for (LinkedTreeMap<String, Object> account : accounts) {
            LinkedTreeMap<String, Object> publicKeys = (LinkedTreeMap<String, Object>) account.get("public_keys");
            LinkedTreeMap<String, Object> primaryKey = (LinkedTreeMap) publicKeys.get("primary");
            if (primaryKey == null) {
                break;
            }

            String keyData = (String) primaryKey.get("bundle");
            if (keyData != null) {
                ArrayList<CCPGPKeyRing> importedKeys = CanaryCorePGPManager.kPGP().keysFromData(keyData.getBytes());
                for (CCPGPKeyRing keyRing : importedKeys) {
                    keyRing.keySource = 1;
                }

                addKeys(importedKeys);
            }
        }
    }

    /**
     * Same account walk, but it imports every entry of pgp_public_keys for each account, again
     * tagged source 1.
     */
    public void extractPublicKeyFromResponse(ConcurrentHashMap jsonResponse) {
        ArrayList<LinkedTreeMap<String, Object>> accounts = (ArrayList) jsonResponse.get("them");
        for (LinkedTreeMap<String, Object> account : accounts) {
            LinkedTreeMap<String, Object> publicKeys = (LinkedTreeMap) account.get("public_keys");
            ArrayList<String> pgpPublicKeys = (ArrayList) publicKeys.get("pgp_public_keys");

            for (String publicKeyData : pgpPublicKeys) {
                ArrayList<CCPGPKeyRing> importedKeys = CanaryCorePGPManager.kPGP().keysFromData(publicKeyData.getBytes());
                for (CCPGPKeyRing keyRing : importedKeys) {
                    keyRing.keySource = 1;
                }

                addKeys(importedKeys);
            }
        }
    }

    /**
     * Counts as its own subtask, separate from the index search that found the identifier. Its
     * rings are tagged with the server's name and priority.
     */
    public void fetchPublicKeyForIdentifier(String identifier, CCEnterpriseKeyServer server) {
        incrementSubtasks();

        String requestUrl = server.url() + "/pks/lookup?op=get&search=" + identifier;
        runTaskForURL(requestUrl, (error, response) -> {
            if (error == null &&response != null) {
                keysFromResponse(response, server.name(), server.priority);
            }

            decrementSubtasks();
        });
    }

    synchronized public void incrementSubtasks() {
        tasksRemaining ++;
    }

    /**
     * With no sender, rings keep the source and priority the parser gave them.
     */
    public void keysFromResponse(String response) {
        keysFromResponse(response, null, 0);
    }

    /**
     * Armored keys arrive inside pre elements. Each block's inner HTML is parsed, and all rings
     * are merged in one addKeys call.
     */
    public void keysFromResponse(String response, String sender, int priority) {
        Document doc = Jsoup.parse(response);

        ArrayList<CCPGPKeyRing> newKeys = new ArrayList<>();
        Elements keyElements = doc.getElementsByTag("pre");
        for (Element keyElement : keyElements) {
            String keyData = keyElement.html();
            newKeys.addAll(CanaryCorePGPManager.kPGP().keysFromData(keyData.getBytes()));
        }

        if (sender != null) {
            for (CCPGPKeyRing keyRing: newKeys) {
                keyRing.keySource = CCPGPKeySource.getKeySource(sender);
                keyRing.keySourcePriority = priority;
            }
        }

        addKeys(newKeys);
    }

    /**
     * Chooses sources by enterprise authentication. An authenticated search uses the fetch task
     * and each configured enterprise key server. Otherwise it queries the default key server,
     * Keybase, the fetch task, ProtonMail and keys.openpgp.org.
     */
    public void resume() {
        if (CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()) {
            triggerSearchOnCanary();
            for (CCEnterpriseKeyServer keyServer: CanaryCoreEnterpriseManager.kEnterprise().keyServers()) {
                triggerSearchOnKeyServer(keyServer, searchTerm);
            }
        } else {
            triggerSearchForTerm(searchTerm);
            triggerKeybaseSearchForTerm(searchTerm);
            triggerSearchOnCanary();
            triggerSearchOnProtonMail();
            triggerSearchOnOpenPGP();
        }
    }

    /**
     * The body is read on the network callback, then parsed by Gson into a map and passed on
     * through the async executor. On failure the block gets the exception and a null map.
     */
    public void runJSONTaskForURL(String url, CCPGPRunJSONTaskForURLCompletionBlock completionBlock) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        CCCallback callback = new CCCallback(
                (call, response) -> {
                    String body = response.body().string();
                    ParallelExecutor.kAsync().executeAsync(() -> {
                        ConcurrentHashMap json = new Gson().fromJson(body, ConcurrentHashMap.class);
                        completionBlock.call(null, json);
                    });
                }, (call, e) -> {
                    ParallelExecutor.kAsync().executeAsync(() -> {
                        completionBlock.call(e, null);
                    });
        });
        CanaryCoreNetworkManager.kNetwork().add(request, callback);
    }

    /**
     * Same flow as runJSONTaskForURL, but the body is passed on as a raw string.
     */
    public void runTaskForURL(String url, CCPGPRunTaskForURLCompletionBlock completionBlock) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        CCCallback callback = new CCCallback((call, response) -> {
            String body = response.body().string();
            ParallelExecutor.kAsync().executeAsync(() -> {
                completionBlock.call(null, body);
            });
        }, (call, e) -> {
            ParallelExecutor.kAsync().executeAsync(() -> {
                completionBlock.call(e, null);
            });
        });
        CanaryCoreNetworkManager.kNetwork().add(request, callback);
    }

    /**
     * Chains two Keybase calls under one subtask: autocomplete turns the term into a comma-joined
     * username list, then lookup fetches those users' keys. The count goes down after the lookup
     * returns, or right away if encoding fails.
     */
    public void triggerKeybaseSearchForTerm(String searchTerm) {
        incrementSubtasks();

        String autocompleteQuery;
        // Holds the usernames for the lookup; it keeps the raw term when autocomplete fails or
        // returns no first completion.
        AtomicReference<String> searchTermPointer = new AtomicReference();
        searchTermPointer.set(searchTerm);
        try {
            autocompleteQuery = "https://keybase.io/_/api/1.0/user/autocomplete.json?q=" + URLEncoder.encode(searchTerm, StandardCharsets.UTF_8.toString());

            // Resolve an incomplete username (such as a first name) to keybase usernames before the lookup
            runJSONTaskForURL(autocompleteQuery, (autocompleteError, jsonResponse) -> {
                if (autocompleteError == null) {
                    ArrayList autoCompletions = (ArrayList) jsonResponse.get("completions");
                    if (autoCompletions != null && autoCompletions.size() > 0 && autoCompletions.get(0) != null) {
                        searchTermPointer.set(String.join(",", extractCompletionsFromResponse(jsonResponse)));
                    }
                }

                // Concatenating the AtomicReference uses its toString, which is its current value.
                String userLookupQuery = "https://keybase.io/_/api/1.0/user/lookup.json?usernames=" + searchTermPointer;
                runJSONTaskForURL(userLookupQuery, (error, response) -> {
                    if (error == null) {
                        ArrayList them = (ArrayList) response.get("them");
                        if (them != null && them.size() > 0 && them.get(0) != null) {
                            extractPrimaryKeyFromResponse(response);
                            extractPublicKeyFromResponse(response);
                        }
                    }

                    decrementSubtasks();
                });
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            decrementSubtasks();
        }
    }

    /**
     * Searches a fixed SKS pool server built from inline JSON with only a url and name.
     */
    public void triggerSearchForTerm(String searchTerm) {
        CCEnterpriseKeyServer defaultServer = new CCEnterpriseKeyServer(new JSONObject().put("url", "http://pool.sks-keyservers.net:11371").put("name", "SKS"));
        triggerSearchOnKeyServer(defaultServer, searchTerm);
    }

    /**
     * The fetch task's result is used only when it is an ArrayList of rings; anything else just
     * counts the subtask down.
     */
    public void triggerSearchOnCanary() {
        incrementSubtasks();

        CCPGPFetchTask fetchTask = new CCPGPFetchTask(searchTerm, false);
        fetchTask.registerCompletionBlock((result, user, error) -> {
            if (result != null && result instanceof ArrayList) {
                addKeys((ArrayList<CCPGPKeyRing>) result);
            }

            decrementSubtasks();
        });
        ParallelExecutor.kAsync().executeAsync(fetchTask.run());
    }

    /**
     * The term is URL-encoded, and op=index asks for the HTML listing that extractKeysFromResponse
     * turns into per-key fetches. An encoding failure still decrements so the count stays
     * balanced.
     */
    public void triggerSearchOnKeyServer(CCEnterpriseKeyServer keyServer, String term) {
        incrementSubtasks();

        String requestUrl = null;
        try {
            requestUrl = keyServer.url() + "/pks/lookup?search=" + URLEncoder.encode(term, StandardCharsets.UTF_8.toString()) + "&op=index";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            decrementSubtasks();
            return;
        }
        runTaskForURL(requestUrl, (error, response) -> {
            if (error == null) {
                extractKeysFromResponse(response, keyServer);
            }

            decrementSubtasks();
        });
    }

    /**
     * Requests machine-readable output from keys.openpgp.org and parses the body directly as key
     * data, tagging each ring as source 4.
     */
    public void triggerSearchOnOpenPGP() {
        incrementSubtasks();

        String searchTerm = this.searchTerm;
        String requestURL = "https://keys.openpgp.org/pks/lookup?op=get&options=mr&search=" + searchTerm;
        runTaskForURL(requestURL, (error, response) -> {
            if (response != null && this.error == null) {
                byte[] keysData = response.getBytes();
                ArrayList<CCPGPKeyRing> newKeys = CanaryCorePGPManager.kPGP().keysFromData(keysData);
                if (!newKeys.isEmpty()) {
                    for (CCPGPKeyRing key : newKeys) {
                        key.keySource = 4;
                    }
                    addKeys(newKeys);
                }
            }

            decrementSubtasks();
        });
    }

    /**
     * Same as the keys.openpgp.org search but against ProtonMail's key server, tagging each ring
     * as source 3.
     */
    public void triggerSearchOnProtonMail() {
        incrementSubtasks();

        String searchTerm = this.searchTerm;
        String requestURL = "https://api.protonmail.ch/pks/lookup?op=get&search=" + searchTerm;
        runTaskForURL(requestURL, (error, response) -> {
            if (response != null && this.error == null) {
                byte[] keysData = response.getBytes();
                ArrayList<CCPGPKeyRing> newKeys = CanaryCorePGPManager.kPGP().keysFromData(keysData);
                if (!newKeys.isEmpty()) {
                    for (CCPGPKeyRing key : newKeys) {
                        key.keySource = 3;
                    }
                    addKeys(newKeys);
                }
            }

            decrementSubtasks();
        });
    }
}
