/*
 * Callback carrying an Exception together with the content as a byte array.
 */
package objects.blocks;

public interface CCIMAPMessageContentBlock {

    void call(Exception error, byte[] content);
}
