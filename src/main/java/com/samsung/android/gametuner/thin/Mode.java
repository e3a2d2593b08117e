/*
 * Maps each AppListManager.PerformanceMode to its drawable, string and color resource IDs through
 * static switch lookups, and keeps one shared Mode object that passes mode-change notifications
 * on. Callers register a ModeListener under a string key, and onModeChanged calls every registered
 * listener and then asks V3ModeTogglerAppWidget to refresh. GameTunerMode wraps either a preset
 * mode or a custom mode with an id, name and description. GameTunerModeComparator orders lists of
 * them, keeping presets apart from custom modes.
 */
package com.samsung.android.gametuner.thin;

import android.content.Context;

import com.samsung.android.gametuner.thin.widget.V3ModeTogglerAppWidget;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;

/**
 * GameTuner MODE Helper Class
 *
 * 모드 관련 모드 이미지, 모드 리소스 ID 등을 관리하는 헬퍼 클래스
 */
public class Mode {

    /**
     * Keyed by a caller-chosen string so a listener can later be removed by that key; registering
     * again under the same key replaces the earlier listener.
     */
    private HashMap<String, ModeListener> mapListener;

    /**
     * The callback takes no arguments, so a listener must look up the current mode itself when
     * called.
     */
    public interface ModeListener {
        void onModeChanged();
    }

    //////////////////////////////////////////////////////////////
    //////////       ★ SINGLETON PATTERN ★       ///////////////
    //////////////////////////////////////////////////////////////
    private static Mode instance;

    private Mode() {
        mapListener = new HashMap<>();
    }

    /**
     * Creates the instance lazily on the first call; after that every caller gets the same object
     * and so shares one listener map.
     */
    public static Mode getInstance() {
        if (instance == null) {
            instance = new Mode();
        }
        return instance;
    }

    //////////////////////////////////////////////////////////////
    ////////////////// ★ MODE LISTENER ★ //////////////////////
    //////////////////////////////////////////////////////////////
    public void addListener(String key, ModeListener modeListener) {
        mapListener.put(key, modeListener);
    }

    /**
     * Removing a key that was never registered leaves the map unchanged.
     */
    public void removeListener(String key) {
        mapListener.remove(key);
    }

    /**
     * Listeners run in HashMap iteration order, which is unspecified, so none may rely on another
     * having run first; the widget refresh runs even when no listener is registered.
     */
    public void onModeChanged(Context context) {
        for ( ModeListener modeListener : mapListener.values() ) {
            modeListener.onModeChanged();
        }
        V3ModeTogglerAppWidget.notifyToUpdate(context);
    }

    //////////////////////////////////////////////////////////////
    //////////////// ★ MODE HELPER METHODS  ★  //////////////////
    //////////////////////////////////////////////////////////////
    public static int getModeImageDrawableId(AppListManager.PerformanceMode mode) {
        // Starts from the MID image, so MID and any mode without its own case below keep it; a
        // null mode makes the switch throw NullPointerException.
        int id = R.drawable.v3_mode_mid;
        switch (mode) {
            case HIGH:
                id = R.drawable.v3_mode_high;
                break;
            case LOW:
                id = R.drawable.v3_mode_midsave;
                break;
            case EXTREME_LOW:
                id = R.drawable.v3_mode_highsave;
                break;
            case CUSTOM:
                id = R.drawable.v3_mode_custom;
                break;
            case SMART:
                id = R.drawable.v3_mode_smart;
                break;
        }
        return id;
    }

    /**
     * Selected-state counterpart of getModeImageDrawableId with the same MID fallback; keep the
     * two case lists in step so each mode's normal and selected images pair up.
     */
    public static int getSelectedModeImageDrawableId(AppListManager.PerformanceMode mode) {
        int id = R.drawable.v3_mode_mid_p;
        switch (mode) {
            case HIGH:
                id = R.drawable.v3_mode_high_p;
                break;
            case LOW:
                id = R.drawable.v3_mode_midsave_p;
                break;
            case EXTREME_LOW:
                id = R.drawable.v3_mode_highsave_p;
                break;
            case CUSTOM:
                id = R.drawable.v3_mode_custom_p;
                break;
            case SMART:
                id = R.drawable.v3_mode_smart_p;
                break;
        }
        return id;
    }

    /**
     * Unlike the drawable lookups, MID has its own case here and any unlisted value returns
     * mode_unknown.
     */
    public static int getModeNameStrId(AppListManager.PerformanceMode mode) {
        switch (mode) {
            case HIGH:
                return R.string.mode_high;
            case MID:
                return R.string.mode_mid;
            case LOW:
                return R.string.mode_low;
            case EXTREME_LOW:
                return R.string.mode_ext_low;
            case CUSTOM:
                return R.string.mode_custom;
            case SMART:
                return R.string.mode_smart;
            default:
                return R.string.mode_unknown;
        }
    }

    /**
     * Same case layout as getModeNameStrId, so a mode added to one should be added to the other.
     */
    public static int getModeDescriptionStrId(AppListManager.PerformanceMode mode) {
        switch (mode) {
            case HIGH:
                return R.string.mode_high_desc;
            case MID:
                return R.string.mode_mid_desc;
            case LOW:
                return R.string.mode_low_desc;
            case EXTREME_LOW:
                return R.string.mode_ext_low_desc;
            case CUSTOM:
                return R.string.mode_custom_desc;
            case SMART:
                return R.string.mode_smart_desc;
            default:
                return R.string.mode_unknown;
        }
    }

