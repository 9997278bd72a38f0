/*
 * Callback whose run method receives a CCDrawable result.
 */
package objects.blocks;

import objects.CCDrawable;

public interface ImageCompletionBlock {

    void run(CCDrawable result);
}
