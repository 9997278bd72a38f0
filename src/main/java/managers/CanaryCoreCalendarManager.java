/*
 * Exposes one shared calendar manager implementation through kCalendars. It is created on first
 * use by asking the factory for "kCalendars" and cast to CCCalendarManagerImplementation.
 * Double-checked locking on a volatile field keeps concurrent first callers to a single factory
 * call.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCCalendarManagerImplementation;

public class CanaryCoreCalendarManager
{
    private static volatile CCCalendarManagerImplementation mCalendarManager;

    private static CCCalendarManagerImplementation getCalendarManager()
    {
        if (mCalendarManager == null)
        {
            // Same double-checked pattern as the other managers here: the second null test inside
            // the lock stops a racing thread from creating a second instance.
            synchronized (CCCalendarManagerImplementation.class)
            {
                if (mCalendarManager == null)
                {
                    mCalendarManager = (CCCalendarManagerImplementation) CCFactoryManager.kFactory().getInstance("kCalendars");
                }
            }
        }
        return mCalendarManager;
    }

    public static CCCalendarManagerImplementation kCalendars()
    {
        return getCalendarManager();
    }
}
