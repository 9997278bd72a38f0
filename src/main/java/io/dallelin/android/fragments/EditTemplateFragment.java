/*
 * Edits one stored mail template: its name, subject, HTML body in a rich-text web editor,
 * To/Cc/Bcc address chips and file attachments. onCreateView looks the template up by the "uuid"
 * argument, runs setup to build the collections and attachment adapter, configures the chip
 * fields, then fills the views from the template, and that order has to hold. Files and photos
 * arrive through a bottom sheet and onActivityResult, while camera shots go through two registered
 * launchers that pass the captured file along in the photo field. saveTemplate pulls the editor
 * HTML through JavaScript, copies the edited fields into the template and passes it, with the
 * attachments, to the templates manager. saveIfNeeded compares the views with the stored copy and
 * offers to save or discard.
 */
package io.dallelin.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import async.Executor;
import async.ParallelExecutor;

import com.google.android.material.elevation.SurfaceColors;
import com.google.common.io.Resources;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hootsuite.nachos.ChipConfiguration;
import com.hootsuite.nachos.NachoTextView;
import com.hootsuite.nachos.chip.Chip;
import com.hootsuite.nachos.chip.ChipSpan;
import com.hootsuite.nachos.chip.ChipSpanChipCreator;
import com.hootsuite.nachos.tokenizer.SpanChipTokenizer;

import core.classes.CCCameraHelper;
import core.managers.CanaryCorePanesManager;
import core.shared.CCComposeAttachmentAndroid;
import core.shared.CCImageManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.adapters.AttachmentListAdapter;
import io.dallelin.android.adapters.ContactAutoCompleteAdapter;
import io.dallelin.android.databinding.FragmentEditTemplateBinding;
import io.dallelin.android.objects.CCChipSpan;
import io.dallelin.android.objects.CCEditorToolBarController;
import io.dallelin.android.objects.enumerations.CCChipSpanType;
import io.dallelin.android.sheets.CCBottomSheet;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreImageManager;
import managers.CanaryCoreTemplatesManager;
import managers.CanaryCoreThemeManager;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCComposeAttachment;
import objects.CCContact;
import objects.CCNullSafety;
import objects.CCTemplate;

import org.apache.commons.io.Charsets;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCResourceManager;
import shared.impls.CCComposeAttachmentImplementation;
import shared.impls.CanaryCoreContactManagerImplementation;

/**
 * While this fragment exists, the activity window resizes for the keyboard, and a global layout
 * listener keeps the editor toolbar above the keyboard until onDestroyView removes it.
 */
public class EditTemplateFragment extends CCFragment {

    private CCTemplate template;
    /**
     * Snapshot used by saveIfNeeded; onCreateView fills it with a copy, and saveIfNeeded replaces
     * it with the manager's stored version before each comparison.
     */
    private CCTemplate templateCopy;
    private FragmentEditTemplateBinding outlets;
    private AttachmentListAdapter attachmentListAdapter;
    public ArrayList toArray;
    public ArrayList ccArray;
    public ArrayList bccArray;
    /**
     * Flipped by each tap on the right-hand drawable of the To field; true shows the Cc and Bcc
     * inputs and points the arrow up.
     */
    boolean isCCEnabled;
    private ContactAutoCompleteAdapter toAdapter;
    private ContactAutoCompleteAdapter ccAdapter;
    private ContactAutoCompleteAdapter bccAdapter;
    public Set attachItems;
    public boolean canEdit;
    public ArrayList inlineForwardedAttachments;
    /**
     * Maps the cached file URL of each inline image put into the editor to its attachment object;
     * camera shots and gallery photos both add entries, and setup creates the map.
     */
    public ConcurrentHashMap addedImages;

    private ActivityResultLauncher<Uri> getPreviewImage;
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    private CCEditorToolBarController toolBarController;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    /**
     * Camera file kept between CCCameraHelper.takePicture and the TakePicture result; both the
     * result handler and onActivityResult set it back to null.
     */
    private File photo;
    /**
     * Set once the user chooses discard in the save alert, after which saveIfNeeded returns false
     * without comparing.
     */
    private boolean discardChanges = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The resize mode lets the visible window frame shrink when the keyboard opens, which is
        // what the keyboard listener measures; onDestroy switches back to pan mode.
        super.onCreate(savedInstanceState);

