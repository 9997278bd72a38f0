/*
 * Wraps a key server entry from JSON, exposing its name, creation time and a normalized URL, and
 * orders servers by creation time.
 */
package objects;

import org.json.JSONObject;

public class CCEnterpriseKeyServer extends CCEnterpriseObject {
    public int priority;

    public CCEnterpriseKeyServer(final JSONObject json) {
        super(json);
    }

    public int compare(final CCEnterpriseKeyServer server) {
        final double left = this.createdAt();
        final double right = server.createdAt();
        return Double.compare(left, right);
    }

    // JSON ACCESSORS --------------------------------------------------------------------------------------

    public double createdAt() {
        return CCNullSafety.getJSONDouble(this.json, "created_at");
    }

    public String name() {
        return CCNullSafety.getJSONString(this.json, "name");
    }

    public String url() {
        String url = CCNullSafety.getJSONString(this.json, "url");
        if (url == null) return null;

        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (url.startsWith("hkps://")) url = url.replaceAll("hkps://", "https://"); // fix the protocol
        return url;
    }
}
