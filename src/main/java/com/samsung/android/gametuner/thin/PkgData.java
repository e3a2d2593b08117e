/*
 * Holds per-package tuning data built from comma-separated strings. The constructor maps a
 * category text to the Category enum, parses four values for each of three lists plus a
 * variable-length list of available values, and starts every custom setting at -1. Fields fixed at
 * construction are read through getters. Custom settings, feature flags, play time, battery use,
 * flip-over options and average fps and temperature change through plain setters afterwards.
 */
package com.samsung.android.gametuner.thin;

import android.support.annotation.NonNull;

public class PkgData extends AppData {
    /**
     * Always assigned by the constructor, so never null after construction.
     */
    private final Category category_code;
    private final String game_genre;
    private final float default_dss_value;
    private final float default_dfs_value;
    private final int default_dts_value;
    /**
     * Each of these three arrays holds exactly four entries, taken from the first four
     * comma-separated values of its argument.
     */
    private final float[] each_mode_dss;
    private final float[] each_mode_dfs;
    private final int[] each_mode_dts;
    /**
     * Length equals the number of comma-separated values given.
     */
    private final float[] available_dss;

    private float custom_dss_value;
    private float custom_dfs_value;
    private int custom_brightness_value;
    private int custom_dts_value;
    private int custom_odtc_value;
    private int custom_mdnie_value;

    /**
     * Set to -1 in the constructor, which as a long has every bit set.
     */
    private long enabled_feature_flag;
    private long playTime_total;
    private long playTime_batteryOnly;
    private int battery_consumed;
    private long server_allowed_feature_flag;
    private boolean flipOver_blackScreen;
    private boolean flipOver_audioMute;

    private float avgFps;
    private float avgTemperature;

    private boolean custom_adfs;

    public PkgData(String pkgName, String appName, String cat, String genre, float default_dss, float default_dfs, int default_dts, String dss, String dfs, String dts, String availabe_dss) {
        super(pkgName, appName);
        // Exact, case-sensitive match against the CategoryCode strings; "undefined" and any other
        // text reach the final else, and a null cat throws NullPointerException.
        if(cat.equals("game")) {
            category_code = Category.GAME;
        } else if (cat.equals("non-game")) {
            category_code = Category.NON_GAME;
        } else if (cat.equals("no-package")) {
            category_code = Category.NO_PACKAGE;
        } else if (cat.equals("tunable non-game")) {
            category_code = Category.TUNABLE_NON_GAME;
        } else {
            category_code = Category.UNDEFINED;
        }

        game_genre = genre;

        default_dss_value = default_dss;
        default_dfs_value = default_dfs;
        default_dts_value = default_dts;

        // Only the first four values are read: fewer than four throws
        // ArrayIndexOutOfBoundsException, extra values are ignored, and a non-number throws
        // NumberFormatException. Example: "100,75,50,30" gives {100, 75, 50, 30}, but "1,2,3,"
        // splits to three parts because split drops trailing empty strings, and so it throws.
        String[] temp = dss.split(",");
        each_mode_dss = new float[4];
        for (int i=0; i<4; i++) {
            each_mode_dss[i] = Float.parseFloat(temp[i]);
        }

        temp = dfs.split(",");
        each_mode_dfs = new float[4];
        for (int i=0; i<4; i++) {
            each_mode_dfs[i] = Float.parseFloat(temp[i]);
        }

        // Same four-value rule, parsed as integers, so "1.5" throws NumberFormatException.
        temp = dts.split(",");
        each_mode_dts = new int[4];
        for (int i=0; i<4; i++) {
            each_mode_dts[i] = Integer.parseInt(temp[i]);
        }

        // Reads every value, so "50,75,100" yields a three-entry array.
        temp = availabe_dss.split(",");
        available_dss = new float[temp.length];
        for (int i=0; i<temp.length; i++) {
            available_dss[i] = Float.parseFloat(temp[i]);
        }

        // Custom values start unset (-1)
        custom_dss_value = -1f;
        custom_dfs_value = -1f;
        custom_brightness_value = -1;
        custom_dts_value = -1;
        custom_odtc_value = -1;
        custom_mdnie_value = -1;

        enabled_feature_flag = -1;
        server_allowed_feature_flag = -1L;

        flipOver_blackScreen = false;
        flipOver_audioMute = false;

        custom_adfs = false;
    }

    /**
     * Zero until setAvgFps is called, since the constructor leaves it unset.
     */
    public float getAvgFps() {
        return avgFps;
    }

    public void setAvgFps(float avgFps) {
        this.avgFps = avgFps;
    }

