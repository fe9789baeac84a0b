/*
 * Launches the MIDlet as a user would and passes only if it stops running within five seconds.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Run as users do: the billing stand-in answers unpaid and the start ends at the check. */
public class BillingTest extends Play {

	@Test
	public void unpaidStartEndsAtTheCheck() throws Exception {
		launch();
		waitFor(new Condition() {
			public boolean holds() {
				return !midletRuns();
			}
		}, 5000);
		assertFalse(midletRuns());
	}
}
