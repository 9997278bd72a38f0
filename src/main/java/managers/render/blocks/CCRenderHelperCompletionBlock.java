/*
 * Callback taking no arguments and returning nothing, used to signal completion.
 */
package managers.render.blocks;

public interface CCRenderHelperCompletionBlock {
  
    void call();
}
