package shared.impls;

import async.ParallelExecutor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import managers.CCDrawingDelegate;
import managers.render.CCUpdateDelegate;
import managers.server.CanaryCoreSnoozeManager;

import objects.CCTimerTask;

import org.apache.commons.net.ntp.NTPUDPClient;

import shared.CCHandler;

/*
 * Class that will handle drawing for the core library
 * This includes driving drawing for animations and rendering
 * on the canvas
 */
public class CCDrawingManagerImplementation {

  public static String TimeUrl = "http://time.example:8101/time/";
  public static String TIME_SERVER = "time.google.com";

  /**
   * Weak references let delegates be collected without unregistering. Each register call adds a
   * new entry.
   */
  protected Set<WeakReference<CCDrawingDelegate>> drawingDelegates = ConcurrentHashMap.newKeySet();
  protected Timer drawingTimer;
  protected boolean isActive;
  protected boolean isBackgroundRefresh;
  protected boolean isOccluded;
  protected boolean isPaused;
  protected boolean isVisible;
  protected double lastDrawTime;
  protected double lastUpdateTime;
  /**
   * Local clock minus the NTP transmit time, in ms; it stays 0 until a fetch succeeds or after
   * resetOffset. Example: local clock 1500 ms ahead gives 1500.
   */
  protected long offset;
  protected long updateInterval;
  protected Timer updateTimer;
  protected Set<WeakReference<CCUpdateDelegate>> updateDelegates = ConcurrentHashMap.newKeySet();

  protected boolean isFetchingTime;

  public CCDrawingManagerImplementation() {
    super();

    // Fetch the server time
    this.fetchNetworkTime();
  }

  /***
   * Only do background refresh if not currently doing one
   * and the app is currently paused since the pause timer
   * will properly stop the timer
   */
  public void backgroundRefresh() {
    // Skipped while a refresh is running or while not paused, since running timers already drive
    // the delegates.
    if (this.isBackgroundRefresh || !this.isPaused) {
      return;
    }

    this.isBackgroundRefresh = true;

    // Pump the timer
    for (double i = 0.1d; i < 1.0d; i = i + 0.1d) {
      CCHandler.postDelayed(() -> {
        this.updateDrawingDelegates();
        this.updateUpdateDelegates();
      }, (long) i);
    }

    // Flush after a second
    CCHandler.postDelayed(() -> {
      this.isBackgroundRefresh = false;
    }, 1000);
  }

  public void fetchNetworkTime() {
    // Prevents overlapping fetches. The flag is reset in finally, so a failed lookup still allows
    // a retry.
    if (this.isFetchingTime) {
      return;
    }

    this.isFetchingTime = true;

    ParallelExecutor.kAsync().executeAsync(() -> {
      NTPUDPClient client = null;

      try {
        client = new NTPUDPClient();

        InetAddress add = null;
        add = InetAddress.getByName(TIME_SERVER);
        org.apache.commons.net.ntp.TimeInfo i = client.getTime(add);
        // Transmit timestamp of the server reply, in ms since the epoch.
        long time = i.getMessage().getTransmitTimeStamp().getTime();   //server time
        offset = System.currentTimeMillis() - time;
      } catch (IOException e) {
        // On failure the offset keeps its previous value.
        e.printStackTrace();
      } finally {
        if (client != null) {
          client.close();
        }

        this.isFetchingTime = false;
      }

    });
  }

  public Date networkDate() {
    return new Date(System.currentTimeMillis()+this.offset);
  }

/***
 * Pause timer when view isn't being used
 */
  public void pauseTimer() {
    // Kill timer and remove objects
  if (this.drawingTimer != null) {
    // A cancelled java.util.Timer cannot be rescheduled, so it is nulled and startTimer builds a
    // new one.
    this.drawingTimer.cancel();
    this.drawingTimer = null;
  }

  if (this.updateTimer != null) {
    this.updateTimer.cancel();
    this.updateTimer = null;
  }

  this.isPaused = true;
  }
  /***
   * Adds a delegate to the list so it will begin the actual
   * timer loop
   * @param delegate
   */
  public void registerDrawingDelegate(CCDrawingDelegate delegate) {
    // Null delegates are ignored. Registering the same delegate twice adds two entries, because
    // WeakReference uses identity equality.
    if (delegate == null) {
      return;
    }

    synchronized (this.drawingDelegates) {
      this.drawingDelegates.add(new WeakReference<>(delegate));
    }
  }

