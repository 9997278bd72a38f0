/*
 * Names the two configuration targets, Android and Windows.
 */
package objects;

public enum CCFSTConfigurationType {
    ANDROID,
    WINDOWS
}
