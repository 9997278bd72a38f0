package objects;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Something went wrong talking to Microsoft Graph. Carries the HTTP status and the
 * service's error code.
 */
public class CCGraphException extends Exception {
    /** The Graph error code, or a marker like "Cancelled". */
    public final String code;
    /** The HTTP status. 0 when there was none. */
    public final int status;
    /** Whether the request was never sent. */
    public final boolean unsent;

    /**
     * A failure reported by the service. unsent is always false here.
     */
    public CCGraphException(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
        this.unsent = false;
    }

    /**
     * A transport failure. The message gains the cause's text, status is 0 and code is null.
     */
    public CCGraphException(String message, IOException cause, boolean unsent) {
        super(message + ": " + cause, cause);
        this.status = 0;
        this.code = null;
        this.unsent = unsent;
    }

    /**
     * The exception for Graph requests that were cancelled.
     */
    static CCGraphException cancelled() {
        return new CCGraphException(0, "Cancelled", "Graph requests were cancelled");
    }

    /**
     * Compares against the marker set by cancelled(). A service code with the same text would also
     * match.
     */
    public boolean isCancelled() {
        return "Cancelled".equals(code);
    }

    public boolean isNotFound() {
        return status == HttpURLConnection.HTTP_NOT_FOUND;
    }
}
