/*
 * Edits one session's automatic Cc/Bcc setting and its list of recipients. Three buttons select
 * type 0 (none), 1 (Cc) or 2 (Bcc). updateWithButtonClick checks the matching button, can store
 * the type through CanaryCoreAutoRecipientManager, shows the add button only for a non-zero type
 * and reloads the list. Here the session is just the username string, taken from the arguments or
 * from saved state. An observer registered in onCreateView and removed in onDestroy re-reads the
 * stored type and reloads the list when syncable data changes.
 */
package io.dallelin.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import async.Executor;

import com.google.android.material.appbar.AppBarLayout;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.adapters.AutoRecipientAdapter;
import io.dallelin.android.databinding.FragmentAutoRecipientBinding;

import java.util.Observer;

import managers.CanaryCoreAutoRecipientManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreThemeManager;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class AutoRecipientFragment extends CCFragment implements SwipeRefreshLayout.OnRefreshListener {
  
  FragmentAutoRecipientBinding outlets;
  
  AutoRecipientAdapter adapter;
  
  /**
   * Username string, passed as-is to the manager and adapter rather than resolved to an account
   * object.
   */
  private String session;
  
  /**
   * Held so that unsetUpNotifications can remove exactly the observer that was added.
   */
  private Observer observer;
  
  /**
   * Checks only the button at index and unchecks the other two. With write false the stored value
   * is shown without being saved again; for example, a stored type of 2 checks Bcc and shows the
   * add button.
   */
  private void updateWithButtonClick (int index, boolean write) {
    
    this.outlets.noneButton.setChecked(index == 0);
    this.outlets.ccButton.setChecked(index == 1);
    this.outlets.bccButton.setChecked(index == 2);
  
    if (write) {
      
      CanaryCoreAutoRecipientManager.kAutoRecipients().setTypeForSession(index, this.session);
    }
  
    if (index == 0) {
      
      this.outlets.floatingActionButton.setVisibility(View.GONE);
    }
  
    else {
      
      this.outlets.floatingActionButton.setVisibility(View.VISIBLE);
    }
  
    adapter.refresh();
  }
  
  private void validateToolbar () {
  
    // The fragment's own toolbar is always hidden once the view is set up.
    outlets.toolbar.setVisibility(View.GONE);
  }
  
  @Override
  public String fragmentTitle () {
    
    // Inside PreferencesActivity this hides the fragment's toolbar and collapses the activity's
    // app bar, so outlets must already be inflated when the title is requested there.
    if (CanaryCorePanesManager.kPanes().getCurrentActivity() instanceof PreferencesActivity) {
      outlets.toolbar.setVisibility(View.GONE);
      ((AppBarLayout) ((PreferencesActivity) CanaryCorePanesManager.kPanes().getCurrentActivity()).findViewById(R.id.appBar)).setExpanded(false);
    }
    
    return CCLocalizationManager.STR(R.string.Auto_Cc_Bcc);
  }
  
  @Override
  public void onCreate (Bundle state) {
    
    super.onCreate(state);
    
    String usernameID = this.getArguments().getString("session");
    this.session = usernameID;
  }
  
  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle state) {
    
    this.outlets = FragmentAutoRecipientBinding.inflate(inflater, parent, false);
    
    if (this.session == null) {
      
      if (state != null) {
        
        String usernameID = state.getString("session");
        
        this.session = usernameID;
      }
    }
    
    View view = outlets.getRoot();
    
    // The adapter gets the activity and inflater so it can build its own dialogs for creating and
    // editing recipients.
    adapter = new AutoRecipientAdapter(this.session, this.getActivity(), getLayoutInflater());
    
    outlets.recyclerview.setLayoutManager(new LinearLayoutManager(view.getContext()));
    outlets.recyclerview.setAdapter(adapter);
    
    outlets.noneButton.setOnClickListener(((v) -> {
      this.updateWithButtonClick(0, true);
    }));
    outlets.ccButton.setOnClickListener(((v) -> {
      this.updateWithButtonClick(1, true);
    }));
    outlets.bccButton.setOnClickListener(((v) -> {
      this.updateWithButtonClick(2, true);
    }));
  
    // The initial button state comes from the stored type, with write false so opening the screen
    // doesn't rewrite it.
    this.updateWithButtonClick(CanaryCoreAutoRecipientManager.kAutoRecipients().typeForSession(this.session), false);
  
    CanaryCoreThemeManager.kTheme().applyThemeForToolbar(this.getContext(), this.outlets.toolbar);
  
    this.validateToolbar();
  
    CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
      
      activity.invalidateOptionsMenu();
    });
  
    // Registration is guarded inside setupNotifications, so running onCreateView again adds no
    // second observer.
    setupNotifications();
    return view;
  }
  
  @Override
  public void onDestroy () {
  
    // Pairs with setupNotifications; the observer is removed before the fragment goes away.
    unsetUpNotifications();
    super.onDestroy();
  }
  
  @Override
  public void onPause () {
    
    this.getActivity().invalidateOptionsMenu();
    
    // The keyboard is hidden only if some view in the activity holds focus, since its window token
    // is needed.
    if (this.getActivity().getCurrentFocus() != null) {
      
      InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(
              Activity.INPUT_METHOD_SERVICE);
      
      imm.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), 0);
    }
    
    super.onPause();
  }
  
  @Override
  public void onRefresh () {
    
    // Only rebinds the rows the adapter already holds; it doesn't reload the stored recipients as
    // adapter.refresh does.
    adapter.notifyDataSetChanged();
  }
  
  @Override
  public void onResume () {
    
    super.onResume();
    
    CCAnalyticsManager.kAnalytics().trackScreen("AutoRecipientFragment", this.getContext());
  }
  
  @Override
  public void onViewCreated (View view, Bundle state) {
    
    super.onViewCreated(view, state);
    
    adapter.refresh();
    
    // New recipients are created for the same session string the list shows.
    outlets.floatingActionButton.setOnClickListener(view1 -> {
      
      adapter.createRecipient(this.session, this.getActivity(), getLayoutInflater());
    });
  }
  
  public void setupNotifications () {
    
    if (this.observer != null) return;
    
    // The notification may arrive off the main thread, so the list reload and button update are
    // posted to the main thread.
    this.observer = (o, arg) -> Executor.executeOnMainThread(() -> {
      
      adapter.refresh();
      this.updateWithButtonClick(CanaryCoreAutoRecipientManager.kAutoRecipients().typeForSession(this.session), false);
    });
    
    CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.NotificationSyncableModified, this.observer);
  }
  
  public void unsetUpNotifications () {
    
    if (this.observer != null) {
      
      CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.NotificationSyncableModified, this.observer);
      // Cleared so that a later setupNotifications call registers again.
      this.observer = null;
    }
  }
}
