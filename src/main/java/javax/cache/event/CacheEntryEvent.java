/*
 * Abstract cache entry event that records its event type and source cache, and leaves the current
 * value, the old value and whether the old value is available to subclasses.
 */
package javax.cache.event;

import java.util.EventObject;

import javax.cache.Cache;

public abstract class CacheEntryEvent<K, V> extends EventObject implements Cache.Entry<K, V> {

    private EventType eventType;

    public CacheEntryEvent(Cache source, EventType eventType) {
        super(source);
        this.eventType = eventType;
    }

    public final EventType getEventType() {
        return eventType;
    }

    public abstract V getOldValue();

    @Override
    public final Cache getSource() {
        return (Cache) super.getSource();
    }

    @Override
    public abstract V getValue();

    public abstract boolean isOldValueAvailable();
}
