/*
 * Carries one outgoing message through sending: the owning username, ids, the built MIME message,
 * progress, success and failure callbacks, and retry state. subject() and session() compute their
 * values on demand and cache them in the public fields, while serverMid() reads the message ID
 * afresh each time. canSend() decides whether the message may go out by serializing the MIME data
 * and checking the account's sent folder and the key cache.
 */
package objects;

import caches.CanaryCoreKeyCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import managers.CanaryCoreAccountsManager;

import objects.blocks.CCOutboxMessageFailureBlock;
import objects.blocks.CCOutboxMessageProgressBlock;
import objects.blocks.CCOutboxMessageSuccessBlock;

import shared.CCLog;

public class CCOutboxMessage {

    public String username;
    public String mid;
    public String draftMid;
    public String subject;
    public String autoTrackUrl;
    public CCOutboxMessageProgressBlock progressBlock;
    public CCOutboxMessageSuccessBlock successBlock;
    public CCOutboxMessageFailureBlock failureBlock;
    public CCSession session;
    public boolean failedToSend;
    public double followupTime;
    public int failedAttempts;
    public CCComposeBuilder composer;
    public CCMessage repliedMessage;
    public boolean cancelledSend;

    //mime build output
    public MimeMessage data;

    public String subject(){
        // Once cached, the subject is not recomputed, so replacing data afterwards leaves the old
        // subject.
        if (subject != null) return subject;

        try {
            if (data != null) {
                // Reads from a copy made with the MimeMessage copy constructor rather than from
                // data itself.
                MimeMessage mimeMessage = new MimeMessage(data);
                return subject = mimeMessage.getSubject();
            } else {
                CCLog.d("[OutboxMessage]", "Data is null, cannot get subject");
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String serverMid(){
        try {
            if(data != null) {
                MimeMessage mimeMessage = new MimeMessage(data);
                return mimeMessage.getMessageID();
            }else{
                CCLog.d("[OutboxMessage]", "Data is null, cannot get server MID");
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public CCSession session(){
        // Only a non-null lookup is cached, so while the account is not found each call queries
        // the accounts manager again.
        if(session != null) return session;

        session = CanaryCoreAccountsManager.kAccounts().accountForUsername(username);
        return session;
    }

    public void logSendL1(String log) {
        logSend(log, "L1");
    }
    public void logSendL2(String log) {
        logSend(log, "L2");
    }
    public void logSend(String log, String level){
        // The subject and session suffixes are added only when available; both getters cache, so
        // the repeated calls cost little after the first.
        CCLog.d("[Send-Debug]", "[" + level + "][OutboxMessage] " + log + (subject() != null ? ". Subject: " + subject() : "") + (session() != null ? ". Session: " + session().username() : ""));
    }

    public boolean canSend(){
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        try {
            if (data == null) {
                CCLog.d("[Send-Debug]", "[l1][OutboxMessage] Cannot send message, data is null" + (session() != null ? ". Session: " + session().username() : ""));
                return false;
            }
            ((MimeMessage) data).writeTo(oStream);

        } catch (IOException | MessagingException  e) {
            e.printStackTrace();
        }

        // This check runs after serialization, so the null-data case has already returned; sent()
        // must exist because its path is used below.
        if(session() == null || session().sent() == null){
            logSendL1("Cannot send message, session is null or sent folder is not available");
            return false;
        }

        // Sending is allowed only when the key cache holds no valid keys for this mid under the
        // sent folder path and the serialized MIME data is non-empty. If writeTo fails before
        // writing anything, the size stays 0 and the result is false.
        boolean canSend = CanaryCoreKeyCache.kKeys().validKeysForFolder(session().sent().path(), mid).size() == 0 && oStream.size() > 0;
        if(!canSend){
            logSendL1("Cannot send message, size: " + oStream.size());
        }
        return canSend;
    }

}
