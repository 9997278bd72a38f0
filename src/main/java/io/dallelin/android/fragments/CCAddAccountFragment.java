/*
 * Turns an entered email address into an account login during onboarding. handleUsername picks a
 * LoginType from the first IMAP hostname of the detected provider and resets the onboarding login
 * object. It then starts OAuth2 (Gmail, Outlook, Yahoo) or MSAL (Office 365), or opens the login
 * pane for any other type. On success the login navigation host moves to the personalize screen
 * and the validated session is stored on the onboarding login object. Failure or an unknown
 * provider leads to the provider list, carrying the typed username through
 * CanaryCoreFragmentManager. showLoadingOverlay, hideLoadingOverlay and providerAction are hooks
 * that a subclass can override.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import async.Executor;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;

import java.util.UUID;

import managers.CCProvider;
import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreFragmentManager;
import managers.CanaryCoreOnboardingManager;

import objects.CCMicrosoftGraph;
import objects.CCNullSafety;
import objects.CCSession;
import objects.enumerations.LoginType;

import resource.LocalStrings;

import shared.CCAnalyticsManager;
import shared.CCConnectivity;
import shared.CCHandler;
import shared.CCLocalizationManager;

public class CCAddAccountFragment extends CCFragment {
  
  /**
   * Starts OAuth2 under the given keychain item name. Success goes on to showValidatedSession; an
   * error prints its stack trace and falls back to the provider list.
   */
  public void handleOAuthForUsername (String username, String keychain) {
    
    showLoadingOverlay();
    
    CCConnectivity.kConnectivity().initiateOAuth2ForKeychainItemName(
            
            keychain,
            false,
            session -> {
              
              showValidatedSession(session);
            },
            error -> {
              
              error.printStackTrace();
              
              showProviders();
              
            }, username);
  }
  
  public void handleUsername (String username, CCProvider provider) {
    
    // With no provider, the username is kept on the login object and an error alert is shown; the
    // alert's action opens the provider list.
    if (provider == null) {
      
      CanaryCoreOnboardingManager.kOnboard().loginObject.username = username;
      
      CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(
              CCLocalizationManager.STR(LocalStrings.Error),
              CCLocalizationManager.STR(LocalStrings.Could_not_detect_provider),
              this::showProviders
      );
      
      return;
    }
    
    // Only the first IMAP service is checked. For example, hostname "imap.gmail.com" leads to
    // LOGIN_GMAIL. The add-account analytics event is recorded only on this path.
    if (provider.imapServices.size() > 0) {
      
      handleUsername(username, provider, loginTypeForHostname(provider.imapServices.get(0).hostname));
      
      CCAnalyticsManager.kAnalytics().recordAddAccountEmail(username, "android");
    }
    
    else {
      
      // A provider with no IMAP services sends the user to pick a provider, with the username kept
      // for that screen.
      CanaryCoreOnboardingManager.kOnboard().loginObject.username = username;
      
      showProviders();
    }
  }
  
  public void handleUsername (String username, CCProvider provider, LoginType type) {
    
    // The login object is reset before branching, so each flow below, including the Office 365
    // config, reads fresh data.
    CanaryCoreOnboardingManager.kOnboard().resetLoginObjectWithUsername(username, provider);
    
    if (type == LoginType.LOGIN_GMAIL) {
      
      // Each attempt gets a new keychain item name: a bare random UUID for Gmail, and a prefixed
      // UUID for Outlook and Yahoo.
      handleOAuthForUsername(username, UUID.randomUUID().toString());
    }
    
    else if (type == LoginType.LOGIN_OUTLOOK) {
      
      handleOAuthForUsername(username, "Outlook_" + UUID.randomUUID());
    }
    
    else if (type == LoginType.LOGIN_YAHOO) {
      
      handleOAuthForUsername(username, "Yahoo_" + UUID.randomUUID());
    }
    
    else if (type == LoginType.LOGIN_OFFICE365) {
      
      // The Office 365 config is derived from the just-reset login object. MSAL sign-in needs the
      // current activity, so without one the provider list is shown instead.
      String config = CCMicrosoftGraph.keychainItemForOffice365SignIn(CanaryCoreOnboardingManager.kOnboard().loginObject);
      
      if (CanaryCorePanesManager.kPanes().getCurrentActivity() != null) {
        
        CCConnectivity.kConnectivity().initiateMSALForKeychainItemName(
                
                config,
                username,
                false,
                session -> {
                  
                  showValidatedSession(session);
                },
                error -> {
                  
                  showProviders();
                  
                }, CanaryCorePanesManager.kPanes().getCurrentActivity());
      }
      
      else {
        
        showProviders();
      }
    }
    
    else {
      
      // Every other type, such as LOGIN_ICLOUD or LOGIN_ANY, opens the login pane for that type.
      CanaryCorePanesManager.kPanes().showLoginPaneForType(type);
    }
  }
  
  /**
   * Does nothing here; showProviders and showValidatedSession call it when loading ends.
   */
  public void hideLoadingOverlay () {
    
  }
  
  /**
   * The address must split into exactly two non-empty parts around "@", and the domain part must
   * contain a dot. A string with two "@" signs splits into three parts and fails.
   */
  public boolean isEmailValid (String email) {
    
    String[] parts = email.split("@");
    
    if (parts.length != 2) {
      
      return false;
    }
  
    if (parts[0].length() == 0 || parts[1].length() == 0) {
      
      return false;
    }
    
    if (parts[1].contains(".") == false) {
      
      return false;
    }
    
    return true;
  }
  
  /**
   * Matches substrings in a fixed order, and the first match wins. For example,
   * "outlook.office365.com" doesn't contain "outlook.com" but does contain "office365.com", so it
   * maps to LOGIN_OFFICE365. A hostname matching none of the checks maps to LOGIN_ANY.
   */
  public LoginType loginTypeForHostname (String hostname) {
    
    if (hostname.contains("imap.gmail.com")) {
      
      return LoginType.LOGIN_GMAIL;
    }
    
    else if (hostname.contains("outlook.com")) {
      
      return LoginType.LOGIN_OUTLOOK;
    }
    
    else if (hostname.contains("mail.yahoo.com")) {
      
      return LoginType.LOGIN_YAHOO;
    }
    
    else if (hostname.contains("office365.com")) {
      
      return LoginType.LOGIN_OFFICE365;
    }
    
    else if (hostname.contains("mail.me.com")) {
      
      return LoginType.LOGIN_ICLOUD;
    }
    
    return LoginType.LOGIN_ANY;
  }
  
  /**
   * Navigation destination that showProviders goes to; a subclass may return a different one.
   */
  public int providerAction () {
    
    return R.id.providerListFragment;
  }
  
  /**
   * Does nothing here; handleOAuthForUsername calls it before starting OAuth2.
   */
  public void showLoadingOverlay () {
    
  }
  
  public void showProviders () {
  
    // Callbacks can arrive on background threads, so the method reposts itself to the main thread,
    // where navigation must run.
    if (CCHandler.isOnMainThread() == false) {
  
      Executor.executeOnMainThread(this::showProviders);
      return;
    }
    
    // A detached fragment or one without a view can't navigate, so the call is dropped.
    if (!this.isAdded()) return;
    if (this.getView() == null) return;
  
    this.hideLoadingOverlay();
  
    NavController controller = NavHostFragment.findNavController(this);
    
    // The current destination's label is compared so that the list isn't pushed again when it is
    // already showing.
    if (!CCNullSafety.nullSafeEquals(controller.getCurrentDestination().getLabel(), "fragment_provider_list")) {
  
      if (CanaryCoreOnboardingManager.kOnboard().loginObject.username != null) {
    
        Bundle bundle = new Bundle();
        // The username is stored in CanaryCoreFragmentManager, and only the key that call returns
        // travels in the bundle under "uuid".
        bundle.putString("uuid", CanaryCoreFragmentManager.kFragment().put(CanaryCoreOnboardingManager.kOnboard().loginObject.username));
      
        this.navigate(this.providerAction(), bundle);
      }
    
      else {
    
        this.navigate(this.providerAction());
      }
    }
  }
  
  public void showValidatedSession (CCSession session) {
    
    // Navigation is posted to the login host view so it runs on the main thread once that view can
    // handle it. The validated session is stored right after the navigate call.
    CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
      
      ActivityCompat.requireViewById(activity, R.id.nav_host_login).post(() -> {
        
        NavController navController = Navigation.findNavController(activity, R.id.nav_host_login);
        
        navController.navigate(R.id.personalizeFragment);
        
        CanaryCoreOnboardingManager.kOnboard().loginObject.validatedSession = session;
  
        this.hideLoadingOverlay();
      });
    });
  }
}
