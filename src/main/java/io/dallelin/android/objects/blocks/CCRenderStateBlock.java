/*
 * Functional callback that receives a CCRender instance and returns nothing.
 */
package io.dallelin.android.objects.blocks;

import managers.render.CCRender;

@FunctionalInterface
public interface CCRenderStateBlock {

    void call(CCRender state);
}
