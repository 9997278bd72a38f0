/*
 * Functional callback receiving a boolean success flag and a File.
 */
package objects.blocks;

import java.io.File;

@FunctionalInterface
public interface CCZendeskLogFileBlock {

    void call(boolean success, File file);
}
