/*
 * Supplies NavDirections factories for two navigation actions, each wrapping a fixed action id
 * with no arguments in an ActionOnlyNavDirections. The private constructor blocks instances, so
 * only the static methods are used.
 */
package io.dallelin.android.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

public class CopilotStartupFragmentDirections {
  private CopilotStartupFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionStartupAnimationFragmentToAddExistingAccountFragment() {
    return new ActionOnlyNavDirections(R.id.action_startupAnimationFragment_to_addExistingAccountFragment);
  }

  @NonNull
  public static NavDirections actionAddExistingAccountFragmentToProviderListFragment() {
    return new ActionOnlyNavDirections(R.id.action_addExistingAccountFragment_to_providerListFragment);
  }
}
