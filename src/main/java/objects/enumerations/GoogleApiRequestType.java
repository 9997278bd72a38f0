/*
 * Enum of request result kinds: JSON, XML, image or string.
 */
package objects.enumerations;

public enum GoogleApiRequestType {

    GAPI_JSON,
    GAPI_XML,
    GAPI_IMAGE,
    GAPI_STRING,

}
