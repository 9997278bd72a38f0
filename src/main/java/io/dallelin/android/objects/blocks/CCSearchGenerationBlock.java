/*
 * Callback whose single method takes nothing and returns a raw ArrayList.
 */
package io.dallelin.android.objects.blocks;

import java.util.ArrayList;

public interface CCSearchGenerationBlock {

    ArrayList call();
}