    /**
     * Only the four preset levels have a resolution string; CUSTOM and SMART reach default and
     * return mode_unknown.
     */
    public static int getResolutionStrId(AppListManager.PerformanceMode mode) {
        switch (mode) {
            case HIGH:
                return R.string.mode_res_high;
            case MID:
                return R.string.mode_res_mid;
            case LOW:
                return R.string.mode_res_low;
            case EXTREME_LOW:
                return R.string.mode_res_extreme_low;
            default:
                return R.string.mode_unknown;
        }
    }

    /**
     * HIGH and MID share one break and keep the 60 fps string, LOW and EXTREME_LOW get the 30 fps
     * string, and CUSTOM or SMART reach default and get mode_unknown. Example: MID returns
     * mode_fps_60.
     */
    public static int getFpsStrId(AppListManager.PerformanceMode mode) {
        int id = R.string.mode_fps_60;
        switch (mode) {
            case HIGH:
            case MID:
                break;
            case LOW:
                id = R.string.mode_fps_30;
                break;
            case EXTREME_LOW:
                id = R.string.mode_fps_30;
                break;
            default:
                id = R.string.mode_unknown;
        }
        return id;
    }

    /**
     * MID and any mode without a case keep the mode_bq default.
     */
    public static int getColorId(AppListManager.PerformanceMode mode) {
        int id = R.color.mode_bq;
        switch (mode) {
            case HIGH:
                id = R.color.mode_mq;
                break;
            case LOW:
                id = R.color.mode_bps;
                break;
            case EXTREME_LOW:
                id = R.color.mode_mps;
                break;
            case CUSTOM:
                id = R.color.mode_custom;
                break;
            case SMART:
                id = R.color.mode_smart;
                break;
        }
        return id;
    }

    /**
     * Widget icon lookup; MID and any mode without a case keep the widget_balance default.
     */
    public static int getIconDrawableId(AppListManager.PerformanceMode mode) {
        int drawableId = R.drawable.widget_balance;
        switch (mode) {
            case HIGH:
                drawableId = R.drawable.widget_max_perf;
                break;
            case LOW:
                drawableId = R.drawable.widget_savemode;
                break;
            case EXTREME_LOW:
                drawableId = R.drawable.widget_savemode_extreme;
                break;
            case CUSTOM:
                drawableId = R.drawable.widget_custom;
                break;
            case SMART:
                drawableId = R.drawable.widget_smart;
                break;
        }
        return drawableId;
    }

    /**************************************************************************************************************************
     ** CUSTOM MODE CLASS
     **************************************************************************************************************************/
    /**
     * Sorting Comparator class for GameTunerMode(integrated mode object)
     */
    public static class GameTunerModeComparator implements Comparator<GameTunerMode>, Serializable {

        /**
         * ASC puts presets first and orders custom modes by rising customModeId; DSC reverses
         * both.
         */
        public enum MODE { ASC, DSC }

        private MODE mode = MODE.ASC;
        public GameTunerModeComparator(MODE m) {
            mode = m;
        }

        @Override
        // 1 --> for, -1 --> rev, 0 --> unchanged
        public int compare(GameTunerMode lhs, GameTunerMode rhs) {
            // val is the result sign for a preset-versus-custom pair. ASC gives val=1, so a preset
            // lhs returns -1 and sorts before a custom one; DSC gives val=-1, so a preset lhs
            // returns 1 and sorts after.
            int val = (mode == MODE.ASC) ? 1 : -1;

            // Two presets compare equal, so a stable sort such as Collections.sort keeps their
            // input order. Two custom modes compare by customModeId difference: ids 3 and 7 give
            // -4 under ASC (3 first) and 4 under DSC (7 first).
            return lhs.isPresetMode && rhs.isPresetMode                 ? 0 :
                    lhs.isPresetMode && !rhs.isPresetMode               ? (val*-1) :
                            !lhs.isPresetMode && rhs.isPresetMode               ? (val*1) :
                                    mode == MODE.ASC                                    ? (lhs.customModeId - rhs.customModeId) : (rhs.customModeId - lhs.customModeId);
        }
    }

    /**
     * GameTunerMode Class
     */
    public static class GameTunerMode {
        public AppListManager.PerformanceMode mode;     // if preset mode, this is its own value, else CUSTOM
        public final boolean isPresetMode;      // false if custom mode

        public int customModeId;                // custom mode id
        public String customModeName;           // custom mode title
        public String customModeDescription;    // custom mode description

        /**
         * Leaves customModeId at 0 and the name and description null; the comparator never reads
         * these for presets.
         */
        public GameTunerMode(AppListManager.PerformanceMode mode) {
            isPresetMode = true;
            this.mode = mode;
        }

        /**
         * Always forces mode to CUSTOM, whatever id is passed.
         */
        public GameTunerMode(int id, String title, String desc) {
            isPresetMode = false;
            mode = AppListManager.PerformanceMode.CUSTOM;
            customModeId = id;
            customModeName = title;
            customModeDescription = desc;
        }
    }
}
