/*
 * Callback receiving four raw Lists: features, fixes, improvements and others.
 */
package objects.blocks;

import java.util.List;

public interface CCReleaseNotesCompletionBlock {

    void call(List features, List fixes, List improvements, List others);
}
