/*
 * Callback taking raw bytes, the parsed MimeMessage, a cid, a queue flag and JSON metadata.
 */
package shared.impls.blocks;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;

public interface CCFetchEmailCompletionBlock {
    void call(byte[] data, MimeMessage message, String cid, boolean useQueue, JSONObject meta);
}
