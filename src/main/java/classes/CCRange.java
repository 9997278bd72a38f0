/*
 * Models a span of long positions as a start and a length, where a length of Long.MAX_VALUE means
 * the span runs without end to the right. rightBound is the shared helper that doesIntersect,
 * intersection, union and rangeRemoveRange all use to compare spans. Bounds are compared
 * inclusively, so spans that share an end point count as intersecting. Operations that can yield
 * more than one span return a CCIndexSet.
 */
package classes;

public class CCRange {
    
    public long location;
    public long length;
    
    /**
     * Used as the sentinel for both an unbounded length and the location of the empty range.
     */
    public static final long maxValue = Long.MAX_VALUE;
    
    /**
     * The empty range starts at Long.MAX_VALUE, so doesIntersect treats it as meeting nothing.
     */
    private static final CCRange empty = new CCRange(Long.MAX_VALUE, 0);
    
    public CCRange(long location, long length) {
        this.location = location;
        this.length = length;
    }
    
    public static CCRange getEmpty() { return empty; }
    
    /**
     * Keeps the part of range before the overlap and the part after it; for range (0,10) and
     * subtract (4,2), the overlap is (4,2), so a=4 and b=6, giving (0,3) on the left and (7,3) on
     * the right.
     */
    public static CCIndexSet rangeRemoveRange(CCRange range, CCRange subtract) {
        if (!range.doesIntersect(subtract)) return new CCIndexSet(range);
        CCIndexSet result = new CCIndexSet();
        CCRange r = range.intersection(subtract);
        long p_left = range.location;
        long p_right = range.rightBound();
        long a = r.location;
        long b = r.rightBound();
        if (a > p_left) result.addRange(new CCRange(p_left, a - p_left - 1));
        // If the overlap reaches the range's end or is itself unbounded, nothing is left to the
        // right.
        if (b == p_right || b == Long.MAX_VALUE) return result;
        if (p_right == Long.MAX_VALUE) {
            // For an unbounded range, passing p_right as the length keeps the right piece
            // unbounded.
            result.addRange(new CCRange(b + 1, p_right));
            return result;
        }
        if (b < p_right)
            result.addRange(new CCRange(b + 1, p_right - (b + 1)));
        return result;
    }
    
    public boolean doesIntersect(CCRange b) {
        if (b.rightBound() < this.location)
            return false;
        if (this.rightBound() < b.location)
            return false;
        return Math.max(this.location, b.location) != Long.MAX_VALUE;
    }
    
    public boolean equals(Object rObj) {
        if (!(rObj instanceof CCRange)) return false;
        CCRange r = (CCRange)rObj;
        return this.location == r.location && this.length == r.length;
    }
    
    public int hashCode() {
        return Long.valueOf(this.location * 17 + this.length).hashCode();
    }
    
    /**
     * For (2,6) and (5,10), the right bounds are 8 and 15, so p0=5 and p1=8, giving (5,3); an
     * unbounded result keeps Long.MAX_VALUE as its length.
     */
    public CCRange intersection(CCRange b) {
        if (b.rightBound() < this.location) return this.empty;
        if (this.rightBound() < b.location) return this.empty;
        long a0 = this.location;
        long a1 = this.rightBound();
        long b0 = b.location;
        long b1 = b.rightBound();
        long p0 = Math.max(a0, b0);
        long p1 = Math.min(a1, b1);
        if (p1 == Long.MAX_VALUE) return new CCRange(p0, Long.MAX_VALUE);
        return new CCRange(p0, p1 - p0);
    }
        
    public long leftBound() {
        return this.location;
    }
    
    public long rightBound() {
        // Guards the addition so an unbounded length cannot overflow past Long.MAX_VALUE.
        if (this.length == Long.MAX_VALUE) return Long.MAX_VALUE;
        return this.location + this.length;
    }
    
    public String toString() {
        return "("+this.location+", "+this.length+")";
    }
        
    /**
     * Overlapping or touching spans merge into one; for (2,3) and (4,5), the bounds 2..5 and 4..9
     * give (2,7), while disjoint spans stay as two entries.
     */
    public CCIndexSet union(CCRange b) {
        if (!this.doesIntersect(b)) {
            CCIndexSet result = new CCIndexSet();
            result.addRange(this);
            result.addRange(b);
            return result;
        }
        long a0 = this.location;
        long a1 = this.rightBound();
        long b0 = b.location;
        long b1 = b.rightBound();
        long p0 = Math.min(a0, b0);
        long p1 = Math.max(a1, b1);
        if (p1 == Long.MAX_VALUE)
            return new CCIndexSet(new CCRange(p0, Long.MAX_VALUE));
        return new CCIndexSet(new CCRange(p0, p1 - p0));
    }
    
    
}
