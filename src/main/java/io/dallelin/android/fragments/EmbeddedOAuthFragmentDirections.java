/*
 * Navigation directions from the embedded OAuth screen; its one factory returns an action without
 * arguments that leads to the provider list.
 */
package io.dallelin.android.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

public class EmbeddedOAuthFragmentDirections {
  private EmbeddedOAuthFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionEmbeddedOAuthFragmentToProviderListFragment() {
    return new ActionOnlyNavDirections(R.id.action_embeddedOAuthFragment_to_providerListFragment);
  }
}
