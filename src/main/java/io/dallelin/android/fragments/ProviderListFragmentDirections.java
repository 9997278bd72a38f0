/*
 * Static factories for the navigation actions leaving the provider list. Each returns
 * NavDirections that carry only an action id and no arguments.
 */
package io.dallelin.android.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

public class ProviderListFragmentDirections {
  private ProviderListFragmentDirections() {
  }

  public static NavDirections toAccount() {
    return new ActionOnlyNavDirections(R.id.toAccount);
  }

  public static NavDirections toPersonalization() {
    return new ActionOnlyNavDirections(R.id.toPersonalization);
  }
}
