/*
 * Callback with no arguments and no result, invoked through its call method.
 */
package Importance.blocks;

public interface ImportanceBlock {

    void call();

}
