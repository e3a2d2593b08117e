/*
 * Holds app-wide fixed values: feature switches, the preferences file name and its keys, macro
 * command codes, notification ids, broadcast actions, and intent and bundle keys. It also holds
 * the request paths and response field names for EULA and notice downloads. Any string value here
 * that is stored or matched elsewhere must keep its exact text, including case.
 */
package com.samsung.android.gametuner.thin;

/**
 * Every field is static final. Unlike the FLAG_* fields, the int, boolean-literal and
 * string-literal fields are constant expressions, so the compiler copies their values into the
 * code that uses them.
 */
public class Constants {

    // Delay in milliseconds.
    public static final int RUN_DELAY = 2000;

    // Feature flags
    private static final String VALUE_FLAG_INGAME_POPUP = "true";                    //use true or false to enable or disable
    /**
     * Set at class initialization from the string above: "true" in any case enables it, and any
     * other text, including a typo, gives false. Because of the method call, this field is read at
     * runtime rather than inlined.
     */
    public static final boolean FLAG_INGAME_POPUP = Boolean.parseBoolean(VALUE_FLAG_INGAME_POPUP);

    private static final String VALUE_FLAG_FLIP_OVER_SCREEN_OFF = "true";             //use true or false to enable or disable
    /**
     * Same pattern: editing the string constant is the only switch, and anything but "true"
     * (ignoring case) disables the feature.
     */
    public static final boolean FLAG_FLIP_OVER_SCREEN_OFF = Boolean.parseBoolean(VALUE_FLAG_FLIP_OVER_SCREEN_OFF);

    private static final String VALUE_FLAG_ODTC = "false";                    //use true or false to enable or disable
    /**
     * Ships disabled, since "false" parses to false.
     */
    public static final boolean FLAG_ODTC = Boolean.parseBoolean(VALUE_FLAG_ODTC);

    private static final String VALUE_FLAG_RATING_QUESTION = "true";
    /**
     * This value string has no inline note like the others, but it is parsed the same way.
     */
    public static final boolean FLAG_RATING_QUESTION = Boolean.parseBoolean(VALUE_FLAG_RATING_QUESTION);

    // APP USAGE log
    public static final boolean APP_USAGE_LOG = false;

    // Sort types
    public static final int SORT_TYPE_NAME = 1;
    /**
     * The two sort type values must stay distinct so callers can tell the choices apart.
     */
    public static final int SORT_TYPE_LAST = 2;

    // Game package names
    public static final String PKGNAME_GAME_BOX = "com.samsung.android.game.gamebox";
    /**
     * Package names must match installed package names exactly, since package lookups compare the
     * full string.
     */
    public static final String PKGNAME_GAME_HOME = "com.samsung.android.game.gamehome";
    public static final String PKGNAME_GAMESERVICE = "com.dorlerio.gameservice";
    public static final String PKGNAME_GAME_TOOLS = "com.samsung.android.game.gametools";

    // SharedPreferences file name
    public static final String SP_FILE_NAME = "SP_FILE";

