/*
 * Integer codes for connection state, ordered offline, connecting, online.
 */
package objects.enumerations;

public class Connectivity {

    // Connectivity
    public final static int CONN_OFFLINE = 0;
    public final static int CONN_CONNECTING = 1;
    public final static int CONN_ONLINE = 2;

}
