/*
 * Builds and maintains the preference screen for one mail account, found by a username taken from
 * the fragment arguments or from saved state. refresh is the single entry point: initAllOptions
 * describes the rows as plain option objects, and populatePreferences turns each one into exactly
 * one Preference in the same order. When a later refresh yields an equal option list,
 * updatePreferences patches the existing preferences by index instead of rebuilding them. Edits
 * are written back to the session, persisted and passed to the Firestore manager. A notification
 * observer registered in onCreate and removed in onDestroy reruns refresh on the main thread
 * whenever a syncable item changes.
 */
package io.dallelin.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import classes.CCSection;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.managers.CanaryCorePanesManager;
import core.shared.CCColorManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.adapters.ColorPickerAdapter;
import io.dallelin.android.databinding.AlertEditTextBinding;
import io.dallelin.android.listeners.CCItemClickSupport;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.CCPreferenceColor;
import io.dallelin.android.objects.CCPreferenceFragment;
import io.dallelin.android.objects.CCPreferenceMoreOption;
import io.dallelin.android.objects.CCPreferenceStatus;
import io.dallelin.android.objects.CCPreferenceSwitchOption;
import io.dallelin.android.objects.CCPreferencesEditText;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Observer;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreFirestoreManager;
import managers.CanaryCoreNotificationService;
import managers.preferences.CanaryCorePreferencesManager;
import managers.views.CanaryCoreViewManager;

import objects.CCNullSafety;
import objects.CCSession;

import shared.CCAnalyticsManager;
import shared.CCLinkSession;
import shared.CCLocalizationManager;

public class AccountSettingFragment extends CCPreferenceFragment {
    private static String SESSION_ENABLE = "session_enable";
    private static final String Session_Name = "session_name";

    /**
     * Context, screen, options, generated and session are set in onCreatePreferences and refresh,
     * and read by later refreshes and click listeners.
     */
    Context context;
    /**
     * Last option list built by initAllOptions, kept so refresh can tell whether the layout
     * changed.
     */
    ArrayList options;
    PreferenceScreen screen;
    CCSession session;
    /**
     * Preferences created for options, index-aligned with options because each option adds exactly
     * one entry.
     */
    ArrayList<Preference> generated;
    private Observer observer;

    /**
     * Returns an empty list when there is no session. Otherwise it returns sections and rows in
     * display order: 12 entries for a disabled account whose provider is not 0, and 14 for an
     * enabled one with provider 0, which also gets the status row and the Limit Connections
     * switch.
     */
    private ArrayList initAllOptions() {
        ArrayList options = new ArrayList();
        if (session != null) {
            options.add(new CCSection(R.string.General));
            options.add(new CCPreferenceSwitchOption(R.string.Enabled, CCSession.SESS_KEY(SESSION_ENABLE, this.session.username())));
            options.add(new CCPreferencesEditText(CCLocalizationManager.STR(R.string.Description), session.displayName, 0));
            options.add(new CCPreferencesEditText(CCLocalizationManager.STR(R.string.Your_Name), session.yourName, 0));
            options.add(new CCPreferenceColor(getPreferenceManager().getContext(), this.session));
            // The connection status row is only listed while the account is enabled.
            if (this.session.isEnabled()) {
                options.add(new CCPreferenceStatus(getPreferenceManager().getContext(), this.session));
            }
            options.add(new CCSection(R.string.Advanced));
            if (session != null && session.provider() == 0
            ) {
                options.add(new CCPreferenceSwitchOption(CCLocalizationManager.STR(R.string.Limit_Connections), CCSession.SESS_KEY(CCSession.kSessionLimitConnections, session.username())));
            }
            options.add(new CCPreferenceMoreOption(R.string.Folders, 4));
            options.add(new CCPreferenceMoreOption(R.string.Aliases, 4));
            options.add(new CCPreferenceMoreOption(R.string.Auto_Cc_Bcc, 4));
            options.add(new CCPreferenceMoreOption(R.string.Server_Settings, 4));
            // A section with an empty title sets the Delete Account row apart in its own category.
            options.add(new CCSection(""));
            options.add(new CCPreferenceMoreOption(R.string.Delete_Account, 3));
        }
        return options;
    }

