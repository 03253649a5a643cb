package com.galtanix.commons.intents;

import android.app.Activity;

public class MarketHelper {

    public static void rateApp(Activity activity) {
        openMarketPage(activity, activity.getPackageName());
    }
    public static void openMarketPage(Activity activity, String packageName) {
        // With no store app to handle the URI, openUri only logs the failure.
        IntentHelper.openUriString(activity, "market://details?id=" + packageName);
    }
}
