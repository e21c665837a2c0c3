/*
 * Stand-in for com.chartboost.sdk.ChartboostDelegate (the Chartboost ads SDK), which is not served.
 */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate {

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }
}
