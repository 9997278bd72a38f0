/*
 * Functional callback that receives an Exception together with the fetched raw bytes.
 */
package managers.mailcorefolderoperations.blocks;

@FunctionalInterface
public interface CCIMAPFetchDataBlock
{
    void call(Exception error, byte[] data);
}
