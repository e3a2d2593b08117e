/*
 * Holds the AdMob app ID and rewarded video ad unit ID as shared string constants.
 */
package com.samsung.android.gametuner.thin.ads;

public class Admob {
    public static final String APP_ID = "ca-app-pub-0000000000000000~0000000000";
    public static final String REWARDED_VIDEO_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
}
