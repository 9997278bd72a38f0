/*
 * Returns current wall-clock time as seconds since the Unix epoch, with millisecond fractions.
 */
package core.shared;

import shared.impls.CCTimeImplementation;

public class CCTimeAndroid extends CCTimeImplementation {

	@Override
	public double getTime() {
		return System.currentTimeMillis() / 1000.0;
	}

}
