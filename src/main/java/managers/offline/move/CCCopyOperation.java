package managers.offline.move;

import caches.CanaryCoreKeyCache;

import java.util.ArrayList;

import managers.offline.CCOperation;

import objects.CCKey;
import objects.CCThread;

public class CCCopyOperation extends CCOperation {
	ArrayList<CCKey> tempKeys;

	@Override
	public void setup() {
		tempKeys = new ArrayList<>();
		for(CCThread thread : threads) {
			for (String mid : thread.iterableMids()) {
				CCKey highestKey = CanaryCoreKeyCache.kKeys().highestKeyForFolder(this.target.path(), mid);
				if (highestKey == null) {
					//mid is not in the target yet
					//use the highest valid key to determine gid
					CCKey validKey = CanaryCoreKeyCache.kKeys().validKeyForMid(mid);
					long gid = validKey.gid();
					CCKey addedKey = CanaryCoreKeyCache.kKeys().registerTemporaryKeyForFolder(this.target.path(), mid, this.source.session().username(), gid);
					if (addedKey != null) {
						tempKeys.add(addedKey);
					}
					CanaryCoreKeyCache.kKeys().setKeyForFolderActive(this.target.path(), mid);
				}
			}
		}
	}

	@Override
	public void unsetup() {
		for(CCKey key : tempKeys) {
			CanaryCoreKeyCache.kKeys().removeKey(key);
		}
	}
}
