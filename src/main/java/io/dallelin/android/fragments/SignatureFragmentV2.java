/*
 * Edits one stored signature in a list editor and saves it when the fragment is torn down, if it
 * changed. onCreateView looks up the signature from the "uuid" argument and keeps a copy as the
 * unchanged baseline. It hands the live signature and a toolbar controller to the adapter,
 * switches the window to resize mode and installs a layout listener that shows the editing toolbar
 * just above the soft keyboard. onDestroyView removes that listener. onDestroy compares emails,
 * name and HTML with the baseline, saves and syncs on any difference, then puts the window back in
 * pan mode.
 */
package io.dallelin.android.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;

import io.dallelin.android.adapters.SignatureAdapterV2;
import io.dallelin.android.databinding.FragmentSignatureV2Binding;
import io.dallelin.android.objects.CCEditorToolBarController;

import managers.CanaryCoreFirestoreManager;
import managers.signatures.CanaryCoreSignatureManager;

import objects.CCSignature;

import shared.CCAnalyticsManager;

public class SignatureFragmentV2 extends CCFragment {

    private FragmentSignatureV2Binding outlets;
    private CCEditorToolBarController toolbarController;
    private CCSignature signature;
    private SignatureAdapterV2 adapter;
    public CCSignature signatureCopy;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    private void setupKeyboardVisibilityListener() {
        View rootView = outlets.getRoot();
        // A one-element array lets both lambdas below share and update the baseline, because
        // captured locals must be effectively final.
        final int[] heightDiff = new int[1];

        // Compute the initial height difference between the root view and
        // its visible area once the layout is set.
        rootView.post(() -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getRootView().getHeight();
            // The baseline is taken after the first layout pass and is nonzero when system bars
            // sit at the bottom, so the keyboard test below measures growth over this value rather
            // than the raw gap.
            heightDiff[0] = screenHeight - r.bottom;  // Initial height difference
        });

        // Create a listener to detect global layout changes.
        keyboardLayoutListener = () -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            // Calculate the new height difference.
            int screenHeight = rootView.getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;

            // Keyboard is shown if keypadHeight is significantly greater than the heightDiff.
            if (keypadHeight > heightDiff[0] + 100) {
                // Keyboard is likely visible
                outlets.editToolbar.setVisibility(View.VISIBLE);

                // Adjust the toolbar position
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) outlets.editToolbar.getLayoutParams();
                // Subtracting the baseline keeps the space the bars already took out of the
                // margin, so only the keyboard's own height lifts the toolbar.
                params.bottomMargin = keypadHeight - heightDiff[0]; // Margin above the keyboard
                outlets.editToolbar.setLayoutParams(params);
            } else {
                // Keyboard is likely hidden
                outlets.editToolbar.setVisibility(View.GONE);
            }
        };

        // Attach the listener to the root view's view tree observer.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentSignatureV2Binding.inflate(inflater, container, false);
        View root = outlets.getRoot();

        Bundle bundle = this.getArguments();
        // Without a "uuid" argument, signature and signatureCopy both stay null, the adapter
        // receives a null signature, and onDestroy skips saving.
        if (bundle != null && bundle.getString("uuid") != null) {
            String sigID = bundle.getString("uuid");
            signature = CanaryCoreSignatureManager.kSignatures().signatureForKey(sigID);
            // The adapter is given signature, not this copy, so the copy keeps the values as
            // loaded for the comparison in onDestroy.
            signatureCopy = signature.copy();
        }

        toolbarController = new CCEditorToolBarController(outlets.editToolbar);
        outlets.recyclerview.setLayoutManager(new LinearLayoutManager(root.getContext()));
        adapter = new SignatureAdapterV2(root.getContext(), toolbarController, signature, this);
        outlets.recyclerview.setAdapter(adapter);

        // set the resize mode on the activity
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setupKeyboardVisibilityListener();

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (signatureCopy != null) {
            // Only these three fields are compared, so a change to any other part of the signature
            // does not trigger a save.
            boolean didUpdate = ! (
                    signatureCopy.emails().equals(signature.emails()) &&
                    signatureCopy.name().equals(signature.name()) &&
                    signatureCopy.getHtml().equals(signature.getHtml())
            );

            if (didUpdate) {
                // A changed signature is saved locally, then reported to Firestore, then used to
                // bring the emails of the other signatures into line.
                CanaryCoreSignatureManager.kSignatures().saveSignature(signature);
                CanaryCoreFirestoreManager.kFirestore().updatedItem(signature);
                CanaryCoreSignatureManager.kSignatures().ensureEmailsForOtherSignatureUsingSignature(signature);
            }
        }

        // switch the activity to pan mode
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (
                outlets != null &&
                        outlets.getRoot() != null &&
                        keyboardLayoutListener != null
        ) {
            // Removing the listener stops it from running against a view that has been destroyed.
            // The null checks cover a view that was never created.
            outlets.getRoot().getViewTreeObserver()
                    .removeOnGlobalLayoutListener(keyboardLayoutListener);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("NewSignatureFragment", getContext());
    }
}
