/*
 * Callback that receives shared preferences and returns a value.
 */
package core.shared.blocks;

import android.content.SharedPreferences;

public interface CCCallPreferenceBlock
{
    Object call(SharedPreferences preference);
}
