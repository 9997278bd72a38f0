/*
 * Keeps text embeddings keyed by an identifier in an in-memory map backed by a key-value database.
 * Reads go to the map first and then the database, copying database hits into the map, while
 * writes go to both. Similarity checks and background caching run on one serial queue, so their
 * `ensureEmbedding` calls execute one at a time in submission order. `purge` wipes the database
 * and reopens it under the same name.
 */
package shared.impls;

import async.SerialExecutor;

import databases.KeyValueDB;

import java.util.concurrent.ConcurrentHashMap;

import objects.CCEmbedding;

import serializers.LambdaSerializer;

public abstract class CCTextEmbeddingImplementation
{
    /**
     * Embedding cache
     */
    public ConcurrentHashMap<String, CCEmbedding> cache = new ConcurrentHashMap<>();

    /**
     * Number of created items
     */
    public int numCreated;

    /**
     * Time to create all items
     */
    public double creationTime;

    /**
     * LDB key value database
     */
    private KeyValueDB db;

    /**
     * Embeddings processing queue
     */
    public SerialExecutor queue;

    // MARK: - Initialization
    public CCTextEmbeddingImplementation()
    {
        // The database is opened before the queue exists, so nothing queued can reach db before it
        // is set.
        initializeDBs();
        queue = new SerialExecutor("io.canary.embedding.sync");
    }

    public synchronized void cleanup()
    {
        // Only the persisted store is wiped; entries in cache are not removed.
        db.wipe();
    }

    // MARK: - Comparison
    public CCEmbedding createEmbedding(String contents)
    {
        throw new RuntimeException("Stub!!");
    }

    public void freeCache(double age)
    {
    }

    public void cacheEmbedding(String contents)
    {
        // Returns at once; the embedding is computed later on the serial queue.
        queue.executeAsync(()->ensureEmbedding(contents));
    }

    public CCEmbedding ensureEmbedding(String contents)
    {
        // The text serves as its own identifier.
        return ensureEmbedding(contents, contents);
    }

    public CCEmbedding ensureEmbedding(String contents, String identifier)
    {
        throw new RuntimeException("Stub!!");
    }

    public CCEmbedding getEmbedding(String identifier)
    {
        // Database misses return null and are not remembered, so a repeated miss reads the
        // database again.
        if(cache.get(identifier) != null)
        {
            return cache.get(identifier);
        }

        CCEmbedding embedding = (CCEmbedding)db.getObject(identifier);
        if(embedding != null)
        {
            cache.put(identifier, embedding);
        }

        return embedding;
    }

    public void initializeDBs()
    {
        // Embeddings are stored as an FST-serialized map from serializableDict and rebuilt with
        // fromDict on read.
        db = KeyValueDB.dbWithName("embedding_v6.ldb",
                new LambdaSerializer((embeddingObject)->
                {
                    CCEmbedding embedding = (CCEmbedding)embeddingObject;
                    return LambdaSerializer.serializeFSTMap(embedding.serializableDict());
                }, (raw)->
                        CCEmbedding.fromDict(LambdaSerializer.deserializeFSTMap(raw))));
    }

    public boolean isStringSimilar(String contents1, String contents2)
    {
        // The default threshold is 0.888.
        return isStringSimilar(contents1, contents2, 0.888F);
    }

    public void setEmbedding(CCEmbedding embedding, String identifier)
    {
        // Null or empty identifiers and null embeddings are ignored without any effect.
        if(identifier == null || embedding == null || identifier.isEmpty())
        {
            return;
        }

        cache.put(identifier, embedding);
        db.setObject(identifier, embedding);
    }

    public boolean isStringSimilar(String contents1, String contents2, float threshold)
    {
        // executeSync blocks the caller until both embeddings are ensured and compared on the
        // serial queue; the Boolean result is unboxed on return.
        return (Boolean)queue.executeSync(()->
        {
            CCEmbedding e1 = ensureEmbedding(contents1);
            CCEmbedding e2 = ensureEmbedding(contents2);
            return isVectorSimilar(e1, e2, threshold);
        });
    }

    public boolean isVectorSimilar(CCEmbedding v1, CCEmbedding v2)
    {
        return isVectorSimilar(v1, v2, 0.888F);
    }

    public boolean isVectorSimilar(CCEmbedding v1, CCEmbedding v2, float threshold)
    {
        throw new RuntimeException("Stub!!");
    }

    public void purge()
    {
        // Wipes and then reopens, leaving db pointing at a fresh empty store of the same name.
        cleanup();
        initializeDBs();
    }
}
