/*
 * Callback that receives a single boolean flag.
 */
package classes;

public interface CCFlagBlock {
    void call(boolean flag);
}
