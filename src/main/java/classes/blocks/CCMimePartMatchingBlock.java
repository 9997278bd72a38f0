/*
 * Single-method test on a CCMimePart, answering with a boolean.
 */
package classes.blocks;

import classes.mime.CCMimePart;

public interface CCMimePartMatchingBlock {
    boolean call(CCMimePart part);
}
