/*
 * Three lengths, ordered from long through average to short, with ordinals 0 to 2.
 */
package managers.enums;

public enum CCCopilotLength {
    kCopilotLengthLong,
    kCopilotLengthAverage,
    kCopilotLengthShort
}
