/*
 * Extends AppEntry with one app's tuning record: a category parsed from a text label, a profile
 * name, thresholds, and CPU, GPU and IO limit arrays parsed from comma-separated text. It also
 * holds mutable runtime state (usage, CPU levels, allowed-feature bits, black-screen and warning
 * switches) that setters fill in after construction. InGamePopupService reads the CPU levels,
 * allowed flag and black-screen switch to decide which notifications and buttons to show.
 */
package com.samsung.android.gametuner.thin;

public class GameAppInfo extends AppEntry {
    public enum GameCategory {
        UNDEFINED, GAME, NON_GAME, NO_PACKAGE, TUNABLE_NON_GAME
    }

    private final GameCategory category;
    private final String profile;
    private final float lowThreshold, highThreshold;
    private final float cpuLimits[], gpuLimits[], ioLimits[];
    private float cpuUsage, gpuUsage;
    private int defaultCpuLevel, currentCpuLevel;
    private int cpuLevelOverride;
    private long lastUpdated;
    private long allowedFlag;
    private boolean blackScreenEnabled;
    private boolean warningEnabled;

    public GameAppInfo(String pkgName, String appName, String category, String profile,
                       float lowThreshold, float highThreshold,
                       String cpuLimitsString, String gpuLimitsString, String ioLimitString) {
        super(pkgName, appName);

        // Matching is exact and case-sensitive, so any other label, such as "Game", becomes
        // UNDEFINED, and a null label throws NullPointerException.
        if (category.equals("game"))
            this.category = GameCategory.GAME;
        else if (category.equals("non-game"))
            this.category = GameCategory.NON_GAME;
        else if (category.equals("no-package"))
            this.category = GameCategory.NO_PACKAGE;
        else if (category.equals("tunable non-game"))
            this.category = GameCategory.TUNABLE_NON_GAME;
        else
            this.category = GameCategory.UNDEFINED;

        this.profile = profile;
        this.lowThreshold = lowThreshold;
        this.highThreshold = highThreshold;

        // The CPU and GPU strings must hold at least four numbers: "1.0,2.0,3.0" throws
        // ArrayIndexOutOfBoundsException, and a fifth value is ignored. A non-numeric element
        // throws NumberFormatException.
        final String[] cpuLimitsStringElements = cpuLimitsString.split(",");
        cpuLimits = new float[4];
        for (int i = 0; i < 4; i++) {
            cpuLimits[i] = Float.parseFloat(cpuLimitsStringElements[i]);
        }
        final String[] gpuLimitsStringElements = gpuLimitsString.split(",");
        gpuLimits = new float[4];
        for (int i = 0; i < 4; i++) {
            gpuLimits[i] = Float.parseFloat(gpuLimitsStringElements[i]);
        }
        final String[] ioLimitStringElements = ioLimitString.split(",");
        // IO limits take as many values as the string has. An empty string still splits into one
        // empty element, which fails to parse.
        ioLimits = new float[ioLimitStringElements.length];
        for (int i = 0; i < ioLimitStringElements.length; i++) {
            ioLimits[i] = Float.parseFloat(ioLimitStringElements[i]);
        }

        // -1 marks usage and timestamps as not reported yet. allowedFlag -1 has every bit set, so
        // any bit test against it passes until setAllowedFlag runs.
        cpuUsage = -1;
        gpuUsage = -1;
        lastUpdated = -1;
        allowedFlag = -1;
        blackScreenEnabled = false;
        warningEnabled = false;
        // -1000 is the same sentinel InGamePopupService starts from. defaultCpuLevel stays at 0,
        // so an unset current level never exceeds it.
        currentCpuLevel = -1000;
    }

    public int getCurrentCpuLevel() {
        return currentCpuLevel;
    }

    public void setCurrentCpuLevel(int currentCpuLevel) {
        this.currentCpuLevel = currentCpuLevel;
    }

    public GameCategory getCategory() {
        return category;
    }

    public float getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(float cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public float getGpuUsage() {
        return gpuUsage;
    }

    public void setGpuUsage(float gpuUsage) {
        this.gpuUsage = gpuUsage;
    }

    public int getDefaultCpuLevel() {
        return defaultCpuLevel;
    }

    public void setDefaultCpuLevel(int defaultCpuLevel) {
        this.defaultCpuLevel = defaultCpuLevel;
    }

    public void setCpuLevelOverride(int cpuLevelOverride) {
        this.cpuLevelOverride = cpuLevelOverride;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public long getAllowedFlag() {
        return allowedFlag;
    }

    public boolean isBlackScreenEnabled() {
        return blackScreenEnabled;
    }

    public boolean isWarningEnabled() {
        return warningEnabled;
    }

    public void setWarningEnabled(boolean warningEnabled) {
        this.warningEnabled = warningEnabled;
    }

    public void setAllowedFlag(long allowedFlag) {
        this.allowedFlag = allowedFlag;
    }

    public void setBlackScreenEnabled(boolean blackScreenEnabled) {
        this.blackScreenEnabled = blackScreenEnabled;
    }
}