    // SharedPreferences key
    public static final String SP_KEY_DSS_FREEDOM = "sp_key_dss_free";
    /**
     * The string values here are the keys written inside SP_FILE_NAME. Changing a value leaves
     * data already saved under the old key unread, so any edit here changes which entry is read on
     * existing installs. Each value must be unique within the file.
     */
    public static final String SP_KEY_AVAILABLE_DTS = "sp_key_available_dts";
    public static final String SP_KEY_DTS_VERSION = "sp_key_dts_version";
    public static final String SP_KEY_FPS_INFO_ON_TRIAL = "sp_key_fps_info_on_trial";
    public static final String SP_KEY_ODTC_POPUP_GUIDE_NSA = "sp_key_odtc_popup_guide_nsa";
    public static final String SP_KEY_ODTC_VERSION = "sp_key_odtc_version";
    public static final String SP_KEY_IGAMESERVICE_VERSION = "sp_key_igameservice_version";
    public static final String SP_KEY_MULTI_RESOLUTION_AVAILABILITY = "sp_key_multi_resolution_availability";
    public static final String SP_KEY_AVAILABLE_HW_PERFORMANCE = "sp_key_available_hw_performance";
    public static final String SP_KEY_CUSTOM_CONFIG_DB_INIT = "sp_key_custom_config_db_init";
    public static final String SP_KEY_APP_LAUNCH_COUNT = "sp_key_app_launch_count";
    public static final String SP_KEY_FA_AGREEMENT_ANSWERED = "sp_key_fa_agreement_answered";
    public static final String SP_KEY_FEEDBACK_QUESTION_ANSWERED = "sp_key_feedback_question_answered";
    public static final String SP_KEY_FEEDBACK_QUESTION_SHOWN_COUNT = "sp_key_feedback_question_shown_count";
    public static final String SP_KEY_LAST_TUTORIAL = "sp_key_last_tutorial";
    public static final String SP_KEY_SORT_TYPE = "sp_key_sort_type";
    /**
     * Four default levels (high, mid, low, ext low) for each of the two settings, eight keys in
     * all, each with its own value.
     */
    public static final String SP_KEY_DEFAULT_DFS_HIGH = "sp_key_default_dfs_high";
    public static final String SP_KEY_DEFAULT_DFS_MID = "sp_key_default_dfs_mid";
    public static final String SP_KEY_DEFAULT_DFS_LOW = "sp_key_default_dfs_low";
    public static final String SP_KEY_DEFAULT_DFS_EXT_LOW = "sp_key_default_dfs_ext_low";
    public static final String SP_KEY_DEFAULT_DSS_HIGH = "sp_key_default_dss_high";
    public static final String SP_KEY_DEFAULT_DSS_MID = "sp_key_default_dss_mid";
    public static final String SP_KEY_DEFAULT_DSS_LOW = "sp_key_default_dss_low";
    public static final String SP_KEY_DEFAULT_DSS_EXT_LOW = "sp_key_default_dss_ext_low";
    /**
     * The value is upper case, unlike most of its neighbours; it must stay as written to keep
     * finding entries already saved.
     */
    public static final String SP_KEY_LAST_SET_CUSTOM_MODE_ID = "SP_KEY_LAST_SET_CUSTOM_MODE_ID";
    public static final String SP_KEY_PKG_SCOPE_FLAG = "sp_key_pkg_scope_flag";
    public static final String SP_KEY_APP_FIRST_LAUNCH_TIME = "sp_key_app_first_launch_time";
    public static final String SP_KEY_USAGE_LOG_AGREE_VERSION = "sp_key_usage_log_agree_version";
    public static final String SP_KEY_AVAILABLE_FEATURE_FLAG = "sp_key_available_feature_flag";
    public static final String SP_KEY_DEFAULT_FEATURE_FLAG = "sp_key_default_feature_flag";
    public static final String SP_KEY_ENABLED_FEATURE_FLAG = "sp_key_enabled_feature_flag";
    public static final String SP_KEY_SERVER_ALLOWED_FEATURE_FLAG = "sp_key_server_allowed_feature_flag";
    /**
     * The macro keys keep upper-case values; the scroll key and the four last-chosen-macro keys
     * are separate entries.
     */
    public static final String SP_KEY_MACRO_SCROLL_POSITION = "SP_KEY_MACRO_SCROLL_POSITION";
    public static final String SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO = "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO";
    public static final String SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_ID = "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_ID";
    public static final String SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_NAME = "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_NAME";
    public static final String SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_LENGTH = "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_LENGTH";
    public static final String SP_KEY_WIDGET_TERMINATION = "SP_KEY_WIDGET_TERMINATION";
    public static final String SP_KEY_BATTERY_SIZE = "sp_key_battery_size";
    /**
     * The mixed-case "mAh" is part of the stored key text, not only the field name.
     */
    public static final String SP_KEY_BATTERY_PRESENTATION_mAh = "SP_KEY_BATTERY_PRESENTATION_mAh";
    public static final String SP_KEY_IS_EULA_AGREED = "SP_KEY_IS_EULA_AGREED";
    public static final String SP_KEY_LATEST_EULA_TEXT = "SP_KEY_LATEST_EULA_TEXT";
    public static final String SP_KEY_LATEST_EULA_ID = "SP_KEY_LATEST_EULA_ID";
    public static final String SP_KEY_LAST_AGREED_EULA_ID = "SP_KEY_LAST_AGREED_EULA_ID";
    public static final String SP_KEY_BACKUPED_EULA_TEXT = "SP_KEY_BACKUPED_EULA_TEXT";
    /**
     * The X, Y and orientation entries are kept as three separate keys.
     */
    public static final String SP_KEY_OVERLAY_FPS_INFO_VIEW_POSITION_X = "SP_KEY_OVERLAY_FPS_INFO_VIEW_POSITION_X";
    public static final String SP_KEY_OVERLAY_FPS_INFO_VIEW_POSITION_Y = "SP_KEY_OVERLAY_FPS_INFO_VIEW_POSITION_Y";
    public static final String SP_KEY_OVERLAY_FPS_INFO_VIEW_DISP_ORIENT = "SP_KEY_OVERLAY_FPS_INFO_VIEW_DISP_ORIENT";
    public static final String SP_KEY_DISABLE_RECENT_APPS_KEY = "SP_KEY_DISABLE_RECENT_APPS_KEY";
    public static final String SP_KEY_LATEST_NOTICE_ID = "SP_KEY_LATEST_NOTICE_ID";
    public static final String SP_KEY_LAST_SEEN_NOTICE_ID = "SP_KEY_LAST_SEEN_NOTICE_ID";
    public static final String SP_KEY_INGAME_POPUP_IS_MACROREPLAY_CHECKED = "SP_KEY_INGAME_POPUP_IS_MACROREPLAY_CHECKED";

