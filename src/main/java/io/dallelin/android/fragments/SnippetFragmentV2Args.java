/*
 * Holds the "type" navigation argument for the snippet screen in a map and converts it to and from
 * a Bundle or a SavedStateHandle. When "type" is missing, both read paths store 0 and both write
 * paths emit 0. Builder copies an existing instance's map or starts empty, and build passes its
 * map into a new instance.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SnippetFragmentV2Args implements NavArgs {
  /**
   * Raw map keyed by argument name; "type" is stored as a boxed Integer and unboxed by the
   * getters.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Kept private so instances come only from fromBundle, fromSavedStateHandle or Builder.
   */
  private SnippetFragmentV2Args() {
  }

  private SnippetFragmentV2Args(HashMap argumentsMap) {
    // putAll copies the entries, so later setType calls on the builder do not change an instance
    // that was already built.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static SnippetFragmentV2Args fromBundle(@NonNull Bundle bundle) {
    SnippetFragmentV2Args __result = new SnippetFragmentV2Args();
    // The class loader is set before any value is read from the bundle.
    bundle.setClassLoader(SnippetFragmentV2Args.class.getClassLoader());
    if (bundle.containsKey("type")) {
      int type;
      type = bundle.getInt("type");
      __result.arguments.put("type", type);
    } else {
      // A bundle without "type" gives 0, the same default the write methods use.
      __result.arguments.put("type", 0);
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static SnippetFragmentV2Args fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    SnippetFragmentV2Args __result = new SnippetFragmentV2Args();
    if (savedStateHandle.contains("type")) {
      int type;
      //noinspection ConstantConditions
      type = savedStateHandle.get("type");
      __result.arguments.put("type", type);
    } else {
      __result.arguments.put("type", 0);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public int getType() {
    // The cast unboxes the stored Integer into an int.
    return (int) arguments.get("type");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("type")) {
      int type = (int) arguments.get("type");
      __result.putInt("type", type);
    } else {
      __result.putInt("type", 0);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("type")) {
      int type = (int) arguments.get("type");
      __result.set("type", type);
    } else {
      __result.set("type", 0);
    }
    return __result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    SnippetFragmentV2Args that = (SnippetFragmentV2Args) object;
    // Two instances are equal only if both have or both lack "type" and their values match.
    if (arguments.containsKey("type") != that.arguments.containsKey("type")) {
      return false;
    }
    if (getType() != that.getType()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Hashes on type alone, matching what equals compares; for example type 1 gives 31 + 1 = 32.
    result = 31 * result + getType();
    return result;
  }

  @Override
  public String toString() {
    return "SnippetFragmentV2Args{"
        + "type=" + getType()
        + "}";
  }

  public static final class Builder {
    @SuppressWarnings({"unchecked","RedundantSuppression"})
    private final HashMap arguments = new HashMap();

    public Builder() {
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull SnippetFragmentV2Args original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public SnippetFragmentV2Args build() {
      SnippetFragmentV2Args result = new SnippetFragmentV2Args(arguments);
      return result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setType(int type) {
      this.arguments.put("type", type);
      return this;
    }

    @SuppressWarnings("unchecked")
    public int getType() {
      return (int) arguments.get("type");
    }
  }
}
