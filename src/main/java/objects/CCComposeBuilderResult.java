/*
 * Plain holder for the outcome of building an outgoing message: the MIME message, attachment data,
 * tracking url and an optional error code with its message.
 */
package objects;

import java.util.ArrayList;

import javax.mail.internet.MimeMessage;

public class CCComposeBuilderResult {
    public ArrayList attachments;

    public MimeMessage builder;
    public int numAttachments;
    public int optionalError;
    public String optionalErrorMessage;
    public String originalMessageID;
    public CCSession session;
    public String trackUrl;
}