    // Macro commands
    public static final int MACRO_LIST = 1;
    /**
     * Macro command codes run from 1 to 10 with no gaps or repeats; each code must stay unique so
     * one command is not taken for another.
     */
    public static final int MACRO_LIST_ALL = 2;
    public static final int MACRO_RECORD = 3;
    public static final int MACRO_PLAY = 4;
    public static final int MACRO_REPLAY = 5;
    public static final int MACRO_STOP = 6;
    public static final int MACRO_SAVE = 7;
    public static final int MACRO_RENAME = 8;
    public static final int MACRO_DELETE = 9;
    public static final int MACRO_SYNC = 10;

    // Default value for FPS
    public static final int DEFAULT_FPS = 60;

    // Notification IDs
    public static final int NOTIFI_ID_GAMESERVICE_NEEDS_UPDATE = 1001;

    /**
     * Android treats a notification posted with an id already in use as an update to the one
     * shown. Each id here and the gameservice-update id must differ, or one notification would
     * replace another.
     */
    public static final int NOTI_ID_INGAMEPOPUP_SETTINGS = 1357;
    public static final int NOTI_ID_PERMISSION_GTUNER = 1358;
    public static final int NOTI_ID_PERMISSION_GMODE = 1359;

    // Broadcasts actions
    public static final String TOGGLE_MODE = "com.samsung.android.gametuner.thin.ACTION_TOGGLE_GAME_MODE";
    /**
     * The action strings are prefixed with the app's package so they do not clash with other apps'
     * actions. Receivers match the whole string.
     */
    public static final String WIDGET_UPDATE = "com.samsung.android.gametuner.thin.ACTION_WIDGET_UPDATE";

    // mDNIe constants
    public static final int MDNIE_CUSTOM_DEFAULT = 1;

    // Intent Extras
    public static final String INTENT_KEY_EVENT_LISTENER_NAME = "gametuner.thin.GameKeyEventListener";
    /**
     * The stop and start values are distinct strings, so one extra can carry either command.
     */
    public static final String INTENT_KEY_EVENT_LISTENER_EXTRA_STOP_VALUE = "stopKeyListener";
    public static final String INTENT_KEY_EVENT_LISTENER_EXTRA_START_VALUE = "startKeyListener";

    /**
     * The name of the ingame popup notification listener, kept as a separate string from the key
     * event listener name.
     */
    public static final String INTENT_NOTIFICATION_INGAME_POPUP_NAME = "gametuner.thin.NotificationPopupListener";

    public static final int USAGE_LOG_AGREE_CURRENT_VERSION = 1;

    // HTTP related constants
    public static final String HTTP_DEFAULT_LANGUAGE = "EN";
    /**
     * Locale codes for the two Chinese EULA variants; other locales fall back to
     * HTTP_DEFAULT_LANGUAGE where that default is used.
     */
    public static final String HTTP_EULA_LOCALE_CHINA = "ZH-RCN";
    public static final String HTTP_EULA_LOCALE_TAIWAN = "ZH-RTW";

    /**
     * A relative request path with no leading slash.
     */
    public static final String HTTP_GET_EULA_API = "mode/value/eulas";
    /**
     * Field names read from the EULA response; "eulas" names the collection and the rest name
     * fields of each entry.
     */
    public static final String HTTP_EULA_EULAS = "eulas";
    public static final String HTTP_EULA_CONTENT = "content";
    public static final String HTTP_EULA_VERSION = "version";
    public static final String HTTP_EULA_UPDATED = "updated";
    public static final String HTTP_EULA_LOCALE = "locale";

    /**
     * A relative request path for notices, in the same form as the EULA path.
     */
    public static final String HTTP_GET_NOTICE_API = "mode/value/notices";
    public static final String HTTP_NOTICE_NOTICES = "notices";
    /**
     * Has the same text as HTTP_EULA_CONTENT, but it is a separate constant for the notice
     * response, so either can change without affecting the other.
     */
    public static final String HTTP_NOTICE_CONTENT = "content";
    public static final String HTTP_NOTICE_ID = "id";
    public static final String HTTP_NOTICE_TITLE = "title";
    public static final String HTTP_NOTICE_DATE = "notice_date";

    /**
     * A plain int kept next to SP_KEY_LAST_TUTORIAL; raising it gives a new version number.
     */
    public static final int THE_NEWEST_TUTORIAL_VERSION = 1;

    // Bundle keys
    public static final String BUNDLEKEY_APP_NAME = "APP_NAME";
    /**
     * Bundle keys must match exactly between the code that puts an extra and the code that reads
     * it.
     */
    public static final String BUNDLEKEY_APP_ICON = "APP_ICON";
    public static final String BUNDLEKEY_PACKAGE_NAME = "PACKAGE_NAME";
}
