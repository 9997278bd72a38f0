/*
 * Callbacks for login success, showing or hiding activity, and informational text.
 */
package io.dallelin.android.fragments;

public interface CCLoginListDelegate {
        void loginDidSucceed();
        void hideActivity();
        void showActivity();

        void showInfo(String info);
    }
