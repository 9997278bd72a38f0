/*
 * Static navigation actions from the add account screen, one to the provider list and one to the
 * QR code scanner, each wrapping a single action ID.
 */
package io.dallelin.android.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

public class AddAccountFragmentDirections {
  private AddAccountFragmentDirections() {
  }

  public static NavDirections actionAddAccountFragmentToProviderListFragment() {
    return new ActionOnlyNavDirections(R.id.action_addAccountFragment_to_providerListFragment);
  }

  public static NavDirections actionAddAccountFragmentToCCQRCodeScanner() {
    return new ActionOnlyNavDirections(R.id.action_addAccountFragment_to_CCQRCodeScanner);
  }
}
