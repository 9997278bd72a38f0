/*
 * Builds the full editable HTML document for composing a message: the new body, signature and drop
 * area, plus a quoted earlier message when one is given. The constructor loads the compose CSS,
 * adds the dark mode inversion node when needed and builds the opening and closing fragments, then
 * calls parseHtml, which writes the finished page into quotedHtml. When there is html to quote,
 * parseHtml cleans it with jsoup: it drops head and style nodes, blanks tracking or 1x1 image
 * sources, and swaps a matching container's contents for its decrypted part. parseHtml also
 * rewrites html and signature in place.
 */
package objects;

import com.google.common.io.CharSource;
import com.google.common.io.CharStreams;
import com.google.common.io.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import managers.CanaryCoreCopilotManager;
import managers.CanaryCoreThemeManager;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CCBlockingStruct;
import managers.server.CanaryCoreTrackingManager;

import objects.blocks.CCNodeVisitor;

import org.apache.commons.codec.Charsets;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

import shared.CCResourceManager;

import webviews.CCHTMLHelper;

public class CCHTML {
    
    /**
     * Incoming message HTML to quote; parseHtml strips the marker ids from it, and null selects
     * the layout without a quote.
     */
    public String html;
    /**
     * Finished document for the editor; it equals html until parseHtml finishes.
     */
    public String quotedHtml;
    public String quotedHeader;
    public String body;
    public String signature;
    public String text;
    public String objectId;
    public String footer;
    
    /**
     * Opening of the document up to and including the editable body tag; parseHtml puts it in
     * front of the generated content.
     */
    public String preBody;
    public String postBody;
    
    public String bodyStartTag;
    public String bodyEndTag;
    public boolean hideQuotes;
    /**
     * True when the dark mode inversion node was added to the head.
     */
    public boolean didInvert;
    
    public CCHTML (String html, String text, String signature, String quotedHeader, String footer, String objectId, boolean hideQuotes) {
        this.html = html;
        this.quotedHtml = html;
        this.quotedHeader = quotedHeader;
        this.footer = footer;
        this.signature = signature;
        this.text = text;
        this.objectId = objectId;
        
        String styleReadyCss = "<style>";
        CharSource source = Resources.asCharSource(CCResourceManager.kResources().getUrlForResource("compose.css"), Charsets.UTF_8);
        // If the stylesheet can't be read, the head still gets an empty style element.
        try (BufferedReader reader = source.openBufferedStream()) {
            styleReadyCss = styleReadyCss + CharStreams.toString(reader);
        } catch (IOException e) {
            e.printStackTrace();
        }
        styleReadyCss = styleReadyCss + "</style>";
        if (CanaryCoreThemeManager.kTheme().isDarkMode()) {
            Element invertNode = CCHTMLHelper.inversionNode();
            styleReadyCss = styleReadyCss + invertNode.outerHtml();
            this.didInvert = true;
        }
        String fontStyle = CanaryCoreUtilitiesManager.kUtils().defaultFontStyle();
        
        // The body is contenteditable and gets dir="rtl" only when the utilities manager reports
        // right-to-left layout.
        this.preBody = "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title></title><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"></meta>" + styleReadyCss + "</head>" +
                "<body " + (CanaryCoreUtilitiesManager.kUtils().isRightToLeft() ? " dir=\"rtl\"" : "") + " contenteditable=\"true\" " + fontStyle +  ">";
        
        this.postBody = "</body></html>";
        
        this.hideQuotes = hideQuotes;
        
        // Must run last, since it reads preBody, postBody and hideQuotes set above.
        this.parseHtml();
    }
    
