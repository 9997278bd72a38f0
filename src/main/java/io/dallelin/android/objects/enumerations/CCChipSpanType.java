/*
 * Two constants, each holding an int code (0 or 1) read through getI.
 */
package io.dallelin.android.objects.enumerations;

public enum CCChipSpanType {

    kTypeError(0),
    kTypeValid(1);

    private int i;
    CCChipSpanType(int i) {
        this.i = i;
    }

    public int getI() {
        return i;
    }
}
