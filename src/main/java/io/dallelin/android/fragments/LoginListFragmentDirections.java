/*
 * Holds the argument-free navigation action from the login list to the provider list; the private
 * constructor leaves only the static factory.
 */
package io.dallelin.android.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

public class LoginListFragmentDirections {
  private LoginListFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionLoginListFragmentToProviderListFragment() {
    return new ActionOnlyNavDirections(R.id.action_loginListFragment_to_providerListFragment);
  }
}
