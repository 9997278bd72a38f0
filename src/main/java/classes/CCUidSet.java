package classes;

import classes.blocks.CCUidSetConditionalBlock;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Set of IMAP uids, kept as ranges by CCIndexSet. toString gives the IMAP sequence form, for
 * example "1,3:5".
 */
public class CCUidSet extends CCIndexSet
{
    public CCUidSet() {
        super();
    }

    public CCUidSet(final CCIndexSet indexSet) {
        super(indexSet);
    }

    public static CCUidSet newSet() {
        return new CCUidSet();
    }

    public static CCUidSet newSet(final long uid) {
        final CCUidSet set = new CCUidSet();
        set.addIndex(uid);
        return set;
    }

    /**
     * Covers location through location + length, as CCRange does.
     */
    public static CCUidSet newSet(final long location, final long length) {
        final CCUidSet set = new CCUidSet();
        set.addRange(new CCRange(location, length));
        return set;
    }

    public static Long getLong(final long value) {
        return Long.valueOf(value);
    }

    public void addIndexes(final CCIndexSet otherSet) {
        this.addIndexSet(otherSet);
    }

    public void removeIndexes(final CCIndexSet otherSet) {
        this.removeIndexSet(otherSet);
    }

    public void clear() {
        this.removeAllIndexes();
    }

    public CCUidSet copy() {
        return new CCUidSet(this);
    }

    @Override
    public Object clone() {
        return new CCUidSet(this);
    }

    public ArrayList<CCUidSet> subSets(final CCUidSetConditionalBlock block, final int subsetSize) {
        return this.subSets(block, subsetSize, subsetSize);
    }

    /**
     * Splits the uids that pass block into sets of at most subsetSize, ordered from the lowest uids
     * to the highest. The last set holds the highest uids and at most firstSubsetSize of them, so a
     * caller that takes sets from the end gets the newest messages first, in a small batch.
     */
    public ArrayList<CCUidSet> subSets(final CCUidSetConditionalBlock block, final int subsetSize, final int firstSubsetSize) {
        final ArrayList<CCUidSet> subsets = new ArrayList<>();
        final CCUidSet[] current = { null };
        this.reverseEnumerateIndexes(uid -> {
            if (!block.call(uid)) {
                return;
            }
            final int limit = subsets.size() == 1 ? firstSubsetSize : subsetSize;
            if (current[0] == null || current[0].size() >= limit) {
                current[0] = new CCUidSet();
                subsets.add(current[0]);
            }
            current[0].addIndex(uid);
        }, () -> false);
        Collections.reverse(subsets);
        return subsets;
    }
}
