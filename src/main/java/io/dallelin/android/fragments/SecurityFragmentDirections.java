/*
 * Static factory for navigation actions out of the security screen; each method wraps a single
 * action ID, with no arguments, in an ActionOnlyNavDirections.
 */
package io.dallelin.android.fragments;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import io.dallelin.android.R;

public class SecurityFragmentDirections {

    private SecurityFragmentDirections(){}

    public static NavDirections toPGPKeyFragment(){
        return new ActionOnlyNavDirections(R.id.toPGPKeyFragment);
    }
    public static NavDirections toProtectAppAccessFragment(){
        return new ActionOnlyNavDirections(R.id.toProtectAppAccessFragment);
    }

}
