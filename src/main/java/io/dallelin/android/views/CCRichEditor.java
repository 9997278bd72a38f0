/*
 * Loads a small HTML page into the WebView and drives it with JavaScript: each public method sends
 * one script that calls a helper of the page's RE object or changes the page directly. Scripts go
 * through exec, which holds them in pendingScripts until onPageFinished calls pageDidLoad. In the
 * other direction, the page calls the Bridge object on each input, key press, key release and
 * click. Bridge posts these reports to the main thread, where contents is updated and the three
 * optional listeners are called.
 */
package io.dallelin.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Rich-text editor: a WebView holding one contenteditable element (#editor). Formatting runs as
 * document commands on the current selection; the page reports each edit, key press and the
 * active formats back through a JavaScript bridge.
 */
public class CCRichEditor extends WebView {

    /**
     * The editor's actions and formats. A format's name, compared ignoring case, is the token the
     * page reports for it.
     */
    public enum Type {
        BOLD,
        ITALIC,
        UNDERLINE,
        ORDEREDLIST,
        UNORDEREDLIST,
        JUSTIFYLEFT,
        JUSTIFYCENTER,
        JUSTIFYRIGHT,
        INDENT,
        OUTDENT,
        /**
         * LINK and the entries after it never appear in a state report: the page's state list
         * covers only the eight entries above.
         */
        LINK,
        UNDO,
        REDO,
        PLUS,
        ENCRYPT,
        BACK,
        ADDFILES,
        TEMPLATE,
        SIGNATURE
    }

    public interface OnTextChangeListener {
        void onTextChange(String text);
    }

    public interface OnDecorationStateListener {
        void onStateChangeListener(String text, List<Type> types);
    }

    public interface OnKeyDownListener {
        void onKeyDown();
    }

    /**
     * RE.states asks queryCommandState about eight formats and joins the tokens of the active ones
     * with commas, e.g. "bold,italic". RE.changed sends the HTML and the states. RE.exec focuses
     * the editor first so the command acts on it, and RE.setHtml replaces the HTML without
     * reporting it back.
     */
    private static final String EDITOR_PAGE = "<html><head>"
            + "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\">"
            + "<style>body{margin:0;padding:8px;}#editor{outline:0;min-height:100%;word-wrap:break-word;}</style>"
            + "</head><body><div id=\"editor\" contenteditable=\"true\"></div><script>"
            + "var RE={};RE.editor=document.getElementById('editor');"
            + "RE.states=function(){var s=[];"
            + "[['bold','bold'],['italic','italic'],['underline','underline'],['insertOrderedList','orderedlist'],"
            + "['insertUnorderedList','unorderedlist'],['justifyLeft','justifyleft'],['justifyCenter','justifycenter'],"
            + "['justifyRight','justifyright']].forEach(function(c){if(document.queryCommandState(c[0]))s.push(c[1]);});"
            + "return s.join(',');};"
            + "RE.changed=function(){CCRichEditorBridge.onTextChange(RE.editor.innerHTML);CCRichEditorBridge.onStateChange(RE.editor.innerHTML,RE.states());};"
            + "RE.exec=function(c,v){RE.editor.focus();document.execCommand(c,false,v);RE.changed();};"
            + "RE.setHtml=function(h){RE.editor.innerHTML=h;};"
            + "RE.insertLink=function(u,t){RE.editor.focus();var a=document.createElement('a');a.href=u;a.textContent=t;"
            + "var r=window.getSelection().rangeCount?window.getSelection().getRangeAt(0):null;"
            + "if(r&&RE.editor.contains(r.commonAncestorContainer)){r.deleteContents();r.insertNode(a);}else{RE.editor.appendChild(a);}RE.changed();};"
            + "RE.editor.addEventListener('input',RE.changed);"
            + "RE.editor.addEventListener('keydown',function(){CCRichEditorBridge.onKeyDown();});"
            + "RE.editor.addEventListener('keyup',function(){CCRichEditorBridge.onStateChange(RE.editor.innerHTML,RE.states());});"
            + "RE.editor.addEventListener('click',function(){CCRichEditorBridge.onStateChange(RE.editor.innerHTML,RE.states());});"
            + "</script></body></html>";

    /**
     * Becomes true once the page has finished loading; until then exec queues scripts.
     */
    private boolean isReady = false;
    /**
     * setHtml stores the empty string for null; Bridge.onTextChange replaces it with each edit the
     * page reports.
     */
    private String contents = "";
    /**
     * Scripts waiting for the page, in the order exec received them.
     */
    private List<String> pendingScripts = new ArrayList<>();
    private OnTextChangeListener textChangeListener;
    private OnDecorationStateListener decorationStateListener;
    private OnKeyDownListener keyDownListener;

    public CCRichEditor(Context context) {
        this(context, null);
    }

    public CCRichEditor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public CCRichEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getSettings().setJavaScriptEnabled(true);
        // The page calls this object by the name CCRichEditorBridge, so the name must match the
        // one used in EDITOR_PAGE.
        addJavascriptInterface(new Bridge(), "CCRichEditorBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageDidLoad();
            }
        });
        // The asset base URL lets relative URLs in the page or in loaded HTML resolve against the
        // app's assets.
        loadDataWithBaseURL("file:///android_asset/", EDITOR_PAGE, "text/html", "UTF-8", null);
    }

    /**
     * Scripts sent before the page has loaded wait here and run in order once it has.
     */
    private void pageDidLoad() {
        // isReady is set before the queue is replayed, so any exec from now on runs at once
        // instead of joining a list that is being emptied.
        isReady = true;
        List<String> scripts = new ArrayList<>(pendingScripts);
        pendingScripts.clear();
        for (String script : scripts) {
            evaluateJavascript(script, null);
        }
    }

    /**
     * Runs a script in the editor page, or queues it until the page is ready.
     */
    protected void exec(String trigger) {
        // Views may set their background from the super constructor, before the fields exist.
        if (pendingScripts == null) {
            return;
        }
        if (isReady) {
            evaluateJavascript(trigger, null);
        } else {
            pendingScripts.add(trigger);
        }
    }

    private static String js(String value) {
        // Escaping keeps quotes and line breaks inside the single-quoted string literal the
        // scripts build. Null becomes an empty string.
        return StringEscapeUtils.escapeEcmaScript(value != null ? value : "");
    }

    public void setHtml(String contents) {
        // The stored copy is updated now, even before the page has loaded, so getHtml returns it
        // at once. RE.setHtml does not call RE.changed, so no text listener fires.
        this.contents = contents != null ? contents : "";
        exec("javascript:RE.setHtml('" + js(this.contents) + "');");
    }

    /**
     * The editor's HTML as last set or reported by the page.
     */
    public String getHtml() {
        return contents;
    }

    public void loadCSS(String css) {
        // Each call appends another style element, so earlier styles stay in effect unless later
        // rules override them.
        exec("javascript:(function(){var s=document.createElement('style');s.innerHTML='" + js(css) + "';document.head.appendChild(s);})();");
    }

    public void setBackground(String url) {
        // Sets the page's CSS background image, unlike setBackground(Drawable), which sets the
        // view's own background.
        exec("javascript:document.body.style.backgroundImage='url(" + js(url) + ")';");
    }

    @Override
    public void setBackground(Drawable background) {
        setBackgroundWithDrawable(background);
    }

    public void setBackgroundWithDrawable(Drawable background) {
        super.setBackground(background);
    }

    public void setRTL() {
        exec("javascript:RE.editor.setAttribute('dir','rtl');");
    }

    /**
     * Lets each paragraph take its direction from its own first strong character.
     */
    public void setAutoDirection() {
        exec("javascript:RE.editor.setAttribute('dir','auto');");
    }

    public void focusEditor() {
        requestFocus();
        // requestFocus focuses the WebView itself; the script then moves focus to the editor
        // element inside the page.
        exec("javascript:RE.editor.focus();");
    }

    public void undo() {
        // Like every formatting method, this runs through RE.exec, which reports the new HTML and
        // states afterward.
        exec("javascript:RE.exec('undo');");
    }

    public void redo() {
        exec("javascript:RE.exec('redo');");
    }

    public void setBold() {
        exec("javascript:RE.exec('bold');");
    }

    public void setItalic() {
        exec("javascript:RE.exec('italic');");
    }

    public void setUnderline() {
        exec("javascript:RE.exec('underline');");
    }

    public void setBullets() {
        exec("javascript:RE.exec('insertUnorderedList');");
    }

    public void setNumbers() {
        exec("javascript:RE.exec('insertOrderedList');");
    }

    public void setIndent() {
        exec("javascript:RE.exec('indent');");
    }

    public void setOutdent() {
        exec("javascript:RE.exec('outdent');");
    }

    public void setAlignLeft() {
        exec("javascript:RE.exec('justifyLeft');");
    }

    public void setAlignCenter() {
        exec("javascript:RE.exec('justifyCenter');");
    }

    public void setAlignRight() {
        exec("javascript:RE.exec('justifyRight');");
    }

    public void insertLink(String href, String title) {
        // The page replaces the current selection with the link when the selection lies inside the
        // editor, and otherwise appends the link at the end. The title is set as plain text.
        exec("javascript:RE.insertLink('" + js(href) + "','" + js(title) + "');");
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setOnDecorationChangeListener(OnDecorationStateListener listener) {
        decorationStateListener = listener;
    }

    public void setOnKeyDownListener(OnKeyDownListener listener) {
        keyDownListener = listener;
    }

    /**
     * Called by the page on its JavaScript thread; every report is handed to the main thread.
     */
    private class Bridge {

        @JavascriptInterface
        public void onTextChange(String html) {
            // contents is the only field Bridge writes, and it is written on the main thread like
            // every other access to it.
            post(() -> {
                contents = html;
                if (textChangeListener != null) {
                    textChangeListener.onTextChange(html);
                }
            });
        }

        @JavascriptInterface
        public void onStateChange(String html, String states) {
            List<Type> types = new ArrayList<>();
            // Tokens are matched to Type names ignoring case, so "bold,justifycenter" gives BOLD
            // and JUSTIFYCENTER. An empty report splits into one empty token and gives an empty
            // list.
            for (String state : states.split(",")) {
                for (Type type : Type.values()) {
                    if (type.name().equalsIgnoreCase(state)) {
                        types.add(type);
                    }
                }
            }
            // The list is built on the page's thread and only read after the post. This report
            // leaves contents as it is; only onTextChange updates it.
            post(() -> {
                if (decorationStateListener != null) {
                    decorationStateListener.onStateChangeListener(html, types);
                }
            });
        }

        @JavascriptInterface
        public void onKeyDown() {
            // Comes from keydown, so it fires before the key's effect reaches the HTML.
            post(() -> {
                if (keyDownListener != null) {
                    keyDownListener.onKeyDown();
                }
            });
        }
    }
}
