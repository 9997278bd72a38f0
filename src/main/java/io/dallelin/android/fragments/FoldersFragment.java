/*
 * Shows one account's folders as a preference screen with two sections. The Main Folders section
 * shows which folder holds each primary role and opens a single-choice picker to reassign it. The
 * Others section has a switch per folder, with its hidden children indented by depth, that enables
 * or disables it. initAllOptions builds a flat option list, populatePreferences turns it into
 * preferences kept in the parallel list generated, and refresh rebuilds the screen only when that
 * list changed, otherwise just updating states. refresh also runs whenever the
 * navigationNeedsRefresh notification fires.
 */
package io.dallelin.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import async.Executor;

import classes.CCSection;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.managers.CanaryCorePanesManager;
import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.CCPreferenceFragment;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Observer;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreNotificationService;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCSession;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCNotificationsManager;

public class FoldersFragment extends CCPreferenceFragment {
	/**
	 * Saved-state key for the account's username, used when the arguments carry no session string.
	 */
	public static final String sessionUsername = "sessionUsername";

	private Observer observer;

	Context context;
	/**
	 * Preferences in the same order as options, so index i of one matches index i of the other;
	 * updatePreferences depends on this.
	 */
	ArrayList<Preference> generated;
	ArrayList options;
	PreferenceScreen screen;

	public CCSession session;

	/**
	 * Depth-first walk that adds a folder before its hidden children, each one level deeper: for A
	 * with hidden child B, whose hidden child is C, the result is A at 0, B at 1, C at 2. A null
	 * folder adds nothing.
	 */
	private void populate(ArrayList<CCOtherFolderOption> allOptions, CCFolder folder, int level) {
		if (folder != null) {
			allOptions.add(new CCOtherFolderOption(folder, level));

			for (CCFolder child : folder.allHiddenChildFolders()) {
				this.populate(allOptions, child, level + 1);
			}
		}
	}

	private void populatePreferences(PreferenceScreen root, Context context) {
		this.generated = new ArrayList<>();
		PreferenceCategory category = null;

		// initAllOptions always starts with a CCSection, so category is set before any folder
		// option is added to it.
		for (Object o : this.options) {
			if (o instanceof CCSection) {
				CCSection section = (CCSection)o;

				category = new PreferenceCategory(context);
				category.setTitle(section.title);
				root.addPreference(category);

				this.generated.add(category);
			}

			else if (o instanceof CCPrimaryFolderOption) {
				CCPrimaryFolderOption option = (CCPrimaryFolderOption)o;

				Preference preference = new Preference(context);
				preference.setTitle(option.name);

				CCFolder folder = this.session != null ? this.session.folderForType(option.type) : null;
				if (folder != null) {
					preference.setSummary(folder.localizedPath());
				}
				else {
					preference.setSummary(R.string.Unassigned);
				}

				preference.setOnPreferenceClickListener(clickedPreference -> {
					showPrimaryFolderPicker(option);
					return true;
				});

				category.addPreference(preference);

				this.generated.add(preference);
			}

			else if (o instanceof CCOtherFolderOption) {
				CCOtherFolderOption option = (CCOtherFolderOption)o;

				SwitchPreferenceCompat preference = new SwitchPreferenceCompat(context);
				preference.setWidgetLayoutResource(R.layout.preference_material_switch);

				// Two tabs per level, so a level 2 folder gets four tabs before its name.
				StringBuffer indentation = new StringBuffer();
				for (int i = 0; i < option.level; i++) {
					indentation.append("\t\t");
				}

				preference.setTitle(indentation.append(option.folder.localizedDisplayName()).toString());
				preference.setChecked(!option.folder.isDisabled());

				// The switch has already toggled when this runs, so isChecked() is the new state,
				// applied to the folder and its hidden subtree.
				preference.setOnPreferenceClickListener(clickedPreference -> {
					this.updateState(option.folder, preference.isChecked());
					CanaryCoreViewManager.kViews().refreshFolderSelectionView();
					this.updatePreferences();
					return true;
				});

				category.addPreference(preference);

				this.generated.add(preference);
			}
		}
	}

	private void refresh() {
		// With no account there is nothing to show. Back navigation is posted to the main looper
		// 100 ms later, so it runs after the current callback returns.
		if (this.session == null) {
			Handler mainThread = new Handler(Looper.getMainLooper());
			mainThread.postDelayed(() -> CanaryCorePanesManager.kPanes().withCurrentActivity(CCActivity::onBackPressed), 100);

			return;
		}

		ArrayList o = this.initAllOptions();

		// ArrayList.equals compares element by element with the options' own equals, so a changed
		// tree, depth or label rebuilds the screen; an equal list only refreshes switch states and
		// summaries.
		if (!Objects.equals(o, this.options) || this.generated == null) {
			this.options = o;

			this.screen.removeAll();
			this.populatePreferences(this.screen, this.getContext());

			this.setPreferenceScreen(this.screen);
		}
		else {
			this.updatePreferences();
		}
	}

