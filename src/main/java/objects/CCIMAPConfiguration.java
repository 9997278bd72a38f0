/*
 * Public holder of IMAP server settings, credentials and certificate leniency.
 */
package objects;

public class CCIMAPConfiguration {
    
    public String imapHostname;
    public int imapPort;
    public int imapConnectionType;
	public String imapUsername;
	public String imapPassword;

    public boolean allowInsecureCert;
    
}
