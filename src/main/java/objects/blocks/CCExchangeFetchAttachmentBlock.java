/*
 * Functional callback carrying an Exception alongside a byte array of data.
 */
package objects.blocks;

@FunctionalInterface
public interface CCExchangeFetchAttachmentBlock {

    void call(Exception error, byte[] data);
}
