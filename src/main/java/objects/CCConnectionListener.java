/*
 * Adapts JavaMail connection callbacks to three block objects supplied at construction. Each event
 * is passed unchanged to its matching block. None of the blocks is null-checked, so each one must
 * be non-null by the time its event fires, or the callback throws a NullPointerException.
 */
package objects;

import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;

import objects.blocks.ConnectionListenerClosedBlock;
import objects.blocks.ConnectionListenerDisconnectBlock;
import objects.blocks.ConnectionListenerOpenBlock;

public class CCConnectionListener implements ConnectionListener {

    private ConnectionListenerClosedBlock closedBlock;
    private ConnectionListenerDisconnectBlock disconnectBlock;
    private ConnectionListenerOpenBlock openBlock;

    public CCConnectionListener(ConnectionListenerOpenBlock openBlock, ConnectionListenerDisconnectBlock disconnectBlock, ConnectionListenerClosedBlock closedBlock) {
        this.openBlock = openBlock;
        this.disconnectBlock = disconnectBlock;
        this.closedBlock = closedBlock;
    }

    public void closed(ConnectionEvent event) {
        closedBlock.closed(event);
    }

    public void disconnected(ConnectionEvent event) {
        disconnectBlock.disconnected(event);
    }

    public void opened(ConnectionEvent event) {
        openBlock.opened(event);
    }
}
