/*
 * Callback that receives a source URL and a flag for opening it in a browser.
 */
package managers.render;

public interface CCRenderWebview {
	void renderWebview(String pSourceURL, boolean pOpenWithBrowser);
}