    /**
     * Each CCSection opens a new PreferenceCategory, and the rows that follow are added to that
     * category until the next section. This relies on the option list starting with a section,
     * which initAllOptions always does.
     */
    private void populatePreferences(PreferenceScreen screen, Context context) {
        PreferenceCategory advancedCategory = null;

        ArrayList<Preference> generated = new ArrayList<>();

        for (Object option : options) {
            if (option instanceof CCSection) {
                CCSection s = (CCSection) option;
                advancedCategory = new PreferenceCategory(context);
                advancedCategory.setTitle(s.title);
                screen.addPreference(advancedCategory);

                generated.add(advancedCategory);
            } else if (option instanceof CCPreferenceSwitchOption) {
                CCPreferenceSwitchOption c = (CCPreferenceSwitchOption) option;
                SwitchPreferenceCompat pref = new SwitchPreferenceCompat(context);
                pref.setWidgetLayoutResource(R.layout.preference_material_switch);
                pref.setTitle(c.name);
                // A switch is matched to its behaviour by comparing its stored key with the
                // per-account keys built from the same username.
                if (session != null && CCNullSafety.nullSafeEquals(c.pref, CCSession.SESS_KEY(SESSION_ENABLE, session.username()))) {
                    pref.setChecked(session.isEnabled());

                    pref.setOnPreferenceClickListener(p -> {
                        // By the time the preference library calls this listener, isChecked
                        // already holds the toggled value, so it reflects the state the user just
                        // chose.
                        if (pref.isChecked()) {
                            CanaryCoreAccountsManager.kAccounts().enableAccount(session);
                        } else {
                            CanaryCoreAccountsManager.kAccounts().disableAccount(session);
                        }
                        CanaryCoreFirestoreManager.kFirestore().updatedItem(session);
                        return true;
                    });
                } else if (session != null && CCNullSafety.nullSafeEquals(c.pref, CCSession.SESS_KEY(CCSession.kSessionLimitConnections, session.username()))) {
                    pref.setChecked(CanaryCorePreferencesManager.kPreferences().boolForKey(c.pref));
                    pref.setOnPreferenceClickListener(p -> {
                        // The stored flag is toggled and then the session's underlying connections
                        // are reset so the new limit takes effect.
                        CanaryCorePreferencesManager.kPreferences().toggleBoolForKey(c.pref);
                        if (session != null) {
                            session.resetUnderlyingSessions();
                        }
                        return true;
                    });
                }

                advancedCategory.addPreference(pref);
                generated.add(pref);
            } else if (option instanceof CCPreferencesEditText) {
                CCPreferencesEditText e = (CCPreferencesEditText) option;
                Preference pref = new Preference(context);
                pref.setTitle(e.title);
                pref.setSummary(e.text);

                pref.setOnPreferenceClickListener(p -> {
                    MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getActivity());

                    AlertEditTextBinding binding = AlertEditTextBinding.inflate(getLayoutInflater());
                    ConstraintLayout dialogLayout = binding.getRoot();
                    alert.setTitle(e.title);
                    alert.setView(dialogLayout);
                    binding.edit.setText(e.text);

                    alert.setPositiveButton(CCLocalizationManager.STR(R.string.Ok), (dialog, whichButton) -> {
                        // The dialog tells the two edit rows apart by their localized title. Any
                        // title other than Your Name updates the display name.
                        if (e.title.equals(CCLocalizationManager.STR(R.string.Your_Name))) {
                            session.yourName = String.valueOf(binding.edit.getText());
                            CanaryCoreFirestoreManager.kFirestore().updatedItem(session);
                        } else {
                            session.displayName = String.valueOf(binding.edit.getText());
                            CanaryCoreFirestoreManager.kFirestore().updatedItem(session);
                        }

                        // After either field changes, the folder selection view is refreshed and
                        // the session is persisted.
                        CanaryCoreViewManager.kViews().refreshFolderSelectionView();
                        session.persist();
                        dialog.cancel();
                    });
                    alert.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel),
                            (dialog, id) -> {
                                dialog.cancel();
                            });
                    alert.show();

                    return true;
                });

