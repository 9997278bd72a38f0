/*
 * Bridges thread checks and posting to Android's main looper. post and postDelayed each build a
 * new Handler on that looper, and isOnMainThread compares the caller's looper with it.
 */
package core.shared;

import android.os.Handler;
import android.os.Looper;

import shared.impls.CCHandlerImplementation;

public class CCHandlerAndroid extends CCHandlerImplementation{

  @Override
  public boolean isOnMainThread(){
    return Looper.myLooper() == Looper.getMainLooper();
  }

  @Override
  public void post(Runnable run){
    Looper looper = Looper.getMainLooper();
    new Handler(looper).post(run);
  }

  @Override
  public void postDelayed(Runnable run, long milliseconds){
    Looper looper = Looper.getMainLooper();
    new Handler(looper).postDelayed(run, milliseconds);
  }

}
