/*
 * Plain holder for account login settings: Exchange credentials and endpoint, IMAP and SMTP hosts,
 * ports, credentials and connection types, flags on where the settings came from, and the related
 * config, provider and sessions.
 */
package objects;

public class CCLoginObject {
	
	// MARK: - Connections
	public String exchangeApiVersion;
	public String exchangeEmailAddress;
	public String exchangePassword;
	public String exchangeServiceEndpoint;
	public String exchangeUsername;
	public String imapHostname;
	public int imapConnectionType;
	public int imapPort;
	public String imapPassword;
	public String imapUsername;
	public String smtpHostname;
	public int smtpPort;
	public String smtpUsername;
	public String smtpPassword;
	public int smtpConnectionType;
	
	// MARK: - Booleans
	public boolean allowInsecureCertificate;
	public boolean autoDiscovered;
	public boolean isProtonMail;
	public boolean isBasedOnConfig;
	public boolean isBasedOnProvider;
	public boolean isBasedOnSession;
	public boolean useExchange;
	
	// MARK: - Objects
	public CCEnterpriseConfig config;
	public managers.CCProvider provider;
	public String office365KeychainItem;
	public String password;
	public String username;
	public CCSession originalSession;
	public CCSession validatedSession;
}
