/*
 * Integer codes for a thread's category: none, focused or other.
 */
package objects.enumerations;

public class ThreadCategory {

    public final static int THREAD_NONE = 0;
    public final static int THREAD_FOCUSED = 1;
    public final static int THREAD_OTHER = 2;

}
