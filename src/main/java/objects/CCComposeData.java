/*
 * Plain holder for the inputs of a message being composed: recipients, subject, body, attachments,
 * images, and encryption and tracking flags.
 */
package objects;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class CCComposeData {
    public ArrayList atts;
    public boolean autoTrack;
    public ArrayList bcc;
    public String body;
    public ArrayList cc;
    public boolean enableEncryption;
    public boolean highlightFollowup;
    public ConcurrentHashMap images;
    public ArrayList receipients;
    public String subject;
}
