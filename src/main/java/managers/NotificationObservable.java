/*
 * Observable that marks itself changed before each notify, so every post, with or without a
 * payload, reaches observers.
 */
package managers;

import java.util.Observable;

class NotificationObservable extends Observable {
    public void postNotification() {
        setChanged();
        notifyObservers();
    }
    public void postNotification (Object object) {
        setChanged();
        notifyObservers(object);
    }
}
