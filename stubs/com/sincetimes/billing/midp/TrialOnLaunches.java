/*
 * Stand-in for the billing service's launch check, which is not rebuilt. It always answers
 * unpaid, so Midlet.startApp ends the MIDlet before any screen is shown.
 */
package com.sincetimes.billing.midp;

import javax.microedition.midlet.MIDlet;

public class TrialOnLaunches {

    private static boolean paid = false;

    public static boolean checkOnLaunchesBilling(MIDlet midlet) {
        return paid;
    }
}
