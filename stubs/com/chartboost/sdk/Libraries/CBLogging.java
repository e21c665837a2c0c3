/*
 * Stand-in for com.chartboost.sdk.Libraries.CBLogging (the Chartboost ads SDK), which is not served.
 */
package com.chartboost.sdk.Libraries;

public final class CBLogging {

    private CBLogging() {
    }

    public enum Level {
        NONE, ALL
    }
}
