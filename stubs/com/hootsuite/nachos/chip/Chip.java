// Stand-in for Nachos (com.hootsuite.nachos.chip.Chip): a chip's label and the object it stands for.
package com.hootsuite.nachos.chip;

public interface Chip {
    CharSequence getText();

    Object getData();
}
