/*
 * Builds a crash report for a stalled main thread. The exception carries the stack of the thread
 * passed to it. printProcessMap writes every thread that has a non-empty stack, with the "JavaFX
 * Application Thread" first, and then appends stored system data, the device id and the package
 * version taken from preferences. logProcessMap captures that text in memory, saves it through the
 * analytics manager together with the throwable, logs it, and then ends the process.
 */
package async;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Map;

import managers.CanaryCoreUserDefaults;
import managers.preferences.CanaryCorePreferencesManager;

import shared.CCAnalyticsManager;
import shared.CCLog;

public class AnrException extends Exception {
    public AnrException(Thread thread) {
        super("ANR detected");
        // The reported trace is that of the given thread, not of the thread that builds the
        // exception; AnrSupervisorRunnable passes its own watchdog thread.
        this.setStackTrace(thread.getStackTrace());
    }

    private void printThread(PrintStream printStream, Locale locale, Thread thread, StackTraceElement[] stackTrace) {
        printStream.println(String.format(locale, "\t%s (%s)", thread.getName(), thread.getState()));
        for (StackTraceElement element:stackTrace) {
            printStream.println(String.format(locale, "\t\tat %s.%s(%s:%d)", element.getClassName(),
                 element.getMethodName(), element.getFileName(),
                 element.getLineNumber()));
        }
    }

    public void logProcessMap(Throwable e){
        // The dump goes to an in-memory buffer so the same text can go to both analytics and the
        // log.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        printProcessMap(ps);
        CCAnalyticsManager.kAnalytics().saveAnrReport(e, new String(baos.toByteArray()));
        CCLog.i(this.getClass().getSimpleName(), new String(baos.toByteArray()));
        // Exits the JVM with status 0 once the report has been saved and logged.
        System.exit(0);
    }
    public void printProcessMap(PrintStream printStream) {
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        printStream.println("Process map:");

        // The first pass prints only the UI thread so that it heads the report, and break stops
        // after the first match.
        for (Thread t : threads.keySet()) {
            if (threads.get(t).length > 0 && t.getName().equals("JavaFX Application Thread")) {
                printThread(printStream, Locale.getDefault(), t, threads.get(t));
                printStream.println();
                break;
            }
        }

        // The second pass prints every other thread; threads whose stack is empty are skipped in
        // both passes.
        for (Thread t : threads.keySet()) {
            if (threads.get(t).length > 0 && !t.getName().equals("JavaFX Application Thread")) {
                printThread(printStream, Locale.getDefault(), t, threads.get(t));
                printStream.println();
            }
        }

        String prefsData = CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_SYSTEM_DATA);
        printStream.println("\r\n" + prefsData + "\r" + "DeviceId : " + CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_DEVICE_ID)+
                "\rVersion : "+ CanaryCoreUserDefaults.kDefaults().getString("PersistencePackageVersion"));
    }

}
