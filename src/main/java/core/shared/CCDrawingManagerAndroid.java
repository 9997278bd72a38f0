/*
 * Drives per-frame callbacks. Each pass locks its delegate collection, takes the time elapsed on
 * the system clock since the previous pass of the same kind, and hands that delta to every
 * delegate whose reference still resolves.
 */
package core.shared;

import managers.CCDrawingDelegate;
import managers.render.CCUpdateDelegate;
import managers.server.CanaryCoreSnoozeManager;

import shared.impls.CCDrawingManagerImplementation;

public class CCDrawingManagerAndroid extends CCDrawingManagerImplementation {

  @Override
  public void updateDrawingDelegates(){
    synchronized (drawingDelegates){
      double time = CanaryCoreSnoozeManager.kSystemTime();
      double dt = time - lastDrawTime;
      drawingDelegates.forEach(delegateReference -> {
        CCDrawingDelegate delegate = delegateReference.get();
        if (delegate != null){
          delegate.draw(dt);
        }
      });
      // The pass start time is stored, and it was read before the delegates ran, so the next delta
      // includes the time those delegates took.
      lastDrawTime = time;
    }
  }

  @Override
  public void updateUpdateDelegates(){
    synchronized (updateDelegates){
      double time = CanaryCoreSnoozeManager.kSystemTime();
      double dt = time - lastUpdateTime;
      updateDelegates.forEach(delegateReference -> {
        CCUpdateDelegate delegate = delegateReference.get();
        if (delegate != null){
          delegate.update(dt);
        }
      });
      lastUpdateTime = time;
    }
  }
}
