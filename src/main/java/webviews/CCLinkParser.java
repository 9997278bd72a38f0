package webviews;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managers.server.CCBlockingStruct;
import managers.server.CanaryCoreTrackingManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;

/**
 * Finds the links of one message, in its anchors and in its plain text: unsubscribe links,
 * calendar links, embedded JSON-LD, the secure-mail container, and, when asked, tracking images.
 */
public class CCLinkParser {
    private static final Pattern URL_IN_TEXT = Pattern.compile("(?:https?|webcal)://[^\\s<>\"']+", Pattern.CASE_INSENSITIVE);
    /**
     * The read-receipt pixels this app puts in its own mail.
     */
    private static final String[] CANARY_TRACKER_PREFIXES = {
            "https://receipts.mail.example/track/",
            "http://pixels.mail.example:8100/track/",
            "https://read-receipts.mail.example:8100/track/"
    };

    private final String html;

    public boolean blockTrackers;
    public boolean blockCanaryTrackers;
    public String session;
    public String mid;

    public Document parsedDoc;
    /**
     * JSONObjects from the message's application/ld+json scripts.
     */
    public ArrayList extractedJSON = new ArrayList();
    public ArrayList<String> unsubscribeURLs = new ArrayList<>();
    public ArrayList<String> eventURLs = new ArrayList<>();
    /**
     * One CCBlockingStruct per image blanked by parse, with blockedUrl set to the image's source.
     */
    public ArrayList<CCBlockingStruct> blockedTrackers = new ArrayList<>();
    /**
     * True when the text reads like a mailing (it mentions unsubscribing) but no unsubscribe link
     * was found.
     */
    public boolean suspectedNewsletter;

    public boolean isSecureMail;
    public String linkObjectId = "";
    public String linkObjectKey = "";
    public String threadId = "";
    public String verificationLink;

    public CCLinkParser(String html) {
        this.html = html;
    }

    /**
     * Collects the links and returns the parsed document. Images are left as they are.
     */
    public Document parseUnsubscribe() {
        parsedDoc = html != null ? CCHTMLHelper.documentForHTML(html) : null;
        if (parsedDoc == null) {
            parsedDoc = Document.createShell("");
        }

        for (Element script : parsedDoc.select("script[type=application/ld+json]")) {
            addJSON(script.data());
        }

        for (Element anchor : parsedDoc.select("a[href]")) {
            addLink(anchor.attr("href").trim(), anchor.text() + " " + anchor.attr("title"));
        }

        // Links written as plain text. A link's label is the text before it in its sentence, so
        // in "Unsubscribe: https://..." the label is "Unsubscribe: ".
        NodeTraversor.traverse((node, depth) -> {
            if (node instanceof TextNode && node.parent() instanceof Element && ((Element) node.parent()).closest("a, script, style") == null) {
                String text = ((TextNode) node).text();
                Matcher matcher = URL_IN_TEXT.matcher(text);
                int labelStart = 0;
                while (matcher.find()) {
                    String label = text.substring(labelStart, matcher.start());
                    label = label.substring(Math.max(label.lastIndexOf(". "), Math.max(label.lastIndexOf("! "), label.lastIndexOf("? "))) + 1);
                    addLink(matcher.group().replaceAll("[.,;:!?)\\]]+$", ""), label);
                    labelStart = matcher.end();
                }
            }
        }, parsedDoc);

        // The secure-mail container is a div named after its object id that holds the decrypted
        // part (see CCHTML).
        for (Element container : parsedDoc.select("div[name]")) {
            if (!container.attr("name").equals("decrypted-container") && container.selectFirst("[name=decrypted-container]") != null) {
                isSecureMail = true;
                linkObjectId = container.attr("name");
                break;
            }
        }

        String text = parsedDoc.text().toLowerCase(Locale.ROOT);
        suspectedNewsletter = unsubscribeURLs.isEmpty() && (text.contains("unsubscribe") || text.contains("opt out") || text.contains("opt-out"));

        return parsedDoc;
    }

    /**
     * parseUnsubscribe, then, with blockTrackers or blockCanaryTrackers, blanks the source of each
     * tracking image so that it does not load.
     */
    public void parse() {
        parseUnsubscribe();

        if (!blockTrackers && !blockCanaryTrackers) {
            return;
        }
        for (Element image : parsedDoc.select("img[src]")) {
            String src = image.attr("src").trim();
            CCBlockingStruct blocker = null;
            if (blockCanaryTrackers) {
                for (String prefix : CANARY_TRACKER_PREFIXES) {
                    if (src.startsWith(prefix)) {
                        blocker = CCBlockingStruct.blockerFor("Canary", prefix, prefix, src);
                        break;
                    }
                }
            }
            if (blocker == null && blockTrackers) {
                try {
                    CCBlockingStruct match = CanaryCoreTrackingManager.kTrack().shouldBlockUrl(new URL(src));
                    if (match != null) {
                        blocker = CCBlockingStruct.blockerFor(match.title, match.regex, match.url, src);
                    }
                } catch (MalformedURLException e) {
                    // A relative or inline source is no tracker.
                }
            }
            if (blocker != null) {
                image.attr("src", "");
                blockedTrackers.add(blocker);
            }
        }
    }

    private void addJSON(String json) {
        try {
            Object value = new JSONTokener(json.trim()).nextValue();
            if (value instanceof JSONObject) {
                extractedJSON.add(value);
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    if (array.opt(i) instanceof JSONObject) {
                        extractedJSON.add(array.opt(i));
                    }
                }
            }
        } catch (Exception e) {
            // Malformed JSON-LD is skipped.
        }
    }

    private void addLink(String url, String label) {
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        boolean web = lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://");

        if (web && (lowerUrl.contains("unsubscribe") || label.toLowerCase(Locale.ROOT).contains("unsubscribe"))) {
            if (!unsubscribeURLs.contains(url)) {
                unsubscribeURLs.add(url);
            }
        } else if (lowerUrl.startsWith("webcal://") || (web && lowerUrl.replaceAll("[?#].*$", "").endsWith(".ics"))) {
            if (!eventURLs.contains(url)) {
                eventURLs.add(url);
            }
        }
    }
}
