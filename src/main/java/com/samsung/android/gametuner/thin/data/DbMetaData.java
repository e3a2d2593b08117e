/*
 * Holds the database file name, the schema version and, for each table, the table name and column
 * name strings. Each nested class groups the names for one table: per-game custom settings with a
 * package name column, saved custom configurations with initial values, and notices.
 */
package com.samsung.android.gametuner.thin.data;

public class DbMetaData {
    public static final String DATABASE_NAME = "gt_database";
    public static final int DATABASE_VERSION = 5;

    /**
     * Each string is a literal column name, so editing one changes which column is addressed
     * rather than only a label.
     */
    public static final class CustomGameSettingTableMetaData {
        public static final String TABLE_NAME = "custom_game_data";
        public static final String PACKAGE_NAME = "pkgName";
        public static final String CUSTOM_BRIGHTNESS_VALUE = "custom_brightness_value";
        public static final String CUSTOM_RESOLUTION_MODE = "custom_resolution_mode";
        public static final String CUSTOM_CPU_LEVEL = "custom_cpu_level";
        public static final String CUSTOM_GPU_LEVEL = "custom_gpu_level";
        public static final String CUSTOM_DTS_VALUE = "custom_dts_value";
        public static final String CUSTOM_DSS_VALUE = "custom_dss_value";
        public static final String CUSTOM_DFS_VALUE = "custom_dfs_value";
        public static final String CUSTOM_ADFS_VALUE = "custom_adfs_value";
        public static final String CUSTOM_ODTC_VALUE = "custom_odtc_value";
        public static final String CUSTOM_ID = "custom_id";
        public static final String INGAME_POPUP = "in_game_popup";
        public static final String FLIP_OVER_SCREEN_OFF = "flip_over_screen_off";
        public static final String FLIP_OVER_AUDIO_MUTE = "flip_over_audio_mute";

    }

    /**
     * Apart from the two id columns, name and description, every column holds an initial value for
     * a setting that CustomGameSettingTableMetaData stores as a custom value.
     */
    public static final class CustomConfigTableMetaData {
        public static final String TABLE_NAME = "custom_config";
        public static final String ID = "_id";
        public static final String ID_IN_GAMEMODE = "_id_in_gamemode";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String INITIAL_BRIGHTNESS_VALUE = "initial_brightness_value";
        public static final String INITIAL_RESOLUTION_MODE = "initial_resolution_mode";
        public static final String INITIAL_CPU_LEVEL = "initial_cpu_level";
        public static final String INITIAL_GPU_LEVEL = "initial_gpu_level";
        public static final String INITIAL_DTS_VALUE = "initial_dts_value";
        public static final String INITIAL_DSS_VALUE = "initial_dss_value";
        public static final String INITIAL_DFS_VALUE = "initial_dfs_value";
        public static final String INITIAL_ADFS_VALUE = "initial_adfs_value";
        public static final String INITIAL_ODTC_VALUE = "intial_odtc_value";
        /**
         * These last three strings equal INGAME_POPUP, FLIP_OVER_SCREEN_OFF and
         * FLIP_OVER_AUDIO_MUTE in the game setting table, so both tables use those column names,
         * and renaming one here does not carry over to the other.
         */
        public static final String INITIAL_INGAME_POPUP = "in_game_popup";
        public static final String INITIAL_FLIP_OVER_SCREEN_OFF = "flip_over_screen_off";
        public static final String INITIAL_FLIP_OVER_AUDIO_MUTE = "flip_over_audio_mute";

    }

    /**
     * Notice rows carry an id, a title, content and a date stored under the column notice_date.
     */
    public static final class NoticeTableMetaData {
        public static final String TABLE_NAME = "notice_table_meta_data";
        public static final String ID = "id";
        public static final String TITLE = "title";
        public static final String CONTENT = "content";
        public static final String DATE = "notice_date";
    }

}
