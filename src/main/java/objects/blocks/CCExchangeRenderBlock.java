/*
 * Functional callback carrying an Exception, an HTML String and a byte array.
 */
package objects.blocks;

@FunctionalInterface
public interface CCExchangeRenderBlock {

    void call(Exception error, String html, byte[] data);
}
