/*
 * Android subclass of the shared calendar manager that adds no members.
 */
package core.shared;

import shared.impls.CCCalendarManagerImplementation;

public class CCCalendarManagerAndroid extends CCCalendarManagerImplementation {

}
