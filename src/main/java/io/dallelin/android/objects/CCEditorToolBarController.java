/*
 * Builds a row of editor buttons for a CCRichEditor and keeps their highlight in step with the
 * editor's formatting. refresh() first calls initOptions to pick the ordered list of
 * CCRichEditor.Type values, then poppulateOptions to create one ImageButton per type in toolbar.
 * Encryption controls go into toolbarEncryption instead. On each text change the editor triggers
 * checkStates, which runs the bundled state script and passes the parsed types to
 * updateButtonState. Decoration-state callbacks go to updateButtonState directly. Signature,
 * template and encryption taps are forwarded to the ListenerBlock callbacks that callers register.
 */
package io.dallelin.android.objects;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.io.Resources;

import core.managers.CanaryCorePanesManager;
import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewLinkDialogBinding;
import io.dallelin.android.fragments.ComposeFragment;
import io.dallelin.android.views.CCRichEditor;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import objects.CCNullSafety;

import org.apache.commons.io.Charsets;
import org.json.JSONArray;
import org.json.JSONException;

import shared.CCLocalizationManager;

public class CCEditorToolBarController {
    LinearLayout toolbar;
    LinearLayout toolbarEncryption;
    /**
     * When encryption is on, false shows the collapsed PLUS/ENCRYPT row and true shows the full
     * row with a BACK button; PLUS and BACK flip it and rebuild.
     */
    private boolean showMoreOptions = false;
    /**
     * Set true only by the four-argument constructor; it gates every use of toolbarEncryption and
     * composeFragment.
     */
    private boolean isCompose = false;

    /**
     * Option types in display order. updateButtonState uses an option's index here as the child
     * index in toolbar.
     */
    ArrayList options;
    ImageButton encryptionSettingButton;
    SwitchCompat secureSendToggleSwitch;
    TextView encryptionSettingButtonText;
    CCRichEditor editor;
    /**
     * Text of res/raw/state_change.js, prepended to each getStates() call; it stays empty if
     * reading the resource throws.
     */
    String jsCSSImport;
    CCRichEditor.Type[] allTypes;
    Context context;
    /**
     * Each of these three callbacks holds a single block, so registering again replaces the
     * previous one; a null block makes the tap do nothing.
     */
    ListenerBlock encryptionSettingClickListener;
    ListenerBlock signatureClickListener;
    ListenerBlock templatesClickListener;
    ComposeFragment composeFragment;

    public interface ListenerBlock { void call(); }

    public void addEncryptionSettingClickListener(ListenerBlock block)
    {
        encryptionSettingClickListener = block;
    }

    public void addSignatureClickListener(ListenerBlock block)
    {
        signatureClickListener = block;
    }

    public void addTemplateClickListener(ListenerBlock block)
    {
        templatesClickListener = block;
    }

    private interface ActivateCallback
    {
        void call();
    }
    /**
     * Runs the block only while the view is not in the activated (highlighted) state.
     */
    private void activateIfNeeded(View layout, ActivateCallback block)
    {
        if(!layout.isActivated())
        {
            block.call();
        }
    }

