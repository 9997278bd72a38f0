/*
 * Listener for web view progress, inversion state and more-option availability.
 */
package webviews;

public interface CCWebViewDelegate {
    void hideProgress();
    void webViewInvertUpdated(boolean isInverted);
    void canShowMoreOption(boolean canShow);
}
