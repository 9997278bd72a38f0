/*
 * Turns an email's HTML into two strings for a web view: a full version and a version cut at the
 * first quoted reply. parse runs the steps in order: it resets the body height, builds image
 * lookup maps from the attachments (ensureImages), then walks every element to rewrite images,
 * strip scripts and record AMP, newsletter, style and button flags (checkElements). It then adds
 * the theme CSS, optional header and tracker banner, CSP and viewport tags. It stores fullHtml,
 * walks again to insert a marker at the first reply quote and drop everything after it, and stores
 * the result in parsedHtml. The flags set in the first walk are instance state that
 * ensureStyleForDoc reads later.
 */
package webviews;

import caches.CanaryCoreAttachmentCache;
import caches.CanaryCoreHeaderCache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;

import managers.CanaryCoreRemoteConfigManager;
import managers.CanaryCoreThemeManager;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCPlatformType;
import objects.attachments.CCAttachment;
import objects.blocks.CCHTMLParserDelegate;

import org.apache.commons.io.FileUtils;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import shared.CCLog;
import shared.impls.CCUtilityManagerImplementation;

public class CCHTMLParser {
    private static String TAG = "PARSER";
    /**
     * Captures the numeric part of a pixel line-height, so "line-height: 18.5px" yields group 1 =
     * "18.5"; unitless or em values do not match and are left alone.
     */
    private static final Pattern PIXEL_LINE_HEIGHT =
            Pattern.compile("line-height\\s*:\\s*(\\d+(?:\\.\\d+)?)\\s*px", Pattern.CASE_INSENSITIVE);
    /**
     * Same shape as the line-height pattern; only the first pixel font-size in a style string is
     * used as the base for scaling.
     */
    private static final Pattern PIXEL_FONT_SIZE =
            Pattern.compile("font-size\\s*:\\s*(\\d+(?:\\.\\d+)?)\\s*px", Pattern.CASE_INSENSITIVE);

    /**
     * parse changes this document in place, so after parse it holds the pruned tree, not the full
     * one.
     */
    public Document doc;
    public CCHTMLParserDelegate parseDelegate;
    /**
     * Built by ensureImages: keys have the form "cid:<contentId>" and values are the CCAttachment,
     * which checkElements uses to tag inline images.
     */
    public ConcurrentHashMap imageAttachments;
    /**
     * Built by ensureImages: maps both the "cid:" and "x-mailcore-image:" forms of a content ID to
     * the URL that replaces an img src; checkElements reads it without a null check, so
     * ensureImages must run first.
     */
    public ConcurrentHashMap images;
    /**
     * Set when the html tag carries an AMP email attribute; it lets the AMP runtime script survive
     * checkElements.
     */
    public boolean isAmpMail = false;
    /**
     * Set by an unsubscribe link, a non-empty title, or by parse when ignoreInvert is true; it
     * selects the newsletter stylesheet in ensureStyleForDoc.
     */
    public boolean isNewsletter = false;
    public boolean ignoreInvert = false;
    /**
     * When true, ensureStyleForDoc returns before appending any theme CSS or inversion.
     */
    public boolean keepOriginal = false;
    public boolean didUserInvertCss = false;
    public boolean styleExists = false;
    public boolean buttonExists = false;
    public boolean showHeader = false;
    /**
     * When true, ensureSecurityForDoc adds a Content-Security-Policy meta tag.
     */
    public boolean blockRemoteContent = false;
    /**
     * found marks that the reply cut point was reached, and pruneRemaining then makes the rest of
     * the traversal remove every later node.
     */
    public boolean pruneRemaining = false;
    public boolean found = false;
    /**
     * Set when the inversion stylesheet is appended.
     */
    public boolean didUseInvertCss;
    /**
     * Copied from found at the end of parse, so callers can tell whether a quoted part was cut.
     */
    public boolean didPrune = false;
    /**
     * Text shown in a banner at the top of the body; an empty string means no banner.
     */
    public String blockTrackers = "";
    public String mid = "";
    /**
     * fullHtml holds the document before quote pruning and parsedHtml holds it after;
     * validateDocType gives both a doctype prefix.
     */
    public String fullHtml = "";
    public String parsedHtml = "";
    public ArrayList attachments;
    /**
     * Unique keys of attachments that checkElements showed inline as images.
     */
    public ArrayList<String> attachmentsToIgnore = new ArrayList<>();
    String[] Indent_Blockquote_Items = {"<blockquote style=\"margin:", "0 0 0 40px;", "border:", "none;", "padding:", "0px\">"};

    /**
     * Parses at once, so attachments, mid, blockRemoteContent and the other public settings still
     * hold their defaults; with attachments null, ensureImages builds empty maps and no inline
     * image is replaced.
     */
    public CCHTMLParser(String input) {
        this.doc = CCHTMLHelper.documentForHTML(input);
        this.attachmentsToIgnore = new ArrayList<>();
        parse(doc);
    }