                advancedCategory.addPreference(pref);
                generated.add(pref);
            } else if (option instanceof CCPreferenceColor) {
                CCPreferenceColor c = (CCPreferenceColor) option;

                // Opens a color list dialog. Picking an entry stores its hex string as the
                // session's display color, bumps the core refresh counter and redraws the mail,
                // folder and navigation views, then refreshes this screen.
                c.setOnPreferenceClickListener(p -> {
                    Dialog dialog = new Dialog(context);

                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.view_color_picker);
                    RecyclerView rv = dialog.findViewById(R.id.color_rv);
                    rv.setLayoutManager(new LinearLayoutManager(context));

                    ColorPickerAdapter adapter = new ColorPickerAdapter();
                    rv.setAdapter(adapter);

                    CCItemClickSupport.addTo(rv).setOnItemClickListener((recyclerView, position, v) -> {
                        // Color.valueOf is given the adapter's item at the tapped position as a
                        // color int, which is then converted to a hex string for storage.
                        Color color = Color.valueOf(adapter.getItem(position));
                        session.setDisplayColor(CCColorManagerAndroid.hexString(color));
                        session.persist();

                        CanaryCoreActiveManager.kCore().refreshModseq++;
                        CanaryCoreViewManager.kViews().refreshMailSelectionView();
                        CanaryCoreViewManager.kViews().refreshFolderSelectionView();
                        CanaryCoreViewManager.kViews().refreshNavigationNow();

                        CanaryCoreFirestoreManager.kFirestore().updatedItem(session);
                        refresh();
                        dialog.dismiss();
                    });

                    // Dismissing the dialog detaches the item click support from the list, whether
                    // a color was picked or not.
                    dialog.setOnDismissListener(d -> {
                        CCItemClickSupport.removeFrom(rv);
                    });

                    // Fixed window size in pixels, 800 by 1200.
                    dialog.getWindow().setLayout(800, 1200);
                    CanaryCorePanesManager.kPanes().withCurrentActivity(a -> a.showDialog(dialog));

                    return true;
                });


                advancedCategory.addPreference(c);
                generated.add(c);
            } else if (option instanceof CCPreferenceStatus) {
                CCPreferenceStatus c = (CCPreferenceStatus) option;
                CCLinkSession sess = ((CCPreferenceStatus) option).linkSession;

                // Updates the status row whenever the encryption state changes for this row's link
                // session. The notification argument is compared with the session's implementation
                // object, and the update is posted to the main thread.
                CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationCanaryCryptStateChanged, (observable, arg) -> {
                    if (sess != null && sess.getLinkSessionImpl().equals(arg)) {
                        Executor.executeOnMainThread(() -> updateForSession(sess, c));
                    }
                });

                c.setOnPreferenceClickListener(p -> {
                    if (sess != null) {
                        // A tap only starts a connection when the link session is not yet
                        // authenticated. The row is then updated at once from the session's
                        // current state.
                        if (!sess.isAuthenticated()) {
                            sess.connect();
                            updateForSession(sess, c);
                        }
                    }
                    return true;
                });

                advancedCategory.addPreference(c);
                generated.add(c);
            } else if (option instanceof CCPreferenceMoreOption) {
                CCPreferenceMoreOption c = ((CCPreferenceMoreOption) option);
                Preference pref = new Preference(context);
                // The Delete Account title is tinted red across its full length.
                if (c.ID == R.string.Delete_Account) {
                    Spannable spannable = new SpannableString(c.name);
                    spannable.setSpan(new ForegroundColorSpan(Color.RED), 0, spannable.length(), 0);
                    pref.setTitle(spannable);
                } else {
                    pref.setTitle(c.name);
                }
                pref.setOnPreferenceClickListener(getPreferencesMoreListener(c));

                advancedCategory.addPreference(pref);
                generated.add(pref);
            }
        }

        this.generated = generated;
    }

    /**
     * Options of type 4 open the pane matching their string ID for this account. Any other type
     * shows a delete confirmation that cannot be cancelled by tapping outside it.
     */
    private Preference.OnPreferenceClickListener getPreferencesMoreListener(CCPreferenceMoreOption c) {
        if (c.type == 4) {
            return preference -> {
                if (c.ID == R.string.Aliases) {
                    CanaryCorePanesManager.kPanes().showAliasesPane(session.username());
                } else if (c.ID == R.string.Server_Settings) {
                    CanaryCorePanesManager.kPanes().showLoginPaneForSession(session);
                } else if (c.ID == R.string.Folders) {
                    CanaryCorePanesManager.kPanes().showFoldersPane(session.username());
                } else if (c.ID == R.string.Auto_Cc_Bcc) {
                    CanaryCorePanesManager.kPanes().showAutoRecipientsPane(session.username());
                }
                return true;
            };
        } else {
            return preference -> {
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getActivity());
                alert.setTitle(CCLocalizationManager.STR(R.string.Delete_Account));
                alert.setMessage(CCLocalizationManager.STR(R.string.Are_you_sure_This_cannot_be_undone));
                alert.setCancelable(false);
                // Set up the buttons
                alert.setPositiveButton(CCLocalizationManager.STR(R.string.Yes), (dialog, which) -> {
                    // Deletes the account asynchronously. If no accounts remain, the app is
                    // relaunched as a new instance; otherwise the folder view is refreshed and the
                    // current activity goes back.
                    CanaryCoreAccountsManager.kAccounts().deleteAccountAsync(session, true, d -> {
                        if (CanaryCoreAccountsManager.kAccounts().allAccounts.isEmpty()){
                            CanaryCorePanesManager.kPanes().relaunchAppWithNewInstance();
                        } else {
                            CanaryCoreViewManager.kViews().refreshFolderSelectionView();
                            CanaryCorePanesManager.kPanes().withCurrentActivity(CCActivity::onBackPressed);
                        }
                    });
                });
                // The No button has an empty handler, so the dialog simply closes.
                alert.setNegativeButton(CCLocalizationManager.STR(R.string.No), (dialog, which) -> {
                });

                CanaryCorePanesManager.kPanes().withCurrentActivity(a -> a.showDialog(alert.create()));
                return true;
            };
        }
    }

    /**
     * Walks options and generated by the same index and updates only the values that may have
     * changed: switch state, color preview, edit summaries and connection status. Indexes with no
     * generated preference are skipped.
     */
    private void updatePreferences() {
        for (int i = 0; i < options.size(); i++) {
            Preference p = CCNullSafety.getList(generated, i);
            if (p != null) {
                Object option = options.get(i);
                if (option instanceof CCPreferenceSwitchOption) {
                    CCPreferenceSwitchOption o = (CCPreferenceSwitchOption) option;

                    SwitchPreferenceCompat pref = (SwitchPreferenceCompat) p;
                    pref.setWidgetLayoutResource(R.layout.preference_material_switch);
                    // The checked state is only applied when the switch title matches the option
                    // name.
                    if (CCNullSafety.nullSafeEquals(pref.getTitle(), o.name)) {
                        pref.setChecked(session.isEnabled());
                    }
                } else if (option instanceof CCPreferenceColor) {
                    CCPreferenceColor o = (CCPreferenceColor) option;

                    CCPreferenceColor pref = (CCPreferenceColor) p;

                    if (!CCNullSafety.nullSafeEquals(o.colorVal, pref.colorVal)) {
                        pref.preview_color(o.colorVal);
                    }
                } else if (option instanceof CCPreferencesEditText) {
                    CCPreferencesEditText e = (CCPreferencesEditText) option;
                    // Title and summary are rewritten only when the stored text differs from the
                    // shown summary.
                    if (!CCNullSafety.nullSafeEquals(p.getSummary(), e.text)) {
                        p.setTitle(e.title);
                        p.setSummary(e.text);
                    }
                } else if (option instanceof CCPreferenceStatus) {
                    CCLinkSession sess = ((CCPreferenceStatus) option).linkSession;
                    CCPreferenceStatus pref = (CCPreferenceStatus) p;

                    updateForSession(sess, pref);
                }
            }
        }
    }

    /**
     * Maps the link session state onto the status row. Authenticated wins over authenticating, and
     * anything else counts as disconnected.
     */
    void updateForSession(CCLinkSession sess, CCPreferenceStatus status) {
        if (sess.isAuthenticated()) {
            status.connected();
        } else if (sess.isAuthenticating()) {
            status.connecting();
        } else {
            status.disconnected();
        }
    }

    public String fragmentTitle() {
        // Produces the localized settings label, a dash and the username, or nothing after the
        // dash when there is no session.
        return "" + CCLocalizationManager.STR(R.string.settings) + " - " + (session != null ? session.username() : "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SESSION extra is removed once it is read, so the folders pane opens only once for
        // that intent, even if the fragment is created again.
        if (this.getActivity().getIntent().hasExtra("SESSION")) {
            String sessionName =  this.getActivity().getIntent().getStringExtra("SESSION");
            this.getActivity().getIntent().removeExtra("SESSION");
            CanaryCorePanesManager.kPanes().showFoldersPane(sessionName);
        }

        // The observer is kept in a field so onDestroy can unregister the same instance.
        observer = (observable, o) -> {
            Executor.executeOnMainThread(this::refresh);
        };

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.NotificationSyncableModified, observer);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The session argument takes precedence. The saved Session_Name, written by
        // onSaveInstanceState, is used only when the argument is missing.
        String sessionName = getArguments().getString("session");
        if (sessionName == null && savedInstanceState != null) {
            sessionName = savedInstanceState.getString(Session_Name);
        }
        session = CanaryCoreAccountsManager.kAccounts().accountForUsername(sessionName);
        context = getPreferenceManager().getContext();

        // The screen is created once here and reused, being emptied and refilled by later
        // refreshes.
        screen = getPreferenceManager().createPreferenceScreen(context);
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (observer != null) {
            CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.NotificationSyncableModified, observer);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics are recorded each time the fragment resumes. The options menu is then
        // invalidated and the toolbar titles are set from fragmentTitle.
        CCAnalyticsManager.kAnalytics().trackScreen("AccountSettingFragment", this.getContext());
        CanaryCorePanesManager.kPanes().withCurrentActivity(a -> {
            a.invalidateOptionsMenu();
        });

        CCActivity a = (CCActivity) getActivity();
        if (a != null) {
            if (a.getSupportActionBar() != null) {
                a.getSupportActionBar().setTitle(fragmentTitle());
                a.setToolBarTitle(fragmentTitle());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (session != null) {
            outState.putString(Session_Name, session.username());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing once the fragment has no context. With no matching account, it posts a back
     * press on the main looper after 100 ms and builds nothing.
     */
    public void refresh() {
        if (getContext() == null) {
            return;
        }

        if (session == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                CanaryCorePanesManager.kPanes().withCurrentActivity(CCActivity::onBackPressed);
            }, 100);
            return;
        }

        ArrayList options = initAllOptions();

        // List equality compares the options element by element. An equal list with existing
        // preferences gets an in-place update, while any difference, such as enabling the account
        // and so adding the status row, rebuilds the whole screen.
        if (Objects.equals(options, this.options) && generated != null) {
            updatePreferences();
        } else {
            this.options = options;
            screen.removeAll();

            populatePreferences(screen, getContext());

            setPreferenceScreen(screen);
        }
    }

}
