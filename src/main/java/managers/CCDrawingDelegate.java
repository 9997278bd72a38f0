/*
 * Callback that receives a progress percentage to draw.
 */
package managers;

public interface CCDrawingDelegate {
    void draw(double pct);
}
