/*
 * Process-wide singleton that stores arbitrary callback objects under string keys in a concurrent
 * map. One part of the app registers a block, and another part later fetches it by the same key.
 * Each fetch also removes the entry, so a block can be taken only once.
 */
package core.managers;

import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

public class CanaryCoreCompletionBlockManager
{

    private static synchronized CanaryCoreCompletionBlockManager getInstance(){ return Loader.INSTANCE; }
    public static CanaryCoreCompletionBlockManager kBlocks(){ return CanaryCoreCompletionBlockManager.getInstance(); }

    CanaryCoreCompletionBlockManager(){
        completionBlocks = new ConcurrentHashMap<String, Object>();
    }

    @Nullable
    public Object getBlockForKey( @Nullable String key )
    {
        if (key == null){ return null; }
        Object block = completionBlocks.get(key);
        completionBlocks.remove(key);
        return block;
    }

    /**
     * A block already stored under the same key is replaced; ConcurrentHashMap rejects a null key
     * or value with NullPointerException.
     */
    public String registerCompletionBlock( String key, Object block )
    {
        completionBlocks.put(key, block);
        return key;
    }


    ConcurrentHashMap<String, Object> completionBlocks;

    private static class Loader
    {
        static volatile CanaryCoreCompletionBlockManager INSTANCE = new CanaryCoreCompletionBlockManager();
    }
}