    public void parseHtml() {
        // An empty signature becomes a single blank line so the signature area still has an
        // editable line.
        this.signature = this.signature.length() > 0 ? this.signature : "<div><br/></div>";
        if (this.html != null) {
            
            // Marker ids are removed from the quoted HTML so it carries no second copy of the ids
            // the wrapper below adds.
            this.html = this.html.replaceAll("CanaryBody", "");
            this.html = this.html.replaceAll("CanarySig", "");
            this.html = this.html.replaceAll("CanaryBlockquote", "");
            
            Document decodedDocument = Jsoup.parse(this.html);
            // Dropping the head keeps the quoted message's title, meta and linked styles out of
            // the composed body.
            decodedDocument.head().remove();
            ArrayList<Element> styleNodes = new ArrayList<>();
            // Style nodes are only collected here and removed after the traversal, so the tree
            // isn't changed while it is being walked.
            decodedDocument.root().traverse(new CCNodeVisitor((node, depth) -> {
                if (node instanceof Element) {
                    Element element = (Element) node;
                    if (element.tagName().equals("style")) {
                        styleNodes.add(element);
                    } else if (element.tagName().contains("img")) {
                        // Block remote images that are tracked or 1x1 pixels
                        String src = element.attr("src");
                        String actualWidth = element.attr("width");
                        String actualHeight = element.attr("height");
                        
                        if (src != null) {
                            CCBlockingStruct blockingStruct;
                            try {
                                // A src that is empty or relative throws MalformedURLException,
                                // leaving blockingStruct null so only the checks below apply.
                                blockingStruct = CanaryCoreTrackingManager.kTrack().shouldBlockUrl(new URL(src));
                            } catch (MalformedURLException e) {
                                blockingStruct = null;
                                e.printStackTrace();
                            }
                            
                            if (blockingStruct != null) {
                                element.attr("src", "");
                            } else {
                                // Both attributes must be exactly "1": width="1" with height="2"
                                // keeps its source.
                                if (actualWidth.equals("1") && actualHeight.equals("1")) {
                                    element.attr("src", "");
                                } else if (src.startsWith("http://pixels.mail.example:8100/track/")) {
                                    element.attr("src", "");
                                } else if (src.startsWith("https://read-receipts.mail.example:8100/track/")) {
                                    element.attr("src", "");
                                } else if (src.startsWith("https://receipts.mail.example/track/")) {
                                    element.attr("src", "");
                                }
                            }
                        }
                    } else if (element.tagName().equals("div")) {
                        // Only the div whose name attribute matches objectId is rewritten.
                        if (CCNullSafety.nullSafeEquals(element.attributes().get("name"), this.objectId)) {
                            // Replace the container's content with its decrypted part, if any
                            String html = element.html();
                            Document document = CCHTMLHelper.documentForHTML(html);
                            // The holder lets the lambda record a result; once set, later matches
                            // are ignored, so the first decrypted-container in document order
                            // wins.
                            AtomicReference<String> content = new AtomicReference<>(null);
                            CCHTMLHelper.iterateDocument(document, (node2, depth2) -> {
                                if (node2 instanceof Element) {
                                    if (content.get() == null) {
                                        Element element2 = (Element) node2;
                                        if (CCNullSafety.nullSafeEquals(element2.attributes().get("name"), "decrypted-container")) {
                                            content.set(element2.html());
                                        }
                                    }
                                }
                            });
                            // With no decrypted-container inside, the div keeps its original
                            // contents.
                            if (content.get() != null) {
                                element.html(content.get());
                            }
                        }
                    }
                }
            }, (node, depth) -> {
            
            }));
            
            for (Element node : styleNodes) {
                node.remove();
            }
            String bodyHTML = decodedDocument.body().html();
            // Wraps the quoted body in a div that copies the old body tag's attributes, so body
            // level attributes survive inside the blockquote.
            Element element = new Element(Tag.valueOf("div"), "", decodedDocument.body().attributes());
            element.append(bodyHTML);
            String htmlBody = element.outerHtml();
            if (htmlBody.length() <= 0) {
                htmlBody = this.html;
            }
            String body = this.text;
            String sig = this.signature;
            
            String color = "";
            // The placeholder gets an inline gray style only on Windows; other platforms rely on
            // the stylesheet.
            if (CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS) {
                color = "style=\"display:inline; color:gray\"";
            }
            
            // Layout order is body text, prompt placeholder, signature, drop area, then the quoted
            // header and message inside a blockquote that hideQuotes hides with display:none.
            String fullBody = "<div id=\"CanaryBody\">" +
                    "<div>" + body + "</div>" +
                    "<span class=\"CanaryPlaceholder\" contenteditable=\"false\"" + color + ">" + CanaryCoreCopilotManager.kCopilot().copilotPrompt() + "...</span>" +
                    "<div><br/></div>" +
                    "</div>" +
                    "<div id=\"CanarySig\">" +
                    "<span class=\"CanaryPlaceholder\" contenteditable=\"false\">No Signature</span>" +
                    "<div>" + (sig == null ? "" : sig) + "<div><br/></div></div>" +
                    "</div>" +

                    "<div id=\"CanaryDropbox\">" +
                    "</div>" +

                    "<blockquote id=\"CanaryBlockquote\" "+ (this.hideQuotes ? " style=\"display:none\"" : "") +">" +
                    "<div>" + this.quotedHeader + htmlBody + "</div>" +

                    "</blockquote>";
            // The footer goes only into this quoting layout, after the blockquote.
            this.quotedHtml = this.preBody + fullBody + (this.footer != null ? this.footer : "") + this.postBody;
        } else {
            // Without html, the document has only the body, signature and drop area, with no
            // blockquote or footer.
            String body = this.text.length() > 0 ? this.text : "";
            
            String color = "";
            if (CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS) {
                color = "style=\"display:inline; color:gray\"";
            }
            
            String fullBody = "<div id=\"CanaryBody\">" + "<div>" + body +
                    "<br/>" + "</div>" +
                    "<span class=\"CanaryPlaceholder\" contenteditable=\"false\"" + color + ">" + CanaryCoreCopilotManager.kCopilot().copilotPrompt() + "...</span>" +
                    "<div><br/></div>" +
                    "</div>" +
                    
                    "<div id =\"CanarySig\">" +
                    "<span class=\"CanaryPlaceholder\" contenteditable=\"false\">No Signature</span>" +
                    "<div>" + (this.signature != null ? this.signature : "") + "<div><br/></div >" +
                    "</div>" +
                    "</div>" +
                    
                    "<div id =\"CanaryDropbox\">" +
                    "</div> ";
            
            this.quotedHtml = this.preBody + fullBody + this.postBody;
        }
    }
    
    /**
     * Maps a legacy font size from 1 to 7 to pixels; for example 5 gives 18px, and any other
     * value, such as 0 or 8, gives the 13px default.
     */
    public String standardFontSizeFromTag(int fontTagValue) {
        switch (fontTagValue) {
            case 1:
                return "10px";
            case 2:
                return "12px";
            case 3:
                return "13px";
            case 4:
                return "14px";
            case 5:
                return "18px";
            case 6:
                return "24px";
            case 7:
                return "36px";
        }
        return "13px";
    }
}
