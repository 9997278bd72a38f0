/*
 * Callback that receives a single boolean response.
 */
package shared.blocks;

public interface CCStatusHiddenBlock {

    public void call(boolean response);
}
