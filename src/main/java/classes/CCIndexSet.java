/*
 * Keeps a set of long indexes as a sorted array of CCRange runs, each covering location through
 * location + length inclusive, so a stretch of consecutive indexes costs one slot. Insertion finds
 * a slot by binary search, opens it with addRangeIndex, then lets mergeRanges and
 * tryToMergeAdjacentRanges fold overlapping or touching runs together. Removal subtracts the span
 * from each run it meets and closes emptied slots with removeRangeIndex. Only the first mCount
 * slots of mRanges hold data and the rest are padding. Intersection works on copies, each cut down
 * to one run of the other set and then added back.
 */
package classes;

import classes.blocks.CCUidSetEnumerationBlock;
import classes.blocks.CCUidSetStopEnumerationBlock;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CCIndexSet
{
    /**
     * Number of slots in mRanges, which can be more than the number in use.
     */
    private int mAllocated;
    /**
     * Slots 0 to mCount - 1 hold the runs in order of location; every search, count and loop stops
     * here rather than at the array length.
     */
    private int mCount;
    /**
     * Stays null until the first insertion, and becomes null again after removeAllIndexes.
     */
    private CCRange[] mRanges = null;
    
    public CCIndexSet() {
        mAllocated = mCount = 0;
    }
    
    public CCIndexSet(final long index) {
        mAllocated = mCount = 0;
        this.addIndex(index);
    }
    
    /**
     * The new array keeps the source's capacity, but its slots refer to the same CCRange objects
     * as the source rather than to copies.
     */
    public CCIndexSet(final CCIndexSet indexSet) {
        mAllocated = mCount = 0;
        mRanges = new CCRange[indexSet.mAllocated];
        for (int i = 0; i < indexSet.mCount; ++i) {
            mRanges[i] = indexSet.mRanges[i];
        }
        mAllocated = indexSet.mAllocated;
        mCount = indexSet.mCount;
    }
    
    public CCIndexSet(final CCRange range) {
        mAllocated = mCount = 0;
        this.addRange(range);
    }
    
    /**
     * Opens a slot at rangeIndex by moving slots rangeIndex to mCount - 1 one place right and
     * incrementing mCount; rangeIndex may equal mCount to append, and the caller must then store a
     * real run there.
     */
    private void addRangeIndex(final int rangeIndex) {
        // There is room for one more: shift in place, walking from the end so no slot is
        // overwritten before it has moved.
        if (mAllocated >= mCount + 1) {
            if (mCount > 0) {
                for (int i = mCount - 1; i >= rangeIndex; --i) {
                    mRanges[i + 1] = mRanges[i];
                }
            }
            ++mCount;
            mRanges[rangeIndex] = CCRange.getEmpty();
        }
        else {
            // an empty set starts at 4 and is then doubled like every other size
            while (mAllocated < mCount + 1) {
                if (mAllocated == 0) {
                    mAllocated = 4;
                }
                mAllocated *= 2;
            }
            // The slots before rangeIndex are copied unchanged and the later ones one place right,
            // so the gap lands at rangeIndex; with 8 slots all used, the array grows to 16.
            final CCRange[] newRanges = new CCRange[mAllocated];
            for (int i = 0; i < rangeIndex; ++i) {
                newRanges[i] = mRanges[i];
            }
            for (int i = rangeIndex; i < mCount; ++i) {
                newRanges[i + 1] = mRanges[i];
            }
            // Padding slots get the empty range so that no slot is left null.
            for (int i = 0; i < mAllocated; ++i) {
                if (newRanges[i] == null) {
                    newRanges[i] = CCRange.getEmpty();
                }
            }
            ++mCount;
            newRanges[rangeIndex] = new CCRange(0L, 0L);
            mRanges = newRanges;
        }
    }
    
    /**
     * Returns the position of the first run whose right bound is at or past index, which is where
     * a run starting at index belongs. It returns mCount when every run ends earlier and 0 for an
     * empty set. Example: with runs 1..3 and 7..9, index 5 gives 1 and index 12 gives 2.
     */
    private int leftRangeIndexForIndex(final long index) {
        int returnVal = 0;
        if (mCount == 0) {
            returnVal = 0;
        }
        else {
            returnVal = this.leftRangeIndexForIndexWithBounds(index, 0, mCount - 1);
        }
        return returnVal;
    }
    
    /**
     * Binary search over slots leftBound..rightBound that keeps the half whose run could still end
     * at or after index, until one slot is left to test.
     */
    private int leftRangeIndexForIndexWithBounds(final long index, final int leftBound, final int rightBound) {
        final int midIndex = (leftBound + rightBound) / 2;
        final CCRange range = mRanges[midIndex];
        if (leftBound == rightBound) {
            if (index <= range.rightBound()) {
                return leftBound;
            }
            return leftBound + 1;
        }
        else {
            if (index <= range.rightBound()) {
                return this.leftRangeIndexForIndexWithBounds(index, leftBound, midIndex);
            }
            return this.leftRangeIndexForIndexWithBounds(index, midIndex + 1, rightBound);
        }
    }
    
    /**
     * Returns the slot of the run containing index, or -1 when no run does, which includes the
     * empty set.
     */
    private int rangeIndexForIndex(final long index) {
        int returnVal = 0;
        if (mCount == 0) {
            returnVal = -1;
        }
        else {
            returnVal = this.rangeIndexForIndexWithBounds(index, 0, mCount - 1);
        }
        return returnVal;
    }
    
    /**
     * Stops early when the middle run contains index; otherwise it keeps the half on the side of
     * index until one slot remains, which is then tested directly.
     */
    private int rangeIndexForIndexWithBounds(final long index, final int leftBound, final int rightBound) {
        final int midIndex = (leftBound + rightBound) / 2;
        final CCRange range = mRanges[midIndex];
        if (leftBound == rightBound) {
            if (index < range.leftBound() || index > range.rightBound()) {
                return -1;
            }
            return leftBound;
        }
        else if (index >= range.leftBound() && index <= range.rightBound()) {
            return midIndex;
        }
        else if (index < range.location) {
            return this.rangeIndexForIndexWithBounds(index, leftBound, midIndex);
        }
        else {
            return this.rangeIndexForIndexWithBounds(index, midIndex + 1, rightBound);
        }
    }
    
    /**
     * Subtracts range from each run it overlaps, walking right from the first run that ends at or
     * after range.location and stopping at the first run that does not intersect. Each run met may
     * vanish, shrink or split in two.
     */
    private void removeRange(final CCRange range) {
        int startIndex = this.leftRangeIndexForIndex(range.location);
        // leftRangeIndexForIndex returns mCount when range starts past every stored range, so step
        // back to the last one, if there is one.
        if (startIndex >= mCount && mCount > 0) {
            startIndex = mCount - 1;
        }
        int firstEmpty = -1;
        int lastEmpty = -1;
        boolean hasEmpty = false;
        int i = startIndex;
        while (i < mCount && mRanges[i].doesIntersect(range)) {
            // The remainder of the stored run comes back as a set of zero, one or two runs.
            final CCIndexSet result = CCRange.rangeRemoveRange(mRanges[i], range);
            if (result.rangesCount() == 0) {
                hasEmpty = true;
                if (firstEmpty == -1) {
                    firstEmpty = i;
                }
                // An emptied run stays as a placeholder during the walk so later slots keep their
                // positions; all emptied slots are dropped together afterwards.
                mRanges[i] = CCRange.getEmpty();
                lastEmpty = i;
            }
            else if (result.rangesCount() == 1) {
                mRanges[i] = result.allRanges()[0];
            }
            else {
                // Two remainders: open a slot so the left part stays at i and the right part goes
                // to i + 1; the increment then moves onto the right part.
                this.addRangeIndex(i);
                mRanges[i] = result.allRanges()[0];
                mRanges[i + 1] = result.allRanges()[1];
            }
            ++i;
        }
        // The emptied slots form one block, since only the runs at either end of the removed span
        // can survive in part, so a single call closes them all.
        if (hasEmpty) {
            this.removeRangeIndex(firstEmpty, lastEmpty - firstEmpty + 1);
        }
    }
    
    /**
     * Deletes length slots from startIndex by moving later slots left and resetting the freed tail
     * slots to the empty range. Example: with mCount 5, startIndex 1 and length 2, slots 3 and 4
     * move to 1 and 2, slots 3 and 4 are emptied, and mCount becomes 3.
     */
    private void removeRangeIndex(final int startIndex, final int length) {
        for (int i = startIndex + length; i < mCount; ++i) {
            mRanges[i - length] = mRanges[i];
        }
        for (int i = mCount - length; i < mCount; ++i) {
            mRanges[i] = CCRange.getEmpty();
        }
        mCount -= length;
    }
    
    /**
     * Returns 0 for an empty set, otherwise the position found by the search below.
     */
    private int rightRangeIndexForIndex(final long index) {
        int returnVal = 0;
        if (mCount == 0) {
            returnVal = 0;
        }
        else {
            returnVal = this.rightRangeIndexForIndexWithBounds(index, 0, mCount - 1);
        }
        return returnVal;
    }
    
    /**
     * Like the left search, except that a middle run whose right bound equals index sends the
     * search right: with runs 1..3 and 7..9 and index 3, it returns 1 where leftRangeIndexForIndex
     * returns 0.
     */
    private int rightRangeIndexForIndexWithBounds(final long index, final int leftBound, final int rightBound) {
        final int midIndex = (leftBound + rightBound) / 2;
        final CCRange range = mRanges[midIndex];
        if (leftBound == rightBound) {
            if (index > range.rightBound()) {
                return leftBound + 1;
            }
            return leftBound;
        }
        else {
            if (index < range.rightBound()) {
                return this.rightRangeIndexForIndexWithBounds(index, leftBound, midIndex);
            }
            return this.rightRangeIndexForIndexWithBounds(index, midIndex + 1, rightBound);
        }
    }
    
    /**
     * Joins the run at range1Index with the next run when the next starts exactly one past its
     * end; range1Index + 1 must be below mCount. Example: 1..3 and 4..6 become one run at 1 with
     * length 5, covering 1..6.
     */
    private void tryToMergeAdjacentRanges(final int range1Index) {
        // A run ending at Long.MAX_VALUE has no following index, and adding 1 would overflow.
        if (mRanges[range1Index].rightBound() != Long.MAX_VALUE) {
            if (mRanges[range1Index].rightBound() + 1L == mRanges[range1Index + 1].location) {
                // This is read before removeRangeIndex shifts later slots over range1Index + 1.
                final long setRightBound = mRanges[range1Index + 1].rightBound();
                this.removeRangeIndex(range1Index + 1, 1);
                // The stored CCRange is changed in place, so any caller or copy holding the same
                // object sees the new length too.
                mRanges[range1Index].length = setRightBound - mRanges[range1Index].location;
            }
        }
    }
    
    public void addIndex(final long index) {
        this.addRange(new CCRange(index, 0L));
    }
    
    public void addIndexSet(final CCIndexSet otherSet) {
        for (int i = 0; i < otherSet.rangesCount(); ++i) {
            this.addRange(otherSet.allRanges()[i]);
        }
    }
    
    /**
     * Stores range itself, not a copy, at its sorted position, lets mergeRanges absorb runs it
     * overlaps, then joins touching neighbours on each side. Example: with runs 1..3 and 7..9,
     * adding 4..6 puts it at slot 1. Joining with slot 0 gives 1..6 and drops the count to 2, so
     * current becomes 0, and the join with 7..9 then gives the single run 1..9.
     */
    public void addRange(final CCRange range) {
        final int index = this.leftRangeIndexForIndex(range.location);
        this.addRangeIndex(index);
        mRanges[index] = range;
        this.mergeRanges(index);
        int current = index;
        if (index > 0) {
            final int countBefore = mCount;
            this.tryToMergeAdjacentRanges(index - 1);
            // Joined with its left neighbour, the new range now sits one slot to the left.
            if (mCount < countBefore) {
                current = index - 1;
            }
        }
        // Only try the right neighbour when one exists.
        if (current < mCount - 1) {
            this.tryToMergeAdjacentRanges(current);
        }
    }
    
    /**
     * Returns the internal array itself, padding included; callers must stop at rangesCount(), and
     * any change they make alters this set.
     */
    public CCRange[] allRanges() {
        return mRanges;
    }
    
    /**
     * The AtomicInteger is a mutable counter the anonymous block can advance. The array length
     * comes from size(), which skips the same runs that enumerateIndexes skips, so the two agree.
     */
    public long[] asArray() {
        final long[] array = new long[this.size()];
        final AtomicInteger index = new AtomicInteger();
        this.enumerateIndexes(new CCUidSetEnumerationBlock() {
            @Override
            public void call(final long idx) {
                array[index.getAndIncrement()] = idx;
            }
        });
        return array;
    }
    
    /**
     * As in enumerateIndexes, a run whose location is Long.MAX_VALUE contributes nothing.
     */
    public ArrayList<Long> asArrayList() {
        final ArrayList<Long> returnVal = new ArrayList<>();
        for (int i = 0; i < mCount; ++i) {
            if (mRanges[i].location != Long.MAX_VALUE) {
                for (long j = mRanges[i].location; j <= mRanges[i].location + mRanges[i].length; ++j) {
                    returnVal.add(CCUidSet.getLong(j));
                }
            }
        }
        return returnVal;
    }
    
    public Long[] asLongArray() {
        final Long[] array = new Long[this.size()];
        final AtomicInteger index = new AtomicInteger();
        this.enumerateIndexes(new CCUidSetEnumerationBlock() {
            @Override
            public void call(final long aUid) {
                array[index.getAndIncrement()] = aUid;
            }
        });
        return array;
    }
    
    @Override
    public Object clone() {
        return new CCIndexSet(this);
    }
    
    public boolean containsIndex(final long index) {
        return this.rangeIndexForIndex(index) != -1;
    }
    
    /**
     * Counts every run, including one at Long.MAX_VALUE that size() skips; the total is narrowed
     * to int after each addition, so sums past Integer.MAX_VALUE wrap.
     */
    public int count() {
        int returnVal = 0;
        for (int i = 0; i < mCount; ++i) {
            returnVal = (int)(returnVal + mRanges[i].length + 1L);
        }
        return returnVal;
    }
    
    /**
     * Calls block for each index in ascending order, skipping any run whose location is
     * Long.MAX_VALUE.
     */
    public void enumerateIndexes(final CCUidSetEnumerationBlock block) {
        for (int i = 0; i < mCount; ++i) {
            if (mRanges[i].location != Long.MAX_VALUE) {
                for (long j = mRanges[i].location; j <= mRanges[i].location + mRanges[i].length; ++j) {
                    block.call(j);
                }
            }
        }
    }
    
    /**
     * stopBlock is asked after each call, so the index that triggers the stop has already been
     * delivered; with run 1..3 and a stop after two calls, block sees 1 and 2 only.
     */
    public void enumerateIndexes(final CCUidSetEnumerationBlock block, final CCUidSetStopEnumerationBlock stopBlock) {
        boolean shouldStop = false;
        for (int i = 0; i < mCount && !shouldStop; ++i) {
            if (mRanges[i].location != Long.MAX_VALUE) {
                for (long j = mRanges[i].location; j <= mRanges[i].location + mRanges[i].length && !shouldStop; ++j) {
                    block.call(j);
                    shouldStop = stopBlock.call();
                }
            }
        }
    }
    
    /**
     * Sets are equal when they hold the same number of runs and each pair at the same position is
     * equal by CCRange.equals.
     */
    @Override
    public boolean equals(final Object otherObj) {
        boolean returnVal = false;
        if (!(otherObj instanceof CCIndexSet)) {
            returnVal = false;
        }
        else {
            final CCIndexSet otherIndexSet = (CCIndexSet)otherObj;
            if (mCount != otherIndexSet.mCount) {
                returnVal = false;
            }
            else {
                for (int i = 0; i < mCount; ++i) {
                    if (!mRanges[i].equals(otherIndexSet.mRanges[i])) {
                        return false;
                    }
                }
                returnVal = true;
            }
        }
        return returnVal;
    }
    
    /**
     * Returns -1 for an empty set, otherwise the start of the lowest run.
     */
    public long firstIndex() {
        if (mCount == 0) {
            return -1L;
        }
        return mRanges[0].location;
    }
    
    /**
     * For each run of the other set, a copy of this set is cut down to that run and added to
     * result, and the union then replaces this set's contents. Example: this set 1..10 with the
     * other set 3..4 and 8..12 gives 3..4 and 8..10.
     */
    public void intersectIndexSet(final CCIndexSet otherIndexSet) {
        final CCIndexSet result = new CCIndexSet();
        for (int i = 0; i < otherIndexSet.rangesCount(); ++i) {
            final CCIndexSet copy = (CCIndexSet)this.clone();
            copy.intersectRange(otherIndexSet.allRanges()[i]);
            result.addIndexSet(copy);
        }
        // Clearing waits until every copy is made, since each copy is taken from this set.
        this.removeAllIndexes();
        this.addIndexSet(result);
    }
    
    /**
     * Keeps only indexes inside range by removing everything from 0 up to just below
     * range.location and everything past its right bound.
     */
    public void intersectRange(final CCRange range) {
        final long rightBound = range.rightBound();
        // For a range ending at Long.MAX_VALUE only the lower cut is made, because rightBound + 1
        // would overflow.
        if (rightBound == Long.MAX_VALUE) {
            this.removeRange(new CCRange(0L, range.location - 1L));
        }
        else {
            this.removeRange(new CCRange(0L, range.location - 1L));
            this.removeRange(new CCRange(rightBound + 1L, Long.MAX_VALUE));
        }
    }
    
    /**
     * Returns -1 for an empty set, otherwise the right bound of the highest run.
     */
    public long lastIndex() {
        if (mCount == 0) {
            return -1L;
        }
        return mRanges[mCount - 1].rightBound();
    }
    
    /**
     * Finds the last slot from rangeIndex onward whose run still intersects the run at rangeIndex.
     * It then replaces all of them with the union of the first run and that last run, relying on
     * the sorted order to place the slots between inside that span. Nothing changes when only
     * rangeIndex itself intersects, or when the union yields no run.
     */
    public void mergeRanges(final int rangeIndex) {
        int lastIntersect = rangeIndex;
        for (int i = lastIntersect; i < mCount && mRanges[rangeIndex].doesIntersect(mRanges[i]); ++i) {
            lastIntersect = i;
        }
        if (lastIntersect != rangeIndex) {
            final CCIndexSet newSet = mRanges[rangeIndex].union(mRanges[lastIntersect]);
            if (newSet.mCount > 0) {
                final CCRange newRange = newSet.allRanges()[0];
                // The absorbed slots are dropped before the union is stored, and the removal
                // shifts only slots after rangeIndex, so the union's slot stays in place.
                this.removeRangeIndex(rangeIndex + 1, lastIntersect - rangeIndex);
                mRanges[rangeIndex] = newRange;
            }
        }
    }
    
    public int rangesCount() {
        return mCount;
    }
    
    /**
     * Drops the array entirely; the next insertion allocates a fresh one.
     */
    public void removeAllIndexes() {
        mRanges = null;
        mCount = (mAllocated = 0);
    }
    
    public void removeIndex(final long index) {
        this.removeRange(new CCRange(index, 0L));
    }
    
    /**
     * Each run of the other set is subtracted in turn.
     */
    public void removeIndexSet(final CCIndexSet otherIndexSet) {
        for (int i = 0; i < otherIndexSet.rangesCount(); ++i) {
            this.removeRange(otherIndexSet.allRanges()[i]);
        }
    }
    
    /**
     * Mirrors the stopping enumeration, but walks the runs from last to first and each run from
     * its end down to its location.
     */
    public void reverseEnumerateIndexes(final CCUidSetEnumerationBlock block, final CCUidSetStopEnumerationBlock stopBlock) {
        boolean shouldStop = false;
        for (int i = mCount - 1; i >= 0 && !shouldStop; --i) {
            if (mRanges[i].location != Long.MAX_VALUE) {
                for (long j = mRanges[i].location + mRanges[i].length; j >= mRanges[i].location && !shouldStop; --j) {
                    block.call(j);
                    shouldStop = stopBlock.call();
                }
            }
        }
    }
    
    /**
     * Number of indexes that enumerateIndexes would deliver; it wraps like count() past
     * Integer.MAX_VALUE.
     */
    public int size() {
        int returnVal = 0;
        for (int i = 0; i < mCount; ++i) {
            if (mRanges[i].location != Long.MAX_VALUE) {
                returnVal = (int)(returnVal + mRanges[i].length + 1L);
            }
        }
        return returnVal;
    }
    
    /**
     * Writes runs separated by commas, a single index as its number and a longer run as start:end,
     * so runs 1..3 and 7 print "1:3,7".
     */
    @Override
    public String toString() {
        final StringBuffer ret = new StringBuffer();
        for (int i = 0; i < mCount; ++i) {
            if (i != 0) {
                ret.append(",");
            }
            if (mRanges[i].length == 0L) {
                ret.append(mRanges[i].location);
            }
            else {
                ret.append(mRanges[i].location + ":" + (mRanges[i].location + mRanges[i].length));
            }
        }
        return ret.toString();
    }
}
