/*
 * Enum of login kinds, with LOGIN_ANY first and one value for each provider.
 */
package objects.enumerations;

public enum LoginType {

    LOGIN_ANY,
    LOGIN_ICLOUD,
    LOGIN_YAHOO,
    LOGIN_EXCHANGE,
    LOGIN_OUTLOOK,
    LOGIN_OFFICE365,
    LOGIN_GMAIL,
    LOGIN_PROTON,

}
