package classes.blocks;

// a block that takes an item as input and returns a value
@SuppressWarnings("rawtypes")
@FunctionalInterface
public interface SectionContextBlock {
    /**
     * Raw Object in and out; callers cast the returned value themselves.
     */
    public Object call(Object object);
}
