/*
 * Handles Android feature-card behaviour. It maps feature color codes to system color resources
 * and completes the first discovered feature that an event finishes. It also decides whether the
 * feature-card section has anything to show, gated by Remote Config and a dismissal bitmask stored
 * in preferences.
 */
package core.shared;

import androidx.core.content.ContextCompat;

import core.managers.CCFeatureColor;
import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;

import managers.CCFeatureType;
import managers.CanaryCoreCopilotManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRemoteConfigManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCFeature;
import objects.CCNullSafety;

import shared.impls.CCFeatureManagerImplementation;

public class CCFeatureManagerAndroid extends CCFeatureManagerImplementation {
  @Override
  public int colorForFeature(int featureColor){
    if (featureColor == CCFeatureColor.FEATURE_COLOR_BLUE.getI()){
      return ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), R.color.systemBlueColor);
    }
    if (featureColor == CCFeatureColor.FEATURE_COLOR_GREEN.getI()){
      return ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), R.color.systemGreenColor);
    }
    if (featureColor == CCFeatureColor.FEATURE_COLOR_PINK.getI()){
      return ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), R.color.systemPinkColor);
    }
    if (featureColor == CCFeatureColor.FEATURE_COLOR_ORANGE.getI()){
      return ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), R.color.systemOrangeColor);
    }

    // Any code other than the four handled falls back to blue, so an unknown value looks the same
    // as FEATURE_COLOR_BLUE.
    return ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), R.color.systemBlueColor);
  }

  @Override
  public void didRecordEvent(String eventName){
    for (CCFeatureType featureType : discoverFeatures()) {
      CCFeature feature = (CCFeature) allFeatures().get(featureType);
      // Features missing from allFeatures are skipped. The break stops after the first completed
      // feature, so one event shows at most one completion pane and posts one notification.
      if (feature != null && feature.didCompleteWithEvent(eventName)){
        CanaryCorePanesManager.kPanes().showFeatureCompletionPane(feature);
        CanaryCoreNotificationService.kNotifications().postNotification(
                CanaryCoreNotificationService.kNotificationFeatureDidComplete, null);
        break;
      }
    }
  }

  @Override
  public boolean shouldShowFeatureSection(){
    // Remote Config switch for the feature cards
    if (!CanaryCoreRemoteConfigManager.kRemotes().getBool("use_feature_cards")) {
      return false;
    }
    // Bit n set marks the feature type whose getI() is n as dismissed. For example, index 3 gives
    // mask 8, and denyList 10 (binary 1010) yields 8 & 10 = 8.
    int denyList = CanaryCorePreferencesManager.kPreferences()
        .intForKey(CanaryCorePreferencesManager.KEY_PREFS_MAYBE_LATER_BTN);

    // Returns true at the first card that is not hidden, dismissed or completed. Dashboard and
    // shared-account cards never count, and Copilot counts only when its preference can be shown.
    for(CCFeatureType feature: getAllFeaturesForCards().keySet()) {
      CCFeature featureObj = (CCFeature) getAllFeaturesForCards().get(feature);
      // Skip features that are hidden, dismissed or already completed.
      if ((featureObj.type == CCFeatureType.kFeatureTypeCopilot && !CanaryCoreCopilotManager.kCopilot().canShowCopilotPreference())
          || featureObj.type == CCFeatureType.kFeatureTypeDashboard
          || featureObj.type == CCFeatureType.kFeatureTypeAddAddSharedAccount
          || CCNullSafety.intToBool((1 << featureObj.type.getI()) & denyList)
          || featureObj.isCompleted()) {
        continue;
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean useNewPremium(){
    // Android is operating on the new "Premium" framework.
    return true;
  }

}
