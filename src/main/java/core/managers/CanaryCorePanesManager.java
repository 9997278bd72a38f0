/*
 * Acts as a process-wide singleton, reached through kPanes(), that opens, hides and navigates the
 * app's screens, dialogs and panes from anywhere in the code. Nearly every action first resolves
 * the activity in front through withCurrentActivity and silently does nothing when there is none.
 * It then either commits a fragment transaction or drives the activity's NavController, depending
 * on whether that activity is the mail list, login or preferences screen. Open compose fragments
 * live on a shared stack guarded by its own monitor. The thread pane is a single, lazily recreated
 * fragment whose visibility flag is reconciled by validateThreadPane. Activities and key fragments
 * are held only through weak references, so every caller must tolerate them having been collected.
 */
package core.managers;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import async.DelayedExecutor;
import async.Executor;
import async.SerialExecutor;

import caches.CanaryCoreAttachmentCache;
import caches.CanaryCoreHeaderCache;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.objects.CCApplication;
import core.webviews.CCWebView;
import core.widgets.EmailWidgetProvider;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.databinding.AlertGetPasswordBinding;
import io.dallelin.android.fragments.AdjustCopilotFragment;
import io.dallelin.android.fragments.BottomSecurityFragment;
import io.dallelin.android.fragments.CCCustomWebviewFragment;
import io.dallelin.android.fragments.CCProgressDialog;
import io.dallelin.android.fragments.CCSubmitTicketFragment;
import io.dallelin.android.fragments.ComposeBottomSheet;
import io.dallelin.android.fragments.ComposeFragment;
import io.dallelin.android.fragments.ContactsFragment;
import io.dallelin.android.fragments.CopilotFragment;
import io.dallelin.android.fragments.CreateFolderFragment;
import io.dallelin.android.fragments.DashboardFragment;
import io.dallelin.android.fragments.DeleteFolderFragment;
import io.dallelin.android.fragments.DeviceListFragment;
import io.dallelin.android.fragments.FeatureCompletionFragment;
import io.dallelin.android.fragments.FeatureDiscoveryFragment;
import io.dallelin.android.fragments.FeatureTutorialFragment;
import io.dallelin.android.fragments.FilterFragment;
import io.dallelin.android.fragments.GetProDialogFragment;
import io.dallelin.android.fragments.InviteFriendFragment;
import io.dallelin.android.fragments.MailListFragment;
import io.dallelin.android.fragments.MoveMenuFragment;
import io.dallelin.android.fragments.OldPurchaseFragment;
import io.dallelin.android.fragments.PersonFragment;
import io.dallelin.android.fragments.PersonSearchFragment;
import io.dallelin.android.fragments.PreferencesFragmentDirections;
import io.dallelin.android.fragments.PurchaseFragment;
import io.dallelin.android.fragments.ReadByReceiptListFragment;
import io.dallelin.android.fragments.ReleaseNoteFragment;
import io.dallelin.android.fragments.ShowOriginalFragment;
import io.dallelin.android.fragments.StripeCustomWebViewFragment;
import io.dallelin.android.fragments.SupportIntroFragment;
import io.dallelin.android.fragments.ThreadFragment;
import io.dallelin.android.fragments.ThreadViewPagerFragment;
import io.dallelin.android.fragments.blocks.CCCopilotAdjustDelegate;
import io.dallelin.android.fragments.blocks.CCCopilotLooksGoodBlock;
import io.dallelin.android.fragments.blocks.CCEncryptionSwitchedBlock;
import io.dallelin.android.fragments.blocks.CCSignSwitchedBlock;
import io.dallelin.android.fragments.blocks.SelectionBlock;
import io.dallelin.android.holders.ThreadMessageViewHolder;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.blocks.CCAlertCompletionBlock;
import io.dallelin.android.objects.blocks.CCSearchGenerationBlock;
import io.dallelin.android.sheets.CCBottomSheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import managers.CCFeatureType;
import managers.CCMailTo;
import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreDraftsManager;
import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreFragmentManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreOnboardingManager;
import managers.CanaryCoreSendLaterManager;
import managers.CanaryCoreStartupManager;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCPGPPasswordPromptCompletionBlock;
import managers.blocks.CompletionBlock;
import managers.pgp.BouncyCastlePGP;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.ClearPasswordCompletionBlock;
import managers.pgp.blocks.OverWriteCompletionBlock;
import managers.pgp.objects.CCPGPKeyRing;
import managers.preferences.CanaryCorePreferencesManager;
import managers.views.CanaryCoreViewManager;
import managers.views.kComposeGenerateType;

import objects.CCComposeAttachment;
import objects.CCComposeBuilder;
import objects.CCComposeData;
import objects.CCContact;
import objects.CCCopilotAdjustOperation;
import objects.CCFeature;
import objects.CCGraphMigration;
import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;
import objects.enumerations.LoginType;

import org.apache.commons.text.StringEscapeUtils;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

import resource.LocalStrings;

import shared.CCLinkSession;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCProcessSafeSharedPreference;
import shared.CCPurchaseManager;
import shared.CCRealm;
import shared.impls.CCComposeAttachmentImplementation;

public class CanaryCorePanesManager {

	/**
	 * Most recent dialog created by showProgressDialog. dismissProgressWindow acts on this single
	 * reference only, so a second showProgressDialog call replaces the handle to the first dialog.
	 */
	CCProgressDialog progressDialog;
	/**
	 * Copy of the launch intent saved by setAppIntent; it is read and cleared only through the
	 * synchronized accessors, which share the instance lock.
	 */
	private Intent appIntent;

	/**
	 * Activities and fragments are kept through weak references so this long-lived singleton does
	 * not keep them from being garbage collected. Each starts as an empty reference rather than
	 * null, so get() can be called safely before any setter runs.
	 */
	private WeakReference<Activity> rootActivity = new WeakReference<>(null);
	private WeakReference<MailListActivity> mailListActivity = new WeakReference<>(null);
	private WeakReference<LoginActivity> loginActivity = new WeakReference<>(null);
	private WeakReference<CCActivity> currentActivity = new WeakReference<>(null);
	/**
	 * Thread pane fragment reused by threadFragment(). Once it has been collected, the next access
	 * creates a fresh instance, so state set on the old fragment is lost.
	 */
	private WeakReference<ThreadFragment> threadFragment = new WeakReference<>(null);
	public WeakReference<MailListFragment> mailListFragment = new WeakReference<>(null);
	public WeakReference<PreferencesActivity> preferencesActivity = new WeakReference<>(null);

	/**
	 * Whether the thread pane should currently be on screen. It is set by
	 * updateMessagePaneWithThread and its expanded-view variant, and enforced by
	 * validateThreadPane.
	 */
	private boolean isThreadPaneVisible;

	/**** Compose UI ****/
	public ComposeFragment composeFragment;
	/**
	 * Open compose fragments, with the active one on top. Code that changes the stack synchronizes
	 * on the stack itself. resumeComposePane moves an existing fragment to the top instead of
	 * pushing a duplicate.
	 */
	Stack<ComposeFragment> composeControllers = new Stack<>();
	/**
	 * Set on the first showMainWindow call so that the saved last compose draft is restored at
	 * most once for this instance.
	 */
	public boolean checkedForLastComposeDraft;

	/**
	 * Foreground state. Writes go through setAppForeground, which also mirrors each change into a
	 * process-safe preference for other processes to read.
	 */
	private AtomicBoolean isAppForeground = new AtomicBoolean(false);

	/**
	 * Serial queue for log dumping, so two log requests run one after the other instead of writing
	 * the same Logs.txt and Logs.zip at the same time.
	 */
	private SerialExecutor logsExecutor = new SerialExecutor("io.dallelin.android.logs");

	private int mailListTransactionId;

	// Singleton
	private static class Loader { static volatile CanaryCorePanesManager INSTANCE = new CanaryCorePanesManager(); }
	/**
	 * INSTANCE is created when the nested Loader class is first initialized, which the language
	 * defers until this first access. Class initialization is itself thread-safe, so the instance
	 * is built exactly once.
	 */
	private static synchronized CanaryCorePanesManager getInstance() { return CanaryCorePanesManager.Loader.INSTANCE; }
	/**
	 * Global entry point used throughout the app, and inside this class, to reach the single
	 * instance.
	 */
	public static CanaryCorePanesManager kPanes() { return CanaryCorePanesManager.getInstance(); }

	/**
	 * Private so that only Loader can create the instance.
	 */
	private CanaryCorePanesManager() { }

	/**
	 * Applies the shared slide animation set: the new fragment slides in from the right while the
	 * old one holds, and on pop the old one holds while the top slides out. getNavOptions builds
	 * the same set for Navigation calls.
	 */
	private FragmentTransaction animate(FragmentTransaction ft) {
		return ft.setCustomAnimations(
			R.anim.slide_in_right, R.anim.hold, R.anim.hold, R.anim.slide_out_right
		);
	}

	/**
	 * Recovers the login activity reference after the weak reference has been cleared, but only
	 * when the activity currently in front is a LoginActivity. Otherwise the reference stays
	 * empty, and withLoginActivity callers do nothing.
	 */
	private void ensureLoginActivity() {
		if(loginActivity == null || loginActivity.get() == null) {
			if(getCurrentActivity() instanceof LoginActivity) {
				loginActivity = new WeakReference<>((LoginActivity)getCurrentActivity());
			}
		}
	}

	/**
	 * Parses each entry with InternetAddress.parse and keeps only the first address, so an entry
	 * holding two comma-separated addresses contributes one. Entries that fail to parse are
	 * printed and skipped. A null array yields an empty list rather than null, so callers can
	 * assign the result directly.
	 */
	private ArrayList getAddress(CharSequence[] tos) {
		ArrayList address = new ArrayList();
		if(tos != null) {
			for(CharSequence to: tos) {
				try {
					InternetAddress[] l = InternetAddress.parse(String.valueOf(to));
					if (l != null && l.length > 0) {
						address.add(l[0]);
					}
				} catch (AddressException e) {
					e.printStackTrace();
				}
			}
		}
		return address;
	}

	/**
	 * Returns the NavController destination id of the top visible fragment. It returns 0 when
	 * there is no fragment, no view, no current destination, or no NavController at all. A
	 * NavHostFragment is asked directly; any other fragment is resolved through its view.
	 */
	private int getNavControllerDestinationId() {
		Fragment currentFragment = kPanes().getTopVisibleFragment();
		if (currentFragment == null) return 0;

		try {
			NavController navController;
			if (currentFragment instanceof NavHostFragment) {
				navController = NavHostFragment.findNavController(currentFragment);
			} else {
				View view = currentFragment.getView();
				if (view == null) return 0;
				navController = Navigation.findNavController(view);
			}

			NavDestination currentDestination = navController.getCurrentDestination();
			return (currentDestination != null) ? currentDestination.getId() : 0;
		} catch (IllegalStateException e) {
			CCLog.e("[Panes]", "No NavController found for fragment: " + currentFragment.getClass().getSimpleName(), e);
			return 0;
		}
	}

	/**
	 * Double-checked lazy creation. The unsynchronized test avoids locking in the common case, and
	 * the second test inside the lock stops two threads from both creating a ThreadFragment and
	 * overwriting each other's reference.
	 */
	private ThreadFragment threadFragment() {
		boolean isRecycled = threadFragment == null || threadFragment.get() == null;
		if (isRecycled) {
			synchronized (ThreadFragment.class) {
				isRecycled = threadFragment == null || threadFragment.get() == null;
				if (isRecycled) threadFragment = new WeakReference<>(new ThreadFragment());
			}
		}

		return threadFragment.get();
	}

	/**
	 * Reconciles the thread pane with isThreadPaneVisible. It adds the fragment when it should
	 * show but is not added, removes it when it should be hidden but is still added, and does
	 * nothing when both already agree.
	 */
	private void validateThreadPane() {
		// Fragment commits are applied later, not at commit time, so pending transactions are
		// flushed through the main-thread executor before isAdded is consulted below.
		syncFragmentTransactions();

		if (isThreadPaneVisible && !threadFragment().isAdded()) {
			// The add runs only once MailListActivity is current. Pending transactions are
			// executed first and isAdded is tested again, so a commit made in the meantime does
			// not add the same fragment twice.
			ensureActivity(MailListActivity.class, () -> {
				getCurrentActivity().getSupportFragmentManager().executePendingTransactions();
				if (!threadFragment().isAdded()) { // Double check
					addFragment(threadFragment());
				}
			});
		}
		else if (!isThreadPaneVisible && threadFragment().isAdded()) {
			removeFragment(threadFragment());
		}
	}

	/**
	 * Expanded-view variant that commits directly on the given FragmentManager into
	 * threadFrameLayout, with no animation, no back stack and no activity check. It uses plain
	 * commit, so it must run before that manager has saved its state.
	 */
	private void validateThreadPane(FragmentManager fm) {
		if (isThreadPaneVisible && !threadFragment().isAdded()) {
			if (!threadFragment().isAdded()) {
				fm.beginTransaction().add(R.id.threadFrameLayout, threadFragment()).commit();
			}
		}
		else if (!isThreadPaneVisible && threadFragment().isAdded()) {
			fm.beginTransaction().remove(threadFragment()).commit();
		}
	}

	/**
	 * Adds a ShowOriginalFragment for the message id through addFragment, so it lands on the back
	 * stack of whichever supported activity is current.
	 */
	public void OpenShowOriginalFragment(String mid) {
		ShowOriginalFragment showOriginalFragment = new ShowOriginalFragment(mid);
		addFragment(showOriginalFragment);
	}

