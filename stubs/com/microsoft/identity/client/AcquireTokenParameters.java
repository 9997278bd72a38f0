// Stand-in for MSAL (com.microsoft.identity.client:msal): what an interactive token request asks for.
package com.microsoft.identity.client;

import android.app.Activity;

import java.util.List;

public class AcquireTokenParameters {
    final AuthenticationCallback callback;

    AcquireTokenParameters(Builder builder) {
        callback = builder.callback;
    }

    public static class Builder {
        private AuthenticationCallback callback;

        /**
         * Only the callback is kept, whereas MSAL's parameters also carry the scopes, prompt,
         * login hint, activity and authority into the request.
         */
        public Builder withScopes(List<String> scopes) {
            return this;
        }

        public Builder withPrompt(Prompt prompt) {
            return this;
        }

        public Builder withLoginHint(String loginHint) {
            return this;
        }

        public Builder startAuthorizationFromActivity(Activity activity) {
            return this;
        }

        public Builder fromAuthority(String authority) {
            return this;
        }

        public Builder withCallback(AuthenticationCallback callback) {
            this.callback = callback;
            return this;
        }

        public AcquireTokenParameters build() {
            return new AcquireTokenParameters(this);
        }
    }
}
