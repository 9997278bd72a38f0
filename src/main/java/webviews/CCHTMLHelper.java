/*
 * Builds jsoup style elements and jQuery snippets from CSS resources found through
 * CCResourceManager, and parses or walks HTML documents. Each style builder reads one resource as
 * UTF-8 into a new style element and returns null if the read fails. In a live page, inversion is
 * switched on by jsForEnableInversion and off by jsForDisableInversion, both keyed on the
 * canary-invert id.
 */
package webviews;

import com.google.common.io.Resources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

import shared.CCResourceManager;

public class CCHTMLHelper {

    /**
     * Uses the same id as composeNode and returns null if compose-dark.css cannot be read.
     */
    public static Node composeDarkNode() {
        Element styleElement;
        try {
            // create node object with some css
            styleElement = new Element("style").attr("id", "canary-compose-style");
            String css = Resources.toString(CCResourceManager.kResources().getUrlForResource("compose-dark.css"), StandardCharsets.UTF_8);
            styleElement.html(css);
            return styleElement;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Element composeNode() {
        Element styleElement;
        try {
            styleElement = new Element("style").attr("id", "canary-compose-style");
            String css = Resources.toString(CCResourceManager.kResources().getUrlForResource("compose.css"), StandardCharsets.UTF_8);
            styleElement.html(css);
            return styleElement;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses with an empty base URI. If no html element results, the markup is re-serialized into
     * the body of a fresh shell, and a missing head or body is then appended under html. Any
     * exception yields null rather than a partial document.
     */
    public static Document documentForHTML(String html) {
        Document document = null;
        try {
            document = Jsoup.parse(html, "");
            if (document.selectFirst("html") == null) {
                Document shell = Document.createShell("");
                shell.body().append(document.outerHtml());
                document = shell;
            }
            if (document.head() == null) {
                document.selectFirst("html").appendElement("head");
            }
            if (document.body() == null) {
                document.selectFirst("html").appendElement("body");
            }
        } catch (Exception e) {
            return null;
        }
        return document;
    }

    /**
     * Removes the first direct child element of #CanaryBody whose whole class attribute equals
     * CanaryPlaceholder, which changes the passed document, then returns the element's
     * whitespace-normalized text. A null document gives an empty string.
     */
    public static String getCanaryBodyFromHTML(Document htmlDoc) {
        String body = "";
        if (htmlDoc == null) {
            return body;
        }

        try {
            Element canaryBodyTag = htmlDoc.selectFirst("#CanaryBody");
            List<Node> childs = canaryBodyTag.childNodes();
            // drop the first placeholder element before reading the text
            for (Node child : childs) {
                if (!(child instanceof Element)) {
                    continue;
                }
                Element usableChild = (Element) child;
                if (usableChild.attr("class").equals("CanaryPlaceholder")) {
                    usableChild.remove();
                    // Ends the loop right after the removal, so only one placeholder goes and the
                    // changed child list is not iterated further.
                    break;
                }
            }
            body = canaryBodyTag.text();
        } catch (Exception e) {
            // missing #CanaryBody yields an empty body
        }
        return body;
    }

    public static Element inversionNode() {
        Element styleElement;
        try {
            styleElement = new Element("style").attr("id", "canary-invert");
            String css = Resources.toString(CCResourceManager.kResources().getUrlForResource("invert.css"), StandardCharsets.UTF_8);
            styleElement.html(css);
            return styleElement;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Calls the block for every element matched by the universal selector, in document order,
     * passing 0 as the depth each time. A null document does nothing.
     */
    public static void iterateDocument(Document doc, CCHTMLTraverseBlock cb) {
        if (doc == null) {
            return;
        }
        Elements all_nodes = doc.select("*");
        for (Node node : all_nodes) {
            cb.call(node, 0);
        }
    }

    /**
     * Puts invert.css inside a single-quoted JavaScript string, where a line break would end the
     * literal, so line breaks become spaces. CRLF is replaced first, so "a{" CRLF "}" becomes "a{
     * }" with one space rather than two.
     */
    public static String javascriptForInversion(){
        String js;
        try {
            String css = Resources.toString(CCResourceManager.kResources().getUrlForResource("invert.css"), StandardCharsets.UTF_8);
            js = "$('head').append('<style id=\"canary-invert\">" + css + "</style>');";
            String js2 = js.replace("\r\n", "\n").replace("\n", " ");
            return js2;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String jsForDisableInversion() {
        return "$('#canary-invert').remove();";
    }

    /**
     * Removes any existing canary-invert tag first, so repeated enabling replaces the style
     * instead of stacking copies.
     */
    public static String jsForEnableInversion() {
        return jsForDisableInversion() + javascriptForInversion();
    }

    /**
     * Appends .css, so "compose" loads compose.css. The element gets no id, and only an
     * IOException is turned into null.
     */
    public static Element styleNodeForCss(String filename) {
        Element styleTag;
        try {
            styleTag = new Element("style");
            String css = Resources.toString(CCResourceManager.kResources().getUrlForResource(filename + ".css"), StandardCharsets.UTF_8);
            styleTag.html(css);
            return styleTag;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }
}
