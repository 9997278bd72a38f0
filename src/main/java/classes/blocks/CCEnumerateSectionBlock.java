/*
 * Callback invoked with a CCSection together with an int position.
 */
package classes.blocks;

import classes.CCSection;

@FunctionalInterface
public interface CCEnumerateSectionBlock {
    void call(CCSection section, int idx);
}
