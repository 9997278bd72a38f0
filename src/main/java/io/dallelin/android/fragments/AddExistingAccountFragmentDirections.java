/*
 * Static factory for navigation directions out of the add-existing-account screen; each method
 * wraps one action id in an ActionOnlyNavDirections that carries no arguments, and the private
 * constructor blocks instances.
 */
package io.dallelin.android.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

public class AddExistingAccountFragmentDirections {
  private AddExistingAccountFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionAddExistingAccountFragmentToAddAccountFragment() {
    return new ActionOnlyNavDirections(R.id.action_addExistingAccountFragment_to_addAccountFragment);
  }

  @NonNull
  public static NavDirections actionAddExistingAccountFragmentToProviderListFragment() {
    return new ActionOnlyNavDirections(R.id.action_addExistingAccountFragment_to_providerListFragment);
  }
}
