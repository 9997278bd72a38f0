package io.dallelin.android.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

/**
 * Navigation actions leaving the preferences root: to another node of the preferences tree
 * (toSelf, with its "type"), to the signatures list and to the templates list.
 */
public class PreferencesFragmentDirections {
  private PreferencesFragmentDirections() {
  }

  @NonNull
  public static ToSelf toSelf() {
    return new ToSelf();
  }

  @NonNull
  public static ToSignature toSignature() {
    return new ToSignature();
  }

  @NonNull
  public static ToTemplateList toTemplateList() {
    return new ToTemplateList();
  }

  /**
   * Opens PreferencesFragment again for the node "type"; without setType the root (0) opens.
   */
  public static class ToSelf implements NavDirections {
    private int type = 0;

    private ToSelf() {
    }

    @NonNull
    public ToSelf setType(int type) {
      this.type = type;
      return this;
    }

    public int getType() {
      return type;
    }

    @Override
    public int getActionId() {
      return R.id.toSelf;
    }

    @NonNull
    @Override
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      __result.putInt("type", type);
      return __result;
    }
  }

  /**
   * Opens SnippetFragmentV2 on its signatures list, which is "type" 0.
   */
  public static class ToSignature implements NavDirections {
    private ToSignature() {
    }

    @Override
    public int getActionId() {
      return R.id.toSignature;
    }

    @NonNull
    @Override
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      __result.putInt("type", 0);
      return __result;
    }
  }

  public static class ToTemplateList implements NavDirections {
    private ToTemplateList() {
    }

    @Override
    public int getActionId() {
      return R.id.toTemplateList;
    }

    @NonNull
    @Override
    public Bundle getArguments() {
      return new Bundle();
    }
  }
}
