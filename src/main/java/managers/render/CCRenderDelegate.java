/*
 * Callbacks for password-prompt permission, crypt progress display, and render success or failure.
 */
package managers.render;

public interface CCRenderDelegate {
    boolean canPromptForPassword();
    void showProgressBarForCanaryCrypt(boolean show);
    void renderDidSucceed(final CCRender render);
    void renderDidFail(final CCRender render, final Error error);
}
