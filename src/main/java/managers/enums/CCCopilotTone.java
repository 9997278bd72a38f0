/*
 * Two tone choices, formal and casual, with ordinals 0 and 1.
 */
package managers.enums;

public enum CCCopilotTone {
    kCopilotToneFormal,
    kCopilotToneCasual;
}
