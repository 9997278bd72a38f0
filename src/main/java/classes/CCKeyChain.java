/*
 * Gives a keyed store of typed values in which every key is namespaced by a prefix: each getter
 * and putter passes kKey(name), meaning the prefix, a dot and the name, to one
 * CCKeyChainImplementation shared by all instances. That shared implementation is fetched once
 * from CCFactoryManager under "KeyChain" on first use, unless setKeyChain has already supplied
 * one.
 */
package classes;

import java.util.Set;

import shared.CCFactoryManager;
import shared.impls.CCKeyChainImplementation;

public class CCKeyChain
{
    /**
     * volatile, so that the double-checked creation in getKeyChain publishes a fully built object
     * to other threads.
     */
    private static volatile CCKeyChainImplementation mKeyChain;
    private String prefix;
    
    public CCKeyChain(final String prefix) {
        this.prefix = prefix + ".";
    }
    
    /**
     * Checks once without locking for the common case, then again under the lock, so two threads
     * racing on first use create only one instance.
     */
    private static CCKeyChainImplementation getKeyChain() {
        if (mKeyChain == null) {
            synchronized (CCKeyChainImplementation.class) {
                if (mKeyChain == null) {
                    mKeyChain = (CCKeyChainImplementation)CCFactoryManager.kFactory().getInstance("KeyChain");
                }
            }
        }
        return mKeyChain;
    }
    
    /**
     * Replaces the store for every CCKeyChain at once, including instances that already exist.
     */
    public static void setKeyChain(final CCKeyChainImplementation keyChain) {
        CCKeyChain.mKeyChain = keyChain;
    }
    
    /**
     * Passes no prefix, so it acts on the shared store as a whole rather than only on this
     * instance's keys.
     */
    public void clear() {
        getKeyChain().clear();
    }
    
    public boolean getBoolean(final String aKey) {
        return getKeyChain().getBoolean(this.kKey(aKey));
    }
    
    public float getFloat(final String aKey) {
        return getKeyChain().getFloat(this.kKey(aKey));
    }
    
    public int getInt(final String aKey) {
        return getKeyChain().getInt(this.kKey(aKey));
    }
    
    public long getLong(final String aKey) {
        return getKeyChain().getLong(this.kKey(aKey));
    }
    
    public String getString(final String aKey) {
        return getKeyChain().getString(this.kKey(aKey));
    }
    
    public Set<String> getStringSet(final String aKey) {
        return getKeyChain().getStringSet(this.kKey(aKey));
    }
    
    /**
     * Example: with prefix "user", kKey("token") gives "user.token".
     */
    public String kKey(final String name) {
        return this.prefix + name;
    }
    
    public void putBoolean(final String aKey, final boolean aValue) {
        getKeyChain().putBoolean(this.kKey(aKey), aValue);
    }
    
    public void putFloat(final String aKey, final float aValue) {
        getKeyChain().putFloat(this.kKey(aKey), aValue);
    }
    
    public void putInt(final String aKey, final int aValue) {
        getKeyChain().putInt(this.kKey(aKey), aValue);
    }
    
    public void putLong(final String aKey, final long aValue) {
        getKeyChain().putLong(this.kKey(aKey), aValue);
    }
    
    public void putString(final String aKey, final String aValue) {
        getKeyChain().putString(this.kKey(aKey), aValue);
    }
    
    public void putStringSet(final String aKey, final Set<String> aValue) {
        getKeyChain().putStringSet(this.kKey(aKey), aValue);
    }
    
    public void remove(final String aKey) {
        getKeyChain().remove(this.kKey(aKey));
    }
}
