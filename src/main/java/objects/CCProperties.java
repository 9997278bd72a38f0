/*
 * A Properties subclass that configures JavaMail-style IMAP and SMTP sessions. Each setting name
 * joins a protocol prefix such as "mail.imap" with a suffix such as ".ssl.enable". Most IMAP
 * option setters write the same value under all four IMAP prefixes in protocols, and SMTP ones
 * under "mail.smtp" only. Host, port, user and password use the single "mail.imap" or "mail.smtp"
 * prefix. The overridden setProperty drops null keys or values, and getProperty returns null for a
 * null key.
 */
package objects;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

import shared.CCLog;

public class CCProperties extends Properties {
    /**
     * Suffixes appended to a protocol prefix to form full property names.
     */
    private static String kProtocolPropertyUser = ".user";
    private static String kProtocolPropertyPassword = ".password";
    private static String kProtocolPropertyHost = ".host";
    private static String kProtocolPropertyPort = ".port";

    private static String kProtocolPropertySSL = ".ssl.enable";
    private static String kProtocolPropertyStartTLS = ".starttls.enable";
    private static String kProtocolPropertyTrust = ".ssl.trust";
    private static String kProtocolPropertyCheckIdentity = ".ssl.checkserveridentity";
    private static String kProtocolPropertySSLProtocol = ".ssl.protocols";

    private static String kProtocolPropertyAuth = ".auth";
    private static String kProtocolPropertyAuthMechanisms = ".auth.mechanisms";
    private static String kProtocolPropertySaslMechanisms = ".sasl.mechanisms";
    private static String kProtocolPropertyEhlo = ".ehlo";

    private static String kProtocolPropertyConnectionTimeout = ".connectiontimeout";
    private static String kProtocolPropertyTimeout = ".timeout";
    private static String kProtocolPropertyConnectionPoolSize = ".connectionpoolsize";

    private static String kProtocolPropertyPartialFetch = ".partialfetch";
    private static String kProtocolPropertyPeek = ".peek";

    /**
     * Protocol prefixes that the suffixes above are appended to.
     */
    private static String kImapProtocol = "mail.imap";
    private static String kImapsProtocol = "mail.imaps";
    private static String kGImapProtocol = "mail.gimap";
    private static String kGImapsProtocol = "mail.gimaps";
    private static String kSmtpProtocol = "mail.smtp";
    private static String kSmtpsProtocol = "mail.smtps";

    /**
     * protocols holds all four IMAP prefixes, sslProtocols only mail.imaps and mail.gimaps, and
     * smtpProtocols only mail.smtp, so mail.smtps never receives option settings.
     */
    private static List<String> protocols = Collections.synchronizedList(CCNullSafety.newList(new String[] {kImapProtocol, kImapsProtocol, kGImapProtocol, kGImapsProtocol}));
    private static List<String> sslProtocols = Collections.synchronizedList(CCNullSafety.newList(new String[] {kImapsProtocol, kGImapsProtocol}));
    private static List<String> smtpProtocols = Collections.synchronizedList(CCNullSafety.newList(new String[] {kSmtpProtocol}));

    /**
     * Full names for values stored under the single plain prefix, e.g. "mail.imap.host".
     */
    public static String kImapPropertyUser = kImapProtocol + kProtocolPropertyUser;
    public static String kImapPropertyPassword = kImapProtocol + kProtocolPropertyPassword;
    public static String kImapPropertyHost = kImapProtocol + kProtocolPropertyHost;
    public static String kImapPropertyPort = kImapProtocol + kProtocolPropertyPort;

    public static String kSmtpPropertyUser = kSmtpProtocol + kProtocolPropertyUser;
    public static String kSmtpPropertyPassword = kSmtpProtocol + kProtocolPropertyPassword;
    public static String kSmtpPropertyHost = kSmtpProtocol + kProtocolPropertyHost;
    public static String kSmtpPropertyPort = kSmtpProtocol + kProtocolPropertyPort;


