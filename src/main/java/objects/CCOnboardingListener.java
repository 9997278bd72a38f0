/*
 * Callback interface with one notification for an updated onboarding login.
 */
package objects;

public interface CCOnboardingListener {
    public void onboardingLoginWasUpdated();
}