  public void registerUpdateDelegate(CCUpdateDelegate delegate) {
    if (delegate == null) {
      return;
    }

    synchronized (this.updateDelegates) {
      this.updateDelegates.add(new WeakReference<>(delegate));
    }
  }

/***
 * rest the time stamp offset
 */
  public void resetOffset() {
    this.offset = 0;
  }

  /***
   * Set active since we have input
   * @param shouldActivate
   */
  public void setActive(boolean shouldActivate) {
    this.isActive = shouldActivate;

    this.updateState();
  }

  /***
   * Sets whether the view is occluded
   * @param shouldOcclude
   */
  public void setOccluded(boolean shouldOcclude) {
    this.isOccluded = shouldOcclude;

    this.updateState();
  }

  /***
   * Sets the visibility of the manager
   * @param shouldActivate
   */
  public void setVisible(boolean shouldActivate) {
    this.isVisible = shouldActivate;

    this.updateState();
  }

/***
 * Start timer when view is being used
 */
  public void startTimer() {
    if (this.drawingTimer == null) {
      AtomicReference<CCDrawingManagerImplementation> implRef = new AtomicReference<>(this);

      this.lastDrawTime = CanaryCoreSnoozeManager.kSystemTime();

      this.drawingTimer = new Timer("drawTimer");
      // Fires every 33 ms, about 30 times a second, and calls updateUpdateDelegates.
      this.drawingTimer.schedule(new CCTimerTask(() -> implRef.get().updateUpdateDelegates()), 33, 33);
    }

    // 100 ms when active, 1000 ms otherwise. The period applies only when the timer is created, so
    // changing isActive while it runs leaves the period unchanged; updateInterval still records
    // the new value.
    long updateFrequency = this.isActive ? 100 : 1000;

    if (this.updateTimer == null) {
      AtomicReference<CCDrawingManagerImplementation> implRef = new AtomicReference<>(this);

      this.lastUpdateTime = CanaryCoreSnoozeManager.kSystemTime();

      this.updateTimer = new Timer("updateTimer");
      this.updateTimer.schedule(new CCTimerTask(() -> implRef.get().updateDrawingDelegates()), updateFrequency, updateFrequency);

    }

    this.updateInterval = updateFrequency; // Set the interval on the instance info
    this.isPaused = false;
    this.isBackgroundRefresh = false;
  }

// MARK: - Delegate methods

/***
 * Removes a delegate from the timer loop
 * @param delegate
 */
  public void unregisterDrawingDelegate(CCDrawingDelegate delegate) {
    if (delegate == null) {
      return;
    }

    synchronized (this.drawingDelegates) {
      // The concurrent key set lets entries be removed inside this loop without
      // ConcurrentModificationException. Only the first match is removed here, while
      // unregisterUpdateDelegate removes every match.
      for (WeakReference<CCDrawingDelegate> weakRef : this.drawingDelegates) {
        CCDrawingDelegate d = weakRef.get();

        // Cleared references, where d is null, stay in the set.
        if (d != null && d.equals(delegate)) {
          this.drawingDelegates.remove(weakRef);
          break;
        }
      }
    }
  }

  public void unregisterUpdateDelegate(CCUpdateDelegate delegate) {
    if (delegate == null) {
      return;
    }

    synchronized (this.updateDelegates) {
      for (WeakReference<CCUpdateDelegate> weakRef : this.updateDelegates) {
        CCUpdateDelegate d = weakRef.get();

        if (d != null && d.equals(delegate)) {
          this.updateDelegates.remove(weakRef);
        }
      }
    }
  }

/***
 * Sends a update even only
 */
  public void update() {
    CCHandler.post(this::updateUpdateDelegates);
  }

/***
 * Updates all the drawing delegates
 */
  public void updateDrawingDelegates() {
    throw new RuntimeException("Stub!!");
  }

/***
 * Function to be called to change the visibility
 * of the timers
 */

  public void updateState() {
    // Timers pause only when the manager is both inactive and invisible.
    if (this.isActive || this.isVisible) {
      this.startTimer();
      return;
    }

      // Now we should actually pause
      this.pauseTimer();
  }

/***
 * Updates the update delegates to recompute
 * passive animations off of the draw calls
 */

  public void updateUpdateDelegates() {
   throw new RuntimeException("Stub!!");
  }
}
