/*
 * Generic functional callback receiving an old and a new reference of type T.
 */
package objects.blocks;

@FunctionalInterface
public interface CCReferenceUpdateBlock<T> {

    void call(T oldReference, T newReference);
}
