package shared.impls;

import async.SerialExecutor;

import managers.CanaryCoreDrawingManager;
import managers.CanaryCoreNotificationService;
import managers.render.CCUpdateDelegate;

import shared.CCLog;
import shared.blocks.MemoryEventBlock;

/**
 * Registers itself with the drawing timer on construction, so update receives every tick's dt.
 */
public abstract class CCMemoryManagerImplementation implements CCUpdateDelegate {
	private double accumDt = 0.0;
	private double counter = 0.0;
	//Evict minimal chunk of data
	private static double CacheIntervalPercent = 0.05;
	//Evict chunk of data up to 20%
	private static double MaxLimit = .2;
	//Evict data every 3 minutes
	private static final double CacheTimeInterval = 3 * 60.0;
	private String TAG = "[Memory]";
	protected SerialExecutor executor = new SerialExecutor("canary.app.memory");

	public CCMemoryManagerImplementation() {
		CanaryCoreDrawingManager.kTimer().registerUpdateDelegate(this);
	}

	/**
	 * Two clocks: every 10 accumulated units it releases memory if needed, and every 180 it evicts
	 * a growing cache fraction.
	 */
	@Override
	public void update(double dt) {
		accumDt += dt;
		counter += dt;
		//check every 10 seconds
		if (accumDt > 10) {
			accumDt = 0.0;
			releaseMemoryIfNeeded();
			// On a tick that hits the 10-unit check, the interval check is skipped. counter keeps
			// accumulating and is compared on the next tick.
			return;
		}
		//Time-based clearing
		if (counter >= CacheTimeInterval) {
			counter = 0.0;
			freeMemoryAtInterval();
		}
	}

	public void clearAllMemoryCaches() {
		releaseCaches(1.0);
	}

	public void handleLowOnMemoryCall(int amount) {
		throw new RuntimeException("Stub!");
	}

	private void freeMemoryAtInterval() {
		// CacheIntervalPercent is static, so all instances share the cycle: 0.05, 0.07, ... 0.19,
		// then 0.21 exceeds 0.2 and it resets to 0.05.
		executor.executeAsync(()->releaseCaches(CacheIntervalPercent));
		//start with 5 percent cache clearing and then add 2 percent on next clear up to 20 percent
		CacheIntervalPercent = CacheIntervalPercent + .02;
			if (CacheIntervalPercent > MaxLimit) {
			CacheIntervalPercent = .05;
		}
	}

	/**
	 * fraction must be in [0,1], where 1.0 clears everything. The notification is posted on the
	 * serial executor, so observers receive it after this returns.
	 */
	protected void releaseCaches(double fraction) {
		if (fraction < 0 || fraction > 1) {
			throw new RuntimeException("Use proper Range [0,1] for releaseCaches method");
		}

		//notify observers to clear their caches according to the percent
		executor.executeAsync(()-> CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationMemoryLow, fraction));
		CCLog.d(TAG, "Released " + fraction*100 + "% cache memory");
	}

	public void releaseMemoryIfNeeded() {
		throw new RuntimeException("Stub!");
	}

	public static void subscribeToMemoryEvent(MemoryEventBlock block) {
		CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationMemoryLow, (o, arg) -> {
			// Observers receive the fraction as a Double. Any other argument becomes 0.0.
			double delta = arg instanceof Double?(double) arg:0.0;
			block.call(delta);
		});
	}
}
