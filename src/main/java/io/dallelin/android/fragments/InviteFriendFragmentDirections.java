/*
 * Supplies the navigation action to the invite-friend screen as argument-free NavDirections; the
 * private constructor keeps the class static-only.
 */
package io.dallelin.android.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

public class InviteFriendFragmentDirections {
  private InviteFriendFragmentDirections() {
  }

  @NonNull
  public static NavDirections toInviteFriend() {
    return new ActionOnlyNavDirections(R.id.toInviteFriend);
  }
}
