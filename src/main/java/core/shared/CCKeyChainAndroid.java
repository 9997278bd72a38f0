/*
 * Stores keyed strings, numbers, booleans and string sets in one encrypted SharedPreferences file,
 * which is created lazily and shared by all instances. Keys are encrypted with AES-256-SIV and
 * values with AES-256-GCM under a master key that the AndroidX security library manages. Each
 * operation fetches the shared preferences and runs a lambda on them. When they cannot be created,
 * writes do nothing and reads return the fallback value of 0, false or null.
 */
package core.shared;

import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.security.crypto.MasterKeys;

import async.ParallelExecutor;

import core.managers.CanaryCoreContextManager;
import core.shared.blocks.CCCallPreferenceBlock;
import core.shared.blocks.CCRunPreferenceBlock;

import java.util.Set;

import shared.impls.CCKeyChainImplementation;

public class CCKeyChainAndroid extends CCKeyChainImplementation {
  /**
   * Volatile so that a thread reading it outside the lock sees the fully built instance that
   * another thread published.
   */
  private static volatile SharedPreferences mSharedPreferences;

  /**
   * Returns the block's result, or defaultReturn when prefs is null. The getters cast the Object
   * result back, which unboxes it for primitive types.
   */
  private Object callSharedPreferences (SharedPreferences prefs, CCCallPreferenceBlock block, Object defaultReturn) {
    if (prefs != null) {
      return block.call(prefs);
    }

    return defaultReturn;
  }

  /**
   * Builds the encrypted preferences on a background thread, so that the first real read or write
   * does not pay for key generation and file setup.
   */
  public static void prewarm () {
    ParallelExecutor.kAsync().executeAsync(CCKeyChainAndroid::sharedPreferences);
  }

  /**
   * Synchronized so only one thread builds the instance. When building fails, the field stays null
   * and the next call tries again, instead of the failure being kept.
   */
  private static synchronized SharedPreferences sharedPreferences () {
    if (mSharedPreferences == null) {
      try {
        MasterKey masterKey = new MasterKey.Builder(CanaryCoreContextManager.kApplicationContext())
                .setKeyGenParameterSpec(MasterKeys.AES256_GCM_SPEC)
                .build();

        // This file name and master key must stay the same between releases, or values written
        // earlier can no longer be read.
        mSharedPreferences = EncryptedSharedPreferences.create(
                CanaryCoreContextManager.kApplicationContext(),
                "io.dallelin.android",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }

    return mSharedPreferences;
  }

  private void withSharedPreferences (SharedPreferences prefs, CCRunPreferenceBlock block) {
    if (prefs != null) {
      block.call(prefs);
    }
  }

  @Override
  public synchronized void clear () {
    // apply() updates memory at once and writes to disk in the background, so a read right after
    // this already sees the change.
    withSharedPreferences(sharedPreferences(), (prefs) -> prefs.edit().clear().apply());
  }

  @Override
  public void putFloat (String key, float value) {
    withSharedPreferences(sharedPreferences(), (prefs) -> prefs.edit().putFloat(key, value).apply());
  }

  @Override
  public float getFloat (String key) {
    // A missing key and unavailable preferences both give 0, so a stored 0 cannot be told apart
    // from no value.
    return (float) callSharedPreferences(sharedPreferences(), (prefs) -> prefs.getFloat(key, 0F), 0F);
  }

  @Override
  public void putInt (String key, int value) {
    withSharedPreferences(sharedPreferences(), (prefs) -> prefs.edit().putInt(key, value).apply());
  }

  @Override
  public int getInt (String key) {
    return (int) callSharedPreferences(sharedPreferences(), (prefs) -> prefs.getInt(key, 0), 0);
  }

  @Override
  public void putLong (String key, long value) {
    withSharedPreferences(sharedPreferences(), (prefs) -> prefs.edit().putLong(key, value).apply());
  }

  @Override
  public void putBoolean (String key, boolean value) {
    withSharedPreferences(sharedPreferences(), (prefs) -> prefs.edit().putBoolean(key, value).apply());
  }

  @Override
  public long getLong (String key) {
    return (long) callSharedPreferences(sharedPreferences(), (prefs) -> prefs.getLong(key, 0L), 0L);
  }

  @Override
  public boolean getBoolean (String key) {
    return (boolean) callSharedPreferences(sharedPreferences(), (prefs) -> prefs.getBoolean(key, false), false);
  }

  @Override
  public void putStringSet (String key, Set<String> values) {
    withSharedPreferences(sharedPreferences(), (prefs) -> prefs.edit().putStringSet(key, values).apply());
  }

  @Override
  public Set<String> getStringSet (String key) {
    // Gives null both for a missing key and when the preferences could not be created.
    return (Set<String>) callSharedPreferences(sharedPreferences(), (prefs) -> prefs.getStringSet(key, null), null);
  }

  @Override
  public synchronized void remove (String key) {
    withSharedPreferences(sharedPreferences(), (prefs) -> prefs.edit().remove(key).apply());
  }

  @Override
  public void putString (String key, String value) {
    withSharedPreferences(sharedPreferences(), (prefs) -> prefs.edit().putString(key, value).apply());
  }

  @Override
  public String getString (String key) {
    return (String) callSharedPreferences(sharedPreferences(), (prefs) -> prefs.getString(key, null), null);
  }
}
