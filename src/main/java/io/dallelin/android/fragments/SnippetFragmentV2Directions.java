/*
 * Supplies the navigation action from this screen to toSignV2, an action with no arguments.
 */
package io.dallelin.android.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

public class SnippetFragmentV2Directions {
  private SnippetFragmentV2Directions() {
  }

  @NonNull
  public static NavDirections toSignV2() {
    return new ActionOnlyNavDirections(R.id.toSignV2);
  }
}
