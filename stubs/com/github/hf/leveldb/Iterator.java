// Stand-in for hf LevelDB (com.github.hf.leveldb.Iterator): a cursor over the entries in key order, on
// top of org.iq80.leveldb's iterator.
package com.github.hf.leveldb;

import java.io.IOException;
import java.util.Map;

import org.iq80.leveldb.DBIterator;

public class Iterator {
    private final DBIterator iterator;
    private Map.Entry<byte[], byte[]> current;

    Iterator(DBIterator iterator) {
        this.iterator = iterator;
    }

    public void seekToFirst() {
        iterator.seekToFirst();
        next();
    }

    public boolean isValid() {
        return current != null;
    }

    public byte[] key() {
        return current.getKey();
    }

    public byte[] value() {
        return current.getValue();
    }

    public void next() {
        current = iterator.hasNext() ? iterator.next() : null;
    }

    public void close() throws IOException {
        iterator.close();
    }
}
