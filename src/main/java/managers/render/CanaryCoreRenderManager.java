/*
 * Schedules background rendering of messages by mid, driven by a timer. The singleton registers
 * for timer ticks, and update queues synchronize and clearOldRenders on one serial executor.
 * synchronize tops up lazy to NUM_CONCURRENT in-flight renders. It takes mids in this order: an
 * unrendered header from a visible thread, then displayedMids, then a realm batch, then lazyMids.
 * renderDidSucceed and renderDidFail free slots in lazy, while renderForMid serves explicit
 * requests from renders. The shared collections are guarded by this object's monitor.
 */
package managers.render;

import async.SerialExecutor;

import caches.CanaryCoreEMLCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreDrawingManager;
import managers.CanaryCoreGlobalActionsManager;

import objects.CCHeader;
import objects.CCMessage;
import objects.CCNullSafety;
import objects.CCThread;

import shared.CCRealm;

public class CanaryCoreRenderManager implements CCUpdateDelegate, CCRenderDelegate {

    /**
     * Cap on the size of lazy that synchronize fills up to; it is a mutable static.
     */
    public static int NUM_CONCURRENT = 6;
    
    
    /**
     * Volatile so the double-checked initialisation in getInstance publishes a fully built
     * instance to other threads.
     */
    private volatile  static CanaryCoreRenderManager mInstance = null;
    public SerialExecutor queue = new SerialExecutor("canary.render.manager");
    /**
     * Stays null until synchronize first reaches the realm step, and is refilled only once empty.
     */
    public ArrayList realmMids;
    public ConcurrentHashMap renders = new ConcurrentHashMap();
    /**
     * In-flight background renders; entries leave through renderDidSucceed, renderDidFail or
     * deleteMid.
     */
    public ConcurrentHashMap lazy = new ConcurrentHashMap();
    public ConcurrentHashMap permissions = new ConcurrentHashMap();

    public double accumDt;
    public double clearDt;
    public HashSet failedMids = new HashSet();
    public ArrayList displayedMids = new ArrayList();
    public ArrayList lazyMids = new ArrayList();
    public HashSet attemptedMids = new HashSet();
    public  int remaining;
    
    
    public CanaryCoreRenderManager(){
        // Timer registration is what drives every later call to update, and so all background
        // work.
        CanaryCoreDrawingManager.kTimer().registerUpdateDelegate(this);
    }
    
