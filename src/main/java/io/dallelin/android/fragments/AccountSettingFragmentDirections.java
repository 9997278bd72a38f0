/*
 * Static navigation actions out of the account settings screen, each wrapping one action ID. The
 * private constructor prevents instances.
 */
package io.dallelin.android.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

public class AccountSettingFragmentDirections {
  private AccountSettingFragmentDirections() {
  }

  public static NavDirections toAutoReceiptFragment() {
    return new ActionOnlyNavDirections(R.id.toAutoReceiptFragment);
  }

  public static NavDirections toFoldersFragment() {
    return new ActionOnlyNavDirections(R.id.toFoldersFragment);
  }

  public static NavDirections toaliasesFragment() {
    return new ActionOnlyNavDirections(R.id.toaliasesFragment);
  }
}
