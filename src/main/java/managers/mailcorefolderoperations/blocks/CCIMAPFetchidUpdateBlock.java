/*
 * Callback with no arguments, invoked when a fetch-id update happens.
 */
package managers.mailcorefolderoperations.blocks;

public interface CCIMAPFetchidUpdateBlock
{
    void call();
}
