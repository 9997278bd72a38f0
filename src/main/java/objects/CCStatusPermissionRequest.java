/*
 * Plain holder for a permission prompt's title, message and completion block.
 */
package objects;

import managers.blocks.CompletionBlock;

public class CCStatusPermissionRequest
{
    public CompletionBlock completionBlock;
    public String message, title;
}
