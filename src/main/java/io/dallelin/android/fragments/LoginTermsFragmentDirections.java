/*
 * Holds the argument-free navigation action from the startup animation to the startup copilot
 * screen; the private constructor leaves only the static factory.
 */
package io.dallelin.android.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

public class LoginTermsFragmentDirections {
  private LoginTermsFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionStartupAnimationFragmentToStartupCopilotFragment() {
    return new ActionOnlyNavDirections(R.id.action_startupAnimationFragment_to_startupCopilotFragment);
  }
}
