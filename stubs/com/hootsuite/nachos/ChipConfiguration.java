// Stand-in for Nachos (com.hootsuite.nachos.ChipConfiguration): the chip styling a NachoTextView hands to
// its chip creator; -1 means not configured.
package com.hootsuite.nachos;

/**
 * Holds no chip background, corner radius or text colour, which the library's configuration also
 * carries.
 */
public class ChipConfiguration {
    private final int chipHorizontalSpacing;
    private final int chipTextSize;
    private final int chipHeight;
    private final int chipVerticalSpacing;
    private final int maxAvailableWidth;

    public ChipConfiguration(int chipHorizontalSpacing, int chipTextSize, int chipHeight, int chipVerticalSpacing, int maxAvailableWidth) {
        this.chipHorizontalSpacing = chipHorizontalSpacing;
        this.chipTextSize = chipTextSize;
        this.chipHeight = chipHeight;
        this.chipVerticalSpacing = chipVerticalSpacing;
        this.maxAvailableWidth = maxAvailableWidth;
    }

    public int getChipHorizontalSpacing() {
        return chipHorizontalSpacing;
    }

    public int getChipTextSize() {
        return chipTextSize;
    }

    public int getChipHeight() {
        return chipHeight;
    }

    public int getChipVerticalSpacing() {
        return chipVerticalSpacing;
    }

    public int getMaxAvailableWidth() {
        return maxAvailableWidth;
    }
}
