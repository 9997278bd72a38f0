/*
 * Offers the single navigation action toNewSign, which carries no arguments.
 */
package io.dallelin.android.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

@SuppressWarnings("ALL")
public class NewSnippetFragmentDirections {
  private NewSnippetFragmentDirections() {
  }

  @NonNull
  public static NavDirections toNewSign() {
    return new ActionOnlyNavDirections(R.id.toNewSign);
  }
}
