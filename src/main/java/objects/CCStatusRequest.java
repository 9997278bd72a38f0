package objects;

import managers.blocks.CompletionBlock;

/**
 * Implemented by managers that may be able to show a permission prompt.
 */
public interface CCStatusRequest
{
    /// If the manager can facilitate the request
    boolean canRequestPermission();
    /// Request the permission
    void requestPermission(String title, String message, CompletionBlock completion);
}