    /**
     * Uses put because the value is a socket factory object, not a string, and setProperty only
     * accepts strings. For each prefix it writes a key such as "mail.imaps.ssl.socketFactory".
     * Nothing is written when no factory is returned.
     */
    private void applyWindowsSSLSocketFactory(List<String> protocols) {
        SSLSocketFactory sockFactory = CCTrustManager.getWindowsSSLSocketFactory();
        if(sockFactory != null) {
            Iterator<String> iterator = protocols.iterator();
            while(iterator.hasNext()) {
                put(iterator.next() + ".ssl.socketFactory", sockFactory);
            }
        }
    }

    private void setImapProperty(String property, String value) {
        setImapProperty(protocols, property, value);
    }

    /**
     * Example: property ".peek" and value "true" set mail.imap.peek, mail.imaps.peek,
     * mail.gimap.peek and mail.gimaps.peek, each to "true". A null property or value writes
     * nothing.
     */
    private void setImapProperty(List<String> protocols, String property, String value) {
        if (property == null || value == null) {
            return;
        }

        Iterator<String> iterator = protocols.iterator();

        while(iterator.hasNext()) {
            setProperty(iterator.next() + property, value);
        }
    }

    /**
     * Same fan-out as the IMAP version, over smtpProtocols, which holds mail.smtp only.
     */
    private void setSmtpProperty(String property, String value) {
        if (property == null || value == null) {
            return;
        }

        Iterator<String> iterator = smtpProtocols.iterator();

        while(iterator.hasNext()) {
            setProperty(iterator.next() + property, value);
        }
    }

    public void disableImapPartialFetch() {
        setImapProperty(kProtocolPropertyPartialFetch, "false");
    }

    /**
     * Passes sslProtocols, so XOAUTH2 is set only as mail.imaps.auth.mechanisms and
     * mail.gimaps.auth.mechanisms.
     */
    public void enableImapOAuth2() {
        setImapProperty(sslProtocols, kProtocolPropertyAuthMechanisms, "XOAUTH2");
    }

    public void enableImapPeek() {
        setImapProperty(kProtocolPropertyPeek, "true");
    }

    public void enableImapSSL() {
        setImapProperty(kProtocolPropertySSL, "true");
    }

    public void enableImapStartTLS() {
        setImapProperty(kProtocolPropertyStartTLS, "true");
    }

    public void enableSmtpAuth() {
        setSmtpProperty(kProtocolPropertyAuth, "true");
    }

    public void enableSmtpOAuth2() {
        setSmtpProperty(kProtocolPropertyAuthMechanisms, "XOAUTH2");
    }

    /**
     * A missing host is logged and returned as "" rather than null.
     */
    public String getImapHost() {
        String imapHost = getProperty(kImapPropertyHost);

        if (imapHost == null) {
            CCLog.e("[PROPERTY HELPER]", "getImapHost: Couldn't get the property Imap Host for the given session");
            imapHost = "";
        }

        return imapHost;
    }

    public String getImapPassword() {
        return getProperty(kImapPropertyPassword);
    }

    public String getImapPort() {
        return getProperty(kImapPropertyPort);
    }

    /**
     * Reads only the plain mail.imap key, although setImapSSL writes all four prefixes.
     */
    public String getImapSSL() {
        return getProperty(kImapProtocol + kProtocolPropertySSL);
    }

    public String getImapTLS() {
        return getProperty(kImapProtocol + kProtocolPropertyStartTLS);
    }

    public String getImapUser() {
        return getProperty(kImapPropertyUser);
    }

    /**
     * A null key returns null instead of being passed to the superclass lookup.
     */
    @Override
    public String getProperty(String key) {
        if (key == null) {
            return null;
        }

        return super.getProperty(key);
    }

    public String getSmtpHost() {
        return getProperty(kSmtpPropertyHost);
    }

    public String getSmtpPassword() {
        return getProperty(kSmtpPropertyPassword);
    }

    public String getSmtpPort() {
        return getProperty(kSmtpPropertyPort);
    }

    public String getSmtpSSL() {
        return getProperty(kSmtpProtocol + kProtocolPropertySSL);
    }

    public String getSmtpTLS() {
        return getProperty(kSmtpProtocol + kProtocolPropertyStartTLS);
    }

    public String getSmtpUser() {
        return getProperty(kSmtpPropertyUser);
    }