	/**
	 * Starts PreferencesActivity with TO set to FOLDERS_PREF and SESSION set to the given session.
	 * Nothing happens when preferences are already in front or no activity is current.
	 */
	public void activityJumpToFoldersPref(String session) {
		withCurrentActivity(activity -> {
			if (!(activity instanceof PreferencesActivity)) {
				Intent intent = new Intent(activity, PreferencesActivity.class);
				intent.putExtra("TO", "FOLDERS_PREF");
				intent.putExtra("SESSION", session);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * When the templates feature is locked, the premium pane is shown instead. Otherwise
	 * preferences are launched with TO set to TEMPLATE, unless preferences are already in front.
	 */
	public void activityJumpToTemplatePane() {
		if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeTemplates)) {
			CanaryCorePanesManager.kPanes().showPremiumPane();
			return;
		}

		withCurrentActivity(activity -> {
			if (!(activity instanceof PreferencesActivity)) {
				Intent intent = new Intent(activity, PreferencesActivity.class);
				intent.putExtra("TO", "TEMPLATE");
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Same launch pattern as activityJumpToTemplatePane, but with no feature check and with TO set
	 * to THREAD_ACTION.
	 */
	public void activityJumpToThreadActions() {
		withCurrentActivity(activity -> {
			if (!(activity instanceof PreferencesActivity)) {
				Intent intent = new Intent(activity, PreferencesActivity.class);
				intent.putExtra("TO", "THREAD_ACTION");
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Adds the fragment on top of the activity's root container with the slide animation. Only
	 * MailListActivity, LoginActivity and PreferencesActivity are handled; with any other
	 * activity, or none, the call does nothing. commitAllowingStateLoss lets the add go through
	 * even after the activity has saved its state, though such a change is not kept across a state
	 * restore.
	 */
	public void addFragment(Fragment fragment) {
		withCurrentActivity(activity -> {
			if (activity instanceof MailListActivity || activity instanceof LoginActivity || activity instanceof PreferencesActivity) {
				FragmentManager fm = activity.getSupportFragmentManager();
				FragmentTransaction ft = animate(fm.beginTransaction());

				// Retained fragments are not added to the back stack
				if (fragment.getRetainInstance()) {
					ft.add(activity.getRootViewId(), fragment).commitAllowingStateLoss();
					return;
				}

				// The back-stack entry lets the system back action remove this fragment again,
				// reversing the slide animation.
				ft.add(activity.getRootViewId(), fragment).addToBackStack(null).commitAllowingStateLoss();
			}
		});
	}

	/**
	 * Adds the fragment to the current activity's root container with plain commit, no animation
	 * and no back-stack entry. Unlike addFragment, it does not restrict which activity type may
	 * host the fragment.
	 */
	public void addFragmentToNavGraph(Fragment fragment) {
		withCurrentActivity(activity -> activity.getSupportFragmentManager()
				.beginTransaction()
				.add(activity.getRootViewId(), fragment)
				.commit());
	}

	/**
	 * If a login activity can be found, pops its navigation stack back to loginListFragment. In
	 * every case it then shows an error alert that carries err after the localized error word.
	 */
	public void backToLoginListFromEmbeddedView(String err) {
		ensureLoginActivity();
		if(loginActivity.get() != null) {
			// Passing false keeps loginListFragment itself on the stack and removes only the
			// destinations pushed above it.
			withCurrentActivity(activity -> Navigation.findNavController(activity, activity.getRootViewId()).popBackStack(R.id.loginListFragment, false));
		}
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Error));
			alert.setMessage(CCLocalizationManager.STR(R.string.Error)+": "+err);
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Ok), (dialog, which) -> {});
			activity.showDialog(alert.create());
		});
	}

	/**
	 * finishAndRemoveTask finishes the activity and also removes its task from the recent-apps
	 * list.
	 */
	public void closeActivity() {
		withCurrentActivity(activity -> activity.finishAndRemoveTask());
	}

	/**
	 * Writes sendData to the system clipboard as plain text and toasts the label followed by
	 * Copied; for example, the label Key gives the toast Key Copied. Any failure, including a
	 * missing clipboard service, is only printed.
	 */
	public void copyToClipboard(String label, String sendData) {
		try {
			ClipboardManager clipboard = (ClipboardManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Activity.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(label, sendData);
			clipboard.setPrimaryClip(clip);
			CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
				Toast.makeText(activity, label + " Copied", Toast.LENGTH_SHORT).show();
			});
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Pops the top compose fragment, removes it from the screen, then refreshes the mail list
	 * after a delay. An empty stack is printed and ignored, so calling this with no compose open
	 * has no effect.
	 */
	public void discardComposePane() {
		try {
			Fragment top;
			// The pop happens under the stack lock, while the removal happens outside it, because
			// removeFragment only queues a transaction.
			synchronized (composeControllers) {
				top = composeControllers.pop();
			}
			removeFragment(top);
			refreshMailListDelayed();
		}
		catch (EmptyStackException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses the last dialog from showProgressDialog. A null field means no dialog has been
	 * shown yet, so there is nothing to dismiss.
	 */
	public void dismissProgressWindow() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}

	}

	/**
	 * Starts logcat writing to a file, waits a fixed five seconds, then zips the file and opens
	 * the zip. Runtime.exec returns as soon as the process starts, so the delay is what gives
	 * logcat time to write before the file is read.
	 */
	public void downloadLogs() {
		withCurrentActivity(activity -> {
			showProgressDialog("Downloading Log file...");

			try {
				// Create a Logs.txt file that has android logs
				Runtime.getRuntime().exec("logcat -f " + CanaryCoreContextManager.kContext().getDatabaseFile().getAbsolutePath() + "Logs.txt");
				// The zip step runs later on the delayed executor. The finally block dismisses the
				// progress dialog whether zipping succeeds or fails.
				DelayedExecutor.getInstance().executeDelayed(() -> {
					try {
						File f = new File(CanaryCoreContextManager.kContext().getDatabaseFile(), "Logs.zip");
						// The zip holds a single entry named Logs.txt, containing the bytes read
						// back from the logcat output.
						ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(f.toPath()));
						zipOut.putNextEntry(new ZipEntry("Logs.txt"));
						byte[] bytes = Files.readAllBytes(Paths.get(CanaryCoreContextManager.kContext().getDatabaseFile().getAbsolutePath()+"Logs.txt"));
						zipOut.write(bytes, 0 , bytes.length);
						zipOut.closeEntry();
						zipOut.close();

						// Open File
						CanaryCoreAttachmentCache.kFiles().openFile(f);
					} catch (Exception e) {
						CCLog.e("[Logs]", (e.getMessage() != null)? e.getMessage() : "Error downloading logs");
						kPanes().dismissProgressWindow();
					} finally {
						kPanes().dismissProgressWindow();
					}
				}, 5, TimeUnit.SECONDS);
			} catch (IOException e) {
				// Reached when logcat itself cannot be started. The delayed zip step is then never
				// scheduled, so the dialog is dismissed here instead.
				CCLog.e("[Logs]", (e.getMessage() != null)? e.getMessage() : "Error downloading logs");
				kPanes().dismissProgressWindow();
			}
		});
	}

	/**
	 * Opens compose to edit a scheduled message through showComposeWindowForEditSchedule. A mid
	 * that is no longer queued returns before any header lookup.
	 */
	public void editScheduleSendForMid(String mid, boolean isAfterSend) {
		// Ensure message is enqueued in schedule send
		if(CanaryCoreSendLaterManager.kSendLater().sendLaterMessageForMid(mid) == null) {
			return;
		}

		CCHeader cchdr = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
		showComposeWindowForEditSchedule(cchdr, isAfterSend);
	}

	/**
	 * Runs completionBlock once activityClass is in front. If it already is, the block runs
	 * immediately on the calling thread. Otherwise the current activity's fragment back stack is
	 * emptied, the activity is finished, and the block runs 200 ms later. When there is no current
	 * activity, or activityClass is null, nothing is finished, but the delayed block is still
	 * scheduled.
	 */
	public void ensureActivity(Class activityClass, ActivityCallback completionBlock) {
		// One-element array so the lambda can report back to this method, since locals captured by
		// a lambda must be effectively final.
		boolean[] present = {false};
		withCurrentActivity(currentActivity -> {
			if(currentActivity != null && activityClass != null) {

				// Just Return the completion block, if activity is already present
				if (CCNullSafety.nullSafeEquals(activityClass, currentActivity.getClass())) {
					present[0] = true;
					completionBlock.call();
				}
				else {
					FragmentManager fragmentManager = currentActivity.getSupportFragmentManager();
					if (!currentActivity.getClass().equals(activityClass.getClass())) {
						// popBackStackImmediate applies each pop at once, so the entry count drops
						// on every pass and the loop ends once the stack is empty.
						while (fragmentManager.getBackStackEntryCount() != 0) {
							fragmentManager.popBackStackImmediate();
						}

						currentActivity.finish();
					}
				}
			}
		});
		if (present[0]) return;

		// Otherwise the block runs 200 ms later against whatever activity is current then. The
		// activity is not checked against activityClass again at that point.
		DelayedExecutor.getInstance().executeDelayed(() -> {
			// If the mail list drawer is open at that moment, toggleShelf is called to close it
			// before the block runs.
			withCurrentActivity(currentActivity -> {
				if (currentActivity instanceof MailListActivity) {
					if (((MailListActivity) currentActivity).isDrawerOpen())
						toggleShelf();
				}
			});

			completionBlock.call();
		}, 200, TimeUnit.MILLISECONDS);
	}

	/**
	 * Ends onboarding in one of three ways. A modal onboarding just closes. Otherwise, a purchase,
	 * an onboarding purchase flag or an enterprise login closes onboarding and opens the main
	 * window. Anything else shows the login purchase screen.
	 */
	public void finishOnboarding() {
		if(CanaryCoreOnboardingManager.kOnboard().isModal) {
			hideOnboardingWindow();
		} else {
			if(	CCPurchaseManager.kPurchase().hasPurchased() ||
				CanaryCoreOnboardingManager.kOnboard().hasPurchased ||
				CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()
			) {
				hideOnboardingWindowAndShowMainWindow();
			} else {
				showLoginPurchaseFragment();
			}
		}
	}

	/**
	 * A cleared root reference makes get() return null, and the resulting exception is logged
	 * instead of propagated, so this is a no-op when no root activity is known.
	 */
	public void finishRootActivity() {
		try {
			rootActivity.get().finish();
		} catch (Exception ex) {
			CCLog.e("[Activity]", ex.toString());
		}
	}

	/**
	 * Synchronized with setAppIntent and resetAppIntent, so the field is read and replaced under
	 * the same lock.
	 */
	public synchronized Intent getAppIntent() {
		return appIntent;
	}

	/**
	 * Delegates to CCApplication rather than to the currentActivity field. The result can be null,
	 * which is why withCurrentActivity checks for it.
	 */
	public synchronized CCActivity getCurrentActivity() {
		return CCApplication.kApp().getCurrentActivity();
	}

	public synchronized CCActivity getMailListActivity() {
		return mailListActivity.get();
	}

	/**
	 * Null once the fragment has been collected, or before setMailListFragment has been called.
	 */
	public MailListFragment getMailListFragment() {
		return this.mailListFragment.get();
	}

	/**
	 * Same slide animation set as animate, built for NavController navigation.
	 */
	public NavOptions getNavOptions() {
		return new NavOptions.Builder()
				.setEnterAnim(R.anim.slide_in_right)
				.setExitAnim(R.anim.hold)
				.setPopEnterAnim(R.anim.hold)
				.setPopExitAnim(R.anim.slide_out_right)
				.build();
	}

	/**
	 * Empty options, so preference panes switch without animations.
	 */
	public NavOptions getNavOptionsForPref() {
		return new NavOptions.Builder().build();
	}

	public Activity getRootActivity() {
		return rootActivity.get();
	}

	/**
	 * Removes the top compose fragment from the stack and returns it, so the stack shrinks by one.
	 * Returns null when the stack is empty.
	 */
	public ComposeFragment getTopComposeFragment() {
		try {
			synchronized (composeControllers) {
				return composeControllers.pop();
			}
		} catch (EmptyStackException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Asks the current activity for its top navigation fragment; this needs an activity to be
	 * current.
	 */
	public Fragment getTopVisibleFragment() {
		return getCurrentActivity().topNavigationFragment();
	}

	/**
	 * Same steps as discardComposePane, except that an empty stack is not caught here, so
	 * EmptyStackException reaches the caller.
	 */
	public void hideComposePane() {
		Fragment top;
		synchronized (composeControllers) {
			top = composeControllers.pop();
		}
		removeFragment(top);
		refreshMailListDelayed();
	}

	/**
	 * Hides the keyboard from the fragment's window, then hides the fragment with the slide
	 * animation. The fragment stays added and keeps its state, and no back-stack entry is created.
	 * Fragments without a context, which are not attached, are ignored.
	 */
	public void hideFragment(Fragment fragment) {
		if (fragment == null || fragment.getContext() == null) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) fragment.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (fragment.getView() != null) {
			imm.hideSoftInputFromWindow(fragment.getView().getWindowToken(), 0);
		}

		withCurrentActivity(activity -> {
			FragmentManager fm = activity.getSupportFragmentManager();
			animate(fm.beginTransaction()).hide(fragment).commitAllowingStateLoss();
		});
	}

	/**
	 * Acts only when a view has focus, since the window token comes from that focused view.
	 */
	public void hideKeyboardIfNeeded(Activity activity) {
		if(activity.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Does nothing for a fragment that is not attached to an activity.
	 */
	public void hideKeyboardIfNeeded(Fragment fragment) {
		if(fragment.getActivity() != null) {
			hideKeyboardIfNeeded(fragment.getActivity());
		}
	}

	/**
	 * When the login activity is in front, it is finished directly. Otherwise finishActivity(0)
	 * finishes an activity it started with request code 0, leaving the login activity itself
	 * alive.
	 */
	public void hideOnboardingWindow() {
		if(	loginActivity.get() != null) {
			if (loginActivity.get().equals(getCurrentActivity())) {
				loginActivity.get().finish();
			} else {
				loginActivity.get().finishActivity(0);
			}
		}
	}

	public void hideOnboardingWindowAndShowMainWindow() {
		hideOnboardingWindowAndShowMainWindow(false);
	}

	/**
	 * Closes onboarding first, then starts the main window. navigateToFeatureDiscovery is passed
	 * on and ends up as the isModal extra of the MailListActivity intent.
	 */
	public void hideOnboardingWindowAndShowMainWindow(boolean navigateToFeatureDiscovery) {
		hideOnboardingWindow();
		showMainWindow(navigateToFeatureDiscovery);
	}

	/**
	 * Turns system bar insets into the view's left, right and bottom margins, and consumes them so
	 * children receive none. The top margin is left untouched. On API 28 and below nothing is
	 * installed.
	 */
	public void implementSystemBarInsets(View view) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			return;
		}

		ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
			Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			ViewGroup.MarginLayoutParams mLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mLayoutParams.leftMargin = systemBarInsets.left;
			mLayoutParams.bottomMargin = systemBarInsets.bottom;
			mLayoutParams.rightMargin = systemBarInsets.right;
			v.setLayoutParams(mLayoutParams);
			return WindowInsetsCompat.CONSUMED;
		});
	}

	/**
	 * Padding variant for API 29 and later. Left, right and bottom padding are replaced by the
	 * inset sizes, discarding any layout padding on those sides, while the top keeps the value it
	 * had when this method was called. For example, a view with top padding 16 keeps 16 and gets a
	 * bottom padding equal to the bottom bar inset.
	 */
	public void implementSystemBarInsetsAsPadding(View view) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			return;
		}

		int defaultPaddingTop = view.getPaddingTop();

		ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
			Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(systemBarInsets.left, defaultPaddingTop, systemBarInsets.right, systemBarInsets.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
	}

	/**
	 * Asks for confirmation before importing keyRings, showing their count after the prompt. Only
	 * the Import button calls CanaryCorePGPManager.importKeys.
	 */
	public void importKeyAlert(ArrayList<CCPGPKeyRing> keyRings) {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Import_Key));
			alert.setMessage(CCLocalizationManager.STR(R.string.Are_you_sure_you_wish_to_import_these_Keys_The_total_number_of_keys_in_this_file_is) + keyRings.size());
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Import), (dialog, which) -> CanaryCorePGPManager.kPGP().importKeys(keyRings));
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, which) -> {});
			activity.showDialog(alert.create());
		});
	}

	/**
	 * Replaces the thread pane fragment with a new instance unconditionally. The old fragment is
	 * not removed from any FragmentManager here.
	 */
	public void initThreadFragment() {
		threadFragment = new WeakReference<>(new ThreadFragment());
	}

	/**
	 * In the mail list, this hides the keyboard and adds a ContactsFragment constructed with true.
	 * In preferences, it navigates to toInviteFriend with forInvite set. Other activities are
	 * ignored.
	 */
	public void inviteFriend () {
		withCurrentActivity(activity -> {
			if(activity instanceof MailListActivity) {
				ContactsFragment contactsFragment = new ContactsFragment(true);
				withCurrentActivity(activity1 -> hideKeyboardIfNeeded(activity1));
				addFragment(contactsFragment);
			} else if(activity instanceof PreferencesActivity) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("forInvite", true);
				Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.toInviteFriend, bundle);
			}
		});
	}

	/**
	 * Synchronizes on the same object as setAppForeground, so a read waits until any pending flag
	 * change and its preference write have both finished.
	 */
	public boolean isForeground() {
		synchronized (isAppForeground) {
			return isAppForeground.get();
		}
	}

	/**
	 * Opens the keys screen in generate mode with blockKey. popUpTo preferencesFragment with
	 * inclusive true removes that destination and everything above it before pushing, so back from
	 * keys skips the preferences entry that was on the stack.
	 */
	public void jumpToGeneratePGPKey(String blockKey) {
		withCurrentActivity(activity -> {
			Bundle b = new Bundle();
			b.putBoolean("generateKeys", true);
			b.putString("blockKey", blockKey);

			// Configure NavOptions with custom transitions
			NavOptions navOptions = new NavOptions.Builder()
					.setPopUpTo(R.id.preferencesFragment, true)
					.setEnterAnim(R.anim.slide_in_right)
					.setExitAnim(R.anim.hold)
					.setPopEnterAnim(R.anim.hold)
					.setPopExitAnim(R.anim.slide_out_right)
					.build();

			// Navigate with custom animations
			Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.jumpToKeys, b, navOptions);
		});
	}

	/**
	 * Same navigation as jumpToGeneratePGPKey, but sets importKeys instead of generateKeys.
	 */
	public void jumpToPGPImportKeyFragment(String blockKey) {
		withCurrentActivity(activity -> {
			Bundle b = new Bundle();
			b.putBoolean("importKeys", true);
			b.putString("blockKey", blockKey);

			// Configure NavOptions with custom transitions
			NavOptions navOptions = new NavOptions.Builder()
					.setPopUpTo(R.id.preferencesFragment, true)
					.setEnterAnim(R.anim.slide_in_right)
					.setExitAnim(R.anim.hold)
					.setPopEnterAnim(R.anim.hold)
					.setPopExitAnim(R.anim.slide_out_right)
					.build();

			// Navigate with custom animations
			Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.jumpToKeys, b, navOptions);
		});
	}

	/**
	 * Opens the keys screen with no arguments, clearing the stack up to and including
	 * preferencesFragment.
	 */
	public void jumpToPGPKeyFragment() {
		withCurrentActivity(activity -> {

			// Configure NavOptions with custom transitions
			NavOptions navOptions = new NavOptions.Builder()
					.setPopUpTo(R.id.preferencesFragment, true)
					.setEnterAnim(R.anim.slide_in_right)
					.setExitAnim(R.anim.hold)
					.setPopEnterAnim(R.anim.hold)
					.setPopExitAnim(R.anim.slide_out_right)
					.build();

			// Navigate with custom animations
			Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.jumpToKeys, null, navOptions);
		});
	}

	/**
	 * Opens keys with searchText set to from and the fromCompose flag. Unlike the other jumps to
	 * keys, it uses no transition animations.
	 */
	public void jumpToPGPKeyFragment(String from, boolean isFromCompose) {
		withCurrentActivity(activity -> {
			Bundle b = new Bundle();
			b.putString("searchText", from);
			b.putBoolean("fromCompose",isFromCompose);

			NavOptions navOptions = new NavOptions.Builder()
					.setPopUpTo(R.id.preferencesFragment, true)
					.build();

			Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.jumpToKeys, b, navOptions);
		});
	}

	/**
	 * The template list needs a WebView provider. Without one, the error alert is shown and no
	 * navigation happens.
	 */
	public void jumpToTemplateFragment() {
		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		withCurrentActivity(activity -> {
			// Configure NavOptions with custom transitions
			NavOptions navOptions = new NavOptions.Builder()
					.setPopUpTo(R.id.preferencesFragment, true)
					.setEnterAnim(R.anim.slide_in_right)
					.setExitAnim(R.anim.hold)
					.setPopEnterAnim(R.anim.hold)
					.setPopExitAnim(R.anim.slide_out_right)
					.build();

			// Navigate with custom animations
			Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.toTemplateList, null, navOptions);
		});
	}

	/**
	 * Navigates to thread actions after clearing up to and including preferencesFragment. Unlike
	 * showCustomizeThreadActions, no feature check is made here.
	 */
	public void jumpToThreadActionsFragment () {
		withCurrentActivity(activity -> {
			// Configure NavOptions with custom transitions
			NavOptions navOptions = new NavOptions.Builder()
					.setPopUpTo(R.id.preferencesFragment, true)
					.setEnterAnim(R.anim.slide_in_right)
					.setExitAnim(R.anim.hold)
					.setPopEnterAnim(R.anim.hold)
					.setPopExitAnim(R.anim.slide_out_right)
					.build();

			// Navigate with custom animations
			Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.toThreadActions, null, navOptions);
		});
	}

	/**
	 * Marks the app as background, then moves the whole task behind other apps. Its activities
	 * stay alive rather than finishing.
	 */
	public void minimiseApplication() {
		setAppForeground(false);

		Activity currentActivity = getCurrentActivity();
		if (currentActivity != null) {
			currentActivity.moveTaskToBack(true);
		}
	}

	/**
	 * Counts open compose fragments after pruning those whose outlets are still null. Iterating
	 * over a copy lets entries be removed from the real stack without a
	 * ConcurrentModificationException.
	 */
	public int numOpenDrafts() {
		synchronized (composeControllers) {
			ArrayList<ComposeFragment> fragments = new ArrayList<>(composeControllers);
			for(ComposeFragment fragment: fragments) {
				if(fragment.outlets == null) {
					composeControllers.remove(fragment); // Remove drafts that haven't yet fully loaded
				}
			}

			return composeControllers.size();
		}
	}

	/**
	 * Records the resumed activity in the currentActivity field; synchronized like the other
	 * activity accessors.
	 */
	public synchronized void onResume(CCActivity activity) {
		currentActivity = new WeakReference<>(activity);
	}

	/**
	 * Prefills one recipient and a subject ending in the full package version, then goes through
	 * the same account and WebView checks as any data-object compose.
	 */
	public void openComposeForFeedback() {
		CCComposeData pc = new CCComposeData();
		InternetAddress internetAddress = new InternetAddress();
		internetAddress.setAddress("hello@app.example");
		pc.receipients = CCNullSafety.newList(
			new InternetAddress[] {
				internetAddress
			}
		);
		pc.subject = "Feedback: Android V"+CanaryCoreUtilitiesManager.kUtils().fullPackageVersion();
		showComposePaneForDataObject(pc);
	}

	/**
	 * Snapshot copy taken under the lock, so callers can iterate it while the stack changes.
	 */
	public ArrayList openDrafts() {
		synchronized (composeControllers) {
			ArrayList<ComposeFragment> fragments = new ArrayList<>(composeControllers);
			return fragments;
		}
	}

	/**
	 * Opens the template editor for uuid with the slide animations. It needs a WebView provider.
	 */
	public void openEditTemplateFragment(String uuid) {
		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		withCurrentActivity(activity -> {
			Bundle b = new Bundle();
			b.putString("uuid", uuid);
			Navigation.findNavController(activity, activity.getRootViewId()).navigate(R.id.toEditTemplate, b, kPanes().getNavOptions());
		});
	}

	/**
	 * Shows the move menu as a dialog over the current activity's top visible fragment, which
	 * becomes its target with request code 1234. Null or empty input does nothing. An
	 * IllegalStateException from showing, for example after state has been saved, is only printed.
	 */
	public void openMoveMenu(ArrayList<CCThread> messagesForMove, SelectionBlock selectionBlock) {
		if(messagesForMove != null && !messagesForMove.isEmpty()) {
			withCurrentActivity(currentActivity -> {
				try {
					MoveMenuFragment moveMenuFragment = new MoveMenuFragment(messagesForMove, selectionBlock);
					moveMenuFragment.setTargetFragment(currentActivity.topVisibleFragment(), 1234);
					moveMenuFragment.show(currentActivity.topVisibleFragment().getFragmentManager(), "MoveMenu");
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				}
			});
		}
	}

	/**
	 * Same dialog pattern as openMoveMenu, for the read-receipt list of mid, shown with an empty
	 * tag. A null mid does nothing.
	 */
	public void openReceiptsList(String mid) {
		if (mid != null) {
			withCurrentActivity(currentActivity -> {
				try {
					ReadByReceiptListFragment receiptsFragment = new ReadByReceiptListFragment(mid);
					receiptsFragment.setTargetFragment(currentActivity.topVisibleFragment(), 1234);
					receiptsFragment.show(currentActivity.topVisibleFragment().getFragmentManager(), "");
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				}
			});
		}
	}

	/**
	 * Hides the active compose fragment and pops one back-stack entry, but leaves the fragment on
	 * the compose stack. resumeComposePane can then show it again, because isHidden will be true.
	 */
	public void pauseComposePane() {
		if (composeControllers.size() > 0) {
			ComposeFragment current = composeControllers.peek();
			hideFragment(current);
			withCurrentActivity(activity -> {
				// Pop the compose fragment off the back stack
				activity.getSupportFragmentManager().popBackStack();
			});
		}
	}

	/**
	 * Queues a pop for each back-stack entry whose name is not one of the three listed.
	 * popBackStack is asynchronous, so the entry count and positions stay fixed while the loop
	 * runs.
	 */
	public void popBackToRootFragment() {
		withCurrentActivity(activity -> {
			FragmentManager fm = activity.getSupportFragmentManager();
			for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
				if(
					fm.getBackStackEntryAt(i) != null &&
						(
							fm.getBackStackEntryAt(i).getName() == "MailListFragment" ||
							fm.getBackStackEntryAt(i).getName() == "CopilotDashBoardFragment" ||
							fm.getBackStackEntryAt(i).getName() == "SearchFragment"
						)
				)
					continue;

				fm.popBackStack();
			}
		});
	}

	/**
	 * Pushes under the stack lock. Unlike resumeComposePane, it does not check whether the
	 * fragment is already on the stack.
	 */
	public void pushComposeFragment(ComposeFragment composeFragment) {
		synchronized (composeControllers) {
			composeControllers.push(composeFragment);
		}
	}

	/**
	 * Refreshes the mail selection view 200 ms later on the delayed executor; used after compose
	 * panes are removed.
	 */
	public void refreshMailListDelayed() {
		DelayedExecutor.getInstance().executeDelayed(() -> {
			CanaryCoreViewManager.kViews().refreshMailSelectionView();
		}, 200, TimeUnit.MILLISECONDS);
	}

	/**
	 * The mail list task is finished first. LoginActivity is then started in a new task through
	 * the current activity, and the preferences task is finished last.
	 */
	public void relaunchAppWithNewInstance() {
		Intent intent = new Intent(CanaryCoreContextManager.kApplicationContext(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Finish previous instances, leaving a fresh instance of the app
		if(mailListActivity.get() != null) mailListActivity.get().finishAndRemoveTask();

		withCurrentActivity(activity -> {
			activity.startActivity(intent);
		});

		if(preferencesActivity.get() != null) {
			preferencesActivity.get().finishAndRemoveTask();
		}
	}

	/**
	 * Hides the keyboard, then removes the fragment with the slide animation using
	 * commitAllowingStateLoss. A null fragment is ignored.
	 */
	public void removeFragment(Fragment fragment) {
		if(fragment == null) return;
		hideKeyboardIfNeeded(fragment);
		withCurrentActivity(activity -> {
			FragmentManager fm = activity.getSupportFragmentManager();
			animate(fm.beginTransaction()).remove(fragment).commitAllowingStateLoss();
		});
	}

	/**
	 * Uses the current activity and its root container, so it needs an activity to be current.
	 */
	public void replaceFragment(Fragment fragment) {
		replaceFragment(getCurrentActivity(), fragment, getCurrentActivity().getRootViewId());
	}

	/**
	 * Replaces whatever is in containerViewId with a fade and adds a back-stack entry, so back
	 * restores the previous fragment. Plain commit throws if the activity has already saved its
	 * state.
	 */
	public void replaceFragment(CCActivity activity, Fragment fragment, int containerViewId) {
		FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
		fragmentTransaction.replace(containerViewId, fragment).addToBackStack(null);
		fragmentTransaction.commit(); // save the changes
	}

	public synchronized void resetAppIntent() {
		appIntent = null;
	}

	/**
	 * Makes composeFragment the active compose. The remove-then-push keeps it on the stack exactly
	 * once, at the top. A hidden fragment, such as one paused by pauseComposePane, has its senders
	 * refreshed and is shown again; any other fragment is added fresh through addFragment.
	 */
	public void resumeComposePane(ComposeFragment composeFragment) {
		// Move this fragment to the top of the compose stack
		synchronized (composeControllers) {
			syncFragmentTransactions(); // update pane manager
			composeControllers.remove(composeFragment);
			composeControllers.push(composeFragment);
		}

		// Show the fragment if it is hidden, otherwise add it to the layout
		if (composeFragment.isHidden()) {
			composeFragment.refreshSenders();
			showFragment(composeFragment);
		}
		else {
			addFragment(composeFragment);
		}
	}

	/**
	 * Pops the top compose under the lock and saves its draft. The fragment is removed, and the
	 * list refreshed, only when saving completes. An empty stack does nothing.
	 */
	public void saveAndHideComposePane() {
		synchronized (composeControllers) {
			if(composeControllers.size() > 0) {
				ComposeFragment top = composeControllers.pop();
				top.saveDraftWithCompletion(() -> {
					removeFragment(top);
					refreshMailListDelayed();
				});
			}
		}
	}

	/**
	 * Reopens a queued scheduled message in compose with type 8. It returns with no effect when
	 * the mid is no longer queued.
	 */
	public void sendNowForMid(String mid) {
		// Ensure message is enqueued in schedule send
		if(CanaryCoreSendLaterManager.kSendLater().sendLaterMessageForMid(mid) == null) {
			return;
		}

		CCHeader cchdr = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
		showComposePaneForMessageHeader(cchdr, 8);
	}

	/**
	 * Writes only on a change. The flag and the AppIsRunning preference are updated together, and
	 * repeated calls with the same value skip the preference write; for example, two
	 * setAppForeground(true) calls write the preference once.
	 */
	public void setAppForeground(boolean isForeground) {
		synchronized (isAppForeground) {
			if(this.isAppForeground.get() != isForeground) {
				this.isAppForeground.set(isForeground);
				CCProcessSafeSharedPreference.appProcessSafeDefaults().putBoolean("AppIsRunning", isForeground);
			}
		}
	}

	/**
	 * A null intent is ignored rather than clearing the stored one; resetAppIntent is the way to
	 * clear it. Storing a clone keeps later changes to the caller's Intent out of the saved copy.
	 */
	public synchronized void setAppIntent(Intent intent) {
		if (intent != null) {
			appIntent = (Intent) intent.clone();
		}
	}

	/**
	 * After 350 ms, the view is stretched horizontally to 102.5 percent over 40 ms, anchored at
	 * its left edge when leftToRight is true and at its right edge otherwise. It then eases back
	 * to normal width over 150 ms with a decelerate interpolator. Vertical scale stays at 1
	 * throughout.
	 */
	public void setBouncingEffect(View view, boolean leftToRight) {
		view.postDelayed(() -> {
			view.setPivotX(leftToRight ? 0f : view.getWidth());
			view.setPivotY(0f);
			view.animate()
				.scaleX(1.025f)
				.scaleY(1.0f)
				.setDuration(40)
				.withEndAction(() -> {
					// The pivot is set again before the return animation, using the width at that
					// moment.
					view.setPivotX(leftToRight ? 0f : view.getWidth());
					view.setPivotY(0f);
					view.animate()
						.setInterpolator(new DecelerateInterpolator(1f))
						.scaleX(1.0f)
						.scaleY(1.0f)
						.setDuration(150);
				});
		}, 350);
	}

	/**
	 * These setters replace the weak references. Passing null leaves a reference whose get()
	 * returns null, so the with-helpers then skip their callbacks.
	 */
	public void setLoginActivity(LoginActivity loginActivity) {
		this.loginActivity = new WeakReference<>(loginActivity);
	}

	public void setMailListActivity(MailListActivity activity) {
		this.mailListActivity = new WeakReference<>(activity);
	}

	public void setMailListFragment(MailListFragment mailListFragment) {
		this.mailListFragment = new WeakReference<>(mailListFragment);
	}

	public void setPreferencesActivity(PreferencesActivity preferencesActivity) {
		this.preferencesActivity = new WeakReference<>(preferencesActivity);
	}

	public void setRootActivity(Activity rootActivity) {
		this.rootActivity = new WeakReference<>(rootActivity);
	}

	/**
	 * Offers a bottom sheet for choosing which account the purchase is tied to. It is skipped for
	 * enterprise users, and when there is exactly one enabled account and a purchase username
	 * already exists. The first row is a title, either a prompt or the current username.
	 */
	public void showAccountListForSignIn() {
		// Skip for enterprise users
		if(CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()) return;

		ArrayList<CCSession> accounts = CanaryCoreAccountsManager.kAccounts().enabledAccounts();
		if (accounts.size() == 1 && !CCNullSafety.nullOrEmpty(CCPurchaseManager.kPurchase().username())) return;

		CCBottomSheet bSheet = new CCBottomSheet();

		if (CCNullSafety.nullOrEmpty(CCPurchaseManager.kPurchase().username())) {
			bSheet.addAction(CCLocalizationManager.STR(R.string.Select_your_account_to_continue), null);
		} else {
			bSheet.addAction(CCPurchaseManager.kPurchase().username(), null);
		}

		for (CCSession session : accounts) {
			// Null sessions, and the session matching the current purchase username, are left out
			// of the list.
			if (session == null || (CCPurchaseManager.kPurchase().username() != null && session.username().equals(CCPurchaseManager.kPurchase().username()))) {
				continue;
			}

			CCLinkSession linkSession = CanaryCoreLinkManager.kLinks().getSession(session.username());
			// Accounts without a link session cannot be offered and are skipped.
			if (linkSession == null) {
				continue;
			}

			String linkSessionUsername = linkSession.getUserName();
			// Unauthenticated accounts are still listed, with a suffix, but tapping them does
			// nothing.
			if (!linkSession.isAuthenticated()) {
				linkSessionUsername += " " + CCLocalizationManager.STR(R.string.Unavailable);
			}

			// Choosing an account posts a purchase-account update carrying its contact, stores the
			// username as the temporary purchase username, and closes the sheet.
			bSheet.addAction(linkSessionUsername, () -> {
				if (!linkSession.isAuthenticated()) return;

				// Notify about the selected account
				CCContact contact = CanaryCoreContactManager.kContacts().contactForMailbox(linkSession.getUserName());
				CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationPurchaseAccountUpdate, contact);

				// Tag username and update account
				CCPurchaseManager.kPurchase().setTempUsername(linkSession.getUserName());
				bSheet.dismiss();
			});
		}

		withCurrentActivity(activity -> bSheet.show(activity.getSupportFragmentManager(), "setAccount"));
	}

	/**
	 * Opens account settings for session, without animations.
	 */
	public void showAccountSettingPane(String session) {
		withCurrentActivity(activity -> {
			Bundle b = new Bundle();
			b.putString("session", session);
			Navigation.findNavController(activity, activity.getRootViewId())
				.navigate(R.id.accountSettingFragment, b, getNavOptionsForPref());
		});
	}

	/**
	 * Opens the dashboard with the value 2 registered in CanaryCoreFragmentManager. showDashboard
	 * does the same for any index.
	 */
	public void showActivityPane() {
		// Launch the dashboard fragment
		DashboardFragment dashboardFragment = new DashboardFragment(
			CanaryCoreFragmentManager.kFragment().put(2)
		);
		addFragment(dashboardFragment);
	}

	/**
	 * Shows the adjust dialog. Any exception from show, such as state already saved, is only
	 * printed.
	 */
	public void showAdjustCopilot(CCCopilotAdjustDelegate delegate, boolean isQuestion) {
		AdjustCopilotFragment adjustCopilotFragment = new AdjustCopilotFragment(delegate, isQuestion);
		withCurrentActivity(activity -> {
			try {
				adjustCopilotFragment.show(activity.getSupportFragmentManager(), "AdjustCopilot");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Navigates the login NavHost, found by its fixed nav_host_login id rather than the activity's
	 * root view id. Nothing happens without a login activity.
	 */
	public void showAdvancePersonalizePane() {
		this.ensureLoginActivity();
		withLoginActivity(activity -> Navigation.findNavController(activity, R.id.nav_host_login).navigate(R.id.advancePersonalizeFragment));
	}

	/**
	 * Opens aliases for session, without animations.
	 */
	public void showAliasesPane(String session) {
		withCurrentActivity(activity -> {
			Bundle b = new Bundle();
			b.putString("session", session);
			Navigation.findNavController(activity, activity.getRootViewId())
				.navigate(R.id.toaliasesFragment, b, getNavOptionsForPref());
		});
	}

	/**
	 * Shows msg when one is given, and otherwise a generic cannot-be-added message.
	 */
	public void showAttachmentUploadFailedAlert(String msg) {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Error));

			if(msg != null) {
				alert.setMessage(msg);
			}
			else {
				alert.setMessage(CCLocalizationManager.STR(R.string.Attachment_cant_be_added));
			}

			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Ok), (dialog, which) -> {});
			activity.showDialog(alert.create());
		});
	}

	/**
	 * Works only in preferences; elsewhere the call is ignored.
	 */
	public void showAutoRecipientsPane(String session) {
		withCurrentActivity(activity -> {
			if(activity instanceof PreferencesActivity) {
				Bundle b = new Bundle();
				b.putString("session", session);
				Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.toAutoReceiptFragment, b, getNavOptionsForPref());
			}
		});
	}

	/**
	 * The dialog is built on the calling thread but shown through the main-thread executor, so
	 * this can be called from background work.
	 */
	public void showBrowserErrorAlert() {
		withCurrentActivity(currentActivity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(currentActivity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Error));
			alert.setMessage("No browser found: Install browser for login");
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Ok), (dialog, which) -> {
			});
			Executor.executeOnMainThread(() -> {
				currentActivity.showDialog(alert.create());
			});

		});
	}

	/**
	 * Adds the support intro through addFragment.
	 */
	public void showCanaryForSupport() {
		SupportIntroFragment supportIntroFragment = new SupportIntroFragment();
		addFragment(supportIntroFragment);
	}

	/**
	 * Reports the choice through completionBlock, true for OK and false for Cancel, and cancels
	 * the dialog after the callback. Dismissing the dialog another way, such as with back, calls
	 * neither.
	 */
	public void showChangeProvidersAlert(CompletionBlock completionBlock) {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Change_Provider));
			alert.setMessage(CCLocalizationManager.STR(R.string.Would_you_like_to_manually_select_your_provider));
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.OK), (dialog, which) -> {
				completionBlock.call(true);
				dialog.cancel();
			});
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, which) -> {
				completionBlock.call(false);
				dialog.cancel();
			});
			activity.showDialog(alert.create());
		});
	}

	/**
	 * Only Continue calls the block; Cancel just closes the dialog.
	 */
	public void showClearPassAlert(ClearPasswordCompletionBlock clearPasswordCompletionBlock) {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Are_you_sure));
			alert.setMessage(CCLocalizationManager.STR(R.string.The_passphrase_for_this_key_will_be_deleted));
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Continue), (dialog, which) -> clearPasswordCompletionBlock.call());
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, which) -> {});
			activity.showDialog(alert.create());
		});
	}

	/**
	 * Refuses when no account is enabled or no WebView provider exists. The attachment is created
	 * asynchronously from the URI string, and compose opens from its callback even if creation
	 * failed, just without an attachment.
	 */
	public void showComposePaneForAttachment(Uri uri) {
		ArrayList<CCSession> accounts = CanaryCoreAccountsManager.kAccounts().enabledAccounts();
		if (accounts.isEmpty()) {
			showNoEnabledAccountAlert();
			return;
		}

		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		CCComposeAttachment.newAttachment(uri.toString(), (error, cca) -> {
			CCComposeData cp = new CCComposeData();
			if(cca != null) {
				cp.atts = CCNullSafety.newList(
					new CCComposeAttachmentImplementation[] {
						(CCComposeAttachmentImplementation)cca
					}
				);
			}
			resumeComposePane(new ComposeFragment(cp));
		});
	}

	/**
	 * Multi-file variant. URIs are turned into strings, all attachments are built in one call, and
	 * a null result becomes an empty attachment list before compose opens.
	 */
	public void showComposePaneForAttachment(ArrayList<Uri> uris) {
		ArrayList<CCSession> accounts = CanaryCoreAccountsManager.kAccounts().enabledAccounts();
		if (accounts.isEmpty()) {
			showNoEnabledAccountAlert();
			return;
		}

		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		ArrayList<String> filePaths = new ArrayList<>();
		uris.forEach(uri -> {
			filePaths.add (uri.toString());
		});

		CCComposeAttachment.newAttachments(filePaths, false, (error, ccas) -> {
			CCComposeData cp = new CCComposeData();
			if(ccas == null) {

				// Use an empty list when no attachments were created
				cp.atts = CCNullSafety.newList(new Object[0]);
			}
			else {
				cp.atts = ccas;
			}
			ComposeFragment composeFragment = new ComposeFragment(cp);
			resumeComposePane(composeFragment);
		});
	}

	/**
	 * Common gate for compose: an alert replaces compose when no account is enabled or no WebView
	 * provider exists. A null dataObject is passed straight to the ComposeFragment constructor.
	 */
	public void showComposePaneForDataObject(CCComposeData dataObject) {
		ArrayList<CCSession> accounts = CanaryCoreAccountsManager.kAccounts().enabledAccounts();
		if (accounts.isEmpty()) {
			showNoEnabledAccountAlert();
			return;
		}

		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		// Create and launch
		ComposeFragment composeFragment = new ComposeFragment(dataObject);
		resumeComposePane(composeFragment);
	}

	/**
	 * Builds compose data from a send intent. The subject and text extras become subject and body,
	 * and each address extra goes through getAddress, which keeps the first address of each entry.
	 * Only the WebView check runs here; the account check follows in showComposePaneForDataObject.
	 */
	public void showComposePaneForIntentAction(Intent intent) {
		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		CCComposeData cp = new CCComposeData();
		CharSequence[] tos = intent.getCharSequenceArrayExtra(Intent.EXTRA_EMAIL);
		CharSequence[] ccs = intent.getCharSequenceArrayExtra(Intent.EXTRA_CC);
		CharSequence[] bccs = intent.getCharSequenceArrayExtra(Intent.EXTRA_BCC);

		cp.subject = intent.getStringExtra(Intent.EXTRA_SUBJECT );
		cp.body = intent.getStringExtra(Intent.EXTRA_TEXT );

		cp.receipients = getAddress(tos);
		cp.cc = getAddress(ccs);
		cp.bcc = getAddress(bccs);

		showComposePaneForDataObject(cp);
	}

	/**
	 * Collects device logs and opens compose with the zip attached. The work runs on logsExecutor,
	 * off the calling thread, after the same account and WebView checks as the other compose
	 * paths.
	 */
	public void showComposePaneForLogs() {
		ArrayList<CCSession> accounts = CanaryCoreAccountsManager.kAccounts().enabledAccounts();
		if (accounts.isEmpty()) {
			showNoEnabledAccountAlert();
			return;
		}

		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		withCurrentActivity(activity -> {
			logsExecutor.executeAsync(() -> {
				CanaryCorePanesManager.kPanes().showProgressDialog(CCLocalizationManager.STR(LocalStrings.Creating) + " Log file...");

				try {
					// Dump the logcat buffers to Logs.txt
					File fOut = new File(CanaryCoreContextManager.kContext().getDatabaseFile(), "Logs.txt");
					// logcat -d dumps the buffers and exits instead of streaming, -b all includes
					// every buffer, -v threadtime adds thread ids and timestamps, and -r sets the
					// rotation size in kilobytes.
					String cmd = String.format("logcat -d -b all -v threadtime -r 20480 -f %s", fOut.getAbsolutePath());
					Process p1 = Runtime.getRuntime().exec(cmd);
					// Waiting for the process means the file is complete before it is zipped,
					// rather than relying on a fixed delay as downloadLogs does.
					p1.waitFor();

					// An empty or missing file is only logged and zipping goes on. For a missing
					// file, readAllBytes then throws, and control lands in the catch below.
					if(!fOut.exists() || fOut.length() == 0) {
						CCLog.d("[Logs]", "Log file is empty or not created.");
					}

					// zip
					File fDest = new File(CanaryCoreContextManager.kContext().getDatabaseFile(), "Logs.zip");
					// Try-with-resources closes the zip even when reading or writing fails. Level
					// 9 is the strongest Deflater compression.
					try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(fDest))) {
						zipOut.setLevel(9);
						zipOut.putNextEntry(new ZipEntry("Logs.txt"));
						byte[] bytes = Files.readAllBytes(Paths.get(fOut.getAbsolutePath()));
						zipOut.write(bytes, 0 , bytes.length);
						zipOut.closeEntry();
					}

					InternetAddress internetAddress = new InternetAddress();
					internetAddress.setAddress("hello+logs@app.example");
					CCComposeData cp = new CCComposeData();
					cp.receipients = CCNullSafety.newList(
						new InternetAddress[] {
							internetAddress
						}
					);
					cp.subject = "Error Logs - Android: v"+CanaryCoreUtilitiesManager.kUtils().fullPackageVersion();
					cp.body = "Attached";
					cp.atts = CCNullSafety.newList(
						new File[] {
							fDest
						}
					);
					ComposeFragment composeFragment = new ComposeFragment(cp);
					// The dialog is dismissed before switching activity, and compose is resumed
					// only after ensureActivity has brought MailListActivity forward.
					CanaryCorePanesManager.kPanes().dismissProgressWindow();
					ensureActivity(MailListActivity.class, () -> {
						resumeComposePane(composeFragment);
					});
				} catch (Exception e) {
					CCLog.e("[Logs]", (e.getMessage() != null)? e.getMessage() : "Error downloading logs");
					kPanes().dismissProgressWindow();
				}
			});
		});
	}

	/**
	 * Opens compose from a mailto URI. Any parsing failure is printed, and no compose opens.
	 */
	public void showComposePaneForMailToUrl(Uri uri) {
		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		try {
			//scrub url path before parse
			if (uri.toString().startsWith("canary://")) {
				// The prefix matched by this check is removed, so CCMailTo.parse receives only the
				// rest of the URI.
				uri = Uri.parse(uri.toString().substring("canary://".length()));
			}

			CCMailTo mailTo = CCMailTo.parse(uri.toString());

			CCComposeData cp = new CCComposeData();
			ArrayList<InternetAddress> tos = toInternetAddressList(mailTo, "to");
			// Recipients, cc, bcc, subject and body are filled only when the to header parses.
			// Otherwise compose opens with empty data.
			if (tos != null) {
				cp.receipients = tos;
				cp.cc = toInternetAddressList(mailTo, "cc");
				cp.bcc = toInternetAddressList(mailTo, "bcc");
				cp.subject = mailTo.getSubject();
				String body = mailTo.getBody();
				if (body != null && !body.isEmpty()) {
					// The body is HTML-escaped and wrapped in a paragraph, so "a<b" becomes
					// "<p>a&lt;b</p>".
					cp.body = String.format("<p>%s</p>", StringEscapeUtils.escapeHtml4(body));
				}
			}
			showComposePaneForDataObject(cp);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens compose for an existing header with a numeric compose type. Only type 4 copies the
	 * header's mid into draftMid. There is no WebView check on this path, only the account check.
	 */
	public void showComposePaneForMessageHeader(CCHeader internalHeader, int type) {
		ArrayList<CCSession> accounts = CanaryCoreAccountsManager.kAccounts().enabledAccounts();
		if (accounts.isEmpty()) {
			showNoEnabledAccountAlert();
			return;
		}

		ComposeFragment composeFragment = new ComposeFragment(internalHeader, type);
		if(type == 4) {
			composeFragment.draftMid = internalHeader.mid;
		}
		resumeComposePane(composeFragment);
	}

	/**
	 * With any drafts open, offers them in a bottom sheet built from a snapshot. Otherwise it
	 * starts a blank compose with null data.
	 */
	public void showComposePaneForSender() {
		if(numOpenDrafts() > 0) {
			withCurrentActivity(activity -> {
				ComposeBottomSheet bottomSheet = new ComposeBottomSheet(openDrafts());
				bottomSheet.show(activity.getSupportFragmentManager(), "compose");
			});
		} else {
			showComposePaneForDataObject(null);
		}
	}

	/**
	 * Routes the header to compose type 7.
	 */
	public void showComposeWindowForEditSchedule(CCHeader header, boolean isAfterSend) {
		showComposePaneForMessageHeader(header, 7);
	}

	/**
	 * Same gates as showComposePaneForDataObject, but the fragment is built from a builder and
	 * resumed only after MailListActivity is in front.
	 */
	public void showComposeWithComposeBuilder(CCComposeBuilder builder) {
		ArrayList<CCSession> accounts = CanaryCoreAccountsManager.kAccounts().enabledAccounts();
		if (accounts.isEmpty()) {
			showNoEnabledAccountAlert();
			return;
		}

		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		ComposeFragment composeFragment = new ComposeFragment(builder);

		// Ensure this is in the MailListActivity layout
		ensureActivity(MailListActivity.class, () -> {
			resumeComposePane(composeFragment);
		});
	}

	/**
	 * Compose-data variant of showComposeWithComposeBuilder; it also waits for MailListActivity.
	 */
	public void showComposeWithComposeData(CCComposeData cp) {
		ArrayList<CCSession> accounts = CanaryCoreAccountsManager.kAccounts().enabledAccounts();
		if (accounts.isEmpty()) {
			showNoEnabledAccountAlert();
			return;
		}

		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		ComposeFragment composeFragment = new ComposeFragment(cp);

		// Ensure this is in the MailListActivity layout
		ensureActivity(MailListActivity.class, () -> {
			resumeComposePane(composeFragment);
		});
	}

	/**
	 * The premium check comes before the null check, so a locked feature shows the premium pane
	 * even for a null contact.
	 */
	public void showContact(CCContact contact) {
		if(!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeContactProfiles)) {
			CanaryCorePanesManager.kPanes().showPremiumPane();
			return;
		}

		if(contact == null) {
			return;
		}

		PersonFragment personFragment = new PersonFragment();
		personFragment.update(contact);
		addFragment(personFragment);
	}

	/**
	 * The mail list adds the webview fragment directly. Preferences navigate to helpFragment with
	 * isPref set and the slide animations. Other activities are ignored.
	 */
	public void showContactSupportPane() {
		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		withCurrentActivity(activity -> {
			if(activity instanceof MailListActivity) {
				addFragment(new CCCustomWebviewFragment());
			} else if(activity instanceof PreferencesActivity) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("isPref", true);

				NavOptions navOptions = new NavOptions.Builder()
					.setEnterAnim(R.anim.slide_in_right)
					.setExitAnim(R.anim.hold)
					.setPopEnterAnim(R.anim.hold)
					.setPopExitAnim(R.anim.slide_out_right)
					.build();

				// Navigate with custom animations
				Navigation.findNavController(activity, activity.getRootViewId()).navigate(R.id.helpFragment, bundle, navOptions);
			}
		});
	}

	/**
	 * The same fragment inviteFriend adds, constructed here with false.
	 */
	public void showContactsFragment() {
		ContactsFragment contactsFragment = new ContactsFragment(false);
		addFragment(contactsFragment);
	}

	/**
	 * Builds the copilot dialog on the calling thread and shows it on the current activity.
	 * Failures to show it are only printed.
	 */
	public void showCopilot(CCHeader header, kComposeGenerateType genType, String userPrompt, String toneString, String length, CCCopilotLooksGoodBlock adjustBlock) {
		CopilotFragment copilotFragment = new CopilotFragment(header, genType, userPrompt, toneString, length, adjustBlock);

		withCurrentActivity(activity -> {
			try {
				copilotFragment.show(activity.getSupportFragmentManager(), "Copilot");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Like showCopilot, but the operation and its prompt are set on the fragment before it is
	 * shown.
	 */
	public void showCopilotForOperation(String prompt, CCHeader header, kComposeGenerateType genType, String userPrompt, String toneString, String length, CCCopilotLooksGoodBlock adjustBlock, CCCopilotAdjustOperation operation) {
		CopilotFragment copilotFragment = new CopilotFragment(header, genType, userPrompt, toneString, length, adjustBlock);
		copilotFragment.setAdjustOperationForText(operation, prompt);

		withCurrentActivity(activity -> {
			try {
				copilotFragment.show(activity.getSupportFragmentManager(), "Copilot");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Navigation for preferences only, without animations.
	 */
	public void showCopilotPrefPane() {
		withCurrentActivity(activity -> {
			if(activity instanceof PreferencesActivity) {
				Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.toCopilotPref, null, getNavOptionsForPref());
			}
		});
	}

	public void showCopilotSayABitMoreAlert() {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle("Say a bit more!");
			alert.setMessage("Copilot works best when your instructions are clear.\n\nEnter at least 5 words to proceed!");
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Got_it), (dialog, which) -> {
			});
			activity.showDialogHelper(alert.create());
		});
	}

	/**
	 * Navigates only while the preferences root is the current destination, so a call made from a
	 * nested pane does not push cross-device on top of it.
	 */
	public void showCrossDevicePane() {
		withCurrentActivity(activity -> {
			if(activity instanceof PreferencesActivity) {
				if(getNavControllerDestinationId() == R.id.preferencesFragment) {
					Navigation.findNavController(activity, activity.getRootViewId())
							.navigate(R.id.tocrossDeviceFragment, null, getNavOptionsForPref());
				}
			}
		});
	}

	public void showCustomizeSwipeActions() {
		withCurrentActivity(activity -> {
			if(activity instanceof PreferencesActivity) {
				Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.toSwipeActions, null, getNavOptionsForPref());
			}
		});
	}

	/**
	 * Works only in preferences, and the premium check runs inside that branch. Outside
	 * preferences nothing happens, not even the premium pane.
	 */
	public void showCustomizeThreadActions() {
		if (getCurrentActivity() instanceof PreferencesActivity) {
			if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeThreadActions)) {
				CanaryCorePanesManager.kPanes().showPremiumPane();
				return;
			}

			withCurrentActivity(activity -> {
				Navigation.findNavController(activity, activity.getRootViewId())
						.navigate(R.id.toThreadActions, null, getNavOptionsForPref());
			});
		}
	}

	/**
	 * Runs the premium check first, then navigates within preferences only.
	 */
	public void showCustomizeTimesPane() {
		if(!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeSnoozeTimes)) {
			CanaryCorePanesManager.kPanes().showPremiumPane();
			return;
		}

		withCurrentActivity(activity -> {
			if(activity instanceof PreferencesActivity) {
				Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.toCustomizeTimesSettingFragment, null, getNavOptionsForPref());
			}
		});
	}

	/**
	 * The index is stored in CanaryCoreFragmentManager, and the value put returns is what the
	 * dashboard receives.
	 */
	public void showDashboard(int index) {
		DashboardFragment dashboardFragment = new DashboardFragment(
			CanaryCoreFragmentManager.kFragment().put(index)
		);
		addFragment(dashboardFragment);
	}

	/**
	 * The message is filled in with MessageFormat, with accountName as argument 0 and folderName
	 * as argument 1. Yes calls completionBlock with the dialog and the button.
	 */
	public void showDeleteFolderAlert(String folderName, String accountName, DialogInterface.OnClickListener completionBlock) {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Warning));
			alert.setMessage(MessageFormat.format(CCLocalizationManager.STR(R.string.Are_you_sure_you_want_to_permanently_delete_the_folder_from_the_account_This_action_cannot_be_undone), accountName, folderName));
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Yes), completionBlock);
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.No), (dialog, which) -> { });
			activity.showDialog(alert.create());
		});
	}

	/**
	 * Shows the device list as a dialog. Failures to show it are only printed.
	 */
	public void showDeviceListFragment() {
		DeviceListFragment cc = new DeviceListFragment();
		withCurrentActivity(currentActivity -> {
			try {
				cc.show(currentActivity.getSupportFragmentManager(), "DeviceListFragment");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Needs a WebView provider and a known login activity. When both hold, it navigates the
	 * current activity's graph to embeddedOAuthFragment with url in the arguments.
	 */
	public void showEmbeddedWebView(String url) {
		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		this.ensureLoginActivity();
		Bundle b = new Bundle();
		b.putString("url", url);

		if(loginActivity.get() != null) {
			withCurrentActivity(activity -> {
				NavOptions navOptions = new NavOptions.Builder()
					.setEnterAnim(R.anim.slide_in_right)
					.setExitAnim(R.anim.hold)
					.setPopEnterAnim(R.anim.hold)
					.setPopExitAnim(R.anim.slide_out_right)
					.build();

				// Navigate with custom animations
				Navigation.findNavController(activity, activity.getRootViewId())
						.navigate(R.id.embeddedOAuthFragment, b, navOptions);
			});
		}
	}

	/**
	 * Only Delete calls completionBlock.
	 */
	public void showEmptyFolderAlert(CCAlertCompletionBlock completionBlock) {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Empty_Folder));
			alert.setMessage(CCLocalizationManager.STR(R.string.This_cannot_be_undone));
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Delete), (dialog, which) -> completionBlock.call());
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, which) -> {});
			activity.showDialog(alert.create());
		});
	}

	/**
	 * Hides the compose keyboard and shows the security sheet for compose. If the mail list is not
	 * in front, it is brought forward first, and the sheet is shown on whichever activity is
	 * current when ensureActivity's block runs.
	 */
	public void showEncryptionSettings(ComposeFragment composeFragment, CCEncryptionSwitchedBlock encryptionSwitchedBlock, CCSignSwitchedBlock signSwitchedBlock) {
		hideKeyboardIfNeeded(composeFragment);

		BottomSecurityFragment bottomSecurityFragment = new BottomSecurityFragment(composeFragment, encryptionSwitchedBlock, signSwitchedBlock, 0);
		if(getCurrentActivity() instanceof MailListActivity) {
			withCurrentActivity(currentActivity -> {
				try {
					bottomSecurityFragment.show(currentActivity.getSupportFragmentManager(), "Encryption_Compose");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			});
		}
		else {
			ensureActivity(MailListActivity.class, () -> {
				withCurrentActivity(activity -> {
					try {
						bottomSecurityFragment.show(activity.getSupportFragmentManager(), "Encryption_Setting_Compose");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				});
			});
		}
	}

	/**
	 * Thread-message variant, gated by the encryption feature, with the same immediate or deferred
	 * showing as the compose variant.
	 */
	public void showEncryptionSettings(ThreadMessageViewHolder messageViewHolder) {
		if(!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeEncryption)) {
			CanaryCorePanesManager.kPanes().showPremiumPane();
			return;
		}

		BottomSecurityFragment bottomSecurityFragment = new BottomSecurityFragment(1, messageViewHolder);
		if(getCurrentActivity() instanceof MailListActivity) {
			withCurrentActivity(activity -> {
				try {
					bottomSecurityFragment.show(activity.getSupportFragmentManager(), "Encryption_Setting_Thread");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			});
		}
		else {
			ensureActivity(MailListActivity.class, () -> {
				withCurrentActivity(activity -> {
					try {
						bottomSecurityFragment.show(activity.getSupportFragmentManager(), "Encryption_Setting_Thread");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				});
			});
		}
	}

	/**
	 * Navigation for preferences only.
	 */
	public void showEnterprisePane() {
		withCurrentActivity(activity -> {
			if(activity instanceof PreferencesActivity) {
				Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.toEnterprise, null, getNavOptionsForPref());
			}
		});
	}

	/**
	 * The tag includes the feature title, so sheets for different features get distinct tags.
	 */
	public void showFeatureCompletionPane(CCFeature feature) {
		FeatureCompletionFragment featureCompletionFragment = new FeatureCompletionFragment(feature);
		if(getCurrentActivity() instanceof MailListActivity) {
			withCurrentActivity(currentActivity -> {
				try {
					featureCompletionFragment.show(currentActivity.getSupportFragmentManager(), "FeatureCompletion_" + feature.title);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			});
		}
		else {
			ensureActivity(MailListActivity.class, () -> {
				withCurrentActivity(activity -> {
					try {
						featureCompletionFragment.show(activity.getSupportFragmentManager(), "FeatureCompletion_" + feature.title);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				});
			});
		}
	}

	/**
	 * When showBackStackPop is true, the top back-stack entry is popped first. Both the pop and
	 * the later add are queued, so they run in that order.
	 */
	public void showFeatureDiscovery(boolean showBackStackPop) {
		FeatureDiscoveryFragment featureDiscoveryFragment = new FeatureDiscoveryFragment();
		if(showBackStackPop) {
			withCurrentActivity(activity -> activity.getSupportFragmentManager().popBackStack());
		}
		addFragment(featureDiscoveryFragment);
	}

	/**
	 * The mail list adds the tutorial fragment. Preferences navigate with the feature type's
	 * integer from getI.
	 */
	public void showFeatureTutorial(CCFeature feature) {
		withCurrentActivity(activity -> {
			if(activity instanceof MailListActivity){
				FeatureTutorialFragment featureTutorialFragment = new FeatureTutorialFragment(feature);
				addFragment(featureTutorialFragment);
			} else if(activity instanceof PreferencesActivity) {
				Bundle b = new Bundle();
				b.putInt("featureTypeKey", feature.type.getI());
				Navigation.findNavController(activity, activity.getRootViewId()).navigate(R.id.featureTutorialFragment, b);
			}
		});
	}

	public void showFileHasNoPGPKeyAlert() {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Error));
			alert.setMessage(CCLocalizationManager.STR(R.string.Could_not_import_keys_from_file));
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Ok), (dialog, which) -> {});
			activity.showDialog(alert.create());
		});
	}

	/**
	 * The caller fragment becomes the target with request code 1, and its FragmentManager hosts
	 * the dialog. No activity lookup is involved.
	 */
	public void showFilter(Fragment fragment) {
		FilterFragment filterFragment = new FilterFragment();
		filterFragment.setTargetFragment(fragment, 1);
		FragmentManager fm = fragment.getFragmentManager();
		filterFragment.show(fm, "Filter");
	}

	/**
	 * Closes any progress dialog first, then shows the create dialog, in preferences only. A
	 * non-null errorMessage is appended to a localized failure prefix and passed as msg. A null
	 * session stops right after the dismissal.
	 */
	public void showFolderCreateDialog(CCSession session, String errorMessage) {
		dismissProgressWindow();
		if(session == null) {
			return;
		}

		String msg = null;
		if(errorMessage != null) {
			msg = CCLocalizationManager.STR(R.string.Failed_to_create_folder) + errorMessage;
		}

		CreateFolderFragment createFolderDialog = new CreateFolderFragment(session, msg);

		withCurrentActivity(activity -> {
			if (activity instanceof PreferencesActivity) {
				try {
					createFolderDialog.show(activity.getSupportFragmentManager(), "CreateFolderFragment");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same flow as showFolderCreateDialog, passing the exception itself to the dialog.
	 */
	public void showFolderDeleteDialog(CCSession session, Exception ex) {
		dismissProgressWindow();
		if(session == null) {
			return;
		}

		DeleteFolderFragment deleteFolderDialog = new DeleteFolderFragment(session, ex);

		withCurrentActivity(activity -> {
			if (activity instanceof PreferencesActivity) {
				try {
					deleteFolderDialog.show(activity.getSupportFragmentManager(), "DeleteFolderFragment");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Opens folders for session without animations. It works in any activity whose root view hosts
	 * a NavController.
	 */
	public void showFoldersPane(String session) {
		withCurrentActivity(activity -> {
			Bundle b = new Bundle();
			b.putString("session", session);
			Navigation.findNavController(activity, activity.getRootViewId())
				.navigate(R.id.toFoldersFragment, b, getNavOptionsForPref());

		});
	}

	/**
	 * Shows a hidden fragment and records a back-stack entry, so back reverses the show and hides
	 * the fragment again.
	 */
	public void showFragment(Fragment fragment) {
		withCurrentActivity(activity -> {
			FragmentManager fm = activity.getSupportFragmentManager();
			animate(fm.beginTransaction()).show(fragment).addToBackStack(null).commitAllowingStateLoss();
		});
	}

	/**
	 * Shown from the mail list only.
	 */
	public void showGetProBottomFragment() {
		GetProDialogFragment getproFragment = new GetProDialogFragment();

		withCurrentActivity(activity -> {
			if (activity instanceof MailListActivity) {
				try {
					getproFragment.show(activity.getSupportFragmentManager(), "GetProDialogFragment");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Navigation for the login activity only, through nav_host_login.
	 */
	public void showGetProFragment() {
		this.ensureLoginActivity();
		withLoginActivity(activity -> Navigation.findNavController(activity, R.id.nav_host_login).navigate(R.id.getProFragment));
	}

	public void showKeyInClipboardAlert() {
		withCurrentActivity(activity -> {
			ClipboardManager cm = (ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
			if(cm.hasPrimaryClip()) {
				cm.getPrimaryClip();
			}
		});
	}

	/**
	 * The key ring is registered in CanaryCoreFragmentManager, and only the returned token travels
	 * in the bundle, under uuid.
	 */
	public void showKeyInfoFragment(CCPGPKeyRing keyRing) {
		withCurrentActivity(activity -> {
			Bundle b = new Bundle();
			String token = CanaryCoreFragmentManager.kFragment().put(keyRing);
			b.putString("uuid", token);
			Navigation.findNavController(activity, activity.getRootViewId())
				.navigate(R.id.toKeyInfo, b, getNavOptionsForPref());
		});
	}

	/**
	 * toggleSoftInput flips the keyboard state rather than forcing it open.
	 */
	public void showKeyboardIfNeeded() {
		withCurrentActivity(activity -> {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
		});
	}

	/**
	 * Resets the onboarding login object to the session with server-settings mode on, then picks
	 * the login type from the first check that matches. The order matters for sessions that match
	 * more than one check; for example, a Gmail session is never treated as Exchange, even if
	 * useExchange is set.
	 */
	public void showLoginPaneForSession(CCSession session) {
		if(session == null) {
			return;
		}

		// Reset
		CanaryCoreOnboardingManager.kOnboard().isServerSettings = true;
		CanaryCoreOnboardingManager.kOnboard().resetLoginObjectWithSession(session);

		if(session.isGmail()) {
			showLoginPaneForType(LoginType.LOGIN_GMAIL);
		} else if (session.isMSAL()) {
			showLoginPaneForType(LoginType.LOGIN_OFFICE365);
		} else if (session.useExchange) {
			showLoginPaneForType(LoginType.LOGIN_EXCHANGE);
		} else if (session.isOutlook()) {
			showLoginPaneForType(LoginType.LOGIN_OUTLOOK);
		} else if (session.isiCloud()) {
			showLoginPaneForType(LoginType.LOGIN_ICLOUD);
		} else if (session.isYahoo()) {
			showLoginPaneForType(LoginType.LOGIN_YAHOO);
		} else {
			showLoginPaneForType(LoginType.LOGIN_ANY);
		}
	}

	/**
	 * Inside LoginActivity, it navigates to loginListFragment with type as an argument. Elsewhere
	 * it starts LoginActivity carrying the same bundle under the TYPE extra.
	 * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context.
	 */
	public void showLoginPaneForType(LoginType placeType) {
		Bundle b = new Bundle();
		b.putString("type", placeType.toString());

		if(getCurrentActivity() instanceof LoginActivity) {
			withCurrentActivity(activity -> {
				NavOptions navOptions = new NavOptions.Builder()
					.setEnterAnim(R.anim.slide_in_right)
					.setExitAnim(R.anim.hold)
					.setPopEnterAnim(R.anim.hold)
					.setPopExitAnim(R.anim.slide_out_right)
					.build();
				Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.loginListFragment, b, navOptions);

			});
		} else {
			Intent intent = new Intent(CanaryCoreContextManager.kApplicationContext(), LoginActivity.class);
			intent.putExtra("TYPE", b);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			CanaryCoreContextManager.kApplicationContext().startActivity(intent);
		}
	}

	/**
	 * Navigation for the login activity only, to its purchase screen.
	 */
	public void showLoginPurchaseFragment() {
		this.ensureLoginActivity();
		withLoginActivity(activity -> Navigation.findNavController(
			activity,
			R.id.nav_host_login)
				.navigate(R.id.purchaseFragment_Login));
	}

	/**
	 * Marks onboarding as modal and not server settings, then starts LoginActivity. isFirstAccount
	 * is true only when the realm holds zero accounts.
	 */
	public void showLoginWindow() {
		CanaryCoreOnboardingManager.kOnboard().isModal = true;
		CanaryCoreOnboardingManager.kOnboard().isServerSettings = false;

		Intent intent = new Intent(CanaryCoreContextManager.kApplicationContext(), LoginActivity.class);
		intent.putExtra("isFirstAccount", CCRealm.kRealm().numAccounts() == 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		CanaryCoreContextManager.kApplicationContext().startActivity(intent);
	}

	/**
	 * Starts MailListActivity in a new task with a fade and clears the startup main flag. It then
	 * schedules follow-up work: restoring the saved last compose draft after 3 s, once per
	 * instance; showing release notes when the preference asks for them; and showing migration
	 * reconnect prompts after 3 s, on every call.
	 */
	public void showMainWindow(boolean navigateToFeatureDiscovery) {

		Intent intent = new Intent(CanaryCoreContextManager.kApplicationContext(), MailListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("isModal", navigateToFeatureDiscovery);
		CanaryCoreContextManager.kApplicationContext().startActivity(intent);
		if (getCurrentActivity() != null)
			getCurrentActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		CanaryCoreStartupManager.kStartup().main = false;

		// Load last compose draft
		if (!checkedForLastComposeDraft) {
			// Set before scheduling, so a second call inside the 3 s window does not queue another
			// restore.
			checkedForLastComposeDraft = true;
			DelayedExecutor.getInstance().executeDelayed(() -> {
				CCComposeBuilder ccComposeBuilder = CanaryCoreDraftsManager.kDrafts().getLastComposeMailDraft();
				if (ccComposeBuilder != null) {
					// The draft is read on the delayed executor, while compose is shown and the
					// saved draft removed on the main thread.
					Executor.executeOnMainThread(() -> {
						showComposeWithComposeBuilder(ccComposeBuilder);
						CanaryCoreDraftsManager.kDrafts().removeLastComposeMailDraft();
					});
				}
			}, 3000, TimeUnit.MILLISECONDS);
		}

		// Check if release notes should be shown after the app is launched!
		if(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_SHOW_RELEASE_NOTES)) {
			showReleaseNotes();
		}

		//show graph api reconnect prompt
		DelayedExecutor.getInstance().executeDelayed(() -> CCGraphMigration.showReconnectPromptsIfNeeded(this::showLoginPaneForSession), 3000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Opens the signature editor for uuid with the slide animations. It needs a WebView provider.
	 */
	public void showNewSignatureFragment(String uuid) {
		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		withCurrentActivity(activity -> {
			Bundle b = new Bundle();
			b.putString("uuid", uuid);
			Navigation.findNavController(activity, activity.getRootViewId())
				.navigate(R.id.toSignV2, b, getNavOptions());
		});
	}

	/**
	 * Opens a separate modal ThreadFragment on the back stack, distinct from the shared thread
	 * pane used by updateMessagePaneWithThread.
	 */
	public void showNewThreadPane(CCThread thread) {
		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		// Validate thread exists
		if(thread == null) {
			return;
		}

		ThreadFragment fragment = new ThreadFragment();
		fragment.isModal = true;
		fragment.setThread(thread);
		addFragment(fragment);
	}

	public void showNoDraftAlert() {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Save_Draft));
			alert.setMessage(CCLocalizationManager.STR(R.string.No_draft_folder_found_in_this_account));
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Ok), (dialog, which) -> {});
			activity.showDialog(alert.create());
		});
	}

	/**
	 * Shown by the compose entry points when no account is enabled.
	 */
	public void showNoEnabledAccountAlert() {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Error));
			alert.setMessage(CCLocalizationManager.STR(R.string.There_are_no_accounts_enabled_Please_enable_an_account_and_try_again));
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Ok), (dialog, which) -> {});
			activity.showDialog(alert.create());
		});
	}

	public void showNoProductAlert() {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Error));
			alert.setMessage(CCLocalizationManager.STR(R.string.Purchases_are_currently_unavailable));
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Ok), (dialog, which) -> {});
			activity.showDialog(alert.create());
		});
	}

	public void showNoSendLaterAlert() {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle("Send Later");
			alert.setMessage("No Send Later folder found in this account");
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Ok), (dialog, which) -> {
			});
			activity.showDialog(alert.create());
		});
	}

	/**
	 * Not cancelable, so the user must pick: Yes runs sendBlock, and No just cancels.
	 */
	public void showNoSubjectAlert(ComposeFragment.SendBlock sendBlock) {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setMessage(CCLocalizationManager.STR(R.string.Would_you_like_to_send_anyway));
			alert.setTitle(CCLocalizationManager.STR(R.string.Missing_Subject));
			alert.setCancelable(false);
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Yes), (dialog, which) -> {
				sendBlock.call();
			});

			alert.setNegativeButton(CCLocalizationManager.STR(R.string.No), (dialog, which) -> {
				dialog.cancel();
			});

			activity.showDialog(alert.create());
		});
	}

	public void showNotificationLogsPane() {
		withCurrentActivity(activity -> {
			if(activity instanceof PreferencesActivity) {
				Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.notificationLogsFragment, null, getNavOptionsForPref());
			}
		});
	}

	public void showNotificationsPane() {
		withCurrentActivity(activity -> {
			if(activity instanceof PreferencesActivity) {
				Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.toNotification, null, getNavOptionsForPref());
			}
		});
	}

	/**
	 * Starts onboarding as non-modal, which makes finishOnboarding take the purchase or
	 * main-window path instead of just closing.
	 */
	public void showOnboardingWindow() {
		CanaryCoreOnboardingManager.kOnboard().isModal = false;
		CanaryCoreOnboardingManager.kOnboard().isServerSettings = false;

		Intent intent = new Intent(CanaryCoreContextManager.kApplicationContext(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		CanaryCoreContextManager.kApplicationContext().startActivity(intent);
		if(getCurrentActivity() != null)
			getCurrentActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		CanaryCoreStartupManager.kStartup().main = false;
	}

	/**
	 * hvm is parsed as a decimal long and formatted as a fingerprint for the message, so a
	 * non-numeric value throws NumberFormatException. Overwrite reports true and Cancel reports
	 * false.
	 */
	public void showOverwriteDomainAlert(String hvm, OverWriteCompletionBlock overWriteCompletionBlock) {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Error));
			alert.setMessage(CCLocalizationManager.STR(R.string.This_domain_is_already_associated_with_key_ID)+
				BouncyCastlePGP.formatFingerPrint(Long.parseLong(hvm))+" "+
				CCLocalizationManager.STR(R.string.Would_you_like_to_associate_it_with_this_key_instead)
			);
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Overwrite), (dialog, which) -> overWriteCompletionBlock.call(true));
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, which) -> overWriteCompletionBlock.call(false));
			activity.showDialog(alert.create());
		});
	}

	/**
	 * Mailbox counterpart of showOverwriteDomainAlert, with the same parsing and callbacks.
	 */
	public void showOverwriteMailboxAlert(String hvm, OverWriteCompletionBlock overWriteCompletionBlock) {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Error));
			alert.setMessage(CCLocalizationManager.STR(R.string.This_email_address_is_already_associated_with_key_ID)+
				BouncyCastlePGP.formatFingerPrint(Long.parseLong(hvm))+" "+
				CCLocalizationManager.STR(R.string.Would_you_like_to_associate_it_with_this_key_instead)
			);
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Overwrite), (dialog, which) -> overWriteCompletionBlock.call(true));
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, which) -> overWriteCompletionBlock.call(false));
			activity.showDialog(alert.create());
		});
	}

	public void showPGPFileCorruptAlert() {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Import_failed));
			alert.setMessage(CCLocalizationManager.STR(R.string.Could_not_import_keys_from_Please_import_an_armored_ascii_file_asc));
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Ok), (dialog, which) -> {
			});
			activity.showDialog(alert.create());
		});
	}

	public void showPGPKeyFragment() {
		withCurrentActivity(activity -> Navigation.findNavController(activity, activity.getRootViewId())
			.navigate(R.id.toPGPKeyFragment, null, getNavOptionsForPref()));
	}

	/**
	 * Opens key info without a uuid argument, unlike showKeyInfoFragment.
	 */
	public void showPGPKeyInfoFragment() {
		withCurrentActivity(activity -> Navigation.findNavController(activity, activity.getRootViewId())
			.navigate(R.id.toKeyInfo, null, getNavOptionsForPref()));
	}

	/**
	 * Prompts for the passphrase of ring and reports it through completionBlock. Submit validates
	 * the entry by decrypting the ring's primary secret key; an empty entry, a null key or an
	 * exception reopens the prompt with the retry warning. On success the passphrase is stored in
	 * the timed cache or the keychain, depending on the checked box, before the callback runs.
	 * Cancel reports null.
	 */
	public void showPGPPasswordWindowForIdentifier(PGPSecretKeyRing ring, CCPGPPasswordPromptCompletionBlock completionBlock, boolean isRetry) {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Enter_Passphrase));

			// Set up the input
			AlertGetPasswordBinding alertGetPasswordBinding = AlertGetPasswordBinding.inflate(activity.getLayoutInflater());
			ConstraintLayout constraintLayout = alertGetPasswordBinding.getRoot();

			CCPGPKeyRing keyRing = new CCPGPKeyRing(ring);
			// The label uses the signing key when one is found, and otherwise the ring's first
			// secret key.
			PGPSecretKey secretKey = CanaryCorePGPManager.kPGP().getSignatureKey(keyRing);
			if (secretKey == null) {
				secretKey = keyRing.getSecret().getSecretKey();
			}

			// Email Address
			Iterator userIds = secretKey.getUserIDs();
			if(userIds.hasNext()) {
				String key = "";
				String keyId = Long.toHexString(secretKey.getKeyID());
				// Shows the last four hex digits of the key id in upper case; for example, an id
				// whose hex form ends in a1f3 is shown as (A1F3).
				key = keyId.substring(keyId.length()-4).toUpperCase();
				alertGetPasswordBinding.emailAddress.setText((String) userIds.next() + " (" + key + ")");
			}

			// Starts with the timed cache on and the keychain off, matching the checkbox states
			// set below.
			AtomicBoolean isKeychainOn = new AtomicBoolean(false);
			AtomicBoolean isTimedCacheOn = new AtomicBoolean(true);

			alertGetPasswordBinding.saveToKeychain.setChecked(false);
			// The two boxes are kept exclusive: when one listener leaves its own flag on, it
			// unchecks the other box and clears that box's flag.
			alertGetPasswordBinding.saveToKeychain.setOnCheckedChangeListener((buttonView, isChecked) -> {
				isKeychainOn.set(!isKeychainOn.get());
				if (isKeychainOn.get()) {
					alertGetPasswordBinding.saveToTimedCache.setChecked(false); // Uncheck
					isTimedCacheOn.set(false);
				}
			});

			// Timed Cache Password
			alertGetPasswordBinding.saveToTimedCache.setChecked(true);
			alertGetPasswordBinding.saveToTimedCache.setOnCheckedChangeListener((buttonView, isChecked) -> {
				isTimedCacheOn.set(!isTimedCacheOn.get());
				if (isTimedCacheOn.get()) {
					alertGetPasswordBinding.saveToKeychain.setChecked(false); // Uncheck
					isKeychainOn.set(false);
				}
			});

			// Not cancelable, so the dialog closes only through its buttons.
			alert.setCancelable(false);
			alert.setView(constraintLayout);
			if (isRetry) {
				alertGetPasswordBinding.warningPGPPassphrase.setVisibility(View.VISIBLE);
			}

			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Submit), (dialog, which) -> {
				try {
					// An empty entry reopens the prompt in retry mode; completionBlock is not
					// called yet.
					if(alertGetPasswordBinding.passcode.getText().toString().isEmpty()) {
						showPGPPasswordWindowForIdentifier(ring, completionBlock, true);
						return;
					}

					String savePassphrase = alertGetPasswordBinding.passcode.getText().toString();

					// Collect the ring's secret keys
					Iterator secretKeys = ring.getSecretKeys();
					ArrayList<PGPSecretKey> secretKeyList = new ArrayList<>();
					while (secretKeys.hasNext()) {
						secretKeyList.add((PGPSecretKey)secretKeys.next());
					}

					// Check the passphrase by extracting the private key
					CCPGPKeyRing nsring = new CCPGPKeyRing(ring);
					PGPSecretKey sKey = nsring.getSecret().getSecretKey();
					// A wrong passphrase makes extractPrivateKey throw, which lands in the catch
					// and reopens the prompt.
					PGPPrivateKey privateKey = sKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(savePassphrase.toCharArray()));

					if (privateKey != null) {
						// Checks which among Keychain/Timed-Cache is Enabled and saves the password
						if (isTimedCacheOn.get()) {
							CanaryCorePGPManager.kPGP().handlePassword(savePassphrase, nsring, false);
						}
						else if (isKeychainOn.get()) {
							CanaryCorePGPManager.kPGP().handlePassword(savePassphrase, nsring, true);
						}

						completionBlock.call(savePassphrase);
					} else {
						showPGPPasswordWindowForIdentifier(ring, completionBlock, true);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					showPGPPasswordWindowForIdentifier(ring, completionBlock, true);
					dialog.cancel();
				}
			});

			alert.setNegativeButton("Cancel", (dialog, which) -> {
				// Cancel reports null, so callers must treat null as an abandoned prompt.
				completionBlock.call(null);
				dialog.cancel();
			});

			// runOnUiThread shows the dialog at once when already on the UI thread, and posts it
			// otherwise.
			activity.runOnUiThread(alert::show);
		});
	}

	public void showPGPStateNotManualAlert() {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Import_failed));
			alert.setMessage(CCLocalizationManager.STR(R.string.Can_not_import_keys_if_pgp_is_not_set_up));
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Ok), (dialog, which) -> {
			});
			activity.showDialog(alert.create());
		});
	}

	/**
	 * The navigation is posted to the main thread, and the login activity is looked up only when
	 * it runs.
	 */
	public void showPersonalize() {
		this.ensureLoginActivity();
		Executor.executeOnMainThread(() ->
				withLoginActivity(activity ->
						Navigation.findNavController(activity, R.id.nav_host_login)
								.navigate(R.id.personalizeFragment)
				));
	}

	/**
	 * Launches preferences with FROM set to DRAWER. An exception while starting shows a toast on
	 * the main thread.
	 */
	public void showPreferences() {
		try {
			withCurrentActivity(activity -> {
				Intent intent = new Intent(activity, PreferencesActivity.class);
				intent.putExtra("FROM", "DRAWER");
				activity.startActivity(intent);
			});
		} catch (Exception ex) {
			Executor.executeOnMainThread(() -> Toast.makeText(CanaryCoreContextManager.kApplicationContext(), "Error loading preferences", Toast.LENGTH_SHORT).show());
		}
	}

	/**
	 * Navigates the preferences graph to itself, with prefNodeType set on the action. Outside
	 * PreferencesActivity it only logs.
	 */
	public void showPreferences(int prefNodeType) {
		PreferencesFragmentDirections.ToSelf action = PreferencesFragmentDirections.toSelf();
		action.setType(prefNodeType);

		if(getCurrentActivity() instanceof PreferencesActivity) {
			withCurrentActivity(activity -> {
				NavOptions navOptions = new NavOptions.Builder().build();
				Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(action, navOptions);
			});
		}
		else {
			CCLog.e("showPreferences: ", "Trying to load preference out of the Preferences Activity!!!");
		}
	}

	/**
	 * Hides the keyboard, then picks the new or old purchase screen by feature flag. In both cases
	 * the mail list adds a fragment, the login activity uses its purchase destination, and
	 * preferences navigate; other activities get nothing.
	 */
	public void showPremiumPane() {
		this.hideKeyboardIfNeeded(getCurrentActivity());
		if(CanaryCoreFeatureManager.kFeatures().useNewPremium()) {
			withCurrentActivity(activity -> {
				if(activity instanceof MailListActivity) {
					PurchaseFragment purchaseFragment = new PurchaseFragment();
					addFragment(purchaseFragment);
				} else if(activity instanceof LoginActivity) {
					showLoginPurchaseFragment();
				} else if(activity instanceof PreferencesActivity) {
					Navigation.findNavController(activity, activity.getRootViewId()).navigate(R.id.purchaseFragment);
				}
			});
		} else {
			withCurrentActivity(activity -> {
				if(activity instanceof MailListActivity) {
					OldPurchaseFragment purchaseFragment = new OldPurchaseFragment();
					addFragment(purchaseFragment);
				} else if(activity instanceof LoginActivity) {
					showLoginPurchaseFragment();
				} else if(activity instanceof PreferencesActivity) {
					Navigation.findNavController(activity, activity.getRootViewId()).navigate(R.id.oldPurchaseFragment);
				}
			});

		}
	}

	public void showProgressDialog(String message) {
		showProgressDialog(message, false);
	}

	/**
	 * The dialog is stored even when it could not be shown, for example in LoginActivity, so a
	 * later dismissProgressWindow still has a dialog to dismiss.
	 */
	public void showProgressDialog(String message, boolean showLabel) {
		CCProgressDialog dialog = new CCProgressDialog(message, showLabel);
		withCurrentActivity(activity -> {
			if(activity instanceof PreferencesActivity || activity instanceof MailListActivity) {
				try {
					dialog.show(activity.getSupportFragmentManager(), "CCProgressDialog");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		this.progressDialog = dialog;
	}

	public void showProtectAppAccessPane() {
		withCurrentActivity(activity -> {
			if(activity instanceof PreferencesActivity) {
				Navigation.findNavController(activity, activity.getRootViewId())
						.navigate(R.id.toProtectAppAccessFragment, null, getNavOptionsForPref());
			}
		});
	}

	/**
	 * Warns and stops when no account is enabled; this check runs only when an activity is
	 * current.
	 */
	public void showReferFriendWindow() {
		withCurrentActivity(activity -> {
			if (CanaryCoreAccountsManager.kAccounts().enabledAccounts().size() == 0) {
				CanaryCoreAlertDialogManager.kDialog().warning(
						CCLocalizationManager.STR(LocalStrings.Error),
						CCLocalizationManager.STR(LocalStrings.No_active_account_found)
				);
				return;
			}

			if (activity instanceof MailListActivity) {
				InviteFriendFragment inviteFragment = new InviteFriendFragment();
				addFragment(inviteFragment);
			} else if (activity instanceof PreferencesActivity) {
				Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.inviteFragment);
			}
		});
	}

	/**
	 * Needs exactly two entries in possibleListOfReleaseNotesObjects; null or any other size
	 * returns without showing anything. The fragment is created and shown on the main thread.
	 */
	public void showReleaseNoteFragment(String todoString, String featuresString, List possibleListOfReleaseNotesObjects, List possibleListOfReleaseNotes) {

		if(possibleListOfReleaseNotesObjects == null || possibleListOfReleaseNotesObjects.size() != 2) {
			return;
		}

		Executor.executeOnMainThread(() -> {

			ReleaseNoteFragment releaseNoteFragment = new ReleaseNoteFragment(todoString, featuresString, possibleListOfReleaseNotesObjects, possibleListOfReleaseNotes);

			withCurrentActivity(activity -> {
				try {
					if(possibleListOfReleaseNotesObjects != null && possibleListOfReleaseNotesObjects.size() == 2) {
						releaseNoteFragment.show(activity.getSupportFragmentManager(), "ReleaseNoteFragment");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});

		});
	}

	public void showReleaseNotes() {

		//Fetch `release_notes.txt` file from remote
		String releaseNoteUrl = "https://notes.app.example/android/"+ CanaryCoreUtilitiesManager.kUtils().shortPackageVersion()+"/release_notes.txt";

		CanaryCoreUtilitiesManager.kUtils().getReleaseNotesWithLink(releaseNoteUrl, (todoList, featuresList, todoArray, arrayList) -> {

			// Nothing to show without release notes
			if(todoArray == null) {
				return;
			}

			//Switch off the presenting of release notes
			CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_SHOW_RELEASE_NOTES, false);

			// Join the release note lines
			StringBuilder e = new StringBuilder();
			if (todoList != null) {
				for (Object o: todoList) {
					e.append(o).append("\n");
				}
			}

			StringBuilder f = new StringBuilder();
			if (featuresList != null) {
				for (Object s: featuresList) {
					f.append(s).append("\n");
				}
			}

			//Show release note fragment
			showReleaseNoteFragment(e.toString(), f.toString(), todoArray, arrayList);
		});
	}

	/**
	 * Three-way choice: Save as positive, Discard as neutral and Minimize as negative, each with a
	 * listener supplied by the caller. The dialog is cancelable, so back dismisses it without
	 * calling any of them.
	 */
	public void showSaveDraftComposeAlert(DialogInterface.OnClickListener saveBlock, DialogInterface.OnClickListener doNotSaveBlock, DialogInterface.OnClickListener cancelBlock) {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Save_Draft));
			alert.setMessage(CCLocalizationManager.STR(R.string.Do_you_want_to_save_this_draft));

			alert.setCancelable(true);
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Save), saveBlock);
			alert.setNeutralButton(CCLocalizationManager.STR(R.string.Discard), doNotSaveBlock);
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Minimize), cancelBlock);
			activity.showDialog(alert.create());
		});
	}

	/**
	 * Send-later counterpart, with the same three buttons and cancel behaviour.
	 */
	public void showSaveSendLaterComposeAlert(DialogInterface.OnClickListener saveBlock, DialogInterface.OnClickListener doNotSaveBlock, DialogInterface.OnClickListener cancelBlock) {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle("Save Changes?");
			alert.setMessage("Do you want to save the changes for sending later");

			alert.setCancelable(true);
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Save), saveBlock);
			alert.setNeutralButton(CCLocalizationManager.STR(R.string.Discard), doNotSaveBlock);
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Minimize), cancelBlock);
			activity.showDialog(alert.create());
		});
	}

	/**
	 * Two buttons only; dismissing the dialog calls neither.
	 */
	public void showSaveTemplateAlert(DialogInterface.OnClickListener saveBlock, DialogInterface.OnClickListener doNotSaveBlock) {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle("Save Template");
			alert.setMessage("Do you want to save the changes to this template?");

			alert.setCancelable(true);
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Save), saveBlock);
			alert.setNeutralButton(CCLocalizationManager.STR(R.string.Discard), doNotSaveBlock);
			activity.showDialog(alert.create());
		});
	}

	/**
	 * Adds a person search for query, handing completionBlock to the fragment.
	 */
	public void showSearchPane(String query, CCSearchGenerationBlock completionBlock) {
		PersonSearchFragment personSearchFragment = new PersonSearchFragment(query, completionBlock);
		addFragment(personSearchFragment);
	}

	/**
	 * Navigates only from the preferences root destination, like showCrossDevicePane.
	 */
	public void showSecurityPane() {
		withCurrentActivity(activity -> {
			if(activity instanceof PreferencesActivity) {
				if(getNavControllerDestinationId() == R.id.preferencesFragment) {
					Navigation.findNavController(activity, activity.getRootViewId())
						.navigate(R.id.toSecurity, null, getNavOptionsForPref());
				}
			}
		});
	}

	public void showSignFailedAlert() {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Signing_Error));
			alert.setMessage(CCLocalizationManager.STR(R.string.Could_not_generate_signature));
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, which) -> dialog.cancel());
			activity.showDialog(alert.create());
		});
	}

	/**
	 * Needs a WebView provider; preferences only.
	 */
	public void showSignaturesPane() {
		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		withCurrentActivity(activity -> {
			if(activity instanceof PreferencesActivity) {
				PreferencesFragmentDirections.ToSignature action = PreferencesFragmentDirections.toSignature();
				Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(action, getNavOptionsForPref());

			}
		});
	}

	/**
	 * The mail list adds the custom webview fragment with url. Preferences navigate with url and
	 * isPref set. A WebView provider is needed first.
	 */
	public void showStripePurchasePane(String url) {
		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		withCurrentActivity(activity -> {
			if(activity instanceof MailListActivity) {
				addFragment(new StripeCustomWebViewFragment(url));
			} else if(activity instanceof PreferencesActivity) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("isPref", true);
				bundle.putString("url", url);

				NavOptions navOptions = new NavOptions.Builder()
					.setEnterAnim(R.anim.slide_in_right)
					.setExitAnim(R.anim.hold)
					.setPopEnterAnim(R.anim.hold)
					.setPopExitAnim(R.anim.slide_out_right)
					.build();

				// Navigate with custom animations
				Navigation.findNavController(activity, activity.getRootViewId()).navigate(R.id.stripeCustomWebViewFragment, bundle, navOptions);

			}
		});
	}

	public void showSubmitTicketFragment() {
		withCurrentActivity(activity -> {
			if(activity instanceof MailListActivity) {
				addFragment(new CCSubmitTicketFragment());
			} else if(activity instanceof PreferencesActivity) {
				Navigation.findNavController(activity, activity.getRootViewId()).navigate(R.id.submitTicketFragment);
			}
		});
	}

	public void showTasksPane() {
		withCurrentActivity(activity -> {
			if(activity instanceof PreferencesActivity) {
				Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(R.id.toTasks, null, getNavOptionsForPref());
			}
		});
	}

	/**
	 * The feature lock is checked before the WebView provider, so a locked user sees the premium
	 * pane even without a WebView.
	 */
	public void showTemplatesPane() {

		if(!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeTemplates)) {
			CanaryCorePanesManager.kPanes().showPremiumPane();
			return;
		}

		if(WebView.getCurrentWebViewPackage() == null) {
			CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
			return;
		}

		withCurrentActivity(activity -> {
			if(activity instanceof PreferencesActivity) {
				final PreferencesFragmentDirections.ToTemplateList toTemplateListFromPref = PreferencesFragmentDirections.toTemplateList();
				Navigation.findNavController(activity, activity.getRootViewId())
					.navigate(toTemplateListFromPref, getNavOptionsForPref());
			}
		});
	}

	public void showThreadViewPager(List<CCThread> messages) {
		ThreadViewPagerFragment threadViewPagerFragment = new ThreadViewPagerFragment(messages);
		addFragment(threadViewPagerFragment);
	}

	/**
	 * sender fills the format placeholder in the localized question.
	 */
	public void showUnsubscribeAlert(CCAlertCompletionBlock completionBlock, String sender) {
		withCurrentActivity(activity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(activity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Unsubscribe));
			alert.setMessage(String.format(CCLocalizationManager.STR(R.string.Would_you_like_to_unsubscribe_from), sender));
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.Yes), (dialog, which) -> completionBlock.call());
			alert.setNegativeButton(CCLocalizationManager.STR(R.string.No), (dialog, which) -> {});
			activity.showDialog(alert.create());
		});
	}

	/**
	 * The positive button opens a help page in a browser. The dialog is shown through the
	 * main-thread executor.
	 */
	public void showWebViewErrorAlert() {
		withCurrentActivity(currentActivity -> {
			MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(currentActivity);
			alert.setTitle(CCLocalizationManager.STR(R.string.Error));
			alert.setMessage("To use this app, please make sure you have the latest WebView version installed.\n" +
				"Open the Google Play Store, search for 'Android WebView,' and either install it or update it if available");
			alert.setPositiveButton(CCLocalizationManager.STR(R.string.More_Information), (dialog, which) -> {
				currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/android/thread/103523291?hl=en")));
			});

			alert.setNegativeButton(CCLocalizationManager.STR(R.string.Ok), (dialog, which) -> {
			});
			Executor.executeOnMainThread(() -> currentActivity.showDialog(alert.create()));
		});

	}

	/**
	 * Runs executePendingTransactions for the current activity through the main-thread executor,
	 * since that call must run on the main thread. Exceptions from scheduling are printed, not
	 * thrown.
	 */
	public void syncFragmentTransactions() {
		try {
			Executor.executeOnMainThread(() -> withCurrentActivity(activity -> activity.getSupportFragmentManager().executePendingTransactions()));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the header named key from the parsed mailto and parses it into a list of addresses. A
	 * missing header or a parse failure yields null, not an empty list.
	 */
	public ArrayList toInternetAddressList(CCMailTo mailTo, String key) {
		try {
			String toString = (String) mailTo.getHeaders().get(key);

			if (toString != null) {
				return new ArrayList<InternetAddress>(Arrays.asList(InternetAddress.parse(toString)));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Toggles the drawer of the stored mail list activity; a no-op once it has been collected.
	 */
	public void toggleShelf() {
		if(mailListActivity.get() != null) {
			mailListActivity.get().toggleDrawer();
		}
	}

	/**
	 * Shows newThread in the shared thread pane, or hides the pane for null, then reconciles the
	 * fragment with validateThreadPane. If the WebView test fails, the method returns early and
	 * leaves both the pane state and the thread unchanged.
	 */
	public void updateMessagePaneWithThread(CCThread newThread) {
		if (newThread != null) {
			// Make sure a WebView can be created
			if(webViewTestFailed()) {
				return;
			}

			isThreadPaneVisible = true;
			threadFragment().setThread(newThread);
		}
		else {
			isThreadPaneVisible = false;
			threadFragment().setThread(null);
		}

		validateThreadPane();
	}

	/**
	 * Expanded-view counterpart that passes fm to the fragment and reconciles on fm directly.
	 * Clearing calls setThread(null) without fm.
	 */
	public void updateMessagePaneWithThreadForExpandedView(CCThread newThread, FragmentManager fm) {
		if (newThread != null) {
			// Make sure a WebView can be created
			if(webViewTestFailed()) {
				return;
			}

			isThreadPaneVisible = true;
			threadFragment().setThread(newThread, fm);
		}
		else {
			isThreadPaneVisible = false;
			threadFragment().setThread(null);
		}

		validateThreadPane(fm);
	}

	/**
	 * Starts the widget provider as a service with a component intent. It then reuses that intent,
	 * now carrying the update action and all current widget ids, as a broadcast. Failures are
	 * printed.
	 */
	public void updateWidgetFromNotification() {
		try {
			Intent intent = new Intent(CanaryCoreContextManager.kApplicationContext(), EmailWidgetProvider.class);
			CanaryCoreContextManager.kApplicationContext().startService(intent);

			intent.setAction("io.dallelin.android.widget.action.APPWIDGET_UPDATE");
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(CanaryCoreContextManager.kApplicationContext());
			ComponentName componentName = new ComponentName(CanaryCoreContextManager.kApplicationContext(), EmailWidgetProvider.class);

			int[] ids = appWidgetManager.getAppWidgetIds(componentName);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			CanaryCoreContextManager.kApplicationContext().sendBroadcast(intent);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Broadcasts a full update to every placed widget. It needs a current activity with an
	 * application; otherwise nothing is sent.
	 */
	public void updateWidgetList() {
		Intent intent = new Intent(CanaryCoreContextManager.kApplicationContext(), EmailWidgetProvider.class);
		intent.setAction("io.dallelin.android.widget.action.APPWIDGET_UPDATE");

		CCActivity activity = getCurrentActivity();
		if (activity != null) {
			Application application = activity.getApplication();
			if (application != null) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
				ComponentName componentName = new ComponentName(application, EmailWidgetProvider.class);

				int[] ids = appWidgetManager.getAppWidgetIds(componentName);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				CanaryCoreContextManager.kApplicationContext().sendBroadcast(intent);
			}
		}
	}

	/**
	 * Broadcasts a partial update to every placed widget; it needs a current activity.
	 */
	public void updateWidgetPartial() {
		Intent intent = new Intent(CanaryCoreContextManager.kApplicationContext(), EmailWidgetProvider.class);
		intent.setAction("io.dallelin.android.widget.action.WIDGET_PARTIAL_UPDATE");

		Application application = kPanes().getCurrentActivity().getApplication();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
		ComponentName componentName = new ComponentName(application, EmailWidgetProvider.class);
		int[] ids = appWidgetManager.getAppWidgetIds(componentName);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		CanaryCoreContextManager.kApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Tries to construct a CCWebView on the main thread and reports true only when that attempt
	 * throws inside the try block, in which case the error alert is shown. Without a current
	 * activity, nothing is tried and false is returned.
	 */
	public boolean webViewTestFailed() {
		AtomicBoolean didTestFail = new AtomicBoolean(false);
		withCurrentActivity(currentActivity -> {
			try {
				// Try to create a CCWebView
				Executor.executeOnMainThread(() -> new CCWebView(currentActivity));
			} catch (Exception e) {
				Log.e("[WEBVIEW]", "webViewTestFailed: failed with exception: " + e.getLocalizedMessage());
				e.printStackTrace();
				showWebViewErrorAlert();
				didTestFail.set(true);
			}
		});
		return didTestFail.get();
	}

	/**
	 * Core helper: runs callback with the activity CCApplication reports as current, or skips it
	 * when there is none. Nearly every pane action goes through here, so each one silently does
	 * nothing without a current activity.
	 */
	public void withCurrentActivity(CCPaneCallback<CCActivity> callback) {
		CCActivity tempCurrentActivity = CCApplication.kApp().getCurrentActivity();
		if(tempCurrentActivity != null) {
			callback.call(tempCurrentActivity);
		}
	}

	/**
	 * Uses the stored login reference rather than the current activity, so it can act on a login
	 * activity that is not in front.
	 */
	public void withLoginActivity(CCPaneCallback<LoginActivity> callback) {
		LoginActivity tempLoginActivity = loginActivity.get();
		if(tempLoginActivity != null) {
			callback.call(tempLoginActivity);
		}
	}

	/**
	 * Skips the callback when the weak reference is empty.
	 */
	public void withMailListActivity(CCPaneCallback<MailListActivity> callback) {
		MailListActivity tempMailListActivity = mailListActivity.get();
		if(tempMailListActivity != null) {
			callback.call(tempMailListActivity);
		}
	}

	/**
	 * Skips the callback when the fragment has been collected or was never set.
	 */
	public void withMailListFragment(CCPaneCallback<MailListFragment> callback) {
		MailListFragment tempMailListFragment = mailListFragment.get();
		if(tempMailListFragment != null) {
			callback.call(tempMailListFragment);
		}
	}

	/**
	 * Callback that receives the resolved activity or fragment. The with-helpers call it only with
	 * a non-null value.
	 */
	public interface CCPaneCallback<T> {
		void call(T summonedResource);
	}

	/**
	 * Parameterless callback that ensureActivity runs, either immediately or after its 200 ms
	 * delay.
	 */
	public interface ActivityCallback { void call(); }
}
