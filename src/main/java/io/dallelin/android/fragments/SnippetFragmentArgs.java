/*
 * Holds the single "type" navigation argument for SnippetFragment in a map and converts it to and
 * from a Bundle and a SavedStateHandle. fromBundle, fromSavedStateHandle, toBundle and
 * toSavedStateHandle each turn a missing "type" into 1, so instances read from either source
 * always hold a value. Builder copies or sets the map directly, and build copies it again into a
 * new instance. equals, hashCode and toString all go through getType.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SnippetFragmentArgs implements NavArgs {
    /**
     * A raw map from argument name to boxed Integer; "type" is the only key written.
     */
    private final HashMap arguments = new HashMap();

    private SnippetFragmentArgs() {
    }

    private SnippetFragmentArgs(HashMap argumentsMap) {
        this.arguments.putAll(argumentsMap);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static SnippetFragmentArgs fromBundle(@NonNull Bundle bundle) {
        SnippetFragmentArgs __result = new SnippetFragmentArgs();
        // The class loader is set on the bundle before anything is read from it.
        bundle.setClassLoader(SnippetFragmentArgs.class.getClassLoader());
        // Example: an empty bundle stores 1, so getType() returns 1, which SnippetFragment treats
        // as the template list.
        if (bundle.containsKey("type")) {
            int type;
            type = bundle.getInt("type");
            __result.arguments.put("type", type);
        } else {
            __result.arguments.put("type", 1);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static SnippetFragmentArgs fromSavedStateHandle(
            @NonNull SavedStateHandle savedStateHandle) {
        SnippetFragmentArgs __result = new SnippetFragmentArgs();
        if (savedStateHandle.contains("type")) {
            int type;
            // The stored Integer is unboxed into the int here.
            type = savedStateHandle.get("type");
            __result.arguments.put("type", type);
        } else {
            __result.arguments.put("type", 1);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    public int getType() {
        // Unboxing needs an entry to exist. An instance built by a Builder on which setType was
        // never called has none and throws NullPointerException here.
        return (int) arguments.get("type");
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
        SnippetFragmentArgs that = (SnippetFragmentArgs) object;
        // Two instances match only if both have or both lack the key, and then only if their type
        // values are equal.
        if (arguments.containsKey("type") != that.arguments.containsKey("type")) {
            return false;
        }
        if (getType() != that.getType()) {
            return false;
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int hashCode() {
        int result = 1;
        // The hash depends only on type: type 0 gives 31 and type 1 gives 32, which fits equals.
        result = 31 * result + getType();
        return result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        // Writing also falls back to 1, so toBundle followed by fromBundle gives back the same
        // type.
        if (arguments.containsKey("type")) {
            int type = (int) arguments.get("type");
            __result.putInt("type", type);
        } else {
            __result.putInt("type", 1);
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
            __result.set("type", 1);
        }
        return __result;
    }

    @Override
    public String toString() {
        return "SnippetFragmentArgs{"
                + "type=" + getType()
                + "}";
    }

    public static final class Builder {
        private final HashMap arguments = new HashMap();

        public Builder(SnippetFragmentArgs original) {
            // The builder copies the map, so calling setType on it never changes the original
            // args.
            this.arguments.putAll(original.arguments);
        }

        public Builder() {
        }

        @NonNull
        public SnippetFragmentArgs build() {
            // The constructor copies the builder's map, so later setType calls do not change an
            // args object that was already built.
            SnippetFragmentArgs result = new SnippetFragmentArgs(arguments);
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
