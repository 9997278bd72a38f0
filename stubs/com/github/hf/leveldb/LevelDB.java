// Stand-in for hf LevelDB (com.github.hf.leveldb.LevelDB, a JNI binding): hands on to the pure-Java
// LevelDB port org.iq80.leveldb, which keeps the database in the given directory.
package com.github.hf.leveldb;

import java.io.File;
import java.io.IOException;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.ReadOptions;
import org.iq80.leveldb.impl.Iq80DBFactory;

public class LevelDB {
    private final DB db;

    private LevelDB(DB db) {
        this.db = db;
    }

    public static class Configuration {
        private boolean createIfMissing = true;

        public Configuration createIfMissing(boolean createIfMissing) {
            this.createIfMissing = createIfMissing;
            return this;
        }
    }

    public static Configuration configure() {
        return new Configuration();
    }

    public static LevelDB open(String path, Configuration configuration) throws IOException {
        return new LevelDB(Iq80DBFactory.factory.open(new File(path), new Options().createIfMissing(configuration.createIfMissing)));
    }

    public static void destroy(String path) throws IOException {
        Iq80DBFactory.factory.destroy(new File(path), new Options());
    }

    public Iterator iterator(boolean fillCache) {
        return new Iterator(db.iterator(new ReadOptions().fillCache(fillCache)));
    }

    public void put(byte[] key, byte[] value) {
        db.put(key, value);
    }

    public void del(byte[] key) {
        db.delete(key);
    }

    public byte[] get(byte[] key) {
        return db.get(key);
    }

    public void close() throws IOException {
        db.close();
    }
}
