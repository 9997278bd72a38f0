/*
 * Listener block whose disconnected method receives a javax.mail ConnectionEvent.
 */
package objects.blocks;

import javax.mail.event.ConnectionEvent;

public interface ConnectionListenerDisconnectBlock {

    void disconnected(ConnectionEvent connectionEvent);
}
