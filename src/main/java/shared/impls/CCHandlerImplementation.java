/*
 * Abstract base that declares a main-thread check plus immediate and delayed posting of Runnable
 * tasks.
 */
package shared.impls;

public abstract class CCHandlerImplementation {

    public boolean isOnMainThread(){throw new RuntimeException("Stub!");}

    public void postDelayed(Runnable runnable, long delayInMillis){throw new RuntimeException("Stub!");}

    public void post(Runnable runnable){throw new RuntimeException("Stub!");}
}
