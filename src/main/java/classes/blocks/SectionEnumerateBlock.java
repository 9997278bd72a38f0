package classes.blocks;

import classes.CCSection;

// block called when a section in the table is calculated
@FunctionalInterface
public interface SectionEnumerateBlock {
    /**
     * Same signature as CCEnumerateSectionBlock: a section and its int index.
     */
    public void call(CCSection section, int idx);
}
