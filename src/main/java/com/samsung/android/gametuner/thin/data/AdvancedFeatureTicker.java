/*
 * Tracks a single expiry timestamp for advanced features in SharedPreferences and derives the
 * remaining time from it. addTime extends from the later of now and the stored end, while setTime
 * restarts from now; both clamp the result to now plus MAX_ACCUMULATION_TIME. Every read first
 * calls auditEndTime, which lowers a stored end beyond that cap, so a clock moved backwards cannot
 * leave more than the cap remaining.
 */
package com.samsung.android.gametuner.thin.data;

import android.content.SharedPreferences;

import com.samsung.android.gametuner.thin.GameTunerLog;

import java.util.Date;

/**
 * 여기서는 시간만 관리를 함
 */
public class AdvancedFeatureTicker {
    private static final String LOG_TAG = "AdvancedFeatureTicker";

    private static final String SP_KEY_AFT_END_TIME = "sp_key_aft_end_time";

    // 누적 한계 시간 설정.
    // 단위 ms.
    public static final long MAX_ACCUMULATION_TIME = 12 * 60 * 60 * 1000;

    private AdvancedFeatureTicker() {
    }

    public static long getRemainingTime(SharedPreferences sharedPreferences) {
        auditEndTime(sharedPreferences);

        long currentTime = new Date().getTime();
        long endTime = sharedPreferences.getLong(SP_KEY_AFT_END_TIME, 0);
        // A missing key reads as 0 and any past end gives 0, so the remaining time is never
        // negative.
        long remainingTime = endTime > currentTime ? endTime - currentTime : 0;
        GameTunerLog.debug(LOG_TAG, "getRemainingTime()-remainingTime: " + remainingTime);
        return remainingTime;
    }

    public static boolean hasRemainingTime(SharedPreferences sharedPreferences) {
        // Requires more than one second left, so a nearly expired 800 ms counts as no time.
        return getRemainingTime(sharedPreferences) > 1000;
    }

    /**
     * @return end time in ms.
     */
    public static long getEndTime(SharedPreferences sharedPreferences) {
        auditEndTime(sharedPreferences);

        long currentTime = new Date().getTime();
        long endTime = sharedPreferences.getLong(SP_KEY_AFT_END_TIME, 0);
        // Clamping to now makes addTime extend from the present once the stored end has passed.
        endTime = endTime > currentTime ? endTime : currentTime;
        GameTunerLog.debug(LOG_TAG, "getEndTime(): " + endTime);
        return endTime;
    }

    public static void addTime(SharedPreferences sharedPreferences, long timeInSecond) {
        GameTunerLog.debug(LOG_TAG, "addTime(): " + timeInSecond);

        long currentEndTime = getEndTime(sharedPreferences);
        // Example: an end 5 min ahead plus 600 s gives now + 15 min; from now + 11.5 h, adding
        // 3600 s is cut to now + 12 h.
        long expectedEndTime = currentEndTime + (1000 * timeInSecond);
        long maxEndTime = getMaxEndTime();
        long result = Math.min(expectedEndTime, maxEndTime);

        sharedPreferences.edit()
                .putLong(SP_KEY_AFT_END_TIME, result)
                .apply();
    }

    public static void setTime(SharedPreferences sharedPreferences, long timeInSecond) {
        GameTunerLog.debug(LOG_TAG, "setTime(): " + timeInSecond);

        long expectedEndTime = new Date().getTime() + (1000 * timeInSecond);
        long maxEndTime = getMaxEndTime();
        long result = Math.min(expectedEndTime, maxEndTime);

        sharedPreferences.edit()
                .putLong(SP_KEY_AFT_END_TIME, result)
                .apply();
    }

    private static long getMaxEndTime() {
        return new Date().getTime() + MAX_ACCUMULATION_TIME;
    }

    private static void auditEndTime(SharedPreferences sharedPreferences) {
        long maxEndTime = getMaxEndTime();
        long endTime = sharedPreferences.getLong(SP_KEY_AFT_END_TIME, 0);
        if (endTime > maxEndTime) {
            sharedPreferences.edit().putLong(SP_KEY_AFT_END_TIME, maxEndTime).apply();
        }
    }
}
