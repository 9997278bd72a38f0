package classes;

import databases.KeyValueDB;

/**
 * A named counter whose value survives restarts. Every counter is one key of the "counters"
 * database, so instances made with the same name share one value.
 */
public class PersistentCounter {
    private static KeyValueDB db;

    private final String name;

    public PersistentCounter(String name) {
        this.name = name;
    }

    private static synchronized KeyValueDB db() {
        if (db == null) {
            db = KeyValueDB.dbWithName("counters");
        }
        return db;
    }

    /**
     * Returns the next value, starting at 1, so 0 never names an object.
     */
    public int pop() {
        synchronized (PersistentCounter.class) {
            Object stored = db().getObject(name);
            int value = (stored != null ? Integer.parseInt(stored.toString()) : 0) + 1;
            db().setObject(name, value);
            return value;
        }
    }

    /**
     * The next pop starts again at 1.
     */
    public void reset() {
        synchronized (PersistentCounter.class) {
            db().delObject(name);
        }
    }

    public static void resetAll() {
        synchronized (PersistentCounter.class) {
            db().wipe();
        }
    }
}
