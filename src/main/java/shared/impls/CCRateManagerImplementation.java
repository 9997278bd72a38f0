/*
 * Counts named usage events in preferences and decides when a rating prompt is shown.
 * incrementEvent bumps a per-event counter, then queues validateEvents on the main thread, which
 * can set shouldPrompt, and separately queues promptIfNeeded on a parallel executor.
 * promptIfNeeded schedules promptNow after 200 ms only while shouldPrompt is set and both
 * isPrompting and promptLater are clear. These flags are static, so every instance shares them,
 * and promptNow must be overridden because its base body throws.
 */
package shared.impls;

import async.DelayedExecutor;
import async.Executor;
import async.ParallelExecutor;

import java.util.concurrent.TimeUnit;

import managers.CanaryCoreEventsManager;
import managers.preferences.CanaryCorePreferencesManager;

import shared.CCLog;

public abstract class CCRateManagerImplementation {
    protected static boolean isPrompting = false;
    protected static String kRatePrefRated = "kRatePrefRated";
    public static String kRatePrefHasRated = "kRatePrefHasRated";
    protected static String kRatePrefNumEvents = "kRatePrefNumEvents";
    protected static String kRatePrefOpenedBugs = "kRatePrefOpenedBugs";
    protected static String kRatePrefNoThanks = "kRatePrefNoThanks";
    protected static String TAG = "[Rate]";

    protected static boolean promptLater;
    protected static boolean shouldPrompt;

    private void prompt() {
        Executor.executeOnMainThread(() -> {
            if (validateEvents()) {
                CCLog.d(TAG, "Validated");
                shouldPrompt = true;
            } else
                CCLog.d(TAG, "Ignored");
        });
    }

    public void incrementEvent(String event) {
        // The key is the prefix, an underscore and the event name, so event "open" reads and
        // writes "kRatePrefNumEvents_open"; numEvents builds the same key.
        String key = kRatePrefNumEvents + "_" + event;
        int current = CanaryCorePreferencesManager.kPreferences().intForKey(key);
        CanaryCorePreferencesManager.kPreferences().setInteger(key, current + 1);
        prompt();
        ParallelExecutor.kAsync().executeAsync(this::promptIfNeeded);
    }

    public boolean isPrompting() {
        return isPrompting;
    }

    public int numEvents(String event) {
        String key = kRatePrefNumEvents + "_" + event;
        return CanaryCorePreferencesManager.kPreferences().intForKey(key);
    }

    public void promptIfNeeded() {
        if (shouldPrompt && !isPrompting && !promptLater) {
            CCLog.d(TAG, "Prompting...");
            // Set before scheduling, so calls during the 200 ms delay or while the prompt is up
            // schedule nothing more; setPromptState is the only method here that clears it.
            isPrompting = true;

            DelayedExecutor.getInstance().executeDelayed(this::promptNow, 200L, TimeUnit.MILLISECONDS);
        }
    }

    public void promptLater() {
        // No method here clears it, and it is static, so once set it stops promptIfNeeded for
        // every instance.
        promptLater = true;
    }

    protected void promptNow() {
        throw new RuntimeException("Stub!!");
    }

    public void setPromptState(boolean prompting) {
        isPrompting = prompting;
    }

    //----------------------------------------------------------------------------------------------------------------
    // Validation
    //----------------------------------------------------------------------------------------------------------------

    public boolean validateEvents() {

        if (CanaryCorePreferencesManager.kPreferences().boolForKey(kRatePrefHasRated)) {
            return false;
        }

        CCLog.d(TAG, "Validating: [" + numEvents(CanaryCoreEventsManager.kFeatureEventSentEmail) + "], [" + numEvents(CanaryCoreEventsManager.kFeatureEventReadEmail) + "]");

        // Needs at least one sent event and a sent-plus-read total above one: sent 1 with read 0
        // gives false, sent 1 with read 1 gives true, and sent 0 gives false whatever the reads.
        return numEvents(CanaryCoreEventsManager.kFeatureEventSentEmail) > 0
                && numEvents(CanaryCoreEventsManager.kFeatureEventSentEmail) +
                numEvents(CanaryCoreEventsManager.kFeatureEventReadEmail) > 1;
    }
}
