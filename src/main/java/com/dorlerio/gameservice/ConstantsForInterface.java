/*
 * Holds the fixed strings used as command names, key names and trigger names, grouped into three
 * nested static classes that hold only compile-time constants and have no behaviour. Nothing here
 * is created or changed at run time, and callers read the fields directly. Any lookup made with
 * these keys compares the string values, not the field names.
 */
package com.dorlerio.gameservice;

/**
 * Only nested classes live here; the outer class has no fields or methods of its own.
 */
public class ConstantsForInterface {

    /**
     * {@hide}
     */
    public static class Command {
        /**
         * Each command value is the lower-case form of its field name. Editing a value changes the
         * command text itself, while renaming a field only affects source that refers to it.
         */
        public static final String GET_GLOBAL_DATA = "get_global_data";
        public static final String SET_GLOBAL_DATA = "set_global_data";
        public static final String GET_PACKAGE_DATA = "get_package_data";
        public static final String SET_PACKAGE_DATA = "set_package_data";
        public static final String GET_CUSTOM_MODES = "get_custom_modes";
        public static final String ADD_CUSTOM_MODE = "add_custom_mode";
        public static final String SET_MODE = "set_mode";
        public static final String TRIGGER_FEATURE = "trigger_feature";
        public static final String SEND_REPORT = "send_report";
        public static final String SWITCH_GLOBAL_FEATURE_FLAG = "switch_global_feature_flag";
    }
    
    /**
     * {@hide}
     */
    public static class KeyName {
        /**
         * Key names follow the same rule: every value is the lower-case form of its field name. A
         * new key must not reuse an existing string, since two fields with one value would address
         * the same entry.
         */
        public static final String CATEGORY_CODE = "category_code";
        public static final String PACKAGE_NAME = "package_name";
        public static final String MODE_ID = "mode_id";
        public static final String TRIGGER_NAME = "trigger_name";
        public static final String TRIGGER_PARAMETERS = "trigger_parameters";
        public static final String REPORT_TAG = "report_tag";
        public static final String REPORT_MSG = "report_msg";

        public static final String CUSTOM_MODE_ID = "custom_mode_id";
        /**
         * The four DCS keys here and below, plus CUSTOM_DSS_MODE and CUSTOM_ADFS, are deprecated
         * but kept. Deprecation only produces a warning, whereas deleting one breaks compilation
         * of any source still referring to it.
         */
        @Deprecated
        public static final String EACH_MODE_DCS = "each_mode_dcs";
        /**
         * EACH_MODE_DSS and CURRENT_EACH_MODE_DSS near the end are distinct strings, so they name
         * separate entries.
         */
        public static final String EACH_MODE_DSS = "each_mode_dss";
        public static final String EACH_MODE_DFS = "each_mode_dfs";
        public static final String NEED_TO_TURN_ON = "need_to_turn_on";
        @Deprecated
        public static final String DEFAULT_DCS_VALUE = "default_dcs_value";
        public static final String DEFAULT_DSS_VALUE = "default_dss_value";
        public static final String DEFAULT_DFS_VALUE = "default_dfs_value";
        public static final String DEFAULT_CPU_LEVEL = "default_cpu_level";
        public static final String DEFAULT_GPU_LEVEL = "default_gpu_level";
        public static final String DEFAULT_FEATURE_FLAG = "default_feature_flag";
        @Deprecated
        public static final String AVAILABLE_DCS = "available_dcs";
        public static final String AVAILABLE_DSS = "available_dss";
        public static final String AVAILABLE_CPU_LEVEL = "available_cpu_level";
        public static final String AVAILABLE_FEATURE_FLAG = "available_feature_flag";
        public static final String SERVER_ALLOWED_FEATURE_FLAG = "server_allowed_feature_flag";
        public static final String ENABLED_FEATURE_FLAG = "enabled_feature_flag";
        @Deprecated
        public static final String CUSTOM_DCS_VALUE = "custom_dcs_value";
        @Deprecated
        public static final String CUSTOM_DSS_MODE = "custom_dss_mode";
        @Deprecated
        public static final String CUSTOM_ADFS = "custom_adfs";
        public static final String CUSTOM_CPU_LEVEL = "custom_cpu_level";
        public static final String CUSTOM_FEATURE_FLAG = "custom_feature_flag";

        /**
         * Second block of keys; CUSTOM_DSS_VALUE and CUSTOM_DFS_VALUE here are different strings
         * from the deprecated CUSTOM_DSS_MODE and CUSTOM_ADFS above.
         */
        public static final String IPM = "ipm";
        public static final String UUID = "uuid";
        public static final String GAME_GENRE = "game_genre";
        public static final String MDNIE_BRIGHTNESS = "mdnie_brightness";
        public static final String CUSTOM_DSS_VALUE = "custom_dss_value";
        public static final String CUSTOM_DFS_VALUE = "custom_dfs_value";
        public static final String CUSTOM_DTS_VALUE = "custom_dts_value";
        public static final String TUNER_EULA_VER = "tuner_eula_ver";
        public static final String CUSTOM_MODE = "custom_mode";
        public static final String CUSTOM_MODE_NAME = "custom_mode_name";
        public static final String CUSTOM_MODE_DESC = "custom_mode_desc";
        public static final String CUSTOM_ODTC_VALUE = "custom_odtc_value";
        public static final String FPS_COUNTER = "fps_counter";
        public static final String SYSTEM_STATS_METER = "system_stats_meter";
        public static final String RST_WIFI = "rst_wifi";
        public static final String CUSTOM_FEATURE_SCOPE_FLAG = "custom_feature_scope_flag";
		public static final String CUSTOM_FLIP_OVER_AUDIO_MUTE = "custom_flip_over_audio_mute";
		public static final String CUSTOM_FLIP_OVER_BLACK_SCREEN = "custom_flip_over_black_screen";
        public static final String LAST_SET_CUSTOM_MODE_ID = "last_set_custom_mode_id";
        public static final String SUCCESSFUL_ITEMS = "successful_items";
        public static final String SUCCESSFUL = "successful";
        public static final String CURRENT_EACH_MODE_DSS = "current_each_mode_dss";
    }

    /**
     * {@hide}
     */
    public static class Trigger {
        /**
         * Unlike the other groups, the trigger value is upper-case and identical to its field
         * name.
         */
        public static final String TRIGGER_FLIP_TOP_TO_BOTTOM = "TRIGGER_FLIP_TOP_TO_BOTTOM";
    }

}
