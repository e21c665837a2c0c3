/*
 * Stand-in for com.chartboost.sdk.Model.CBError (the Chartboost ads SDK), which is not served.
 */
package com.chartboost.sdk.Model;

public final class CBError {

    private CBError() {
    }

    public enum CBImpressionError {
        NO_AD_FOUND
    }
}
