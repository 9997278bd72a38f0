/*
 * Callback that receives shared preferences and returns nothing.
 */
package core.shared.blocks;

import android.content.SharedPreferences;

public interface CCRunPreferenceBlock
{
    void call(SharedPreferences preference);
}
