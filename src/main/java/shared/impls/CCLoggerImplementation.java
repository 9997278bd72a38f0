/*
 * Declares int-returning methods that take a tag and a message string, each with an overload that
 * also takes a Throwable, plus one w overload taking only a tag and a Throwable. Every body in
 * this abstract base throws RuntimeException, so a subclass must override each method it calls.
 */
package shared.impls;

public abstract class CCLoggerImplementation {
    public int d(String tag, String msg) {
        throw new RuntimeException("Stub!");
    }

    public int d(String tag, String msg, Throwable tr) {
        throw new RuntimeException("Stub!");
    }

    public int e(String tag, String msg) {
        throw new RuntimeException("Stub!");
    }

    public int e(String tag, String msg, Throwable tr) {
        throw new RuntimeException("Stub!");
    }

    public int i(String tag, String msg) {
        throw new RuntimeException("Stub!");
    }

    public int i(String tag, String msg, Throwable tr) {
        throw new RuntimeException("Stub!");
    }

    public int v(String tag, String msg) {
        throw new RuntimeException("Stub!");
    }

    public int v(String tag, String msg, Throwable tr) {
        throw new RuntimeException("Stub!");
    }

    public int w(String tag, String msg) {
        throw new RuntimeException("Stub!");
    }

    public int w(String tag, String msg, Throwable tr) {
        throw new RuntimeException("Stub!");
    }

    /**
     * The only overload that has no message string.
     */
    public int w(String tag, Throwable tr) {
        throw new RuntimeException("Stub!");
    }
}