    /**
     * Stores the document without parsing; the caller sets options such as mid, parseDelegate or
     * blockRemoteContent and then calls parse(doc). ensureImages casts each entry of attachments
     * to CCAttachment.
     */
    public CCHTMLParser(Document input, ArrayList attachments) {
        this.attachmentsToIgnore = new ArrayList<>();
        this.doc = input;
        this.attachments = attachments;
    }
    /**
     * Writes a base64 image, with or without a data-URL prefix, to the attachment cache and
     * returns the file; null or empty input gives null.
     */
    public static File base64ToFile(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        // Only the part after the first comma is decoded, so "data:image/png;base64,AAAA" yields
        // "AAAA"; input with no comma is used whole.
        String[] splitBase64 = base64.split(",");
        String base64Image = (splitBase64.length > 1) ? splitBase64[1] : base64;
        // Naming the file by the MD5 of the payload maps the same image to the same file, so the
        // existence check below reuses an earlier write.
        String newFilename = "dragImage_" + CCUtilityManagerImplementation.kMD5(base64Image.trim()) + ".png";
        File file = new File(CanaryCoreAttachmentCache.kFiles().pathForFilename(newFilename));
        if (file.exists()) {
            return file;
        }
        try {
            byte[] data = Base64.getDecoder().decode(base64Image.trim());
            FileUtils.writeByteArrayToFile(file, data);
        } catch (IOException | IllegalArgumentException e) {
            CCLog.e(TAG, "Error in base64ToFile: " + e.getMessage());
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Turns a local path into a file URI string for use as an img src; a null, empty or missing
     * path yields an empty string.
     */
    public static String generateURLForPath(String path) {
        if (path == null || path.isEmpty()) {
            CCLog.e(TAG, "Invalid Path.");
            return "";
        }
        File file = new File(path);
        if (file.exists()) {
            return file.toURI().toString();
        } else {
            CCLog.e(TAG, "File doesn't exist");
            return "";
        }
    }

    /**
     * Returns the text of the first element with id CanaryBody, or an empty string if there is
     * none.
     */
    public static String getCanaryBodyFromHTML(Document doc) {
        ArrayList<Element> elements = doc.getAllElements();
        for (Element element : elements) {
            if (element.id().equals("CanaryBody")) {
                // The first direct child with class CanaryPlaceholder is detached from the passed
                // document before the text is read, so its text is left out and the caller's
                // document changes.
                List<Element> cpElements = element.children();
                for (Element cpE : cpElements) {
                    if (cpE.className().equals("CanaryPlaceholder")) {
                        cpE.remove();
                        break;
                    }
                }
                return element.text();
            }
        }
        return "";
    }
    /**
     * Separates indent-style blockquotes from quoted replies; parse prunes at a blockquote only
     * when this returns false.
     */
    private boolean isIndentBlockquote(Element element) {
        // An element with id canary-blockquote never counts as an indent, so it can always serve
        // as a cut point.
        if (element.id().equals("canary-blockquote")) {
            return false;
        }
        String styleString = element.attr("style").toLowerCase();
        // Any margin or padding declaration counts, so most styled blockquotes are treated as
        // indentation.
        if (styleString.contains("margin-left") || styleString.contains("padding-left")
                || styleString.contains("margin:") || styleString.contains("padding:")
                || styleString.contains("0px 0px 0px 40px") || styleString.contains("0px 0px 0px 0.8ex")) {
            return true;
        } else {
            String typeString = element.attr("type").toLowerCase();
            String classString = element.className().toLowerCase();
            // Without such styling, a type of cite or the apple-interchange-newline class still
            // counts; cite blockquotes with a " wrote:" or "from:" line are caught earlier by
            // isReplyQuoteContainer.
            return typeString.equals("cite") || classString.contains("apple-interchange-newline");
        }
    }

    /**
     * Reads a remote flag; any exception while reading it counts as not disabled, so the
     * line-height fix runs by default.
     */
    private static boolean isLineHeightFixDisabled() {
        try {
            return CanaryCoreRemoteConfigManager.kRemotes().getBool("line_height_fix_disable");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Detects containers that hold a whole quoted reply by class or id; parse removes these at
     * once, unlike other quote elements, which only get the marker inserted before them.
     */
    private boolean isReplyQuoteContainer(Element element) {
        String classString = element.className().toLowerCase();
        String idString = element.id().toLowerCase();
        if (classString.contains("gmail_quote_container") || idString.equals("divrplyfwdmsg")
                || classString.contains("yahoo_quoted")) {
            return true;
        }
        // A cite blockquote counts only if its lowercased inner HTML contains " wrote:" or
        // "from:".
        if (element.tagName().equalsIgnoreCase("blockquote")
                && element.attr("type").equalsIgnoreCase("cite")) {
            String htmlText = element.html().toLowerCase();
            return htmlText.contains(" wrote:") || htmlText.contains("from:");
        }
        return false;
    }

    /**
     * True when any of the six quote detectors matches; the detectors differ in whether they
     * accept div elements.
     */
    private boolean isBlockquote(Element element) {
        return (isElementBlockquote(element) ||
                isElementMozCitation(element) ||
                isElementGmailQuote(element) ||
                isElementMicrosoftQuote(element) ||
                isElementThunderbirdQuote(element) ||
                isElementOutlookWeb(element));
    }

    /**
     * Rewrites the inline style and drops each declaration for which the block returns true.
     * Example: "height:100px;color:red" with removeHeight becomes "color:red".
     */
    private void modifyStyle(Node node, CCHTMLStyleAttributeSelectionBlock block) {
        if (node.hasAttr("style")) {
            String styleString = node.attr("style");
            // Splitting on ';' drops trailing empty items, and the join below adds no final
            // semicolon, so "color:red;" comes back as "color:red".
            String[] styleItems = styleString.split(";");
            ArrayList<String> styleVector = new ArrayList<>();
            for (String styleItem : styleItems) {
                String[] styleItemArr = styleItem.split(":");
                // A declaration that does not split into exactly two parts, such as a url value
                // with its own colon or a fragment with no colon, is kept without asking the
                // block.
                if (styleItemArr.length == 2) {
                    String firstItem = styleItemArr[0];
                    String secondItem = styleItemArr[1];
                    if (firstItem != null && secondItem != null) {
                        // Name and value are trimmed for the test, but the untrimmed item is what
                        // gets kept, so surviving declarations keep their original spacing.
                        String styleSelectionItem = firstItem.trim();
                        String styleAttr = secondItem.trim();
                        boolean shouldIgnore = block.ignore(styleSelectionItem, styleAttr);
                        if (shouldIgnore) {
                            continue;
                        }
                    }
                }
                styleVector.add(styleItem);
            }
            node.attr("style", String.join(";", styleVector));
        }
    }

    private String getSrcForPath(String path) {
        return generateURLForPath(path);
    }

    /**
     * Reads a file and returns it as a PNG data URL whatever the file's real type; a null, empty,
     * missing or unreadable path yields the prefix with an empty payload.
     */
    public static String pathToBase64(String path) {
        if (path == null || path.isEmpty()) {
            return "data:image/png;base64,";
        }
        try {
            File file = new File(path);
            if (file.exists()) {
                byte[] fileContent = Files.readAllBytes(Paths.get(path));
                return "data:image/png;base64," + Base64.getEncoder().encodeToString(fileContent);
            } else {
                CCLog.e(TAG,"File doesn't exist");
                return "data:image/png;base64,";
            }

        } catch (IOException e) {
            e.printStackTrace();
            return "data:image/png;base64,";
        }
    }

    /**
     * Turns absolute pixel line-heights into multiples of the font size, in both inline style
     * attributes and style blocks, unless the remote flag disables this.
     */
    private void releaseAbsoluteLineHeights(Document doc) {
        if (isLineHeightFixDisabled()) {
            return;
        }
        for (Element element : doc.getAllElements()) {
            String style = element.hasAttr("style") ? element.attr("style") : null;
            if (style == null) {
                continue;
            }
            String scaled = scaleLineHeightsIn(style);
            // The attribute is written back only when scaling changed it.
            if (!scaled.equals(style)) {
                element.attr("style", scaled);
            }
        }
        for (Element styleEl : doc.select("style")) {
            String css = styleEl.html();
            if (css == null || css.isEmpty()) {
                continue;
            }
            // The CSS is cut after each '}' so that every rule is scaled with the font-size in
            // that same rule; scaling the whole sheet at once would apply the first font-size to
            // every rule.
            StringBuilder rebuilt = new StringBuilder();
            int start = 0;
            for (int i = 0; i < css.length(); i++) {
                if (css.charAt(i) == '}') {
                    rebuilt.append(scaleLineHeightsIn(css.substring(start, i + 1)));
                    start = i + 1;
                }
            }
            // Text after the last '}' forms a final chunk, so a rule with no closing brace is
            // still processed.
            rebuilt.append(scaleLineHeightsIn(css.substring(start)));
            String scaled = rebuilt.toString();
            if (!scaled.equals(css)) {
                // The CSS goes back as a DataNode, so jsoup writes it out raw instead of escaping
                // characters such as '>' in selectors.
                styleEl.empty();
                styleEl.appendChild(new DataNode(scaled));
            }
        }
    }

    /**
     * Replaces every pixel line-height in one declaration list with a unitless ratio to the first
     * pixel font-size in the same string. Example: "font-size:16px;line-height:24px" gives 24/16 =
     * 1.5, so "line-height:1.5"; 20px over 14px gives 1.428..., rounded to 1.43.
     */
    private String scaleLineHeightsIn(String style) {
        Matcher m = PIXEL_LINE_HEIGHT.matcher(style);
        if (!m.find()) {
            return style;
        }
        // Without a pixel font-size the base stays 0, which selects the "normal" branch below for
        // any nonzero height.
        Matcher fontMatcher = PIXEL_FONT_SIZE.matcher(style);
        double fontSizePx = 0;
        if (fontMatcher.find()) {
            try {
                fontSizePx = Double.parseDouble(fontMatcher.group(1));
            } catch (NumberFormatException ignored) {}
        }
        StringBuffer out = new StringBuffer();
        // The probe find above moved the matcher forward, so it is reset before the replace loop
        // starts again from the beginning.
        m.reset();
        while (m.find()) {
            double lh = 0;
            try {
                lh = Double.parseDouble(m.group(1));
            } catch (NumberFormatException ignored) {}
            String replacement;
            // A 0px height becomes unitless 0 whatever the font size.
            if (lh == 0) {
                replacement = "line-height:0";
            } else if (fontSizePx > 0) {
                double ratio = lh / fontSizePx;
                replacement = "line-height:" + (Math.round(ratio * 100.0) / 100.0);
            } else {
                replacement = "line-height:normal";
            }
            // appendReplacement and appendTail copy the text between matches unchanged, including
            // the rest of each declaration.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Drops every inline height declaration, whatever its value.
     */
    private void removeHeight(Node node) {
        CCHTMLStyleAttributeSelectionBlock block = (styleAttribute, styleValue) -> styleAttribute.equals("height");
        modifyStyle(node, block);
    }

    /**
     * Drops inline background-color only when its trimmed value is exactly #fff or #ffffff,
     * compared case-sensitively.
     */
    private void removeWhiteBackground(Node node) {
        CCHTMLStyleAttributeSelectionBlock block = (styleAttribute, styleValue) -> (styleAttribute.equals("background-color") && (styleValue.equals("#fff") || styleValue.equals("#ffffff")));
        modifyStyle(node, block);
    }

    /**
     * Visits every node once to rewrite content and record the flags that parse and
     * ensureStyleForDoc use later.
     */
    void checkElements(Document doc) {
        CCHTMLHelper.iterateDocument(doc, (node, indent) -> {
            if (node instanceof Element) {
                Element element = (Element) node;
                if (element.tagName().toLowerCase().equals("html")) {
                    // Either spelling of the AMP attribute marks the message as AMP.
                    if (element.hasAttr("⚡4email") || element.hasAttr("amp4email")) {
                        isAmpMail = true;
                    }
                }
                if (element.tagName().toLowerCase().equals("a")) {
                    // A link to a local file is replaced by its own text, so the target is dropped
                    // and the visible words stay.
                    if (element.attr("href").toLowerCase().startsWith("file:")) {
                        TextNode replacementNode = new TextNode(element.ownText());
                        element.replaceWith(replacementNode);
                    }
                    if (element.ownText().toLowerCase().contains("unsubscribe")) {
                        isNewsletter = true;
                    }
                } else if (element.tagName().toLowerCase().equals("title")) {
                    if (!element.ownText().isEmpty()) {
                        isNewsletter = true;
                    }
                } else if (element.tagName().equalsIgnoreCase("picture")) {
                    // Unwraps a picture element: children are visited from last to first and each
                    // non-source child is inserted directly after the picture, so they end up in
                    // their original order; source elements are removed with the picture.
                    for (int i = element.childNodeSize() - 1; i >= 0; i--) {
                        Node child = element.childNode(i);
                        if (!(child instanceof Element) || !((Element) child).tagName().equalsIgnoreCase("source")) {
                            element.after(child);
                        }
                    }
                    element.remove();
                } else if (element.tagName().equalsIgnoreCase("pre")) {
                    // Renaming pre to p keeps the content but drops preformatted rendering.
                    element.tagName("p");
                } else if (element.tagName().toLowerCase().equals("img")) {
                    // An empty src cannot match any "cid:" key, so such an image is only detached.
                    String src = element.attr("src");
                    if (src != null && src.isEmpty()) {
                        element.remove();
                    }
                    // Only src values that ensureImages registered, such as "cid:abc" or
                    // "x-mailcore-image:abc", are rewritten.
                    Object pathObj = images.get(src);
                    if (pathObj != null) {
                        CCAttachment attachment = (CCAttachment) imageAttachments.get(src);
                        CCPlatformType platform = CanaryCorePreferencesManager.platformType;
                        if (platform == CCPlatformType.ANDROID) {
                            element.attr("src", (String) images.get(src));
                        } else {
                            element.attr("src", "http://Canarycache/" + attachment.getCachePath());
                        }
                        // The inline style is replaced outright, so any original sizing is lost
                        // and the image is fitted within the available width.
                        element.attr("style", "object-fit: contain;max-width: 100%;");
                        // imageAttachments has only "cid:" keys, so for an "x-mailcore-image:" src
                        // no attachment keys are written and nothing is added to
                        // attachmentsToIgnore.
                        if (attachment != null) {
                            element.attr("class", "canary_att " + attachment.tempKey());
                            element.attr("data-mid", attachment.mid);
                            element.attr("data-att-key", attachment.uniqueKey());
                            element.attr("id", attachment.tempKey());
                            attachmentsToIgnore.add(attachment.uniqueKey());
                        }
                    }
                } else if (element.tagName().toLowerCase().equals("style")) {
                    styleExists = true;
                } else if (element.tagName().toLowerCase().equals("table")) {
                    String id = element.attr("id").toLowerCase();
                    // A table with id ios-gmail-fix is removed wherever it appears.
                    if (id.equals("ios-gmail-fix")) {
                        if (element.parentNode() != null) {
                            element.remove();
                        }
                    }
                } else if (element.tagName().toLowerCase().equals("script")) {
                    // Every script is removed except, in AMP mail, the AMP runtime loaded from
                    // that exact CDN URL.
                    if (!isAmpMail || !element.attr("src").equals("https://cdn.ampproject.org/v0.js")) {
                        if (element.parentNode() != null) {
                            element.remove();
                        }
                    }
                } else if (element.tagName().toLowerCase().equals("button")) {
                    buttonExists = true;
                }
                // Drop inline widths wider than 600px
                CCHTMLStyleAttributeSelectionBlock stripWidthHigher600 = (styleAttribute, styleValue) -> {
                    // Runs for every element after the tag rules. Example: "width:800px" is
                    // removed, while "width:600px", "width:80%" and "width:600.5px" are kept, the
                    // last because isNumeric accepts digits only.
                    if (styleAttribute.equals("width")) {
                        if (styleValue.endsWith("px")) {
                            String firstPart = styleValue.substring(0, styleValue.indexOf("px"));
                            if (StringUtil.isNumeric(firstPart)) {
                                int numberString = Integer.parseInt(firstPart);
                                return numberString > 600;
                            }
                        }
                    }
                    return false;
                };
                modifyStyle(element, stripWidthHigher600);
            }
        });
    }

    // Find inline style key and change/update it
    public void editInlineStyleString(Element element, String attribute, String newValue) {
        // Lowercases the whole style, splits it at each ';' together with any colons just before
        // it, and replaces the value of the named property. Example: "Height:100px;Color:Red" with
        // height and auto becomes "height:auto;color:red;"; a property that is not present is not
        // added.
        String[] styleAttributesArray = element.attr("style").toLowerCase().split(":*;");
        String newValueString = "";
        for (String styleItem : styleAttributesArray) {
            if (styleItem.split(":")[0].trim().equals(attribute)) {
                String str = styleItem.split(":")[0] + ":" + newValue + ";";
                newValueString += str;
            } else {
                newValueString += styleItem + ";";
            }
        }
        element.attr("style", newValueString);
    }

    /**
     * Builds fresh image lookup maps from the attachments and starts downloads for inline images
     * that are not yet on disk; it replaces both fields, so it must run before checkElements reads
     * them.
     */
    public void ensureImages() {
        // The delegate is read into a local here, so download callbacks notify the delegate that
        // was set when ensureImages ran.
        CCHTMLParserDelegate delegate = this.parseDelegate;
        ConcurrentHashMap imagesDict = new ConcurrentHashMap();
        ConcurrentHashMap imageAttachments = new ConcurrentHashMap();
        if (attachments != null) {
            for (Object a : attachments) {
                CCAttachment attachment = (CCAttachment) a;
                // Only image attachments with a content ID are used, since img tags refer to them
                // by cid.
                if (attachment.contentId != null && attachment.isImage()) {
                    CCLog.d(TAG, "ensureImages: [HTML] Checking image: " + attachment.filename);
                    String cid = "cid:" + (attachment.contentId != null ? attachment.contentId : attachment.uniqueKey());
                    String xCid = "x-mailcore-image:" + (attachment.contentId != null ? attachment.contentId : attachment.uniqueKey());
                    // A missing image gets the transparent pixel placeholder under both key forms
                    // at once while the fetch runs asynchronously; when the fetch completes the
                    // delegate receives the path whether or not success is true.
                    if (!attachment.isDownloaded()) {
                        CCLog.d(TAG, "ensureImages: [HTML] Image needs download: " + attachment.filename);
                        imageAttachments.put(cid, attachment);
                        imagesDict.put(cid, "file:///android_res/drawable/transparent_pixel.png");
                        imagesDict.put(xCid, "file:///android_res/drawable/transparent_pixel.png");
                        CCLog.d(TAG, "ensureImages: [HTML] Queuing image download: " + attachment.filename);
                        CanaryCoreAttachmentCache.kFiles().fetchAttachment(attachment, (attachment1, success) -> {
                            CCLog.d(TAG, "ensureImages: [HTML] Image did download: " + success + " " + attachment.filename);
                            CCLog.d(TAG, "ensureImages: [HTML] Notifying image delegate: " + attachment.filename);
                            if (delegate != null) {
                                delegate.imageAttachmentDidDownload(attachment, "file:///android_res/drawable/transparent_pixel.png", attachment.path());
                            }
                        });
                    } else {
                        // An encrypted attachment with a URL uses that URL; others use the file
                        // URI of the downloaded path, or an empty string if the file is missing.
                        String src = (attachment.isEncrypted() && attachment.url() != null) ? attachment.url().toString() : getSrcForPath(attachment.path());
                        CCLog.d(TAG, "ensureImages: [HTML] Image already downloaded: " + attachment.filename);
                        imageAttachments.put(cid, attachment);
                        imagesDict.put(cid, src);
                        imagesDict.put(xCid, src);
                    }
                }
            }
        }
        // Both maps are swapped in at the end, so a rerun discards the entries of an earlier call.
        this.imageAttachments = imageAttachments;
        this.images = imagesDict;
    }

    /**
     * parse runs this after the walk, so parsedHtml has no script at all, while fullHtml can still
     * contain the AMP runtime.
     */
    public void ensureNoScriptsForDoc(Document doc) {
        Elements scriptElements = doc.select("script");
        for (Element el : scriptElements) {
            el.remove();
        }
    }

    /**
     * Removes any viewport meta tag, matched by name ignoring case, and prepends a single
     * width=device-width tag, so repeated calls leave exactly one.
     */
    public void ensureScalable(Document doc) {
        Elements elements = doc.select("meta");
        for (Element element : elements) {
            if (element.tagName().equals("meta")) {
                String nameAttr = element.attr("name").toLowerCase();
                if (nameAttr.equals("viewport")) {
                    element.remove();
                }
            }
        }
        Element metaNode = new Element("meta")
                .attr("name", "viewport")
                .attr("content", "width=device-width");

        doc.head().prependChild(metaNode);
    }

    /**
     * With remote content blocked, the policy limits default and image sources to the page's own
     * origin and allows inline styles, so remote images are not loaded.
     */
    public void ensureSecurityForDoc(Document doc) {
        if (!this.blockRemoteContent) {
            return;
        }
        Element metaNode = new Element("meta")
                .attr("http-equiv", "Content-Security-Policy")
                .attr("content", "default-src 'self'; style-src 'unsafe-inline';img-src 'self'");
        doc.head().prependChild(metaNode);
    }

    /**
     * Adds header, banner and theme changes in order; the header and banner are added even when
     * keepOriginal is set, but then all CSS is skipped.
     */
    public void ensureStyleForDoc(Document doc) {
        doc.select("html").first();
        if (doc.head() == null) {
            Element headElement = new Element("head");
            doc.prependChild(headElement);
        }
        // White bgcolor and background-color attributes and white inline backgrounds are removed
        // from both html and body.
        stripBackgroundColorFromElement(doc.root());
        stripBackgroundColorFromElement(doc.body());
        // Each element is prepended, so the one added last ends up first: the hr sits above the
        // tracker text.
        if (!blockTrackers.isEmpty()) {
            Element trackerTextDiv = (new Element("div")).attr("class", "tracker_blocking_div");
            trackerTextDiv.text(blockTrackers);
            Element trackerTextHr = (new Element("hr")).attr("class", "canary_header_hr");
            doc.body().prependChild(trackerTextDiv);
            doc.body().prependChild(trackerTextHr);
        }
        // The header comes from the cached header for mid and is prepended in reverse, so the body
        // starts with top rule, header, bottom rule.
        if (showHeader && mid != null) {
            CCHeader headerObject = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
            String headImage = headerObject.senderEmail();
            // The sender is formatted only when participantsUsingAddresses returns non-null for
            // it; otherwise the from line is empty.
            String headerFrom = (headerObject.sender() != null && CanaryCoreUtilitiesManager.kUtils().participantsUsingAddresses(CCNullSafety.newList(new InternetAddress[]{headerObject.sender()}), headerObject.session) != null) ? CanaryCoreUtilitiesManager.kUtils().participantsUsingAddresses(CCNullSafety.newList(new InternetAddress[]{headerObject.sender()}), headerObject.session) : "";
            String headerTo = CanaryCoreUtilitiesManager.kUtils().participantsUsingAddresses(headerObject.participantsForType(14), headerObject.session != null ? headerObject.session : "");
            String headerDate = CanaryCoreUtilitiesManager.kUtils().dateDescription(new Date(headerObject.receivedTime));
            Element headerElement = new Element("div");
            headerElement.addClass("canary_header");
            headerElement.attr("data-mid", this.mid);
            Element headerInner = headerElement.appendElement("div").addClass("canary_header");
            headerInner.appendElement("img").addClass("canary_header_img").attr("src", String.valueOf(headImage));
            headerInner.appendElement("span").addClass("canary_header_from").text(String.valueOf(headerFrom));
            headerInner.appendElement("span").addClass("canary_header_to").text("to " + headerTo);
            headerInner.appendElement("span").addClass("canary_header_date").text(String.valueOf(headerDate));
            Element topHrElement = new Element("hr");
            topHrElement.addClass("canary_header_hr");
            Element bottomHrElement = new Element("hr");
            bottomHrElement.addClass("canary_header_hr");
            doc.body().prependChild(bottomHrElement);
            doc.body().prependChild(headerElement);
            doc.body().prependChild(topHrElement);
        }
        // Runs whether or not showHeader is set: a sender in the address book turns off newsletter
        // styling and ignoreInvert, even though parse set them.
        CCHeader headerObject = CanaryCoreHeaderCache.kHeaders().headerForMid(this.mid);
        if (headerObject != null && headerObject.isInAddressBook()) {
            isNewsletter = false;
            this.ignoreInvert = false;
        }
        if (keepOriginal) {
            return;
        }
        // Newsletter path: body height is removed, the newsletter stylesheet added, and inversion
        // used if the theme's shouldInvert agrees given ignoreInvert.
        if (isNewsletter) {
            removeHeight(doc.body());
            doc.head().appendChild(CCHTMLHelper.styleNodeForCss("newsletter"));
            if (CanaryCoreThemeManager.kTheme().shouldInvert(ignoreInvert)) {
                didUseInvertCss = true;
                doc.head().appendChild(CCHTMLHelper.inversionNode());
            } else {
                // In light mode nothing more is added; in dark mode a grey html background is
                // appended to the last style in head, only when neither html nor body declares a
                // background by attribute or inline style, and only if head has a style element.
                if (CanaryCoreThemeManager.kTheme().isDarkMode() == false) return;
                if (!doc.root().hasAttr("background-color") && !doc.root().hasAttr("bgcolor") && !doc.root().attr("style").toLowerCase().contains("background-color") && !doc.root().attr("style").toLowerCase().contains("bgcolor") && !doc.body().hasAttr("background-color") && !doc.body().hasAttr("bgcolor") && !doc.body().attr("style").toLowerCase().contains("background-color") && !doc.body().attr("style").toLowerCase().contains("bgcolor")) {
                    Element styleElement = doc.head().select("style").last();
                    if (styleElement == null) {
                        return;
                    }
                    styleElement.html(styleElement.html() + "html { background-color: #f9f9f9; }");
                }
            }
        } else {
            // Other mail has its pixel line-heights made relative before the default stylesheet
            // and any inversion are added.
            releaseAbsoluteLineHeights(doc);
            doc.head().appendChild(CCHTMLHelper.styleNodeForCss("default"));
            if (CanaryCoreThemeManager.kTheme().shouldInvert(ignoreInvert)) {
                didUseInvertCss = true;
                doc.head().appendChild(CCHTMLHelper.inversionNode());
            }
        }
    }

    public boolean isElementBlockquote(Element element) {
        String elementTagName = element.tagName().toLowerCase();
        return elementTagName.equals("blockquote");
    }

    /**
     * Matches a div whose class attribute is exactly gmail_quote, ignoring case; a class list with
     * extra names does not match.
     */
    public boolean isElementGmailQuote(Element element) {
        String elementTagName = element.tagName().toLowerCase();
        String elementClassName = element.attr("class").toLowerCase();
        return elementTagName.equals("div") && elementClassName.equals("gmail_quote");
    }

    /**
     * Returns false for div elements; other elements match when their whole style string equals
     * one of three fixed separator styles.
     */
    public boolean isElementMicrosoftQuote(Element element) {
        String elementTagName = element.tagName().toLowerCase();
        if (elementTagName.equals("div")) {
            return false;
        }
        String elementClassName = element.attr("style").toLowerCase();
        return (elementClassName.equals("border:none;border-top:solid #B5C4DF 1.0pt;padding:3.0pt 0cm 0cm 0cm") ||
                elementClassName.equals("border:none;border-top:solid #E1E1E1 1.0pt;padding:3.0pt 0cm 0cm 0cm") ||
                elementClassName.equals("padding-top: 5px; border-top-color: rgb(229, 229, 229); border-top-width: 1px; border-top-style: solid;"));
    }

    /**
     * Matches a div whose class attribute is exactly moz-cite-prefix or moz-forward-container,
     * ignoring case.
     */
    public boolean isElementMozCitation(Element element) {
        String elementTagName = element.tagName().toLowerCase();
        return (elementTagName.equals("div") && (element.attr("class")
                .toLowerCase()
                .equals("moz-cite-prefix") ||
                element.attr("class").toLowerCase().equals("moz-forward-container")));
    }

    /**
     * Returns false for divs; other elements match on the id divRplyFwdMsg, ignoring case.
     */
    public boolean isElementOutlookWeb(Element element) {
        String elementTagName = element.tagName().toLowerCase();
        if (elementTagName.equals("div")) {
            return false;
        }
        String elementClassName = element.attr("id");
        return (elementClassName.equalsIgnoreCase("divRplyFwdMsg"));
    }

    /**
     * Returns false for divs; other elements match when their own text is exactly the
     * original-message banner, compared as written.
     */
    public boolean isElementThunderbirdQuote(Element element) {
        String elementTagName = element.tagName().toLowerCase();
        if (elementTagName.equals("div")) {
            return false;
        }
        String ownText = element.ownText();
        return ownText.equals("‐‐‐‐‐‐‐ Original Message ‐‐‐‐‐‐‐");
    }

    /**
     * Matches the plain "-----Original Message-----" separator exactly, as an element's own text
     * or as a text node; surrounding whitespace prevents a match.
     */
    public boolean isNodeOriginalMessage(Node node) {
        if (node instanceof Element) {
            String text = ((Element) node).ownText();
            return text.equals("-----Original Message-----");
        }
        // The class-name check accepts TextNode itself, not subclasses.
        if (node.getClass().toString().equals("class org.jsoup.nodes.TextNode")) {
            String text = ((TextNode) node).text();
            return text.equals("-----Original Message-----");
        }
        return false;
    }

    /**
     * Runs the whole pipeline on doc and fills fullHtml and parsedHtml; doc is left in its pruned
     * state.
     */
    public void parse(Document doc) {
        this.ignoreInvert = false;
        this.didUserInvertCss = false;
        if (doc.body() != null) {
            // Sets the body's inline height to auto and drops its height attribute, so the body's
            // height follows its content.
            editInlineStyleString(doc.body(), "height", "auto");
            Element hNode = doc.body();
            hNode.removeAttr("height");
        }
        ensureImages();
        checkElements(doc);
        // A style or button element sets ignoreInvert, that marks the mail a newsletter, and any
        // newsletter also sets ignoreInvert. Example: a mail with only an unsubscribe link, or
        // only a style tag, ends with both flags true.
        boolean ignoreInvert = (this.ignoreInvert || this.styleExists || this.buttonExists);
        this.ignoreInvert = ignoreInvert;
        this.isNewsletter = (this.isNewsletter || ignoreInvert);
        if (this.isNewsletter || ignoreInvert) {
            ignoreInvert = true;
        }
        this.ignoreInvert = ignoreInvert;
        ensureStyleForDoc(doc);
        ensureSecurityForDoc(doc);
        ensureScalable(doc);
        // Taken before pruning, so it keeps quoted replies but already includes the first walk's
        // removals and the added tags.
        this.fullHtml = doc.root().outerHtml();
        // One marker element is inserted where the quoted part starts; being a single element,
        // each insert moves it rather than copying it.
        Element remainingButton = new Element("div").attr("id", "CanaryButtonMarker");
        CCHTMLHelper.iterateDocument(doc, (node, indent) -> {
            // Once the cut point is found, every node visited afterwards is removed, which drops
            // the quote and everything after it in document order.
            if (found) {
                if (pruneRemaining == true) {
                    node.remove();
                }
            } else {
                if (node instanceof Element) {
                    Element element = (Element) node;
                    // A reply container is replaced by the marker at its own position and removed
                    // at once with its contents.
                    if (isReplyQuoteContainer(element)) {
                        pruneRemaining = true;
                        found = true;
                        Element pElement = element.parent();
                        if (pElement != null) {
                            List<Element> children = pElement.children();
                            int i = children.indexOf(element);
                            pElement.insertChildren(i, remainingButton);
                            element.remove();
                        }
                    } else if (isBlockquote(element)) {
                        if (!isIndentBlockquote(element)) {
                            Element pElement = element.parent();
                            if (pElement != null) {
                                List<Element> children = pElement.children();
                                int i = children.indexOf(element);
                                pElement.insertChildren(i, remainingButton);
                                pruneRemaining = true;
                                found = true;
                            }
                        }
                    }
                    // Meta tags met before the cut point are removed, including the CSP and
                    // viewport tags added above, which is why both are added again after the walk.
                    if (element.tagName().equalsIgnoreCase("meta")) {
                        element.remove();
                    }
                } else if (node instanceof TextNode) {
                    // A plain-text original-message line puts the marker first in its parent and
                    // starts pruning; the line itself is not removed at this step.
                    if (isNodeOriginalMessage(node)) {
                        Node pNode = node.parentNode();
                        if (pNode instanceof Element) {
                            if (remainingButton != null) {
                                ((Element) pNode).prependChild(remainingButton);
                            }
                        }
                        pruneRemaining = true;
                        found = true;
                    }
                }
            }

        });
        this.didPrune = this.found;
        // Security and viewport tags are added again after the walk, and all scripts are dropped,
        // before parsedHtml is taken.
        ensureSecurityForDoc(doc);
        ensureScalable(doc);
        ensureNoScriptsForDoc(doc);
        this.parsedHtml = doc.root().outerHtml();
        validateDocType();
    }

    /**
     * Removes bgcolor and background-color attributes only when they are white, compared after
     * lowercasing, then strips a white inline background-color.
     */
    public void stripBackgroundColorFromElement(Node element) {
        String bgcolor = element.attr("bgcolor").toLowerCase();
        if (bgcolor.equals("#ffffff") || bgcolor.equals("#fff")) {
            element.removeAttr("bgcolor");
        }
        String bgcolorAltTag = element.attr("background-color").toLowerCase();
        if (bgcolorAltTag.equals("#ffffff") || bgcolorAltTag.equals("#fff")) {
            element.removeAttr("background-color");
        }
        removeWhiteBackground(element);
    }

    /**
     * Prepends "<!DOCTYPE html>" to each output whose first ten characters do not begin with
     * "<!DOCTYPE"; the check is case-sensitive.
     */
    public void validateDocType() {
        Pattern r = Pattern.compile("(<!DOCTYPE).*");
        String fullHtmlDocType = fullHtml.substring(0, 10);
        Matcher m1 = r.matcher(fullHtmlDocType);
        if (m1.matches() == false) {
            fullHtml = "<!DOCTYPE html>" + fullHtml;
        }
        String parsedHtmlDocType = parsedHtml.substring(0, 10);
        Matcher m2 = r.matcher(parsedHtmlDocType);
        if (m2.matches() == false) {
            parsedHtml = "<!DOCTYPE html>" + parsedHtml;
        }
    }
}
