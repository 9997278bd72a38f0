/*
 * Functional callback delivering an Exception and an ArrayList of Exchange web services
 * NotificationEvent objects.
 */
package objects.blocks;

import java.util.ArrayList;

import microsoft.exchange.webservices.data.notification.NotificationEvent;

@FunctionalInterface
public interface CCExchangeIdleFolderBlock {

    void call(Exception error, ArrayList<NotificationEvent> events);
}
