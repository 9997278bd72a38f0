/*
 * A callback interface whose single method receives one boolean result.
 */
package shared.impls;

public interface CCNotificationFetchResult {
    public void call(boolean didUpdate);
}
