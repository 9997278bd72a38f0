/*
 * Compose editor view that changes its HTML content by running JavaScript in the page. Most edits
 * load a script file from the classpath, append a call to a function from that script with an
 * ECMAScript-escaped argument, and evaluate the result. Edits that change the message body set
 * isHTMLModified. The three background setters are overridden so that the editor background is
 * never changed.
 */
package core.webviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.google.common.io.Resources;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.fragments.SnippetFragmentV2;
import io.dallelin.android.objects.blocks.CCSnippetObjectBlock;
import io.dallelin.android.views.CCRichEditor;

import java.io.IOException;
import java.net.URL;

import objects.CCTemplate;

import org.apache.commons.io.Charsets;
import org.apache.commons.text.StringEscapeUtils;

import shared.CCLog;

public class CCComposeWebView extends CCRichEditor
{
    /**
     * Produces "insertHtmlAtCursor('<escaped html>');" followed by the function declaration. The
     * call can come before the definition because JavaScript hoists function declarations.
     * Escaping keeps quotes in the HTML from ending the string literal; for example, ' becomes \'.
     */
    private static String GetInsertHtmlAtCursorJs(String html)
    {
        StringBuilder js = new StringBuilder(StringEscapeUtils.escapeEcmaScript(html));
        js.append("');");
        js.append("function insertHtmlAtCursor(html) { var range, node; if (window.getSelection && window.getSelection().getRangeAt) { window.getSelection().deleteFromDocument(); range = window.getSelection().getRangeAt(0); node = range.createContextualFragment(html); range.insertNode(node); range.collapse(false); window.getSelection().removeAllRanges(); window.getSelection().addRange(range); } else if (document.selection && document.selection.createRange) { document.selection.createRange().pasteHTML(html); document.selection.clear(); }}");
        return "insertHtmlAtCursor('" + js;
    }

    public CCComposeWebView(Context context) {
        super(context);
        initialize();
    }

    public CCComposeWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public CCComposeWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Set by insertImage, setPrompt, the template callback and the signature fragment callback;
     * insertMailToLink and setSignature leave it unchanged.
     */
    public boolean isHTMLModified = false;

    @Override
    public void setBackgroundResource(int resid)
    {
        // irrelevant, never try and change the background color
        exec("");
    }

    @Override
    public void setBackground(Drawable background)
    {
        // irrelevant, never try and change the background color
        exec("");
    }

    @Override
    public void setBackground(String fgColor)
    {
        // irrelevant, never try and change the background color
        exec("");
    }

    /**
     * Called by all three constructors after the superclass has been set up.
     */
    public void initialize()
    {
        setVisibility(WebView.VISIBLE);
        setNestedScrollingEnabled(false);
    }

