/*
 * Callback notified when a message's image attachment finishes downloading, with its path.
 */
package managers.render;

public interface CCRenderImage {
	void imageAttachmentDidDownload(String pMid, String pAttachmentPath);
}
