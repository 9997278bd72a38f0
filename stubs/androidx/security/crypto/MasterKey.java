// Stand-in for androidx.security.crypto.MasterKey: the app's master key. The real one lives in the
// device's AndroidKeyStore, which the JVM host lacks; see EncryptedSharedPreferences.
package androidx.security.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

public final class MasterKey {
    private MasterKey() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder setKeyGenParameterSpec(KeyGenParameterSpec spec) {
            return this;
        }

        public MasterKey build() {
            return new MasterKey();
        }
    }
}
