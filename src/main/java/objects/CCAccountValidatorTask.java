/*
 * Checks mail server settings by making a real login: an IMAP store connection in
 * runWithIMAPConfiguration or an SMTP transport connection in runWithSMTPConfiguration. The
 * constructor prepares both sessions once. Each run call copies its configuration into the
 * matching session's properties and turns the connection type into SSL and STARTTLS flags. It then
 * connects and reports to the delegate, through a success callback or, for any caught exception,
 * an error callback. isRunning is set when a run starts and cleared before either callback; cancel
 * and disconnect also clear it.
 */
package objects;

import async.SerialExecutor;

import com.sun.mail.util.MailConnectException;

import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;

import managers.CanaryCoreAccountsManager;

import shared.CCConnectivity;
import shared.CCLog;

public class CCAccountValidatorTask {
	public SerialExecutor queue;
	/**
	 * Must be set before either run method is called, because both the success path and the error
	 * path call it without a null check.
	 */
	public CCValidatorTaskDelegate delegate = null;

	public boolean isRunning;
	public boolean allowInsecureCert;
	public CCIMAPConfiguration imapConfig = null;
	public CCSMTPConfiguration smtpConfig = null;

	Error imapError;
	Error smtpError;

	/**
	 * Created once and reused across runs, so properties written by one run stay on the session
	 * and are seen by the next run.
	 */
	Session imap;
	Session smtp;

	public int smtpAuthType;
	public String smtpUsername;
	public String smtpPassword;
	public String smtpHostname;
	public int smtpPort;
	public int smtpSecurity;
	
	public CCAccountValidatorTask() {
		// The IMAP session comes from the accounts manager, while the SMTP session is built here
		// with EHLO turned on; both run methods later cast the session properties to CCProperties.
		imap = CanaryCoreAccountsManager.kAccounts().newImapSession();
		CCProperties smtpProperties = new CCProperties();
		smtpProperties.setSmtpEhlo(true);
		smtp = Session.getInstance(smtpProperties);
	}

	public void cancel() {
		// Only clears the flag; neither run method reads isRunning, so a connect already in
		// progress goes on.
		isRunning = false;
	}
	
	/**
	 * Builds a multi-line summary for failure logs with username, connection type, hostname and
	 * port, leaving the password out; imapConfig must already be set, which the run method does
	 * first.
	 */
	public String configInfoIMAP() {
		StringBuilder b = new StringBuilder();
		b.append("\nusername: ").append(imapConfig.imapUsername).append("\n");
		b.append("security type: ").append(imapConfig.imapConnectionType).append("\n");
		b.append("hostname: ").append(imapConfig.imapHostname).append("\n");
		b.append("port: ").append(imapConfig.imapPort).append("\n");		
		return b.toString();
	}
	
	/**
	 * Same summary for the SMTP attempt; smtpConfig must be set first.
	 */
	public String configInfoSMTP() {
		StringBuilder b = new StringBuilder();
		b.append("\nusername: ").append(smtpConfig.smtpUsername).append("\n");
		b.append("security type: ").append(smtpConfig.smtpConnectionType).append("\n");
		b.append("hostname: ").append(smtpConfig.smtpHostname).append("\n");
		b.append("port: ").append(smtpConfig.smtpPort).append("\n");		
		return b.toString();
	}

	public void disconnect() {
		isRunning = false;
		// With the sessions gone, a later run call throws inside its try block and ends in the
		// error callback.
		imap = null;
		smtp = null;
	}

