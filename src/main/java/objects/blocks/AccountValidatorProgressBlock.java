/*
 * Callback receiving a protocol string plus a checked count and a total count.
 */
package objects.blocks;

public interface AccountValidatorProgressBlock {

    void call(String protocol, int checkCount, int totalCount);
}