    /**
     * Does nothing until poppulateOptions has created the encryption label, which happens only
     * when the ENCRYPT option is shown.
     */
    public void setEncryptionButtonVisibility(boolean valid)
    {
        if(encryptionSettingButtonText != null)
        {
            if(valid)
            {
                encryptionSettingButtonText.setVisibility(View.VISIBLE);
            }
            else
            {
                encryptionSettingButtonText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores only the toolbar, so editor, context and options stay null. setEditor must run before
     * refresh or any editor-driven method.
     */
    public CCEditorToolBarController(LinearLayout toolbar)
    {
        isCompose = false;
        this.toolbar = toolbar;
    }

    /**
     * Compose-mode setup: it wires both editor listeners and resolves the theme's selectable
     * background into value. That must happen before refresh, because poppulateOptions reads
     * value.resourceId for every button.
     */
    public CCEditorToolBarController(CCRichEditor editor, LinearLayout toolbar, LinearLayout toolbarEncryption, ComposeFragment fragment)
    {
        this.isCompose = true;
        this.editor = editor;
        this.context = editor.getContext();
        this.toolbar = toolbar;
        this.toolbarEncryption = toolbarEncryption;
        this.options = new ArrayList<CCRichEditor.Type>();
        this.composeFragment = fragment;
        URL url = Resources.getResource("res/raw/state_change.js");
        jsCSSImport = "";
        try {
            jsCSSImport = Resources.toString(url, Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        allTypes = CCRichEditor.Type.values();
        this.editor.setOnTextChangeListener(new CCRichEditor.OnTextChangeListener() {

            @Override
            public void onTextChange(String text) {
                checkStates();
            }
        });
        this.editor.setOnDecorationChangeListener(new CCRichEditor.OnDecorationStateListener() {

            @Override
            public void onStateChangeListener(String text, List<CCRichEditor.Type> types) {
                updateButtonState(types);
            }
        });
        value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);

        this.refresh();
    }

    /**
     * For example, encryptionMode 1 with showMoreOptions false gives [PLUS, ENCRYPT]. After PLUS
     * is tapped it gives 17 entries: BACK, ADDFILES, TEMPLATE and SIGNATURE, then the 13
     * formatting types. Outside compose mode only the 13 formatting types appear.
     */
    private void initOptions()
    {
        options.clear();
        if(!showMoreOptions && isCompose && composeFragment.encryptionMode != 0)
        {
            toolbarEncryption.setVisibility(View.VISIBLE);
            options.add(CCRichEditor.Type.PLUS);
            options.add(CCRichEditor.Type.ENCRYPT);
        }
        else {
            if (isCompose) {
                toolbarEncryption.setVisibility(View.GONE);
                // BACK appears only when encryption is on, because otherwise there is no collapsed
                // row to return to.
                if(composeFragment.encryptionMode != 0) options.add(CCRichEditor.Type.BACK);
                options.add(CCRichEditor.Type.ADDFILES);
                options.add(CCRichEditor.Type.TEMPLATE);
                options.add(CCRichEditor.Type.SIGNATURE);
            }
            options.add(CCRichEditor.Type.UNDO);
            options.add(CCRichEditor.Type.REDO);
            options.add(CCRichEditor.Type.BOLD);
            options.add(CCRichEditor.Type.ITALIC);
            options.add(CCRichEditor.Type.UNDERLINE);
            options.add(CCRichEditor.Type.UNORDEREDLIST);
            options.add(CCRichEditor.Type.ORDEREDLIST);
            options.add(CCRichEditor.Type.LINK);
            options.add(CCRichEditor.Type.OUTDENT);
            options.add(CCRichEditor.Type.INDENT);
            options.add(CCRichEditor.Type.JUSTIFYLEFT);
            options.add(CCRichEditor.Type.JUSTIFYCENTER);
            options.add(CCRichEditor.Type.JUSTIFYRIGHT);
        }
    }

    private TypedValue value;
    /**
     * Rebuilds both containers from scratch, so any earlier highlight state is lost. Every option
     * adds exactly one button to toolbar except ENCRYPT, which is last in its list. That keeps
     * option indexes equal to toolbar child indexes.
     */
    private void poppulateOptions()
    {
        toolbar.removeAllViews();
        if(isCompose)
            toolbarEncryption.removeAllViews();
        options.forEach(option -> {
            ImageButton btn = new ImageButton(context);
            btn.setMinimumWidth(52);
            btn.setMinimumHeight(52);
            // The tag is the enum constant's string form.
            btn.setTag(option + "");
            btn.setActivated(false);
            //sets the behaviour of the background
            btn.setBackgroundResource(value.resourceId);
            //set padding
            btn.setPadding(24,24,24,24);
            // Builds the encryption controls in toolbarEncryption through addView. Mode 1 gets a
            // label and a lock button, mode 2 gets a label and a secure-send switch. Any other
            // mode gets only an empty label.
            if(option.equals(CCRichEditor.Type.ENCRYPT))
            {
                TextView textView = new TextView(context);
                toolbarEncryption.setVerticalGravity(Gravity.CENTER_VERTICAL);
                textView.setOnClickListener(view -> {
                    if(encryptionSettingClickListener != null) { encryptionSettingClickListener.call(); }
                });
                textView.setTypeface(null, Typeface.BOLD);
                addView(textView);
                if(composeFragment.encryptionMode == 1)
                {
                    textView.setText(CCLocalizationManager.STR(R.string.PGP));
                    encryptionSettingButtonText =  textView;
                    ImageButton encrypt = new ImageButton(context);
                    encrypt.setTag(option + "");
                    encrypt.setActivated(false);
                    //sets the behaviour of the background
                    encrypt.setBackgroundResource(value.resourceId);
                    encrypt.setOnClickListener(view -> {
                        if(encryptionSettingClickListener != null) { encryptionSettingClickListener.call(); }
                    });
                    addView(encrypt);
                    encryptionSettingButton = encrypt;
                    // Called after encryptionSettingButton is assigned so the new button gets its
                    // lock icon straight away.
                    updateEncryptButton();
                }
                else if(composeFragment.encryptionMode == 2)
                {
                    textView.setText(CCLocalizationManager.STR(R.string.Securesend));
                    SwitchCompat secureSendToggle = new SwitchCompat(context);
                    // The initial checked state is set before the listener is attached, so
                    // mirroring isCanaryCryptActive() does not fire a change back into the
                    // fragment.
                    if(composeFragment.isCanaryCryptActive())
                    {
                        secureSendToggle.setChecked(true);
                    }
                    else
                    {
                        secureSendToggle.setChecked(false);
                    }
                    secureSendToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked)
                            {
                                composeFragment.isCanaryCryptActive = true;
                            }
                            else
                            {
                                composeFragment.isCanaryCryptActive = false;
                            }
                            // After each user toggle the fragment is asked to update its toolbar
                            // items.
                            composeFragment.updateToolbarItems();
                        }
                    });
                    secureSendToggleSwitch = secureSendToggle;
                    addView(secureSendToggle);
                }
                encryptionSettingButtonText =  textView;
                // Clearing btn keeps the generic button out of toolbar, since ENCRYPT is shown
                // only through toolbarEncryption.
                btn = null;
            }
            else if(option.equals(CCRichEditor.Type.PLUS))
            {
                Drawable img = CCUtilityManagerAndroid.copyOfImage(context.getDrawable(R.drawable.round_add_24));
                img.setTint(context.getColor(R.color.grayIconColor));
                btn.setImageDrawable(img);
                // PLUS and BACK only flip showMoreOptions and rebuild the whole row through
                // refresh.
                btn.setOnClickListener(view -> {
                    showMoreOptions = true;
                    refresh();
                });
            }
            else if(option.equals(CCRichEditor.Type.BACK))
            {
                Drawable img = CCUtilityManagerAndroid.copyOfImage(context.getDrawable(R.drawable.ic_arrow_back_white_24dp));
                img.setTint(context.getColor(R.color.grayIconColor));
                btn.setImageDrawable(img);
                btn.setOnClickListener(view -> {
                    showMoreOptions = false;
                    refresh();
                });
            }
            else if(option.equals(CCRichEditor.Type.SIGNATURE))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_pencil_and_outline));
                btn.setOnClickListener(view -> {
                    if(signatureClickListener != null) { signatureClickListener.call(); }
                });
            }
            else if(option.equals(CCRichEditor.Type.TEMPLATE))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_description_black_24dp));
                btn.setOnClickListener(view -> {
                    if(templatesClickListener != null) { templatesClickListener.call(); }
                });
            }
            else if(option.equals(CCRichEditor.Type.UNDO))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_undo_24));
                // Undo and redo do not touch the highlight state; the next checkStates pass
                // reflects the result.
                btn.setOnClickListener(view -> editor.undo());
            }
            else if(option.equals(CCRichEditor.Type.REDO))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_redo_24));
                btn.setOnClickListener(view -> editor.redo());
            }
            else if(option.equals(CCRichEditor.Type.BOLD))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_format_bold_24));
                // Each formatting button runs its editor command, then flips its own highlight at
                // once. A later updateButtonState replaces that guess with the state read back
                // from the editor.
                btn.setOnClickListener(view -> {
                    editor.setBold();
                    toggleButtonState(view);
                });
            }
            else if(option.equals(CCRichEditor.Type.ITALIC))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_format_italic_24));
                btn.setOnClickListener(view -> {
                    editor.setItalic();
                    toggleButtonState(view);
                });
            }
            else if(option.equals(CCRichEditor.Type.UNDERLINE))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_format_underlined_24));
                btn.setOnClickListener(view -> {
                    editor.setUnderline();
                    toggleButtonState(view);
                });
            }
            else if(option.equals(CCRichEditor.Type.UNORDEREDLIST))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_format_list_bulleted_24));
                btn.setOnClickListener(view -> {
                    editor.setBullets();
                    toggleButtonState(view);
                });
            }
            else if(option.equals(CCRichEditor.Type.ORDEREDLIST))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_format_list_numbered_24));
                btn.setOnClickListener(view -> {
                    editor.setNumbers();
                    toggleButtonState(view);
                });
            }
            else if(option.equals(CCRichEditor.Type.LINK))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_insert_link_24));
                btn.setOnClickListener(view -> {
                    showDialogBox();
                });
            }
            else if(option.equals(CCRichEditor.Type.OUTDENT))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_format_indent_decrease_24));
                btn.setOnClickListener(view -> {
                    editor.setOutdent();
                    toggleButtonState(view);
                });
            }
            else if(option.equals(CCRichEditor.Type.INDENT))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_format_indent_increase_24));
                btn.setOnClickListener(view -> {
                    editor.setIndent();
                    toggleButtonState(view);
                });
            }
            else if(option.equals(CCRichEditor.Type.JUSTIFYLEFT))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_format_align_left_24));
                btn.setOnClickListener(view -> {
                    editor.setAlignLeft();
                    toggleButtonState(view);
                });
            }
            else if(option.equals(CCRichEditor.Type.JUSTIFYCENTER))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_format_align_center_24));
                btn.setOnClickListener(view -> {
                    editor.setAlignCenter();
                    toggleButtonState(view);
                });
            }
            else if(option.equals(CCRichEditor.Type.JUSTIFYRIGHT))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_format_align_right_24));
                btn.setOnClickListener(view -> {
                    editor.setAlignRight();
                    toggleButtonState(view);
                });
            }
            else if(option.equals(CCRichEditor.Type.ADDFILES))
            {
                btn.setImageDrawable(context.getDrawable(R.drawable.ic_attach_file_white_24dp));
                btn.setOnClickListener(view -> {
                    // The null check means the tap does nothing when no fragment was supplied.
                    if (composeFragment != null)
                        composeFragment.setupBottomSheetForAddFiles();
                });
            }

            if(btn != null)
            {
                //add to layout
                toolbar.addView(btn);
            }
        });
    }

    /**
     * The activated flag drives the look: active shows sectionColor, inactive restores the theme's
     * selectable background. Every call flips it.
     */
    private void toggleButtonState(View layout)
    {
        if(layout.isActivated())
        {
            layout.setActivated(false);
            layout.setBackgroundResource(value.resourceId);
        }
        else
        {
            layout.setActivated(true);
            layout.setBackgroundColor(context.getResources().getColor(R.color.sectionColor));
        }
    }

    /**
     * Current state of the selection
     * @param types
     */
    private void updateButtonState(List<CCRichEditor.Type> types)
    {
        // Clearing first deactivates every button, so each toggle after that switches a match on.
        // If a type appears twice in the list, its button is toggled back off. For example, [BOLD,
        // ITALIC] outside compose mode highlights toolbar children 2 and 3.
        clearAllActiveStates();
        types.forEach(state -> {
            int idx = options.indexOf(state);
            if(idx >= 0)
            {
                toggleButtonState(toolbar.getChildAt(idx));
            }
        });
    }

    /**
     * Shows a green closed lock only when PGP is active and cc, bcc and to together hold at least
     * one entry; otherwise it shows the open lock. Drawables come from the current activity. If no
     * lock button exists yet, the computed image is discarded.
     */
    public void updateEncryptButton()
    {
        int total = CCNullSafety.nullSafeSize(composeFragment.ccArray)+CCNullSafety.nullSafeSize(composeFragment.bccArray)+CCNullSafety.nullSafeSize(composeFragment.toArray);
        Drawable img;
        if(composeFragment.isPGPEncryptionActive() && total >0)
        {
            img = CCUtilityManagerAndroid.copyOfImage(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_lock_24));
            img.setTint(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.systemGreenColor));
        }
        else
        {
            img = CCUtilityManagerAndroid.copyOfImage(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_lock_open_24));
        }
        if(encryptionSettingButton != null)
        {
            encryptionSettingButton.setImageDrawable(img);
        }
    }

    /**
     * Check the current state of the text editor element
     */
    public void checkStates()
    {
        editor.evaluateJavascript("javascript:" + jsCSSImport + "getStates();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String types) {
                // evaluateJavascript hands back the result as JSON text. After decoding, the first
                // and last characters (the string's quotes) are cut and the rest split on commas.
                // For example, "\"bold,italic\"" becomes [BOLD, ITALIC]. Each piece is matched to
                // enum names ignoring case, and unmatched pieces are dropped.
                types = Uri.decode(types);
                types = types.substring(1, types.length() - 1);
                String[] states = types.split(",");
                List<CCRichEditor.Type> currentStates = new ArrayList<>();
                for(String type : states)
                {
                    for(CCRichEditor.Type aType : allTypes)
                    {
                        if (aType.toString().equalsIgnoreCase(type))
                        {
                            currentStates.add(aType);
                        }
                    }
                }
                updateButtonState(currentStates);
            }
        });
    }

    /**
     * Only activated children are toggled, so every child ends inactive with the default
     * background.
     */
    public void clearAllActiveStates()
    {
        int total = toolbar.getChildCount();
        for(int i =0; i< total; i++)
        {
            View child = toolbar.getChildAt(i);
            if(child.isActivated())
            {
                toggleButtonState(child);
            }
        }
    }

    /**
     * Gives added views the same minimum size and padding as toolbar buttons. Outside compose mode
     * the view is not attached anywhere.
     */
    public void addView(View view)
    {
        view.setMinimumWidth(52);
        view.setMinimumHeight(52);
        view.setPadding(24,24,24,24);
        if(isCompose)
        {
            toolbarEncryption.addView(view);
        }
    }

    public void refresh()
    {
        // initOptions must run first because poppulateOptions builds buttons from the list it
        // fills.
        initOptions();
        poppulateOptions();
    }

    /**
     * Repeats the constructor's editor setup for a new editor and then rebuilds. It does not
     * change isCompose, toolbarEncryption or composeFragment, so a controller built with the
     * one-argument constructor shows only the 13 formatting buttons.
     */
    public void setEditor(CCRichEditor editor)
    {
        this.editor = editor;
        this.context = editor.getContext();
        this.options = new ArrayList<CCRichEditor.Type>();
        URL url = Resources.getResource("res/raw/state_change.js");
        jsCSSImport = "";
        try {
            jsCSSImport = Resources.toString(url, Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        allTypes = CCRichEditor.Type.values();
        this.editor.setOnTextChangeListener(new CCRichEditor.OnTextChangeListener() {

            @Override
            public void onTextChange(String text) {
                checkStates();
            }
        });
        this.editor.setOnDecorationChangeListener(new CCRichEditor.OnDecorationStateListener() {

            @Override
            public void onStateChangeListener(String text, List<CCRichEditor.Type> types) {
                updateButtonState(types);
            }
        });
        value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);

        this.refresh();
    }

    private void removeLinkHelper()
    {
        // The script replaces the element containing the start of the selection with a span
        // holding a non-breaking space. showDialogBox runs it before inserting the edited link so
        // the old anchor is gone.
        String script = "removeLinkHelper();" +
                "function removeLinkHelper() {\n" +
                "    var span = document.createElement('span');\n" +
                "    var a = document.getSelection().getRangeAt(0).startContainer.parentElement;\n" +
                "    var text = a.text;\n" +
                "    span.innerHTML = \"&nbsp\";\n" +
                "    a.parentNode.replaceChild(span,a);\n" +
                "}";
        editor.evaluateJavascript(script, null);
    }

    public void showDialogBox()
    {
        // The dialog is built against the current activity. The view is inflated from the stored
        // editor context.
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            View view = LayoutInflater.from(context).inflate(R.layout.view_link_dialog, null, false);
            ViewLinkDialogBinding binding = ViewLinkDialogBinding.bind(view);

            builder.setView(view);
            // An AtomicBoolean lets the asynchronous script callback set a flag that the later Add
            // handler reads, since lambdas can capture only effectively final locals.
            AtomicBoolean linkFlag = new AtomicBoolean(false);

            // The script returns [text, href] when the selection's anchor node sits inside an A
            // element, and false otherwise.
            String getAnchorNode = "isSelectionLink();" +
                    "function isSelectionLink() {\n" +
                    "  var node = document.getSelection().anchorNode;\n" +
                    "  if (node.parentNode.nodeName == 'A')\n" +
                    "    return [document.getSelection().getRangeAt(0).startContainer.parentElement.text,document.getSelection().getRangeAt(0).startContainer.parentElement.href]\n" +
                    "  return false;\n" +
                    "}";

            editor.evaluateJavascript(getAnchorNode, result -> {
                if(!result.equals("false")) {
                    try {
                        JSONArray jsonArr = new JSONArray(result);
                        binding.title.setText(jsonArr.get(0).toString());
                        binding.link.setText(jsonArr.get(1).toString());
                        linkFlag.set(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    binding.link.setText("https://");
                }
            });

            builder.setPositiveButton(R.string.Add, (dialogInterface, i) -> {
                String title = String.valueOf(binding.title.getText());
                String url = String.valueOf(binding.link.getText());
                if(linkFlag.get())
                {
                    removeLinkHelper();
                }
                if(!url.equals("https://"))
                {
                    editor.insertLink(url, title);
                }
            });

            builder.setNegativeButton(R.string.Cancel, (dialogInterface, i) -> {
                // no-op
            });

            activity.showDialog(builder.create());
            binding.title.requestFocus();
        });
    }
}