    public void setImapCheckServerIdentity(boolean state) {
        // String concatenation stores the boolean as "true" or "false".
        setImapProperty(kProtocolPropertyCheckIdentity, "" + state);
    }

    public void setImapConnectionPoolSize(int poolSize) {
        setImapProperty(kProtocolPropertyConnectionPoolSize, "" + poolSize);
    }

    public void setImapConnectionTimeout(int timeout) {
        setImapProperty(kProtocolPropertyConnectionTimeout, "" + timeout);
    }

    /**
     * A null host is logged and stored as "".
     */
    public void setImapHost(String host) {
        if (host == null) {
            CCLog.e("[PROPERTY HELPER]", "setImapHost: IMAP Host provided to set is null");
            host = "";
        }

        setProperty(kImapPropertyHost, host);
    }

    /**
     * A null password leaves any earlier password in place.
     */
    public void setImapPassword(String password) {
        if (password != null) {
            setProperty(kImapPropertyPassword, password);
        }
    }

    public void setImapPort(int port) {
        setProperty(kImapPropertyPort, "" + port);
    }

    public void setImapSSL(boolean state) {
        setImapProperty(kProtocolPropertySSL, "" + state);
    }

    public void setImapStartTLS(boolean state) {
        setImapProperty(kProtocolPropertyStartTLS, "" + state);
    }

    public void setImapTimeout(int timeout) {
        setImapProperty(kProtocolPropertyTimeout, "" + timeout);
    }

    /**
     * The value is written as .ssl.trust under every IMAP prefix; a null value writes nothing.
     */
    public void setImapTrust(String smtpHost) {
        setImapProperty(kProtocolPropertyTrust, smtpHost);
    }

    /**
     * false does nothing, so a socket factory installed earlier stays in place.
     */
    public void setImapTrust(boolean isWindowsTrusted) {
        if(isWindowsTrusted) {
            applyWindowsSSLSocketFactory(protocols);
        }
    }

    public void setImapUser(String user) {
        setProperty(kImapPropertyUser, user);
    }

    /**
     * Both null checks return null without storing anything, so no caller here can store a null
     * key or value.
     */
    @Override
    public synchronized Object setProperty(String key, String value) {
        if (key != null && value != null) {
            return super.setProperty(key, value);
        } else {
            return null;
        }
    }

    public void setSmtpCheckServerIdentity(boolean state) {
        setSmtpProperty(kProtocolPropertyCheckIdentity, "" + state);
    }

    public void setSmtpConnectiontimeout(int timeout) {
        setSmtpProperty(kProtocolPropertyConnectionTimeout, "" + timeout);
    }

    public void setSmtpEhlo(boolean state) {
        setSmtpProperty(kProtocolPropertyEhlo, "" + state);
    }

    /**
     * A null host is logged and stored as "", the same way setImapHost handles it.
     */
    public void setSmtpHost(String host) {
        if (host == null) {
            CCLog.e("[PROPERTY HELPER]", "setImapHost: IMAP Host provided to set is null");
            host = "";
        }

        setProperty(kSmtpPropertyHost, host);
    }

    /**
     * A null password is silently dropped by setProperty.
     */
    public void setSmtpPassword(String password) {
        setProperty(kSmtpPropertyPassword, password);
    }

    public void setSmtpPort(int port) {
        setProperty(kSmtpPropertyPort, "" + port);
    }

    public void setSmtpSSL(boolean state) {
        setSmtpProperty(kProtocolPropertySSL, "" + state);
    }

    public void setSmtpTLS(boolean state) {
        setSmtpProperty(kProtocolPropertyStartTLS, "" + state);
    }

    public void setSmtpTimeout(int timeout) {
        setSmtpProperty(kProtocolPropertyTimeout, "" + timeout);
    }

    public void setSmtpTrust(String smtpHost) {
        setSmtpProperty(kProtocolPropertyTrust, smtpHost);
    }

    /**
     * Installs the factory only under mail.smtp, the sole entry in smtpProtocols.
     */
    public void setSmtpTrust(boolean isWindowsTrusted) {
        if(isWindowsTrusted) {
            applyWindowsSSLSocketFactory(smtpProtocols);
        }
    }

    public void setSmtpUser(String user) {
        setProperty(kSmtpPropertyUser, user);
    }
}
