package classes.blocks;

// a block that takes an item as input and returns a value
@FunctionalInterface
public interface SectionTitleBlock {
    /**
     * Returns a String, unlike SectionContextBlock, whose result is Object.
     */
    @SuppressWarnings("rawtypes")
    public String call(Object object);
}
