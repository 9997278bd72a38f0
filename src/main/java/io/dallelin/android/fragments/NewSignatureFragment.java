/*
 * Shows a signature editor. The list adapter gets the signature, the fragment itself and a toolbar
 * controller built on the edit toolbar row. When the arguments carry a uuid, the matching
 * signature is loaded together with a copy of it. onDestroy compares the two and, if the emails,
 * name or HTML differ, saves the signature, pushes it to Firestore and updates the other
 * signatures. A layout listener tracks whether the soft keyboard appears to be open.
 */
package io.dallelin.android.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import io.dallelin.android.adapters.NewSignatureAdapter;
import io.dallelin.android.databinding.FragmentNewSignatureBinding;
import io.dallelin.android.objects.CCEditorToolBarController;

import managers.CanaryCoreFirestoreManager;
import managers.signatures.CanaryCoreSignatureManager;

import objects.CCSignature;

import shared.CCAnalyticsManager;

public class NewSignatureFragment extends CCFragment {

    private NewSignatureAdapter adapter;
    private FragmentNewSignatureBinding outlets;
    private CCEditorToolBarController toolbarController;
    private CCSignature signature;
    /**
     * Snapshot taken when the signature is loaded. It stays null when no uuid was given, which
     * also skips the comparison in onDestroy.
     */
    public CCSignature signatureCopy;

    /**
     * Written only by the layout listener registered in onCreateView.
     */
    boolean isKeyboardShowing = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentNewSignatureBinding.inflate(inflater, container, false);

        View root = outlets.getRoot();
        // Runs after every layout pass of the view tree, so the keyboard state is re-evaluated
        // whenever the window is resized.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            root.getWindowVisibleDisplayFrame(r);
            int screenHeight = root.getRootView().getHeight();

            // Height of the screen area below the visible frame. Example: a root height of 2000
            // and a visible bottom of 1200 give 800, which is above 2000 * 0.15 = 300, so the
            // keyboard counts as open; a bottom of 1950 gives 50 and counts as closed.
            int keypadHeight = screenHeight - r.bottom;

            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                // keyboard is opened
                if (!isKeyboardShowing) {
                    isKeyboardShowing = true;
                }
            }
            else {
                // keyboard is closed
                if (isKeyboardShowing) {
                    isKeyboardShowing = false;
                }
            }
        });

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String uuid = bundle.getString("uuid");
            if (uuid != null) {
                // Without a uuid, signature stays null and the adapter below receives null.
                signature = CanaryCoreSignatureManager.kSignatures().signatureForKey(uuid);
                signatureCopy = signature.copy();
            }
        }
        toolbarController = new CCEditorToolBarController(outlets.editToolbar);
        outlets.recyclerview.setLayoutManager(new LinearLayoutManager(root.getContext()));
        adapter = new NewSignatureAdapter(root.getContext(), toolbarController, signature, this);
        outlets.recyclerview.setAdapter(adapter);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (signatureCopy != null) {
            // A difference in any one of emails, name or HTML triggers the save. The three calls
            // run in order: local save, Firestore update, then
            // ensureEmailsForOtherSignatureUsingSignature with the same signature.
            if (!signatureCopy.emails().equals(signature.emails()) || !signatureCopy.name().equals(signature.name()) || !signatureCopy.getHtml().equals(signature.getHtml())) {
                CanaryCoreSignatureManager.kSignatures().saveSignature(signature);
                CanaryCoreFirestoreManager.kFirestore().updatedItem(signature);
                CanaryCoreSignatureManager.kSignatures().ensureEmailsForOtherSignatureUsingSignature(signature);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("NewSignatureFragment", getContext());
    }
}
