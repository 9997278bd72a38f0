/*
 * Lambda-compatible callback that is handed an Exception and returns no value.
 */
package classes.blocks;

@FunctionalInterface
public interface CCAccountLoginFailureBlock {

    void call(Exception exception);

}
