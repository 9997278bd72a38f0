/*
 * Functional callback that receives an Exception and a Boolean that marks labels as unsupported.
 */
package managers.mailcorefolderoperations.blocks;

@FunctionalInterface
public interface CCIMAPSetLabelsCompletionBlock {
    void call(Exception error, Boolean unsupported);


}
