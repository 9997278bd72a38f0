/*
 * Enum listing three error-code constants, the first being kErrorCodeNone.
 */
package objects.blocks;

public enum CCHumanErrorCode {

    kErrorCodeNone,
    kErrorCodeAttachmentNotSimilar,
    kErrorCodeBodyNotSimilar,
}
