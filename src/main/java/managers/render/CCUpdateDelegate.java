/*
 * Callback that receives progress updates as a percentage value.
 */
package managers.render;

public interface CCUpdateDelegate {
	void update(double pPercent);
}
