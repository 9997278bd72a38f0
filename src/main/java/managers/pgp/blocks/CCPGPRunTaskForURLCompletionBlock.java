/*
 * Functional callback receiving an exception and a result string in one call.
 */
package managers.pgp.blocks;

@FunctionalInterface
public interface CCPGPRunTaskForURLCompletionBlock {
    void call(Exception exception, String resultString);
}
