/*
 * Holds a PGP decryption outcome: the content with its signature, plus attachment parts in a
 * concurrent map keyed by string.
 */
package objects;

import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.MimeBodyPart;

import managers.pgp.objects.CCPGPContentAndSignature;

public class CCPGPDecryptionResult {

    public CCPGPContentAndSignature contentAndSignature;
    public ConcurrentHashMap<String, MimeBodyPart> attachments = new ConcurrentHashMap();
}
