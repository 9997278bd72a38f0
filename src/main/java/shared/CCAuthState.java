/*
 * Wraps one platform auth-state object per instance, built through a static platform
 * implementation that setAuth must install first; the getters just forward to the wrapped state.
 */
package shared;

import shared.impls.CCAuthStateImplementation;

public class CCAuthState {
	private static CCAuthStateImplementation mAuth;

	private CCAuthStateImplementation mAuthState;

	/**
	 * Both constructors throw RuntimeException if setAuth has not been called yet.
	 */
	public CCAuthState(Object obj) {
		mAuthState = getAuth().initAuthState(obj);
	}

	public CCAuthState(String jsonString) {
		mAuthState = getAuth().initWithJson(jsonString);
	}

	public static synchronized void setAuth(CCAuthStateImplementation auth) {
		mAuth = auth;
	}

	private static synchronized CCAuthStateImplementation getAuth() {
		if (mAuth == null) {
			throw new RuntimeException("CCAuthState's platform has not been defined!!");
		}

		return mAuth;
	}

	public String getAccessToken() {
		return mAuthState.getAccessToken();
	}

	public Long getAccessTokenExpirationTime() {
		return mAuthState.getAccessTokenExpirationTime();
	}

	/**
	 * Unlike the other getters, this one checks for a null wrapped state and fails with a clear
	 * message.
	 */
	public CCAuthStateImplementation getAuthState() {
		if (mAuthState == null) {
			throw new RuntimeException("CCAuthStateImplementation is not initialized");
		}

		return mAuthState;
	}

	public String getIdToken() {
		return mAuthState.getIDToken();
	}

	public String getRefreshToken() {
		return mAuthState.getRefreshToken();
	}

	public String jsonSerializeString() {
		return mAuthState.jsonSerializeString();
	}
}