        // Adjust soft input mode for activity
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // camera permission
        cameraPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (isGranted) {

                        // Once permission is granted, this runs the same capture flow as the Take
                        // Photo action: the file is stored first, so the TakePicture handler can
                        // find it when the launch with the target uri returns.
                        CCCameraHelper.takePicture(getContext(), (e, uri, photo) -> {
                            this.photo = photo;
                            getPreviewImage.launch(uri);
                        });
                    }
                });

        // taking photo
        getPreviewImage = registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
            // The contract writes the shot to the uri given at launch, so this handler works from
            // the saved photo field. It builds an inline attachment, records its cached URL in
            // addedImages and inserts it into the editor; with no cached URL nothing is inserted.
            if (success) {
                if (photo != null) {
                    CCComposeAttachmentImplementation attachmentImplementation = new CCComposeAttachmentAndroid(photo, true);
                    String url = attachmentImplementation.getCachedFileUrl();
                    if (url != null) {
                        addedImages.put(url, attachmentImplementation);
                        outlets.msgWebview.insertImage(url);
                    }
                }

                ensureAttsViews();
            }
            // Cleared after every result, successful or not, so a later capture never picks up an
            // old file.
            photo = null;
        });


        toAdapter = new ContactAutoCompleteAdapter(getContext());
        ccAdapter = new ContactAutoCompleteAdapter(getContext());
        bccAdapter = new ContactAutoCompleteAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentEditTemplateBinding.inflate(inflater, container, false);

        // Check if we have a template passed in arguments
        if (getArguments() != null && getArguments().getString("uuid") != null) {
            // Without a uuid argument or a matching key, template stays null and initWithTemplate
            // leaves the views empty.
            String templateUuid = getArguments().getString("uuid");
            template = CanaryCoreTemplatesManager.kTemplates().templateForKey(templateUuid);
            if (template != null) {
                templateCopy = template.copy();
            }
        }

        ConstraintLayout constraintLayout = outlets.getRoot();

        outlets.toTextView.setOnTouchListener((v, event) -> {
            // getCompoundDrawables returns left, top, right, bottom, so index 2 is the arrow. A
            // release at or past the right edge minus the arrow width counts as a tap on it. For
            // example, with getRight 1000 and a 48-pixel drawable, raw x 960 toggles and 900 falls
            // through.
            final int DRAWABLE_RIGHT = 2;

            if(event.getAction() == MotionEvent.ACTION_UP) {
                // need to check if touch was inside drawable bounds
                if (outlets.toTextView.getCompoundDrawables() == null) {
                    return false;
                }
                if (outlets.toTextView.getCompoundDrawables() != null) {
                    if (outlets.toTextView.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                        if (event.getRawX() >= (outlets.toTextView.getRight() - outlets.toTextView.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            // toggle, then set the new drawable
                            isCCEnabled = !isCCEnabled;
                            outlets.ccTextInputLayout.setVisibility(isCCEnabled ? View.VISIBLE : View.GONE);
                            outlets.bccTextInputLayout.setVisibility(isCCEnabled ? View.VISIBLE : View.GONE);

                            outlets.toTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                                    isCCEnabled ? R.drawable.ic_arrow_drop_up_black_24dp : R.drawable.ic_arrow_drop_down_black_24dp,
                                    0);

                            // Returning true consumes the release; false lets the field handle the
                            // touch as usual.
                            return true;
                        }
                    }
                }
            }
            return false;
        });

        // Add listener for templateName focus change
        outlets.templateName.setOnFocusChangeListener((view, hasFocus) -> {
            // The title is written into the live template as soon as the name field loses focus,
            // not only on save.
            if (!hasFocus) {
                // When templateName loses focus, update the template title
                template.setTitle(outlets.templateName.getText().toString());
            }
        });

        // init the toolbar controller
        toolBarController = new CCEditorToolBarController(outlets.editToolbar);

        // Formatting buttons in the toolbar act on this web editor; updateToolbarItems later
        // refreshes their state.
        toolBarController.setEditor(outlets.msgWebview);

        // do the setup
        setup();

        // lets see if we need to load contacts
        loadContactsIfNeeded();

        // setup has already created attachmentListAdapter. The three chip fields are configured
        // here, before initWithTemplate appends addresses, so that the newline terminator
        // registered in refreshFields turns each appended line into a chip.
        refreshFields(outlets.toTextView, toAdapter);
        refreshFields(outlets.ccTextView, ccAdapter);
        refreshFields(outlets.bccTextView, bccAdapter);

        updateToolbarItems();

        // Only the subject gets sentence capitalisation; the other fields keep their layout input
        // types.
        outlets.subject.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // Initialize UI with template data if available
        initWithTemplate();

        outlets.scrollView.setSmoothScrollingEnabled(true);

        // On each key press the editor reports its caret position in dp, or the string "null". The
        // position is converted to pixels and the scroll view is moved by the caret top plus the
        // editor's offset inside the scroll view, minus the current scroll position, which brings
        // the caret line to the top of the visible area.
        outlets.msgWebview.setOnKeyDownListener(() -> outlets.msgWebview.evaluateJavascript("$('#editor').caret('position')", (value) -> {
            if (!value.equals("null") && outlets.scrollView != null) {
                JsonObject jsonObject = JsonParser.parseString(value).getAsJsonObject();
                int top = jsonObject.get("top").getAsInt();
                int top2 = convertDpToPixel(top);
                Rect scrollBounds = new Rect();
                outlets.scrollView.getDrawingRect(scrollBounds);
                // Posting defers the scroll until after the layout pass that the key press may
                // trigger.
                outlets.scrollView.post(() -> outlets.scrollView.smoothScrollBy(0, top2 + (outlets.msgWebview.getTop() - outlets.scrollView.getTop()) - scrollBounds.top));
            }
        }));

        outlets.msgWebview.setOnClickListener(view -> {
             outlets.msgWebview.focusEditor();
        });

        // Any text change marks the editor's HTML as modified.
        outlets.msgWebview.setOnTextChangeListener(editor -> outlets.msgWebview.isHTMLModified = true);

        outlets.save.setOnClickListener(view -> {
            saveTemplate();
        });

        // Cancel hides the keyboard first, then leaves through the activity's normal back
        // handling.
        outlets.cancel.setOnClickListener(view -> {
            CanaryCorePanesManager.kPanes().hideKeyboardIfNeeded(CanaryCorePanesManager.kPanes().getCurrentActivity());
            CanaryCorePanesManager.kPanes().getCurrentActivity().onBackPressed();
        });

        // compose.css is always loaded; invert.css is added on top for dark display. Any failure
        // reading the resources is only printed, and the editor keeps its default styling.
        try {
            URL url = Resources.getResource("compose.css");
            String css = Resources.toString(url, Charsets.UTF_8);
            outlets.msgWebview.loadCSS(css);

            // When the dark-mode preference holds 2, the system night setting decides, and this is
            // only checked on Android R or newer. Otherwise the app theme decides.
            if (CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_DARK_MODE) == 2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    boolean isNightMode = getContext().getResources().getConfiguration().isNightModeActive();
                    if (isNightMode) {
                        URL invertUrl = Resources.getResource("invert.css");
                        String invertCss = Resources.toString(invertUrl, Charsets.UTF_8);
                        outlets.msgWebview.loadCSS(invertCss);
                    } else {
                        // In light system mode, any element with id canary-invert already in the
                        // HTML is removed, and the editor is reloaded with the result.
                        Document document = Jsoup.parse(outlets.msgWebview.getHtml());
                        Element invertStyle = document.getElementById("canary-invert");
                        if (invertStyle != null) {
                            invertStyle.remove();
                            outlets.msgWebview.setHtml(document.root().outerHtml());
                        }
                    }
                }
            } else {
                if (CanaryCoreThemeManager.kTheme().isDarkMode()) {
                    URL invertUrl = Resources.getResource("invert.css");
                    String invertCss = Resources.toString(invertUrl, Charsets.UTF_8);
                    outlets.msgWebview.loadCSS(invertCss);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (CanaryCoreUtilitiesManager.kUtils().isRightToLeft()) {
            outlets.msgWebview.setRTL();
        }

        // Asks the keyboard to show implicitly, so the user can start typing at once.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                InputMethodManager.HIDE_IMPLICIT_ONLY);

        // Shows the attachment list if initWithTemplate added files from the template.
        ensureAttsViews();

        outlets.msgWebview.setBackgroundColor(Color.TRANSPARENT);

        toAdapter.updateFromSession(CanaryCoreAccountsManager.kAccounts().defaultSendingAccount);

        // Registered last, once the views above exist; onDestroyView unregisters it.
        setupKeyboardVisibilityListener();

        return constraintLayout;
    }

    /**
     * Measures the keyboard as the gap between the root view height and the bottom of the visible
     * window frame. It compares that gap against a baseline taken once after the first layout and
     * sets the toolbar's bottom margin to match.
     */
    private void setupKeyboardVisibilityListener() {
        // Get reference to the root view
        View rootView = outlets.getRoot();

        // Track the keyboard height
        final int[] keyboardHeight = new int[1];

        // Get the dimensions of the window when the keyboard is not visible
        rootView.post(() -> {
            // The baseline is measured after the first layout through post. It covers space the
            // frame always leaves out, such as a navigation bar, so that space is not counted as
            // keyboard.
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            keyboardHeight[0] = rootView.getRootView().getHeight() - r.bottom;
        });

        // Create the listener
        keyboardLayoutListener = () -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;

            // If the keyboard is visible (keyboard height > initial height + some threshold)
            if (keypadHeight > keyboardHeight[0] + 100) {
                // Position the toolbar above the keyboard
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) outlets.toolbarLayout.getLayoutParams();
                // Example: root height 2000 and baseline 100 (frame bottom 1900). With the
                // keyboard open the frame bottom becomes 1100, so the gap is 900, which is above
                // 100 + 100, and the margin becomes 800. Gaps within 100 pixels of the baseline
                // count as no keyboard.
                params.bottomMargin = keypadHeight - keyboardHeight[0];
                outlets.toolbarLayout.setLayoutParams(params);
            } else {
                // Reset the margin when keyboard is hidden
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) outlets.toolbarLayout.getLayoutParams();
                // Set only on a change: setting the params asks for another layout pass.
                if (params.bottomMargin != 0) {
                    params.bottomMargin = 0;
                    outlets.toolbarLayout.setLayoutParams(params);
                }
            }
        };

        // Register the listener
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    /**
     * Removing the listener here matters because the root view can outlive this view binding only
     * through the observer holding this lambda.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Remove keyboard listener to prevent memory leaks
        if (outlets != null && outlets.getRoot() != null && keyboardLayoutListener != null) {
            outlets.getRoot().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
    }

    /**
     * Copies the template into the views. It must run after setup and refreshFields: the
     * attachment adapter has to exist, and the appended address lines depend on the newline chip
     * terminator.
     */
    public void initWithTemplate() {
        if (template != null) {
            outlets.templateName.setText(template.getTitle());
            outlets.msgWebview.setHtml(template.getHtml());
            outlets.subject.setText(template.getSubject());

            // Handle email arrays - one address per line
            if (template.getTo() != null) {
                // Each address is followed by "\n", the terminator that turns it into a chip,
                // which goes through the chip creator's validity check.
                for (String to : template.getTo()) {
                    outlets.toTextView.append(to + "\n");
                }
            }
            if (template.getCc() != null) {
                for (String cc : template.getCc()) {
                    outlets.ccTextView.append(cc + "\n");
                }
            }
            if (template.getBcc() != null) {
                for (String bcc : template.getBcc()) {
                    outlets.bccTextView.append(bcc + "\n");
                }
            }

            // Handle attachments
            if (!template.getAttachmentURLs().isEmpty()) {
                // Create attachments from file URLs
                for (URI fileUrl : template.getAttachmentURLs()) {
                    // new File(URI) accepts only absolute hierarchical file: URIs and throws
                    // IllegalArgumentException for any other scheme.
                    File file = new File(fileUrl);
                    CCComposeAttachmentAndroid attachment = new CCComposeAttachmentAndroid(file, false);
                    attachment.setFilepath(file.getAbsolutePath());
                    attachmentListAdapter.addItem(attachment);
                }
            }
        }
    }

    /**
     * Builds the collections and the attachment adapter that the launch handlers,
     * initWithTemplate, ensureAttsViews and saveTemplate use. It runs once from onCreateView,
     * before any of them.
     */
    public void setup(){
        toArray = new ArrayList();
        ccArray = new ArrayList();
        bccArray = new ArrayList();

        attachmentListAdapter = new AttachmentListAdapter(true, true);
        inlineForwardedAttachments = new ArrayList();
        attachItems = Collections.synchronizedSet(new HashSet());
        addedImages = new ConcurrentHashMap();

        canEdit = true;
    }

    /**
     * Each call returns a new tokenizer, so each of the three fields gets its own. The creator
     * turns either a picked CCContact or typed text into a chip with an avatar; typed text that
     * fails validation becomes an error chip.
     */
    private SpanChipTokenizer getChipTokenizer() {
        return new SpanChipTokenizer<>(getContext()
                , new ChipSpanChipCreator() {
            @Override
            public ChipSpan createChip(@NonNull Context context, @NonNull CharSequence text, Object data) {

                // A contact from the suggestion list shows its display name, or its mailbox when
                // it has no display name.
                if (data instanceof CCContact) {
                    CCContact contact = (CCContact) data;
                    if (contact.displayName() != null) {
                        text = contact.displayName();
                    } else {
                        text = contact.mailbox();
                    }
                }
                else if (text != null && data == null) {
                    // Typed text becomes a contact only if isValidEmail accepts it and
                    // InternetAddress.parse yields at least one address. Only the first address is
                    // used, and the chip label falls back to the typed text when the contact has
                    // no full name.
                    try {
                        boolean valid = CanaryCoreContactManagerImplementation.isValidEmail(text.toString());
                        InternetAddress[] addresses = InternetAddress.parse(text.toString());
                        if (addresses.length >= 1 && valid) {
                            InternetAddress ia = addresses[0];
                            CCContact contact = new CCContact(ia.getPersonal(), ia.getAddress());
                            text = CCNullSafety.ifNullThenDefault(contact.fullName(), text);
                            data = contact;
                        }else {
                            // Both a validation failure and a parse exception produce an error
                            // chip with no data, so addressesFromNacho skips it.
                            return errorChip(text, context);
                        }
                    } catch (AddressException e) {
                        e.printStackTrace();
                        return errorChip(text, context);
                    }
                }

                // A contact's rounded image is converted to a drawable; with no image, or for data
                // that is not a contact, the launcher icon is used instead.
                Drawable defaultAvatar = null;
                if (data instanceof CCContact) {
                    CCContact contact = (CCContact) data;
                    defaultAvatar = CCImageManagerAndroid.bytesToDrawableConverter(CanaryCoreImageManager.kImages().roundedImageForContact(contact), getContext());
                }
                Drawable d;
                if (defaultAvatar != null) {
                    d = defaultAvatar;
                }else {
                    d = ContextCompat.getDrawable(getContext(), R.mipmap.ic_launcher);
                }



                CCChipSpan chip = new CCChipSpan(context, text, d , data);
                chip.setType(CCChipSpanType.kTypeValid);

                chip.setIconBackgroundColor(android.R.color.transparent);

                return chip;
            }

            // Applies the shared sizing and colours first, then puts the avatar on the left.
            @Override
            public void configureChip (@NonNull ChipSpan chip, @NonNull ChipConfiguration chipConfiguration) {
                configureChipExplicit(chip, chipConfiguration);
                // Show the icon on the left
                chip.setShowIconOnLeft(true);
            }
        }
                , ChipSpan.class);
    }

    /**
     * Red text, no icon and no data; configureChipExplicit then gives it a transparent background
     * instead of a chip colour.
     */
    public ChipSpan errorChip(CharSequence text, Context context) {
        CCChipSpan chip = new CCChipSpan(context, text, null , null);
        chip.setType(CCChipSpanType.kTypeError);
        chip.setTextColor(Color.RED);
        return chip;
    }

    /**
     * The configuration reports -1 for a value it does not set, and each such value is left
     * unchanged on the chip.
     */
    public void configureChipExplicit (@NonNull ChipSpan chip, @NonNull ChipConfiguration chipConfiguration) {
        int horizontalSpacing = chipConfiguration.getChipHorizontalSpacing();
        int textSize = chipConfiguration.getChipTextSize();
        int chipHeight = chipConfiguration.getChipHeight();
        int verticalSpacing = chipConfiguration.getChipVerticalSpacing();
        int maxAvailableWidth = chipConfiguration.getMaxAvailableWidth();

        // Apply the configuration to the chip
        if (horizontalSpacing != -1) {
            // Horizontal spacing is split evenly across both sides: 8 gives 4 on the left and 4 on
            // the right, and an odd 7 gives 3 on each side through integer division.
            chip.setLeftMargin(horizontalSpacing / 2);
            chip.setRightMargin(horizontalSpacing / 2);
        }
        // Text colour comes from the current activity for every chip, so the red set in errorChip
        // is replaced here.
        chip.setTextColor(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.textColor));
        // error chips get a transparent background
        if (chip instanceof CCChipSpan && ((CCChipSpan)chip).getType() == CCChipSpanType.kTypeError) {
            chip.setBackgroundColor(ColorStateList.valueOf(Color.TRANSPARENT));
        }else if (CanaryCoreThemeManager.kTheme().isDarkMode()){
            chip.setBackgroundColor(ColorStateList.valueOf(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.chipColorDark)));
        }else{
            chip.setBackgroundColor(ColorStateList.valueOf(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.chipColorLight)));
        }
        if (textSize != -1) chip.setTextSize(textSize);
        if (chipHeight != -1) chip.setChipHeight(chipHeight);
        if (verticalSpacing != -1) chip.setChipVerticalSpacing(verticalSpacing);
        if (maxAvailableWidth != -1) chip.setMaxAvailableWidth(maxAvailableWidth);
    }

    /**
     * Collects the mailbox of every chip that carries a CCContact. Error chips and text not yet
     * turned into chips are left out, so invalid input never reaches the template.
     */
    public ArrayList<String> addressesFromNacho(NachoTextView nachoTextView) {
        ArrayList<String> addrs = new ArrayList<>();
        for (Chip chip: nachoTextView.getAllChips()) {
            if (chip.getData() != null && chip.getData() instanceof CCContact) {
                CCContact contact = (CCContact) chip.getData();
                addrs.add(contact.mailbox());
            }
        }
        return addrs;
    }

    public ArrayList getCurrentTo() {
        return addressesFromNacho(outlets.toTextView);
    }

    public ArrayList getCurrentCC() {
        return addressesFromNacho(outlets.ccTextView);
    }

    public ArrayList getCurrentBCC() {
        return addressesFromNacho(outlets.bccTextView);
    }

    /**
     * Space, comma and newline each end a chip. A fresh suggestion adapter is attached to the
     * field, and when focus changes any leftover text is turned into chips so it counts in
     * addressesFromNacho.
     */
    public void refreshFields(NachoTextView textView, ContactAutoCompleteAdapter adapter) {

        textView.addChipTerminator(' ', 2);
        textView.addChipTerminator(',', 2);
        textView.addChipTerminator('\n', 2);

        textView.setAdapter(new ContactAutoCompleteAdapter(getContext()));
        textView.setChipTokenizer(getChipTokenizer());

        textView.setOnFocusChangeListener((v, hasFocus) -> textView.chipifyAllUnterminatedTokens());
    }

    /**
     * Builds an attachment from a picked content URI and adds it to the list unless one with the
     * same file name is already there, in which case a toast is shown.
     */
    private void addAttachment(String path) {

        CCComposeAttachment.newAttachment(path, (e, attachment) -> {
            if (attachment != null) {

                // Starts true and is ANDed with "no match" for each existing Android attachment.
                // It stays true only when CCNullSafety.nullOrEquals matched none of them, and only
                // then is the file added.
                AtomicBoolean duplicate = new AtomicBoolean(true);

                attachmentListAdapter.getAttachments().forEach(att -> {
                    if (att instanceof CCComposeAttachmentAndroid) {
                        duplicate.set(duplicate.get() & !CCNullSafety.nullOrEquals(((CCComposeAttachmentAndroid) att).getFilename(), attachment.getFilename()));
                    }
                });

                if (duplicate.get()) {
                    attachmentListAdapter.addItem(attachment);
                } else {
                    Toast.makeText(getContext(), CCLocalizationManager.STR(R.string.Attachment_already_exists), Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Gallery photos are built with the same true flag as camera shots and, like them, go into the
     * editor body and addedImages rather than the attachment list.
     */
    private void addAttachmentPhoto(String filepath) {

        CCComposeAttachment.newAttachment(filepath, true, (e, attachment) -> {
            if (attachment != null) {

                String url = attachment.getCachedFileUrl();

                if (url != null) {

                    addedImages.put(url, attachment);
                    outlets.msgWebview.insertImage(url);
                }
            }
        });
    }

    /**
     * Binds the adapter only when it has items, and hides the list otherwise; it is called after
     * each capture, pick and initial load.
     */
    private void ensureAttsViews() {
        if (attachmentListAdapter.getItemCount() > 0) {

            outlets.attachments.setVisibility(View.VISIBLE);
            outlets.attachments.setAdapter(attachmentListAdapter);

        }else {

            outlets.attachments.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateFragmentOptionsMenu(Menu menu) {
        // Item id 0 is the only menu item, and findItem(0) relies on that id.
        menu.add(Menu.NONE, 0, Menu.NONE, "Add Attachment").setIcon(R.drawable.ic_attach_file_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.findItem(0).setOnMenuItemClickListener(item -> {

            setupBottomSheetForAddFiles();

            return true;});
    }

    /**
     * Offers four actions in a bottom sheet. File and photo picks return through onActivityResult
     * with request codes 1001 and 1003. Taking a photo goes straight to the camera when permission
     * is held and through cameraPermissionLauncher otherwise.
     */
    public void setupBottomSheetForAddFiles() {

        CCBottomSheet sheet = new CCBottomSheet();
        sheet.addAction(CCLocalizationManager.STR(R.string.Add_File), () -> {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("*/*");
            startActivityForResult(intent, 1001);

            sheet.dismiss();
        });
        sheet.addAction(CCLocalizationManager.STR(R.string.Add_Photo), () -> {

            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("image/*");
            startActivityForResult(intent, 1003);

            sheet.dismiss();
        });

        sheet.addAction(CCLocalizationManager.STR(R.string.Take_Photo), () -> {

            // check for permission
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                // On a capture error or a missing file only a log line is written, and no preview
                // launch happens.
                CCCameraHelper.takePicture(getContext(), (e, uri, photo) -> {

                    if (e == null && photo != null) {
                        this.photo = photo;
                        getPreviewImage.launch(uri);
                    }else{
                        CCLog.e("[takePicture]", e != null ? e.getMessage() : "photo is null");
                    }
                });
            }
            else {

                cameraPermissionLauncher.launch(Manifest.permission.CAMERA);

            }

            sheet.dismiss();
        });
        sheet.addAction(CCLocalizationManager.STR(R.string.Cancel), () ->{

            sheet.dismiss();
        });

        // Shown on the current activity's fragment manager rather than this fragment's child
        // manager.
        CanaryCorePanesManager.kPanes().withCurrentActivity(thiz -> {
            sheet.show(thiz.getSupportFragmentManager(), "Add/Files");
        });
    }

    /**
     * Multi-select results arrive as clip data and single picks as getData; each URI goes through
     * addAttachmentPhoto (1003) or addAttachment (1001). Cancelled results do nothing except clear
     * photo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 1003 && data != null) {
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        addAttachmentPhoto(data.getClipData().getItemAt(i).getUri().toString());
                    }
                }
                else if (data.getData() != null) {
                    addAttachmentPhoto(data.getData().toString());
                }
            }
            else if (requestCode == 1001 && data != null) {
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        addAttachment(data.getClipData().getItemAt(i).getUri().toString());
                    }
                }
                else if (data.getData() != null) {
                    addAttachment(data.getData().toString());
                }
            }

            ensureAttsViews();
        }

        // Cleared for every result code, matching the TakePicture handler.
        photo = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reset soft input mode
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Reads the live DOM instead of getHtml, strips styling and scripts, and passes done the inner
     * HTML of the #editor element, or "" when it is missing.
     */
    private void fetchHtmlHelper(ComposeFragment.CCComposeFetchHtmlBlock done) {

        outlets.msgWebview.getSettings().setJavaScriptEnabled(true);

        outlets.msgWebview.evaluateJavascript(
                "(function(){return encodeURIComponent(document.body.outerHTML);})();",
                html -> {

                    try {
                        // evaluateJavascript delivers the result as a JSON string.
                        // encodeURIComponent keeps quotes and backslashes out of it, so decoding
                        // restores the markup while the outer quotes remain.
                        html = URLDecoder.decode(html, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Drops the surrounding JSON quotes: "\"<body>…</body>\"" becomes
                    // "<body>…</body>". This assumes the decode above left them in place.
                    html = html.substring(1, html.length() - 1);
                    // strip out any CSS/JS/links and un-needed soup
                    Document doc = Jsoup.parse(html);

                    // clean
                    doc.select("style, script, link, meta").forEach(element -> {
                        element.remove();
                    });

                    // get just editor.html
                    Element body = doc.getElementById("editor");

                    String finalhtml = "";
                    if (body != null) {
                        finalhtml = body.html().trim();
                    }

                    done.fetch(finalhtml);
                }
        );
    }

    /**
     * Scales by horizontal dpi over the 160 baseline: with xdpi 320 the factor is 2, so 50 dp
     * gives 100 pixels, rounded to the nearest whole pixel.
     */
    private int convertDpToPixel(int dp) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        return Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
    /**
     * Does nothing before the controller exists; otherwise refreshes it and paints the toolbar in
     * the theme's first surface tint.
     */
    public void updateToolbarItems() {
        if (toolBarController != null) {
            toolBarController.refresh();
            // Add background color from Material 3 theme
            outlets.toolbarLayout.setBackgroundColor(SurfaceColors.SURFACE_1.getColor(getContext()));
        }
    }

    /**
     * The fields are read inside the HTML callback, so they reflect the views at the moment the
     * editor answers, not when save was tapped.
     */
    public void saveTemplate() {
        fetchHtmlHelper((String html) -> {

            template.setTitle(outlets.templateName.getText().toString());
            template.setHtml(html);
            template.setTo(getCurrentTo());
            template.setCc(getCurrentCC());
            template.setBcc(getCurrentBCC());
            template.setSubject(outlets.subject.getText().toString());

            CanaryCorePanesManager.kPanes().showProgressDialog(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Saving)));

            // The result is moved to the main thread before touching views. On success the
            // progress window is dismissed and the screen is left through back handling; on
            // failure a toast is shown.
            CanaryCoreTemplatesManager.kTemplates().saveTemplate(template, attachmentListAdapter.getAttachments(), success -> Executor.executeOnMainThread(() -> {
                CanaryCorePanesManager.kPanes().hideKeyboardIfNeeded(CanaryCorePanesManager.kPanes().getCurrentActivity());
                if (success) {
                    CanaryCorePanesManager.kPanes().hideKeyboardIfNeeded(CanaryCorePanesManager.kPanes().getCurrentActivity());
                    CanaryCorePanesManager.kPanes().dismissProgressWindow();

                    CanaryCorePanesManager.kPanes().getCurrentActivity().onBackPressed();
                } else {
                    Toast.makeText(getContext(), "Error Saving Attachment", Toast.LENGTH_LONG).show();
                }
            }));
        });
    }

    /**
     * Runs off the main thread and only loads contacts the manager reports as not yet loaded.
     */
    private void loadContactsIfNeeded() {
        ParallelExecutor.kAsync().executeAsync(() -> {
            // lets see if we need to load contact
            if (!CanaryCoreContactManager.kContacts().isContactsLoaded()) {
                CanaryCoreContactManager.kContacts().loadContact();
            }
        });
    }

    /**
     * Returns true only when it has shown the save-or-discard alert because something differs from
     * the stored template. It returns false when there is no template or view, when the user
     * already chose discard, or when nothing changed.
     */
    public boolean saveIfNeeded(){
        if (template != null && outlets != null && !discardChanges) {
            // Reloaded from the manager on every call, so the comparison is against the last saved
            // state rather than the copy taken when the screen opened.
            templateCopy = CanaryCoreTemplatesManager.kTemplates().templateForKey(template.getUuid());

            // Missing texts count as "", so an empty field matches an empty stored value only if
            // the template also stores "".
            var subj = outlets.subject.getText() != null ? outlets.subject.getText().toString() : "";
            var html = outlets.msgWebview.getHtml() != null ? outlets.msgWebview.getHtml() : "";
            var title = outlets.templateName.getText() != null ? outlets.templateName.getText().toString() : "";

            ArrayList to = getCurrentTo();
            ArrayList cc = getCurrentCC();
            ArrayList bcc = getCurrentBCC();

            // Compares the editor's getHtml output, while saveTemplate stores only the cleaned
            // #editor content. Recipients are compared as mailbox lists built the same way
            // saveTemplate builds them.
            if (!subj.equals(templateCopy.getSubject()) || !html.equals(templateCopy.getHtml()) ||
                    !title.equals(templateCopy.getTitle()) || !to.equals(templateCopy.getTo()) ||
                    !cc.equals(templateCopy.getCc()) || !bcc.equals(templateCopy.getBcc())) {

                CanaryCorePanesManager.kPanes().showSaveTemplateAlert((dialog, which) -> {
                    saveTemplate();
                }, (dialog, which) -> {
                    // The flag is set before going back, so the nested saveIfNeeded call during
                    // back handling returns false and the screen closes.
                    discardChanges = true;

                    CanaryCorePanesManager.kPanes().hideKeyboardIfNeeded(CanaryCorePanesManager.kPanes().getCurrentActivity());
                    CanaryCorePanesManager.kPanes().getCurrentActivity().onBackPressed();
                });

                return true;
            }

            return false;
        }

        return false;
    }

}
