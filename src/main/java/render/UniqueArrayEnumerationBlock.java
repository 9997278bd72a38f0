/*
 * Callback that UniqueArray.enumerate applies to each element in order.
 */
package render;

@FunctionalInterface
public interface UniqueArrayEnumerationBlock<E> {
    void call(E e);
}
