/*
 * Wraps a LevelDB handle for byte-array reads, writes, deletes and ordered iteration. Every data
 * operation does nothing, or returns null, when no handle is present, as with the no-argument
 * instance. That instance can serve as a factory whose open returns a new wrapper holding a real
 * handle. When open fails for any reason other than an Error, the database directory is destroyed
 * and recreated empty, so stored data is lost in exchange for a working store. destroy removes
 * both the LevelDB files and the directory. migrateEnumToInt rewrites stored SwipeType or
 * CCThreadActionType values as their int codes.
 */
package core.shared;

import android.util.Log;

import blocks.LevelDBIteratorBlock;

import com.github.hf.leveldb.Iterator;
import com.github.hf.leveldb.LevelDB;

import core.managers.CanaryCoreContextManager;
import core.objects.enumerations.CCThreadActionType;
import core.objects.enumerations.SwipeType;

import java.io.File;

import managers.CanaryCoreUtilitiesManager;

import serializers.LambdaSerializer;

import shared.impls.CCLevelDBImplementation;
import shared.impls.CCUtilityManagerImplementation;

public class CCLevelDBAndroid extends CCLevelDBImplementation {
    private LevelDB db;

    public CCLevelDBAndroid () { }

    public CCLevelDBAndroid (LevelDB db) {
        this.db = db;
    }

    @Override
    public void enumerate (LevelDBIteratorBlock iteratorBlock) throws Exception {
        if (db != null) {
            // Walks every entry from the first key onward in key order. The iterator is closed in
            // finally, so it is released even when the block throws.
            Iterator iterator = db.iterator(false);
            try {
                iterator.seekToFirst();
                while (iterator.isValid()) {
                    iteratorBlock.call(iterator.key(), iterator.value());
                    iterator.next();
                }
            } finally {
                iterator.close();
            }
        }
    }

    @Override
    public void put (byte[] key, byte[] value) throws Exception {
        if (db != null) {
            db.put(key, value);
        }
    }

    @Override
    public void del (byte[] key) throws Exception {
        if (db != null) {
            db.del(key);
        }
    }

    @Override
    public byte[] get (byte[] key) throws Exception {
        byte[] value = null;

        if (db != null) {
            value = db.get(key);
        }

        return value;
    }

    @Override
    public void close () throws Exception {
        if (db != null) db.close();
    }

    @Override
    public String getAbsolutePath () {
        // The path comes from the context's database file, not from any path passed to open.
        return CanaryCoreContextManager.kContext().getDatabaseFile().getAbsolutePath();
    }

    @Override
    public CCLevelDBImplementation open (String s) throws Exception {
        try {
            // createIfMissing makes a first run open an empty database instead of failing.
            LevelDB levelDB = LevelDB.open(s, LevelDB.configure().createIfMissing(true));
            Log.i("CCLevelDB", "Opened LevelDB at: " + s);
            return new CCLevelDBAndroid(levelDB);
        } catch (Throwable e) {
            Log.e("CCLevelDB", "Failed to open LevelDB at " + s
                + " [" + e.getClass().getSimpleName() + "]: " + e.getMessage());

            // Unless it is an Error, destroy the DB directory entirely and try a fresh open.
            if (!(e instanceof Error)) {
                try {
                    LevelDB.destroy(s);
                    CanaryCoreUtilitiesManager.kUtils();
                    CCUtilityManagerImplementation.deleteRecursive(new File(s));
                    Log.w("CCLevelDB", "Destroyed corrupt DB at: " + s);

                    LevelDB levelDB = LevelDB.open(s, LevelDB.configure().createIfMissing(true));
                    Log.i("CCLevelDB", "Created fresh LevelDB at: " + s);
                    return new CCLevelDBAndroid(levelDB);
                } catch (Throwable recoveryError) {
                    Log.e("CCLevelDB", "Recovery also failed: " + recoveryError.getMessage());
                }
            }

            // Reached when the failure was an Error or the recovery also failed. The original
            // cause is kept.
            throw new RuntimeException("LevelDB open failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void destroy (String s) throws Exception {
        LevelDB.destroy(s);

        //Also delete the directory recursively
        CanaryCoreUtilitiesManager.kUtils();
        CCUtilityManagerImplementation.deleteRecursive(new File(s));
    }

    @Override
    public Object migrateEnumToInt (String key, Object value, LambdaSerializer serializer) {
        try {
            boolean shouldSave = false;
            if (value instanceof SwipeType) {
                // The value is replaced by the enum's int code from getI, and that code is what
                // gets stored and returned.
                value = ((SwipeType) value).getI();
                shouldSave = true;
            } else if (value instanceof CCThreadActionType) {
                value = ((CCThreadActionType) value).getI();
                shouldSave = true;
            }

            // Store the migrated int value in place of the old enum value
            if (shouldSave) {
                byte[] ser = serializer.serialize(value);
                // The key is turned into bytes with the platform default charset, and the write
                // overwrites the old enum entry under the same key.
                put(key.getBytes(), ser);
            }
        } catch (Exception ex) {
            // When serializing or writing fails, the error is only printed, yet the converted
            // value is still returned, so the stored entry can still hold the enum.
            ex.printStackTrace();
        }

        return value;
    }
}
