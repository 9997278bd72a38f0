package shared;

import java.util.Locale;

/**
 * Times the steps of one operation: mark() records the seconds since the previous mark (or since
 * begin), record() adds a step measured elsewhere, and end() logs the whole trace.
 */
public class CCPerfTrace {
    private static final String TAG = "[Perf]";

    private final String name;
    private final double start;
    private double last;
    private final StringBuilder steps = new StringBuilder();

    private CCPerfTrace(String name) {
        this.name = name;
        this.start = CCTime.kSystemTime();
        this.last = start;
    }

    public static CCPerfTrace begin(String name) {
        return new CCPerfTrace(name);
    }

    public synchronized void record(String step, double seconds) {
        steps.append(String.format(Locale.US, " %s=%.3fs", step, seconds));
    }

    public synchronized void mark(String step) {
        double now = CCTime.kSystemTime();
        record(step, now - last);
        last = now;
    }

    public synchronized void end(String result) {
        CCLog.d(TAG, String.format(Locale.US, "%s: %s in %.3fs:%s", name, result, CCTime.kSystemTime() - start, steps));
    }
}
