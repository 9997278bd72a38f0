/*
 * Callbacks a queued draft save reports through: progress counts, then success or failure keyed by
 * mid.
 */
package managers;

public interface CanaryCoreDraftDelegate {

    public void draftProgressUpdatedWithCurrent(int current, int total);
    public void draftSuccessfullySavedWithMid(String mid);
    public void draftFailedToSaveForMid(String mid);

}
