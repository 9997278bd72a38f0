/*
 * Base class for the app's fragments, tying them to shared managers across the lifecycle. On
 * create it looks up a context object registered under the "uuid" argument, and on destroy it
 * removes that entry and detaches any back-press callback. Create, hide/show, pause and resume
 * each post a fragment-state-updated notification; resume also pushes fragmentTitle to the
 * activity's app bar when a subclass returns one. Back presses go to backPressedCallback while it
 * is enabled, and hiding the fragment disables it.
 */
package io.dallelin.android.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import async.Executor;

import core.managers.CanaryCorePanesManager;
import core.objects.CCApplication;

import io.dallelin.android.objects.CCActivity;

import managers.CanaryCoreFragmentManager;
import managers.CanaryCoreNotificationService;

public class CCFragment extends Fragment {

    /**
     * Optional callback that subclasses may set; read under this fragment's monitor in
     * onBackPressed and onHiddenChanged, and removed and cleared in onDestroy.
     */
    public OnBackPressedCallback backPressedCallback;

    /**
     * Object fetched from the fragment manager by uuid in onCreate; null when no uuid argument was
     * given.
     */
    protected Object  ctx;

    /**
     * Key taken from the "uuid" argument; also used to remove the registry entry in onDestroy.
     */
    private String uuid;

    /**
     * Gets the title for this fragment
     */
    public String fragmentTitle() { return null; }

    /**
     * Navigates to destination specified by id
     */
    public void navigate(int destinationId) { this.navigate(destinationId, null); }

    /**
     * Navigates to destination specified by id
     */
    public void navigate(int destinationId, Bundle args) {
        // Navigation runs on the main thread and uses the pane manager's shared NavOptions; args
        // may be null.
        Executor.ensureOnMainThread(() -> {
            NavController nav = NavHostFragment.findNavController(this);
            nav.navigate(destinationId, args, CanaryCorePanesManager.kPanes().getNavOptions());
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    /**
     * Hands the back press to {@link CCFragment#backPressedCallback} if it is enabled
     */
    public boolean onBackPressed() {
        synchronized (this) {
            if (this.backPressedCallback != null && this.backPressedCallback.isEnabled()) {
                // Returning true tells the caller the press was consumed; a missing or disabled
                // callback yields false.
                this.backPressedCallback.handleOnBackPressed();
                return true;
            }
            return false;
        }
    }

    /**
     * Lets this fragment add options to the action bar
     */
    public void onCreateFragmentOptionsMenu(Menu menu) {}

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Gives subclasses a chance to redraw for the new configuration through refresh.
        this.refresh();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        // The assignment inside the condition stores uuid only when arguments exist; a missing key
        // leaves both uuid and ctx null.
        if(args != null && (this.uuid = args.getString("uuid")) != null)
            this.ctx = CanaryCoreFragmentManager.kFragment().get(this.uuid);

        CCApplication.setupSharedAPIIfNeeded();

        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationFragmentStateUpdated, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the registry entry so the context object is not kept after the fragment is gone.
        if(this.uuid != null) CanaryCoreFragmentManager.kFragment().remove(this.uuid);

        if(this.backPressedCallback != null) {
            this.backPressedCallback.remove();
            this.backPressedCallback = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        synchronized (this) {
            if(this.backPressedCallback != null)
                this.backPressedCallback.setEnabled(!hidden);
        }

        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationFragmentStateUpdated, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        CanaryCorePanesManager.kPanes().hideKeyboardIfNeeded(this);

        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationFragmentStateUpdated, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        String title = this.fragmentTitle();
        if(title != null) this.setFragmentTitle(title);

        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationFragmentStateUpdated, null);
    }

    /**
     * Hook for subclasses, empty by default
     */
    public void onResumeFragment() {}

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the view's elevation to the number of child back stack entries, e.g. two entries
        // give a translation Z of 2.
        ViewCompat.setTranslationZ(this.getView(), this.getChildFragmentManager().getBackStackEntryCount());
    }

    /**
     * Called when the configuration changes; empty by default
     */
    public void refresh() {}

    /** @param title - The string to be used as title */
    public void setFragmentTitle(String title) {
        FragmentActivity activity = this.getActivity();
        if(activity instanceof CCActivity) {
            CCActivity act = (CCActivity)activity;
            // The title is applied only when the activity is a CCActivity that uses an app bar and
            // has a support action bar; otherwise nothing happens.
            if(act.usesAppBar() && act.getSupportActionBar() != null) {
                act.getSupportActionBar().setTitle(title);
                act.setToolBarTitle(title);
            }
        }
    }

    /** @return boolean value describing the status of AppBar */
    public boolean usesAppBarForTitle() {
        FragmentActivity activity = this.getActivity();
        if(activity instanceof CCActivity) {
            CCActivity act = (CCActivity)activity;
            // Same test as setFragmentTitle, so true means a title set there would be applied.
            return (act.usesAppBar() && act.getSupportActionBar() != null);
        }
        return false;
    }


}
