/*
 * Callback with a download link, cid, extension and MIME type, or an exception.
 */
package shared.impls.blocks;

public interface CCUploadCompletionBlock {
    void call(String downloadLink, String cid, String ext, String mimeType, Exception e);
}
