package classes;

/**
 * Names a method on the current call stack for logs.
 */
public class CCTraceHelper {

    /**
     * Depth counts from this method's caller's frame upwards: 0 is Thread.getStackTrace, 1 is
     * traceMethod, 2 the method that calls it, 3 that method's caller. Example:
     * "objects.CCSession.setConnectivity:1940". A depth past the stack gives "".
     */
    public static String traceMethod(int depth) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (depth < 0 || depth >= stack.length) {
            return "";
        }
        StackTraceElement element = stack[depth];
        return element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
    }
}
