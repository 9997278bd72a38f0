/*
 * Callback that receives the raw bytes of a MIME message.
 */
package managers.mailcorefolderoperations.blocks;

public interface CCIMAPMimeMessageDataBlock {
    void call(byte[] data);

}
