/*
 * Reads one account configuration from a JSON object: host names, ports and SSL flags for IMAP and
 * SMTP, an Exchange server, and a "tab" string that selects the login type. exchangeEndpoint
 * builds a full EWS URL from the raw server value, and compare orders configurations by their
 * created_at time.
 */
package objects;

import objects.enumerations.LoginType;

import org.json.JSONObject;

public class CCEnterpriseConfig extends CCEnterpriseObject {
    public CCEnterpriseConfig(final JSONObject json) {
        super(json);
    }

    /**
     * Ascending by created_at: negative when this configuration was created earlier than the
     * other, zero when the times are equal.
     */
    public int compare(final CCEnterpriseConfig accountConfig) {
        final double left = this.createdAt();
        final double right = accountConfig.createdAt();
        return Double.compare(left, right);
    }

    // JSON ACCESSORS --------------------------------------------------------------------------------------

    public double createdAt() {
        return CCNullSafety.getJSONDouble(this.json, "created_at");
    }

    public String exchangeEndpoint() {
        final String server = this.exchangeServer();
        // A null or empty server means there is no Exchange endpoint.
        if (server == null || server.isEmpty()) return null;

        // The suffix test ignores case, so a server already ending in the EWS path is returned as
        // is; "host" becomes "host/ews/exchange.asmx", and "host/" gains only the path, without a
        // doubled slash.
        if (server.toLowerCase().endsWith("/ews/exchange.asmx")) return server;
        if (server.endsWith("/")) return server + "ews/exchange.asmx";
        return server + "/" + "ews/exchange.asmx";
    }

    public String exchangeServer() {
        return CCNullSafety.getJSONString(this.json, "exchangeServer");
    }

    public String imapHostname() {
        return CCNullSafety.getJSONString(this.json, "imapHostname");
    }

    public int imapPort() {
        return CCNullSafety.getJSONInt(this.json, "imapPort");
    }

    public int imapSSL() {
        return CCNullSafety.getJSONInt(this.json, "imapSSL");
    }

    public String name() {
        return CCNullSafety.getJSONString(this.json, "name");
    }

    public LoginType providerType() {
        final String type = CCNullSafety.getJSONString(this.json, "tab");
        // "IMAP" and any unmatched or absent tab both give LOGIN_ANY; matching ignores case, so
        // "gsuite" gives LOGIN_GMAIL.
        if (CCNullSafety.nullSafeEqualsIgnoreCase(type, "IMAP")) return LoginType.LOGIN_ANY;
        if (CCNullSafety.nullSafeEqualsIgnoreCase(type, "Exchange")) return LoginType.LOGIN_EXCHANGE;
        if (CCNullSafety.nullSafeEqualsIgnoreCase(type, "GSuite")) return LoginType.LOGIN_GMAIL;
        if (CCNullSafety.nullSafeEqualsIgnoreCase(type, "Office365")) return LoginType.LOGIN_OFFICE365;
        return LoginType.LOGIN_ANY;
    }

    public String smtpHostname() {
        return CCNullSafety.getJSONString(this.json, "smtpHostname");
    }

    public int smtpPort() {
        return CCNullSafety.getJSONInt(this.json, "smtpPort");
    }

    public int smtpSSL() {
        return CCNullSafety.getJSONInt(this.json, "smtpSSL");
    }
}
