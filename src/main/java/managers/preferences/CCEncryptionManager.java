/*
 * Picks which encryption mode to use: PGP, link-based crypt, or none. The current mode comes from
 * the stored default preference or, when that default is set to last-used, from the last stored
 * mode. Either value then passes through getFallbackEncryptionMode, which keeps it only if that
 * mode is usable and otherwise tries PGP, then links, then none. The shared instance holds no
 * state of its own; every value is read from or written to preferences.
 */
package managers.preferences;

import managers.CCFeatureType;
import managers.CanaryCoreFeatureManager;
import managers.pgp.CanaryCorePGPManager;
import managers.preferences.enumeration.EncryptionMode;
import shared.impls.CCFeatureManagerImplementation;

public class CCEncryptionManager {
    private static volatile CCEncryptionManager mInstance;

    /**
     * Double-checked locking: the volatile field makes other threads see a fully built instance,
     * and the lock keeps a second instance from being created.
     */
    public static CCEncryptionManager kEncrypt() {
        if (mInstance == null) {
            synchronized (CCEncryptionManager.class) {
                if (mInstance == null) {
                    mInstance = new CCEncryptionManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Needs both the unlocked encryption feature and the crypt preference; with the feature
     * locked, the && stops before the preference is read.
     */
    public boolean canUseLinks() {
        final CCFeatureManagerImplementation features = CanaryCoreFeatureManager.kFeatures();
        return features.isFeatureUnlocked(CCFeatureType.kFeatureTypeEncryption) &&
                CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_CRYPT);
    }

    public boolean canUsePGP() {
        final CanaryCorePGPManager pgp = CanaryCorePGPManager.kPGP();
        // Any positive PGP state counts as usable; zero or a negative value does not.
        return pgp.pgpState() > 0;
    }

    /**
     * Example: default preference 3 (last used) with last-used 1 returns 1 if PGP is usable;
     * otherwise the result falls to links or none.
     */
    public int getCurrentEncryptionMode() {
        if (shouldUseLastUsed()) {
            final int lastUsed = CanaryCorePreferencesManager.kPreferences()
                    .intForKey(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_LAST_USED);
            return getFallbackEncryptionMode(lastUsed);
        }
        final int preference = CanaryCorePreferencesManager.kPreferences()
                .intForKey(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_OR_PGP_DEFAULT);
        return getFallbackEncryptionMode(preference);
    }

    /**
     * PGP is preferred over links, and none is returned only when neither can be used.
     */
    public int getDefaultEncryptionMode() {
        if (canUsePGP()) {
            return EncryptionMode.kEncryptionModePGP;
        } else if (canUseLinks()) {
            return EncryptionMode.kEncryptionModeCanaryCrypt;
        }
        return EncryptionMode.kEncryptionModeNone;
    }

    public int getFallbackEncryptionMode(final int encryptionMode) {
        // None (0), LastUsed (3) and any unknown value all fall through to the default, so this
        // never returns 3. Example: input 2 with links off but PGP usable returns 1.
        if (encryptionMode > EncryptionMode.kEncryptionModeNone) {
            if (encryptionMode == EncryptionMode.kEncryptionModePGP && canUsePGP()) {
                return encryptionMode;
            } else if (encryptionMode == EncryptionMode.kEncryptionModeCanaryCrypt && canUseLinks()) {
                return encryptionMode;
            }
        }
        return getDefaultEncryptionMode();
    }

    /**
     * The value is stored unchecked; getCurrentEncryptionMode validates it when it is read back.
     */
    public void setLastUsedEncryptionMode(final int encryptionMode) {
        CanaryCorePreferencesManager.kPreferences()
                .setInteger(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_LAST_USED, encryptionMode);
    }

    public boolean shouldUseLastUsed() {
        return CanaryCorePreferencesManager.kPreferences()
                .intForKey(CanaryCorePreferencesManager.KEY_PREFS_CRYPT_OR_PGP_DEFAULT) == EncryptionMode.kEncryptionModeLastUsed;
    }

    /**
     * Both shouldUse checks recompute the mode on each call, so preference or feature changes take
     * effect immediately.
     */
    public boolean shouldUseLinks() {
        final int currentEncryptionMode = getCurrentEncryptionMode();
        return currentEncryptionMode == EncryptionMode.kEncryptionModeCanaryCrypt;
    }

    public boolean shouldUsePGP() {
        final int currentEncryptionMode = getCurrentEncryptionMode();
        return currentEncryptionMode == EncryptionMode.kEncryptionModePGP;
    }
}
