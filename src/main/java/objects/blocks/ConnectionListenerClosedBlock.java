/*
 * Listener block whose closed method receives a javax.mail ConnectionEvent.
 */
package objects.blocks;

import javax.mail.event.ConnectionEvent;

public interface ConnectionListenerClosedBlock {

    void closed(ConnectionEvent connectionEvent);
}
