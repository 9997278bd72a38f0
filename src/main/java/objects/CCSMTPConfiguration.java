/*
 * Mutable holder for SMTP settings: host, port, credentials, sender, certificate leniency and
 * integer auth and connection type codes.
 */
package objects;

public class CCSMTPConfiguration {
    public boolean allowInsecureCert;
    public String from;
    public int smtpAuthType;
    public int smtpConnectionType;
    public String smtpHostname;
    public String smtpPassword;
    public int smtpPort;
    public String smtpUsername;
}
