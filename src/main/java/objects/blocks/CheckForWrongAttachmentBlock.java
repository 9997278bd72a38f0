/*
 * Callback returning a boolean for an Object, a filename and a short name.
 */
package objects.blocks;

public interface CheckForWrongAttachmentBlock {

    boolean call(Object object, String filename, String shortname);
}
