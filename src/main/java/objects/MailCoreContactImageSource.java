/*
 * Possible origins of a contact's image, plus values for none and empty.
 */
package objects;

public enum MailCoreContactImageSource {
 CONTACT_SOURCE_NONE,
 CONTACT_SOURCE_LOCAL,
 CONTACT_SOURCE_GRAVATAR,
 CONTACT_SOURCE_GAPI,
 CONTACT_SOURCE_FAVICO,
 CONTACT_SOURCE_EMPTY,

}