    public void insertImage(String base64)
    {
        isHTMLModified = true;
        // Guava's getResource throws an unchecked exception when the file is absent; only the
        // IOException from reading it is caught below.
        URL callPageUrl = Resources.getResource("res/raw/insert_image.js");
        try
        {
            // The script file contents come first, so insertImage is defined before the appended
            // call runs; the result is logged.
            String controller = Resources.toString(callPageUrl, Charsets.UTF_8) + "insertImage('" + StringEscapeUtils.escapeEcmaScript(base64) + "');";
            evaluateJavascript(controller, (result) -> CCLog.e("[Webview]", result));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void insertMailToLink(String link)
    {
        // insertHtmlAtCursor deletes the current selection before inserting, so whatever
        // selectMention() selects is replaced by the link.
        String js = "selectMention();";
        evaluateJavascript(js, null);

        evaluateJavascript(GetInsertHtmlAtCursorJs(link), null);
    }

    @Override
    public void loadCSS(String css)
    {
        String load_css = null;
        URL callPageUrl = Resources.getResource("res/raw/load_css.js");
        try
        {
            load_css = Resources.toString(callPageUrl, Charsets.UTF_8);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // The call below wraps the argument in double quotes, and escapeEcmaScript escapes those
        // too.
        css = StringEscapeUtils.escapeEcmaScript(css);

        String method = load_css + "load_css(\"" + css + "\");";
        // The load script and the load_css call are sent together as one javascript: string
        // through exec.
        String js = "javascript:" + method;
        exec(js);
    }

    public void openSignaturesFragment()
    {
        // Opens the snippet picker. Its callback builds the same placeholder-plus-div markup as
        // setSignature, but it also marks the HTML as modified.
        CanaryCorePanesManager.kPanes().addFragment(new SnippetFragmentV2(true, true,(content) ->
        {
            isHTMLModified = true;
            URL callPageUrl = Resources.getResource("res/raw/replace_signature.js");
            String placeholder = "<span class=\"CanaryPlaceholder\" contenteditable=\"false\">No Signature</span>";
            // A null snippet gives an empty div, so the placeholder still goes in and the old
            // signature is still replaced.
            String data = "<div>" + (content == null ? "" : content) + "<div><br/></div></div>";
            String signature = placeholder + data;
            try
            {
                String controller = Resources.toString(callPageUrl, Charsets.UTF_8) + "replaceSig('" + StringEscapeUtils.escapeEcmaScript(signature) + "');";
                evaluateJavascript(controller,  (result) -> CCLog.e("[Webview]", result));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }));
    }

    public void setPrompt(String prompt)
    {
        isHTMLModified = true;
        String placeholder = "<span class=\"CanaryPlaceholder\" contenteditable=\"false\">Message...</span>";
        // Newlines in the prompt become <br>. A null prompt gives a single line break after the
        // placeholder, and an empty trailing div follows in both cases.
        StringBuilder content = new StringBuilder(placeholder + (prompt != null ? prompt.replace("\n","<br>") : "<br/>") + "<div><br/></div>");
        URL callPageUrl = Resources.getResource("res/raw/replace.js");
        try
        {
            String controller = Resources.toString(callPageUrl, Charsets.UTF_8) + "replaceTemplate('" + StringEscapeUtils.escapeEcmaScript(content.toString()) + "');";
            evaluateJavascript(controller, null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void setSignature(String content)
    {
        // Builds the same signature markup as the fragment callback in openSignaturesFragment,
        // without setting isHTMLModified.
        URL callPageUrl = Resources.getResource("res/raw/replace_signature.js");
        String placeholder = "<span class=\"CanaryPlaceholder\" contenteditable=\"false\">No Signature</span>";
        String data = "<div>" + (content == null ? "" : content) + "<div><br/></div></div>";
        content = placeholder + data;
        String controller;
        try
        {
            controller = Resources.toString(callPageUrl, Charsets.UTF_8) + "replaceSig('" + StringEscapeUtils.escapeEcmaScript(content) + "');";
            evaluateJavascript(controller,  (result) -> CCLog.e("[Webview]", result));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void setTemplate(CCSnippetObjectBlock block)
    {
        // With no WebView provider installed, an error alert is shown and no picker is opened.
        if(WebView.getCurrentWebViewPackage() == null) {
            CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
            return;
        }
        CanaryCorePanesManager.kPanes().addFragment(new SnippetFragmentV2(true, false,(obj) ->
        {
            isHTMLModified = true;
            String placeholder = "<span class=\"CanaryPlaceholder\" contenteditable=\"false\">Message...</span>";
            // The chosen snippet object is cast to CCTemplate, and its quoted() text follows the
            // placeholder.
            StringBuilder content = new StringBuilder(placeholder + ((CCTemplate) obj).quoted() + "<div><br/></div>");
            URL callPageUrl = Resources.getResource("res/raw/replace.js");
            try
            {
                String controller = Resources.toString(callPageUrl, Charsets.UTF_8) + "replaceTemplate('" + StringEscapeUtils.escapeEcmaScript(content.toString()) + "');";
                evaluateJavascript(controller, null);
                // The caller's block runs only after the replace script was read and queued; if
                // reading fails, the block is not called.
                block.call(obj);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }));
    }
}
