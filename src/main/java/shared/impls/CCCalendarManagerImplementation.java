package shared.impls;

/**
 * The platform's calendar access, created under "kCalendars". It has no members yet: nothing in
 * the shared code asks the calendar for anything.
 */
public abstract class CCCalendarManagerImplementation {
}
