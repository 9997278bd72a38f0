/*
 * Enum of form field kinds, from headers and text inputs to buttons.
 */
package objects.enumerations;

public enum FieldType {

    FIELD_HEADER,
    FIELD_TEXT,
    FIELD_PASSWORD,
    FIELD_TOGGLE,
    FIELD_SELECT,
    FIELD_BUTTON,
    FIELD_CLOUD_WARNING,

}
