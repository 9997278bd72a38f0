/*
 * Download states for a contact image: idle, downloading or downloaded.
 */
package objects;

public enum MailCoreContactImageStatus {
 CONTACT_IMAGE_IDLE,
 CONTACT_IMAGE_DOWNLOADING,
 CONTACT_IMAGE_DOWNLOADED,

}
