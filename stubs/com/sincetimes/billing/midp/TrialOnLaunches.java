/*
 * Stand-in for the billing SDK's launch check (the SDK is not served by any registry).
 * It always answers unpaid, as a store would for a user who has not paid; only a test's own
 * call to setPaid may change that.
 */
package com.sincetimes.billing.midp;

import javax.microedition.midlet.MIDlet;

public final class TrialOnLaunches {

	private static boolean paid = false;

	/** @return whether the launch is paid for; this stand-in answers false unless a test set it */
	public static boolean checkOnLaunchesBilling(MIDlet midlet) {
		return paid;
	}

	/** For tests only: they begin behind the check. */
	public static void setPaid(boolean value) {
		paid = value;
	}
}
