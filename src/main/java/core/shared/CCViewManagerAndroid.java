/*
 * Routes thread selection and PGP key screens to the pane manager. Thread updates are posted to
 * the main thread because they update UI panes. The PGP methods open PreferencesActivity from the
 * current activity with a TO extra naming the screen and a BLOCK_KEY extra holding the registered
 * completion block, so that screen can find it again.
 */
package core.shared;

import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import async.Executor;

import io.dallelin.android.activities.PreferencesActivity;

import managers.pgp.blocks.CCPGPAddKeyCompletionBlock;

import objects.CCHeader;
import objects.CCThread;

import shared.CCRealm;
import shared.impls.CCViewManagerImplementation;

import static core.managers.CanaryCoreCompletionBlockManager.kBlocks;
import static core.managers.CanaryCorePanesManager.kPanes;

public class CCViewManagerAndroid extends CCViewManagerImplementation {

	@Override
	public void replaceActiveThread(CCThread thread){
		// Attachment changes are synchronized before the thread is shown, both on the main thread,
		// so the pane sees the synced state.
		Executor.executeOnMainThread(()->{
			CCRealm.kRealm().synchronizeAttachmentChangesSync();
			kPanes().updateMessagePaneWithThread(thread);
		});
	}

	@Override
	public void setActiveThread(CCThread thread) {
		Executor.executeOnMainThread(()-> kPanes().updateMessagePaneWithThread(thread));
	}

	@Override
	public void setActiveThread(CCThread thread, Object fragmentManager) {
		Executor.executeOnMainThread(()-> kPanes().updateMessagePaneWithThreadForExpandedView(thread, (FragmentManager) fragmentManager));
	}

	/**
	 * The header argument is not used; this behaves like the one-argument form.
	 */
	@Override
	public void setActiveThread(CCThread thread, CCHeader header){
		Executor.executeOnMainThread(()-> kPanes().updateMessagePaneWithThread(thread));
	}

	@Override
	public void showPGPGeneratePaneWithCompletion(CCPGPAddKeyCompletionBlock block) {
		kPanes().withCurrentActivity(activity -> {
			Intent intent = new Intent(activity, PreferencesActivity.class);
			intent.putExtra("TO", "PGP_GENERATE_KEYS");
			// The return value of registering the block is what travels as BLOCK_KEY; the import
			// path below registers under the same name.
			intent.putExtra("BLOCK_KEY", kBlocks().registerCompletionBlock("addKeyCompletionBlock", block));
			activity.startActivity(intent);
		});
	}

	@Override
	public void showPGPImportWithCompletion(CCPGPAddKeyCompletionBlock block) {
		kPanes().withCurrentActivity(activity -> {
			Intent intent = new Intent(activity, PreferencesActivity.class);
			intent.putExtra("TO", "PGP_IMPORT_KEYS");
			intent.putExtra("BLOCK_KEY", kBlocks().registerCompletionBlock("addKeyCompletionBlock", block));
			activity.startActivity(intent);
		});
	}

}