	private void showPrimaryFolderPicker(CCPrimaryFolderOption option) {
		if (this.session == null) {
			return;
		}

		ArrayList<String> options = new ArrayList<String>();

		// The picker offers the path of every folder in the Others section, in display order.
		for (Object o : this.options) {
			if (o instanceof CCOtherFolderOption) {
				options.add(((CCOtherFolderOption)o).folder.path());
			}
		}

		// Get current folder for type
		CCFolder current = this.session != null ? this.session.folderForType(option.type) : null;

		// Make sure its index is highlighted
		int selected = current != null ?  options.indexOf(current.path()) : -1;

		// selected is -1 when no folder holds the type or its path is not listed, which leaves
		// every choice unchecked.
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.getActivity());
		final CharSequence[] sequences = options.toArray(new CharSequence[0]);

		builder.setTitle(CCLocalizationManager.STR(R.string.Select))
			.setSingleChoiceItems(sequences, selected, (dialogInterface, i) -> {
				// The chosen path is resolved back to a folder through the session; updateType
				// ignores a null result.
				this.updateType(this.session != null ? this.session.folderForPath(sequences[i].toString()) : null, option.type);
				dialogInterface.cancel();
			})
			.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialogInterface, i) -> dialogInterface.cancel());

		AlertDialog dialog = builder.create();
		CanaryCorePanesManager.kPanes().withCurrentActivity((activity) -> {
			activity.showDialog(dialog);
		});
	}

	private void updatePreferences() {
		// Walks options and generated together by index, relying on equal length and order;
		// section entries are skipped.
		for (int i = 0; i < this.options.size(); i++) {
			Object o = this.options.get(i);
			Preference preference = this.generated.get(i);

			if (o instanceof CCOtherFolderOption) {
				CCOtherFolderOption option = (CCOtherFolderOption)o;
				SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat)preference;

				switchPreference.setWidgetLayoutResource(R.layout.preference_material_switch);
				switchPreference.setChecked(!option.folder.isDisabled());

			}
			else if (o instanceof CCPrimaryFolderOption) {
				CCPrimaryFolderOption option = (CCPrimaryFolderOption)o;

				CCFolder folder = this.session != null ? this.session.folderForType(option.type) : null;

				if (folder != null) {
					preference.setSummary(folder.localizedPath());
				}
				else {
					preference.setSummary(R.string.Unassigned);
				}
			}
		}
	}

	private void updateState(CCFolder folder, boolean isChecked) {
		// Only folders with type() of zero or less and with a session change. The new state is
		// then pushed down to every hidden child, so a disabled parent disables its hidden
		// subtree.
		if (folder != null && folder.type() <= 0 && folder.session() != null) {
			folder.setIsDisabled(!isChecked);

			// Core registration changes only when the account is enabled; otherwise just the flag
			// is set and persisted.
			if (isChecked && folder.session().isEnabled()) {
				CanaryCoreActiveManager.kCore().registerUniqueFolder(folder);
			}
			else if (folder.session().isEnabled()) {
				CanaryCoreActiveManager.kCore().unregisterUniqueFolder(folder);
			}

			CCFolderSynchronizationManager.kSync().persistFolder(folder);

			for (CCFolder child : folder.allHiddenChildFolders()) {
				this.updateState(child, isChecked);
			}
		}
	}

	private void updateType(CCFolder folder, int type) {
		if (folder != null && folder.session() != null) {
			folder.userSelectedType = type;

			// Types 1 and 2, the Inbox and Sent entries in initAllOptions, also mark the folder as
			// favorited.
			if (type == 1 || type == 2) {
				folder.setFavorited(true);
			}

			// The folder that held this type before is reset to type 0.
			CCFolder previous = folder.session().folderForType(type);
			if (previous != null) {
				previous.setUserSelectedType(0);
			}

			CanaryCoreActiveManager.kCore().unregisterUniqueFolder(folder);
			CanaryCoreActiveManager.kCore().registerUniqueFolder(folder);

			// For the Inbox type, the account's subscribed flag is cleared and notifications are
			// subscribed again.
			if (type == 1) {
				folder.session().hasSubscribed = false;
				CCNotificationsManager.kNotifier().subscribeAccount(folder.session());
			}

			// refresh runs before persistFolder, so the screen shows the new assignment before it
			// is saved.
			this.refresh();

			CCFolderSynchronizationManager.kSync().persistFolder(folder);
		}
	}

	/**
	 * Each label's number is the folder type used by folderForType and updateType, for example 1
	 * for Inbox and 2 for Sent. The Others section lists every folder of fullFolderMap, after
	 * reorderFolderMaps, with its hidden descendants, and stays empty with no account.
	 */
	public ArrayList initAllOptions() {
		ArrayList options = new ArrayList();

		options.add(new CCSection(R.string.Main_Folders));
		options.add(new CCPrimaryFolderOption(CCLocalizationManager.STR(R.string.Inbox), 1));
		options.add(new CCPrimaryFolderOption(CCLocalizationManager.STR(R.string.Starred), 4));
		options.add(new CCPrimaryFolderOption(CCLocalizationManager.STR(R.string.Drafts), 3));
		options.add(new CCPrimaryFolderOption(CCLocalizationManager.STR(R.string.Sent), 2));
		options.add(new CCPrimaryFolderOption(CCLocalizationManager.STR(R.string.Archive), 7));
		options.add(new CCPrimaryFolderOption(CCLocalizationManager.STR(R.string.Trash), 6));
		options.add(new CCPrimaryFolderOption(CCLocalizationManager.STR(R.string.Spam), 5));

		options.add(new CCSection(R.string.Others));
		if (this.session != null) {
			this.session.reorderFolderMaps();

			ArrayList<CCOtherFolderOption> allOptions = new ArrayList<>();
			for (CCFolder folder : this.session.fullFolderMap) {
				this.populate(allOptions, folder, 0);
			}

			options.addAll(allOptions);
		}

		return options;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.refresh();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// refresh edits preferences, so it is dispatched to the main thread; the observer is
		// removed in onDestroy.
		this.observer =  (o, o2) -> Executor.executeOnMainThread(this::refresh);
		CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.navigationNeedsRefresh, this.observer);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		Bundle arguments = this.getArguments();
		// The arguments' session username takes priority; the saved username is used only when it
		// is missing.
		String sessionStr =  arguments.getString("session");
		if (sessionStr == null && savedInstanceState != null) {
			sessionStr = savedInstanceState.getString(sessionUsername);
		}

		this.session = CanaryCoreAccountsManager.kAccounts().accountForUsername(sessionStr);

		this.context = this.getPreferenceManager().getContext();
		// The screen must exist before refresh, which clears and refills it.
		this.screen = this.getPreferenceManager().createPreferenceScreen(this.context);

		this.refresh();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (this.observer != null) {
			CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.navigationNeedsRefresh, this.observer);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CanaryCorePanesManager.kPanes().withCurrentActivity(CCActivity::invalidateOptionsMenu);
		CCAnalyticsManager.kAnalytics().trackScreen("FoldersFragment", this.getContext());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (this.session != null) {
			savedInstanceState.putString(sessionUsername, this.session.username());
		}

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void updateOptionsMenu(@NonNull Menu menu) {
		// Delete and Add open the panes manager's folder dialogs for this account; returning false
		// leaves the menu's normal handling in place.
		MenuItem deleteButton = menu.add(1, 1, 0, CCLocalizationManager.STR(R.string.Delete));
		deleteButton.setIcon(CCUtilityManagerAndroid.copyOfImage(ContextCompat.getDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity(), R.drawable.ic_trash_black_24dp)));
		deleteButton.setOnMenuItemClickListener(clicked -> {
			CanaryCorePanesManager.kPanes().showFolderDeleteDialog(this.session, null);
			return false;
		});
		deleteButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem addButton = menu.add(1, 0, 0, CCLocalizationManager.STR(R.string.Add));
		addButton.setIcon(CCUtilityManagerAndroid.copyOfImage(ContextCompat.getDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity(), R.drawable.ic_add_white_24dp)));
		addButton.setOnMenuItemClickListener(clicked -> {
			CanaryCorePanesManager.kPanes().showFolderCreateDialog(this.session, null);
			return false;
		});
		addButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	private class CCOtherFolderOption {
		CCFolder folder;
		int level;

		public CCOtherFolderOption(CCFolder folder, int level) {
			this.folder = folder;
			this.level = level;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof CCOtherFolderOption) {
				CCOtherFolderOption option = (CCOtherFolderOption)obj;

				// Options match when they hold equal folders at the same depth, which lets refresh
				// skip rebuilding an unchanged tree.
				return this.folder.equals(option.folder) && this.level == option.level;
			}

			return false;
		}
	}

	private class CCPrimaryFolderOption {
		String name;
		int type;

		public CCPrimaryFolderOption(String name, int type) {
			this.name = name;
			this.type = type;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof CCPrimaryFolderOption) {
				CCPrimaryFolderOption option = (CCPrimaryFolderOption)obj;

				// Matched by label and type, so a changed localized label makes the list differ
				// and forces a rebuild.
				return this.name.equals(option.name) && this.type == option.type;
			}

			return false;
		}
	}
}
