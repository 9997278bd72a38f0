/*
 * The two platforms the code distinguishes: Android and Windows.
 */
package objects;

public enum CCPlatformType {
    ANDROID, WINDOWS
}