    public float getAvgTemperature() {
        return avgTemperature;
    }

    public void setAvgTemperature(float avgTemperature) {
        this.avgTemperature = avgTemperature;
    }

    public enum Category {
        UNDEFINED,
        GAME,
        NON_GAME,
        NO_PACKAGE,
        TUNABLE_NON_GAME
    }

    public Category getCategory_code() {
        return category_code;
    }

    public String getGame_genre() {
        return game_genre;
    }

    public float getDefault_dss_value() {
        return default_dss_value;
    }

    public float getDefault_dfs_value() {
        return default_dfs_value;
    }

    @NonNull
    public float[] getEach_mode_dss() {
        // Returns the stored array itself, so a caller writing into it changes this object; the
        // four-value fallback applies only when the field is null.
        return each_mode_dss != null ? each_mode_dss : new float[]{100f, 75f, 50f, 30f};
    }

    public float[] getEach_mode_dfs() {
        return each_mode_dfs;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public float[] getAvailable_dss() {
        return available_dss;
    }

    /**
     * Returns -1 until a custom value has been stored.
     */
    public float getCustom_dss_value() {
        return custom_dss_value;
    }

    public void setCustom_dss_value(float custom_dss_value) {
        this.custom_dss_value = custom_dss_value;
    }

    public float getCustom_dfs_value() {
        return custom_dfs_value;
    }

    public void setCustom_dfs_value(float custom_dfs_value) {
        this.custom_dfs_value = custom_dfs_value;
    }

    public int getCustom_brightness_value() {
        return custom_brightness_value;
    }

    public void setCustom_brightness_value(int custom_brightness_value) {
        this.custom_brightness_value = custom_brightness_value;
    }

    public int getCustom_dts_value() {
        return custom_dts_value;
    }

    public void setCustom_dts_value(int custom_dts_value) {
        this.custom_dts_value = custom_dts_value;
    }

    public int getCustom_odtc_value() {
        return custom_odtc_value;
    }

    public void setCustom_odtc_value(int custom_odtc_value) {
        this.custom_odtc_value = custom_odtc_value;
    }

    public int getCustom_mdnie_value() {
        return custom_mdnie_value;
    }

    public void setCustom_mdnie_value(int custom_mdnie_value) {
        this.custom_mdnie_value = custom_mdnie_value;
    }

    public long getEnabled_feature_flag() {
        return enabled_feature_flag;
    }

    public void setEnabled_feature_flag(long enabled_feature_flag) {
        this.enabled_feature_flag = enabled_feature_flag;
    }

    public long getPlayTime_total() {
        return playTime_total;
    }

    public void setPlayTime_total(long playTime_total) {
        this.playTime_total = playTime_total;
    }

    public long getPlayTime_batteryOnly() {
        return playTime_batteryOnly;
    }

    public void setPlayTime_batteryOnly(long playTime_batteryOnly) {
        this.playTime_batteryOnly = playTime_batteryOnly;
    }

    public int getBattery_consumed() {
        return battery_consumed;
    }

    public void setBattery_consumed(int battery_consumed) {
        this.battery_consumed = battery_consumed;
    }

    /**
     * Starts at -1L (every bit set) until the setter is called.
     */
    public long getServer_allowed_feature_flag() {
        return server_allowed_feature_flag;
    }

    public boolean isFlipOver_blackScreen() {
        return flipOver_blackScreen;
    }

    public boolean isFlipOver_audioMute() {
        return flipOver_audioMute;
    }

    public void setFlipOver_audioMute(boolean flipOver_audioMute) {
        this.flipOver_audioMute = flipOver_audioMute;
    }

    public void setServer_allowed_feature_flag(long server_allowed_feature_flag) {
        this.server_allowed_feature_flag = server_allowed_feature_flag;
    }

    public void setFlipOver_blackScreen(boolean flipOver_blackScreen) {
        this.flipOver_blackScreen = flipOver_blackScreen;
    }

    public void setCustom_adfs(boolean value) {
        custom_adfs = value;
    }

    public boolean getCustomAdfs() {
        return custom_adfs;
    }

    /**
     * Text forms of the categories the constructor matches; the UNDEFINED string is not compared
     * explicitly and maps to Category.UNDEFINED only through the final else.
     */
    public static final class CategoryCode {
        public static final String GAME = "game";
        public static final String NON_GAME = "non-game";
        public static final String NO_PACKAGE = "no-package";
        public static final String TUNABLE_NON_GAME = "tunable non-game";
        public static final String UNDEFINED = "undefined";
    }
}
