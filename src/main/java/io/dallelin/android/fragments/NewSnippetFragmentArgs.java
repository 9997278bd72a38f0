/*
 * Holds the single int navigation argument "type" and converts it between a Bundle, a
 * SavedStateHandle and a Builder. When the key is absent, fromBundle, fromSavedStateHandle,
 * toBundle and toSavedStateHandle all fall back to 0.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

@SuppressWarnings("ALL")
public class NewSnippetFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by "type"; both factory methods always store a value, but a Builder built
   * without setType leaves it absent.
   */
  private final HashMap arguments = new HashMap();

  private NewSnippetFragmentArgs() {
  }

  private NewSnippetFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static NewSnippetFragmentArgs fromBundle(@NonNull Bundle bundle) {
    NewSnippetFragmentArgs __result = new NewSnippetFragmentArgs();
    // Sets the class loader before any value is read from the bundle.
    bundle.setClassLoader(NewSnippetFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("type")) {
      int type;
      type = bundle.getInt("type");
      __result.arguments.put("type", type);
    } else {
      // Missing key defaults to 0, e.g. an empty bundle yields getType() == 0.
      __result.arguments.put("type", 0);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static NewSnippetFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    NewSnippetFragmentArgs __result = new NewSnippetFragmentArgs();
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
    // Unboxes the stored value, so the key must be present; from the factory methods it always is.
    return (int) arguments.get("type");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // An absent key is written as 0 so the bundle always carries "type".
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

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    NewSnippetFragmentArgs that = (NewSnippetFragmentArgs) object;
    // Equal only when both have the same presence of the key and the same type value.
    if (arguments.containsKey("type") != that.arguments.containsKey("type")) {
      return false;
    }
    if (getType() != that.getType()) {
      return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public int hashCode() {
    int __result = 1;
    // Starts at 1, so type 2 gives 31 * 1 + 2 = 33.
    __result = 31 * __result + getType();
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String toString() {
    return "NewSnippetFragmentArgs{"
        + "type=" + getType()
        + "}";
  }

  @SuppressWarnings({"SuspiciousIndentAfterControlStatement", "RedundantSuppression"})
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder() {
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull NewSnippetFragmentArgs original) {
      // Copies the entries into this builder's own map, so later setType calls leave the original
      // unchanged.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public NewSnippetFragmentArgs build() {
      NewSnippetFragmentArgs result = new NewSnippetFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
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
