/*
 * Listener block whose opened method receives a javax.mail ConnectionEvent.
 */
package objects.blocks;

import javax.mail.event.ConnectionEvent;

public interface ConnectionListenerOpenBlock {

    void opened(ConnectionEvent connectionEvent);
}
