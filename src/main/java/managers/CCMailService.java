/*
 * Reads a mail server's hostname, port and security flags from JSON, and reduces the flags to a
 * single connection-type code.
 */
package managers;

import objects.CCNullSafety;

import org.json.JSONObject;

public class CCMailService {
    public String hostname;
    public int port;
    public int connectionType;

    public CCMailService(JSONObject service) {
        hostname = objects.CCNullSafety.getJSONString(service, "hostname");
        port = objects.CCNullSafety.getJSONInt(service, "port");
        boolean useSSL = objects.CCNullSafety.getJSONBool(service, "ssl");

        boolean requiresSTARTTLS = objects.CCNullSafety.getJSONBool(service, "starttls");

        // SSL takes precedence, so a service with both flags set gets 4.
        if (useSSL) {
            connectionType = 4; // TLS
        } else if (requiresSTARTTLS) {
            connectionType = 2; // STARTTLS
        } else {
            connectionType = 0; // plain
        }
    }
}
