package managers.offline.move;

import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import classes.CCAtomicCounter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Flags;

import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.offline.CCOperation;
import managers.server.CanaryCoreSnoozeManager;
import managers.views.CanaryCoreViewManager;

import objects.CCKey;
import objects.CCThread;

import shared.CCLog;
import shared.CCRealm;

public class CCMigrateSubOperation extends CCOperation {
	private static final String TAG = "[MIGRATE]";
	private Set<String> moveMids;
    private Set<CCKey> sourceKeys;
	private Set<CCKey> disabledKeys;
	private ArrayList<CCKey> tempKeys;
	private ArrayList<CCThread> unsnoozedThreads;
	private CCAtomicCounter counter = null;
	private Exception exception;
    private Long unreadModseq;
	private int unreadDecrement;


	private void _handleException(Exception exception) {
		exception.printStackTrace();
		source.session();
		CCLog.e(TAG,"Failed: " + exception.getLocalizedMessage());
		this.exception = exception;
		complete();
	}


	private void _handleMapping(ConcurrentHashMap<String,String> mapping) {
		for(CCThread thread : threads) {
			source.purgeMovingThread(thread);
		}
		for (CCThread thread : unsnoozedThreads) {
			source.session().snoozed().purgeMovingThread(thread);
			CanaryCoreSnoozeManager.kSnooze().wakeThread(thread);
		}
		CCLog.d(TAG,"Migrate: Succeeded");
		CanaryCoreThreadCache.kThreads().persistThreads(threads);
		complete();
	}


    private void prepareForMove() {
        Set<String> moveThreadMids = new HashSet<>();
        Set<CCKey> sourceKeys = new HashSet<>();
        Set<CCKey> disabledKeys = new HashSet<>();
		int unreadEmailCount = 0;
        for(CCThread thread : threads) {
            
            for(String mid : thread.iterableMids()) {
                Collection<CCKey> allKeys = CanaryCoreKeyCache.kKeys().validKeysForMid(mid);
                for(CCKey key : allKeys) {
                    if (key != null && !key.isTemporary()) {
                        moveThreadMids.add(mid);
                        sourceKeys.add(key);
                        disabledKeys.add(key);
                        key.setIsActive(false); //should move this out of here
                        CanaryCoreKeyCache.kKeys().incrementModseqForMid(key.mid);

						if (!CanaryCoreKeyCache.kKeys().flagsForMid(key.mid).contains(Flags.Flag.SEEN)) {
							unreadEmailCount++;
						}
                    }
                }

            }
        }

		int decrement = Math.min(unreadEmailCount, source.serverUnreadEmails());

        this.moveMids = moveThreadMids;
        this.sourceKeys = sourceKeys;
        this.disabledKeys = disabledKeys;

        this.unreadModseq = source.getHighestModSeq();
		this.unreadDecrement = decrement;

		source.decrementServerUnreadEmails(decrement);
        CanaryCoreViewManager.kViews().refreshBadgeCounts();
    }


	@Override
	public void complete() {
		if(exception != null) {
			delegate.operation(this,exception);
		} else {
			delegate.operationDidSucceed(this);
		}
	}


	@Override
	public void run() {
		ConcurrentHashMap<String, String> uidMap = new ConcurrentHashMap<>();
		ArrayList<Exception> errors = new ArrayList<>();
		WeakReference<CCMigrateSubOperation> weakSelf = new WeakReference<>(this);
		counter = new CCAtomicCounter(() -> {
			CCMigrateSubOperation s = weakSelf.get();
			if (errors.size() > 0) {
				s._handleException((errors.get(0) != null) ? errors.get(0) : new Exception("com.canary.migrate : failed to move uids"));
			} else {
				s._handleMapping(uidMap);
			}
		});

		for(String mid : moveMids) {
			counter.incrementCounter();
			CCFolderSynchronizationManager.kSync().migrateMid(mid,source,target, (error, uidValidity, crossFolderMapping) -> {
				synchronized (this) {
					if (crossFolderMapping != null) {
						uidMap.putAll(crossFolderMapping);
					}
					if (error != null) {
						errors.add(error);
					}
				}
				counter.decrementCounter();
			});
		}
	}


	@Override
	public void setup() {
		tempKeys = new ArrayList<>();
		unsnoozedThreads = new ArrayList<>();
		for(CCThread thread : threads) {
			source.willBeMovingMessageThread(thread);
			if (thread.wakeTime() > System.currentTimeMillis()) {
				source.session().snoozed().willBeMovingMessageThread(thread);
				unsnoozedThreads.add(thread);
			}
		}
		prepareForMove();
		CCRealm.kRealm().synchronizeKeyChangesSync();
		CanaryCoreViewManager.kViews().refreshMailSelectionView();
	}

	@Override
	public void unsetup() {
		for (CCKey key : tempKeys) {
			CanaryCoreKeyCache.kKeys().removeKey(key);
		}
		CCRealm.kRealm().synchronizeKeyChangesSync();

		for(CCKey key : disabledKeys) {
			key.setIsActive(true);
			CanaryCoreKeyCache.kKeys().incrementModseqForMid(key.mid);
		}

		for(CCThread thread : threads) {
			source.restoreMovingThread(thread);
		}
		for (CCThread thread : unsnoozedThreads) {
			source.session().snoozed().restoreMovingThread(thread);
		}

		if (source.getHighestModSeq() == unreadModseq) {
			source.incrementServerUnreadEmails(unreadDecrement);
		}

		CanaryCoreViewManager.kViews().refreshMailSelectionView();
	}
}
