// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): a set of custom keys for reports (dropped, as no reports are sent).
package com.google.firebase.crashlytics;

public class CustomKeysAndValues {
    CustomKeysAndValues() {
    }

    public static class Builder {
        public Builder putString(String key, String value) {
            return this;
        }

        public Builder putBoolean(String key, boolean value) {
            return this;
        }

        public CustomKeysAndValues build() {
            return new CustomKeysAndValues();
        }
    }
}