    private static CanaryCoreRenderManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreRenderManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreRenderManager();
                }
            }
        }
        return mInstance;
    }

    public static CanaryCoreRenderManager kRender() {
        return CanaryCoreRenderManager.getInstance();
    }

    /**
     * Returns the first unrendered header's mid that is not already in lazy, so an in-flight mid
     * is not picked twice; null when there is no data source or none qualifies.
     */
    private String visibleMid() {
        if (CanaryCoreGlobalActionsManager.kActions().dataSource != null) {
            for (Object o : CanaryCoreGlobalActionsManager.kActions().dataSource.visibleThreads()) {
                CCHeader h = ((CCThread) o).fastUnrenderedHeader();
                if (h != null && h.mid != null) {
                    if (lazy.get(h.mid) == null) {
                        return h.mid;
                    }
                }
            }
        }
        return null;
    }

    public boolean canDecryptForMid(String mid) {
        // Only renderForMid stores permissions, and a missing entry defaults to false.
        return CCNullSafety.ifNullThenDefault(CCNullSafety.intToBool(permissions.get(mid)), false).booleanValue();
    }

    public boolean canPromptForPassword() {
        return false;
    }

    public void clearOldRenders() {
        synchronized(this) {
            // Whole seconds: the long division drops the fraction before the cast.
            double nowTime = (double) (System.currentTimeMillis() / 1000L);
            // Iterates a copy so removing from renders inside the loop does not disturb iteration.
            ConcurrentHashMap r = new ConcurrentHashMap(renders);
            r.forEach((mid, rr) -> {
                CCRender render = (CCRender) rr;
                if (render.state == null || render.state == RenderState.RENDER_NONE) {
                } else {
                    double lastValidate = nowTime - render.lastValidatedTime;
                    // For example, nowTime 1000 with lastValidatedTime 700 gives 300 > 240, so the
                    // render is dropped; 800 gives 200 and it stays.
                    if (lastValidate > 240.0) {
                        renders.remove(mid);
                    }
                }
            });
        }
    }

    public void deleteMid(String mid) {
        // Clears the cached encrypted, signed, decrypted and HTML data, then forgets the render so
        // the next request builds a new one; permissions and attemptedMids are kept.
        CCMessage message = CanaryCoreEMLCache.kEML().messageForMid(mid);
        if (message != null) {
            message.encryptedData = null;
            message.encryptedPartialData = null;
            message.encryptedAtts = null;
            message.signedMessage = null;
            message.signedMessageSignature = null;
            message.signedData = null;
            message.signature = null;
            message.decryptedMessage = null;
            message.decryptedAtts = null;
            message.htmlData = null;
        }
        synchronized (this) {
            renders.remove(mid);
            lazy.remove(mid);
        }
    }

    public void lazyRenderMid(String midIn) {
        synchronized (this) {
            // A mid already queued by this method or willDisplayMid is ignored, even after it has
            // rendered.
            if (attemptedMids.contains(midIn)) {
                return;
            }
            attemptedMids.add(midIn);
            lazyMids.add(midIn);
        }
    }

    public int numRemaining() {
        // Sums the current realm batch and the unrendered count captured at its fetch.
        return realmMids.size() + remaining;
    }

    public void renderDidFail(CCRender render, Error error) {
        synchronized (this) {
            lazy.remove(render.mid);
        }
        boolean retry = false;
        // Only the first failure is retried; failedMids then blocks further automatic retries.
        synchronized (this) {
            if (failedMids.contains(render.mid) == false) {
                failedMids.add(render.mid);
                retry = true;
            }
        }
        if (retry) {
            renderMid(render.mid, null);
        }
    }

    public void renderDidSucceed(CCRender render) {
        synchronized(this) {
            lazy.remove(render.mid);
        }
    }

    public CCRender renderForMid(String mid) {
        if (mid == null) {
            return null;
        }
        synchronized(this) {
            CCRender current = (CCRender) renders.get(mid);
            // Marks the mid as explicitly requested for canDecryptForMid.
            permissions.put(mid, 1);
            if (current == null) {
                // Promotes an in-flight background render so callers share it instead of starting
                // another.
                current = (CCRender) lazy.get(mid);
                if (current != null) {
                    renders.put(mid, current);
                }
            }
            if (current == null) {
                current = new CCRender(mid);
                renders.put(mid, current);
            }
            return current;
        }
    }

    public void renderMid(String mid, CCRenderDelegate renderer) {
        if (mid == null) {
            return;
        }
        if (renderer != null) {
            // A caller-supplied renderer clears the failure record, restoring one automatic retry.
            synchronized (this) {
                failedMids.remove(mid);
            }
        }
        CCRender current = renderForMid(mid);
        current.registerDelegate(renderer);
        current.allow();
        current.validate();
    }

    public void rerenderMid(String mid) {
        CCMessage message = CanaryCoreEMLCache.kEML().messageForMid(mid);
        if (message != null) {
            message.encryptedData = null;
            message.encryptedPartialData = null;
            message.encryptedAtts = null;
            message.signedMessage = null;
            message.signedMessageSignature = null;
            message.signedData = null;
            message.signature = null;
            message.decryptedMessage = null;
            message.decryptedAtts = null;
            message.htmlData = null;
        }
        // Unlike deleteMid, keeps the existing render and validates it again against the cleared
        // data.
        renderMid(mid, null);
    }   
        
    public void showProgressBarForCanaryCrypt(boolean val) {
    }

    public void synchronize() {
        
        // Each pass adds at most one entry to lazy; the loop ends at NUM_CONCURRENT or when every
        // source is empty.
        while (lazy.size() < NUM_CONCURRENT) {
            
            String mid = visibleMid();
            
            if(mid == null){
                synchronized (this) {
                    mid = (String) CCNullSafety.popListLast(displayedMids);
                }
            }
            
            if (mid == null) {
                // Fetches a new realm batch only once the previous one is used up.
                if (realmMids == null || realmMids.size() == 0) {
                    realmMids = CCRealm.kRealm().nextMidsToRender();
                    remaining = CCRealm.kRealm().unrenderedCount;
                }
                mid = (String) CCNullSafety.popListLast(realmMids);
            }
            if(mid == null) {
                synchronized (this) {
                    mid = (String) CCNullSafety.popListLast(lazyMids);
                }
            }
            if(mid == null) {
                break;
            }
           
            CCRender current;
            synchronized(this) {
                // Reuses a render from lazy or renders before creating one; it stays in lazy until
                // a callback removes it.
                current = (CCRender) lazy.get(mid);
                if(current == null) {
                    if (renders.get(mid) != null) {
                        current = (CCRender) renders.get(mid);
                    }
                    else {
                        current = new CCRender(mid);
                    }
                    lazy.put(mid, current);
                }
            }
            current.validate();
        }
    }
    
    @Override
    public void update(double delta) {
        // Counters reset to zero instead of subtracting, e.g. ticks of 0.6 and 0.6 reach 1.2,
        // queue one synchronize and leave 0.
        accumDt += delta;
        if (accumDt > 1.0) {
            accumDt = 0.0;
            queue.executeAsync(() -> {
                synchronize();
            });
        }
        clearDt += delta;
        if (clearDt > 300.0) {
            clearDt = 0.0;
            queue.executeAsync(() -> {
                clearOldRenders();
            });
        }
    }

    public void willDisplayMid(String midIn) {
        synchronized (this) {
            if (attemptedMids.contains(midIn)) {
                return;
            }
            attemptedMids.add(midIn);
            // Inserted at index 0, while lazyRenderMid appends.
            displayedMids.add(0, midIn);
        }
    }

}