	public void runWithIMAPConfiguration(CCIMAPConfiguration config) {
		try {
			isRunning = true;
			imapConfig = config;
			// The setters below write into the session's own properties, so the store created
			// later sees them.
			CCProperties imapProperties = (CCProperties) imap.getProperties();
			imapProperties.setImapUser(config.imapUsername);
			imapProperties.setImapPassword(config.imapPassword);
			imapProperties.setImapHost(config.imapHostname);
			imapProperties.setImapPort(config.imapPort);
			// Connection types: 0 = clear, 2 = STARTTLS, 4 = TLS
			if (config.imapConnectionType == 0) {
				imapProperties.setImapSSL(false);
				imapProperties.setImapStartTLS(false);
			}
			else if (config.imapConnectionType == 2) {
				imapProperties.setImapSSL(false);
				imapProperties.setImapStartTLS(true);
			}
			else if (config.imapConnectionType == 4) {
				imapProperties.setImapSSL(true);
				imapProperties.setImapStartTLS(false);
			}
			// Any connection type other than 0, 2 or 4 leaves the SSL and STARTTLS flags as the
			// session last had them. Certificate trust is set to the inverse of the
			// configuration's allowInsecureCert.
			imapProperties.setImapTrust(!config.allowInsecureCert);
			
			// Get the session properties
			String host = imapProperties.getProperty(CCProperties.kImapPropertyHost);
			// Values are read back from the properties rather than from config, so they are
			// exactly what the setters stored; a port string that is not an integer throws
			// NumberFormatException and is reported through the error callback.
			int port = Integer.parseInt(imapProperties.getProperty(CCProperties.kImapPropertyPort));
			String user = imapProperties.getProperty(CCProperties.kImapPropertyUser);
			String pwd = imapProperties.getProperty(CCProperties.kImapPropertyPassword);
			Store store;
			// Only this exact, case-sensitive hostname selects the gimaps store; every other host
			// takes the generic branch.
			if (host.equals("imap.gmail.com")) {
				// Gmail uses the gimap store provider
				imap.setProvider(new Provider(Provider.Type.STORE, 
					    "gimaps","gimap.GmailSSLStore",
					    null,null));
				// The Provider registered just above maps the gimaps protocol to the
				// gimap.GmailSSLStore class, so getStore loads that class.
				store = imap.getStore("gimaps");
			}
			else	{
				String domain = null;
				String [] userComponents = imap.getProperty("mail.imap.user").split("@");
				if (userComponents.length > 1) {
					domain = userComponents[1];
				}
				String provider = "imaps";
				// Plain "imap" when insecure certificates are allowed or for Proton Mail domains
				if (config.allowInsecureCert || (domain != null && (domain.contains("protonmail") || domain.contains("pm.me")))) {
					provider = "imap";
				}
				store = imap.getStore(provider);
			}

			// Connect to the current store
			store.connect(host, port, user, pwd);
			
			// Success needs both a connected store and a non-null default folder.
			if (store.isConnected() && store.getDefaultFolder() != null) {
				isRunning = false;
				delegate.imapTaskSucceeded(this);
				return;
			}

		} 
		catch (Exception e) {
			// Only a connection failure whose message contains "Couldn't connect to host" asks the
			// connectivity manager to show the VPN dialog if needed; other exceptions go straight
			// to logging.
			if (e instanceof MailConnectException && e.getMessage().contains("Couldn't connect to host")) {
				CCConnectivity.kConnectivity().showVPNErrorDialogIfNeeded();
			}
			
			e.printStackTrace();
			CCLog.e("[AUTH FAIL] [IMAP]", "runWithIMAPConfiguration: " + configInfoIMAP());
			CCLog.e("[AUTH FAIL] [IMAP]", "runWithIMAPConfiguration: " + e.getMessage());
			// Cleared before the callback, so the delegate sees the task as finished.
			isRunning = false;
			delegate.imapTaskDidFinishWithError(this, e);
		}
	}

	public void runWithSMTPConfiguration(CCSMTPConfiguration config) {
		try {
			isRunning = true;
			// Stored first so configInfoSMTP can describe the attempt if any later step throws.
			smtpConfig = config;
			// Build custom account properties
			CCProperties smtpProperties = (CCProperties) smtp.getProperties();
			smtpProperties.setSmtpUser(config.smtpUsername);
			smtpProperties.setSmtpPassword(config.smtpPassword);
			smtpProperties.setSmtpHost(config.smtpHostname);
			smtpProperties.setSmtpPort(config.smtpPort);
			// Connection types: 0 = clear, 2 = STARTTLS, 4 = TLS
			if (config.smtpConnectionType == 0) {
				smtpProperties.setSmtpSSL(false);
				smtpProperties.setSmtpTLS(false);
			}
			else if (config.smtpConnectionType == 2) {
				smtpProperties.setSmtpSSL(false);
				smtpProperties.setSmtpTLS(true);
			}
			else if (config.smtpConnectionType == 4) {
				smtpProperties.setSmtpSSL(true);
				smtpProperties.setSmtpTLS(false);
			}
			// As for IMAP, trust is the inverse of allowInsecureCert, and types other than 0, 2 or
			// 4 keep the previous flags.
			smtpProperties.setSmtpTrust(!config.allowInsecureCert);
			
			// Get the session properties
			String host = smtpProperties.getProperty(CCProperties.kSmtpPropertyHost);
			// Read back from the properties as in the IMAP run; a non-numeric port ends in the
			// error callback.
			int port = Integer.parseInt(smtpProperties.getProperty(CCProperties.kSmtpPropertyPort));
			String user = smtpProperties.getProperty(CCProperties.kSmtpPropertyUser);
			String pwd = smtpProperties.getProperty(CCProperties.kSmtpPropertyPassword);
			
			// With no argument, JavaMail picks the transport named by the session's
			// mail.transport.protocol property.
			Transport connection = smtp.getTransport();
			
			// Connect to the server
			connection.connect(host, port, user, pwd);
			
			if (connection.isConnected()) {
				isRunning = false;
				delegate.smtpTaskSucceeded(this);
				return;
			}
		
		} 
		catch (Exception e) {
			e.printStackTrace();
			CCLog.e("[AUTH FAIL] [SMTP]", "runWithIMAPConfiguration: " + configInfoSMTP());
			CCLog.e("[AUTH FAIL] [SMTP]", "runWithIMAPConfiguration: " + e.getMessage());
			isRunning = false;
			delegate.smtpTaskDidFinishWithError(this, e);
		}		
	}
	
}
