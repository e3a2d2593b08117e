/*
 * Keeps one shared SQLite database behind a lazily created singleton, with preset configurations,
 * per-package copies of them, notices and a per-package controller flag. getInstance sets a static
 * context before the constructor runs, and onCreate and the 2-to-3 upgrade read localized preset
 * names from it. A new file goes through onCreate, which builds all four tables and inserts two
 * presets. An older file goes through onUpgrade, which runs every step above its stored version in
 * order. Each public method opens the database through the helper on demand and works on one
 * table.
 */
package com.samsung.android.gametuner.thin.controls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DatabaseHelper class for GSS.
 */

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String logTag = "GSS " + DatabaseHelper.class.getSimpleName();

    /**
     * The single helper returned by every getInstance call after the first.
     */
    private static DatabaseHelper instance = null;
    /**
     * Shared with onCreate and upgradeFrom2To3, which need it for string resources; it is set only
     * inside getInstance.
     */
    private static Context context = null;

    private static final String DATABASE_NAME = "gt_database";
    /**
     * SQLiteOpenHelper runs onCreate only for a new file and onUpgrade when the stored version is
     * lower than this. A schema change needs onCreate edited, a new upgrade step added and this
     * number raised, so new and upgraded files end up with the same tables.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Only the first call's argument is used; later calls ignore ctx and return the existing
     * instance.
     */
    public static DatabaseHelper getInstance(Context ctx) {
        if (instance == null) {
            // The application context is kept when available so the static field does not hold the
            // caller's own context; ctx itself is the fallback when it is null.
            context = ctx.getApplicationContext();
            if (context == null)
                context = ctx;
            instance = new DatabaseHelper(context);
            GameTunerLog.debug(logTag, "Create a DatabaseHelper");
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // A null cursor factory makes SQLiteOpenHelper use the default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        GameTunerLog.debug(logTag, context.toString());
    }

    @Override
    protected void finalize() throws Throwable {
        // getWritableDatabase opens the file if it is not already open, so closing it here happens
        // in either case.
        SQLiteDatabase db = getWritableDatabase();
        if (db.isOpen()) {
            db.close();
        }
        super.finalize();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All-or-nothing: if any statement throws, setTransactionSuccessful is skipped and
        // endTransaction in the finally block discards the partial schema.
        db.beginTransaction();
        GameTunerLog.debug(logTag, "onCreate(), beginTransaction()");
        try {
            /* Initial Setting List Meta-data Table */
            String[] CUSTOM_CONFIG_COLUMNS = {"_id", "name", "description", "initial_resolution_mode", "initial_dfs_value", "initial_brightness_value", "initial_dts_value", "in_game_popup", "flip_over_screen_off", "intial_odtc_value", "_id_in_gamemode", "initial_adfs_value", "initial_cpu_level", "initial_gpu_level", "initial_dss_value", "flip_over_audio_mute"};
            // The column spellings, including intial_odtc_value, must stay exactly the same as in
            // the ALTER TABLE steps below, because both paths must yield the same columns.
            String sql = "CREATE TABLE custom_config (" + CUSTOM_CONFIG_COLUMNS[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CUSTOM_CONFIG_COLUMNS[1] + " TEXT, " + CUSTOM_CONFIG_COLUMNS[2] + " TEXT, " + CUSTOM_CONFIG_COLUMNS[3] + " INTEGER, " + CUSTOM_CONFIG_COLUMNS[4] + " REAL, " + CUSTOM_CONFIG_COLUMNS[5] + " INTEGER, " + CUSTOM_CONFIG_COLUMNS[6] + " INTEGER, " + CUSTOM_CONFIG_COLUMNS[7] + " INTEGER, " + CUSTOM_CONFIG_COLUMNS[8] + " INTEGER, " + CUSTOM_CONFIG_COLUMNS[9] + " INTEGER, " + CUSTOM_CONFIG_COLUMNS[10] + " INTEGER, " + CUSTOM_CONFIG_COLUMNS[11] + " INTEGER, " + CUSTOM_CONFIG_COLUMNS[12] + " INTEGER, " + CUSTOM_CONFIG_COLUMNS[13] + " INTEGER, " + CUSTOM_CONFIG_COLUMNS[14] + " INTEGER, " + CUSTOM_CONFIG_COLUMNS[15] + " INTEGER " + ");";
            db.execSQL(sql);
            /* Initial default Custom Setting */
            ContentValues values = new ContentValues();
            // Name and description come from the static context, so that field must be set before
            // the database is first opened.
            values.put(CUSTOM_CONFIG_COLUMNS[1], context.getString(R.string.mode_custom));
            values.put(CUSTOM_CONFIG_COLUMNS[2], context.getString(R.string.mode_custom_desc));
            values.put(CUSTOM_CONFIG_COLUMNS[3], 1);
            values.put(CUSTOM_CONFIG_COLUMNS[4], 60f);
            values.put(CUSTOM_CONFIG_COLUMNS[5], -1);
            values.put(CUSTOM_CONFIG_COLUMNS[6], 100);
            values.put(CUSTOM_CONFIG_COLUMNS[7], 1);
            values.put(CUSTOM_CONFIG_COLUMNS[8], 0);
            values.put(CUSTOM_CONFIG_COLUMNS[15], 0);
            values.put(CUSTOM_CONFIG_COLUMNS[9], 0);
            values.put(CUSTOM_CONFIG_COLUMNS[11], 0);
            values.put(CUSTOM_CONFIG_COLUMNS[12], -1000);
            values.put(CUSTOM_CONFIG_COLUMNS[13], 0);
            values.put(CUSTOM_CONFIG_COLUMNS[14], 75);
            // _id is not put, so AUTOINCREMENT assigns it; on the new empty table this first
            // preset gets _id 1. _id_in_gamemode is not put either and stays NULL.
            db.insertWithOnConflict(
                    "custom_config",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            /* Second preset: 50% scale, 60fps */
            values.put(CUSTOM_CONFIG_COLUMNS[1], "50-60");
            // The same ContentValues is reused, so this row copies every column not overwritten
            // here. For example, it keeps dfs 60f, brightness -1 and dts 100, while resolution
            // mode changes from 1 to 2 and the dss value from 75 to 50.
            values.put(CUSTOM_CONFIG_COLUMNS[2], "50%, 60fps");
            values.put(CUSTOM_CONFIG_COLUMNS[3], 2);
            values.put(CUSTOM_CONFIG_COLUMNS[14], 50); // DSS
            db.insertWithOnConflict(
                    "custom_config",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            /* Initial Custom Meta-data Table */
            String[] CUSTOM_GAME_DATA_COLUMNS = {"custom_id", "pkgName", "custom_resolution_mode", "custom_dfs_value", "custom_brightness_value", "custom_dts_value", "in_game_popup", "flip_over_screen_off", "custom_odtc_value", "custom_adfs_value", "custom_cpu_level", "custom_gpu_level", "custom_dss_value", "flip_over_audio_mute"};
            // The composite key allows one row per preset id per package; a second insert for the
            // same pair conflicts.
            sql = "CREATE TABLE custom_game_data (" + CUSTOM_GAME_DATA_COLUMNS[0] + " INTEGER, " + CUSTOM_GAME_DATA_COLUMNS[1] + " TEXT, " + CUSTOM_GAME_DATA_COLUMNS[2] + " INTEGER, " + CUSTOM_GAME_DATA_COLUMNS[3] + " REAL, " + CUSTOM_GAME_DATA_COLUMNS[4] + " INTEGER, " + CUSTOM_GAME_DATA_COLUMNS[5] + " INTEGER, " + CUSTOM_GAME_DATA_COLUMNS[6] + " INTEGER, " + CUSTOM_GAME_DATA_COLUMNS[7] + " INTEGER, " + CUSTOM_GAME_DATA_COLUMNS[8] + " INTEGER, " + CUSTOM_GAME_DATA_COLUMNS[9] + " INTEGER, " + CUSTOM_GAME_DATA_COLUMNS[10] + " INTEGER, " + CUSTOM_GAME_DATA_COLUMNS[11] + " INTEGER, " + CUSTOM_GAME_DATA_COLUMNS[12] + " INTEGER, " + CUSTOM_GAME_DATA_COLUMNS[13] + " INTEGER, PRIMARY KEY (custom_id, pkgName)" + " );";
            db.execSQL(sql);
            /* Notice Meta-data Table */
            sql = "CREATE TABLE " + "notice_table_meta_data" + " (" + "id" + " INTEGER, " + "notice_date" + " DATE, " + "title" + " TEXT, " + "content" + " TEXT " + ")";
            db.execSQL(sql);
            /* Customs Meta-data Table */
            String[] CUSTOM_SETTING_COLUMNS = {"pkgName", "in_game_controller"};
            // pkgName is the primary key, which makes addGames' CONFLICT_IGNORE skip known
            // packages and pushCustomSetting's CONFLICT_REPLACE overwrite them.
            sql = "CREATE TABLE custom_setting (" + CUSTOM_SETTING_COLUMNS[0] + " TEXT PRIMARY KEY, " + CUSTOM_SETTING_COLUMNS[1] + " INTEGER " + ");";
            db.execSQL(sql);

            db.setTransactionSuccessful();
            GameTunerLog.debug(logTag, "onCreate(), setTransactionSuccessful()");
        } finally {
            db.endTransaction();
            GameTunerLog.debug(logTag, "onCreate(), endTransaction()");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        GameTunerLog.info(logTag, "onUpgrade(), Upgrading the database from version " + oldVersion + " to version " + newVersion);

        // When newVersion is not greater than oldVersion, this method does nothing.
        if (newVersion > oldVersion) {
            try {
                /* Routine for Upgrade DB Version from 1 to 2 */
                if (oldVersion < 2) {
                    upgradeFrom1To2(db);
                }
                /* Routine for Upgrade DB Version from 2 to 3 */
                if (oldVersion < 3) {
                    upgradeFrom2To3(db);
                }
                /* Routine for Upgrade DB Version from 3 to 4 */
                if (oldVersion < 4) {
                    upgradeFrom3To4(db);
                }
                /* Routine for Upgrade DB Version from 4 to 5 */
                if (oldVersion < 5) {
                    upgradeFrom4To5(db);
                }
                /* Routine for Upgrade DB Version from 5 to 6 */
                if (oldVersion < 6) {
                    upgradeFrom5To6(db);
                }
            } catch (Exception ex) {
                GameTunerLog.error(logTag, ex.toString());
                ex.printStackTrace();
            }
        }
    }

    private void upgradeFrom1To2(SQLiteDatabase db) {
        db.beginTransaction();
        GameTunerLog.debug(logTag, "upgradeFrom1To2(), beginTransaction()");
        try {
            // DEFAULT 0 gives every existing row a value for the new column.
            String sql = "ALTER TABLE custom_config ADD COLUMN intial_odtc_value INTEGER DEFAULT " + 0;
            db.execSQL(sql);
            sql = "ALTER TABLE custom_game_data ADD COLUMN custom_odtc_value INTEGER DEFAULT " + 0;
            db.execSQL(sql);
            db.setTransactionSuccessful();
            GameTunerLog.debug(logTag, "upgradeFrom1To2(), setTransactionSuccessful()");
        } finally {
            db.endTransaction();
            GameTunerLog.debug(logTag, "upgradeFrom1To2(), endTransaction()");
        }
    }

    private void upgradeFrom2To3(SQLiteDatabase db) {
        db.beginTransaction();
        GameTunerLog.debug(logTag, "upgradeFrom2To3(), beginTransaction()");
        try {
            String sql = "ALTER TABLE custom_config ADD COLUMN _id_in_gamemode INTEGER DEFAULT 0";
            db.execSQL(sql);
            /* Add custom mode if not exist. */
            Cursor cursor = db.query("custom_config", null, null, null, null, null, null);
            int customCount = cursor.getCount();
            cursor.close();
            if (customCount < 1) {
                String[] CUSTOM_CONFIG_COLUMNS = {"_id", "name", "description", "initial_resolution_mode", "initial_dfs_value", "initial_brightness_value", "initial_dts_value", "in_game_popup", "flip_over_screen_off", "intial_odtc_value", "_id_in_gamemode", "initial_adfs_value", "initial_cpu_level", "initial_gpu_level", "initial_dss_value", "flip_over_audio_mute"};
                /* Initial default Custom Setting */
                ContentValues values = new ContentValues();
                values.put(CUSTOM_CONFIG_COLUMNS[1], context.getString(R.string.mode_custom));
                values.put(CUSTOM_CONFIG_COLUMNS[2], context.getString(R.string.mode_custom_desc));
                values.put(CUSTOM_CONFIG_COLUMNS[3], 1);
                values.put(CUSTOM_CONFIG_COLUMNS[4], 60f);
                values.put("initial_color_format", "RGBA8888");
                values.put(CUSTOM_CONFIG_COLUMNS[5], -1);
                values.put(CUSTOM_CONFIG_COLUMNS[6], 100);
                values.put(CUSTOM_CONFIG_COLUMNS[7], 1);
                values.put(CUSTOM_CONFIG_COLUMNS[8], 0);
                values.put(CUSTOM_CONFIG_COLUMNS[9], 0);
                db.insertWithOnConflict(
                        "custom_config",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            GameTunerLog.debug(logTag, "upgradeFrom2To3(), setTransactionSuccessful()");
        } finally {
            db.endTransaction();
            GameTunerLog.debug(logTag, "upgradeFrom2To3(), endTransaction()");
        }
    }

    private void upgradeFrom3To4(SQLiteDatabase db) {
        db.beginTransaction();
        GameTunerLog.debug(logTag, "upgradeFrom3To4(), beginTransaction()");
        try {
            // Existing rows get the DEFAULT values; 75 for the dss column matches the first preset
            // onCreate inserts.
            String sql = "ALTER TABLE custom_config ADD COLUMN initial_adfs_value INTEGER DEFAULT 0";
            db.execSQL(sql);
            sql = "ALTER TABLE custom_config ADD COLUMN initial_cpu_level INTEGER DEFAULT 0";
            db.execSQL(sql);
            sql = "ALTER TABLE custom_config ADD COLUMN initial_gpu_level INTEGER DEFAULT 0";
            db.execSQL(sql);
            sql = "ALTER TABLE custom_config ADD COLUMN initial_dss_value INTEGER DEFAULT 75";
            db.execSQL(sql);
            sql = "ALTER TABLE custom_game_data ADD COLUMN custom_adfs_value INTEGER DEFAULT 0";
            db.execSQL(sql);
            sql = "ALTER TABLE custom_game_data ADD COLUMN custom_cpu_level INTEGER DEFAULT 0";
            db.execSQL(sql);
            sql = "ALTER TABLE custom_game_data ADD COLUMN custom_gpu_level INTEGER DEFAULT 0";
            db.execSQL(sql);
            sql = "ALTER TABLE custom_game_data ADD COLUMN custom_dss_value INTEGER DEFAULT 75";
            db.execSQL(sql);
            db.setTransactionSuccessful();
            GameTunerLog.debug(logTag, "upgradeFrom3To4(), setTransactionSuccessful()");
        } finally {
            db.endTransaction();
            GameTunerLog.debug(logTag, "upgradeFrom3To4(), endTransaction()");
        }
    }

    private void upgradeFrom4To5(SQLiteDatabase db) {
        db.beginTransaction();
        GameTunerLog.debug(logTag, "upgradeFrom4To5(), beginTransaction()");
        try {
            String sql = "ALTER TABLE custom_config ADD COLUMN flip_over_audio_mute INTEGER DEFAULT " + 0;
            db.execSQL(sql);
            sql = "ALTER TABLE custom_game_data ADD COLUMN flip_over_audio_mute INTEGER DEFAULT " + 0;
            db.execSQL(sql);
            db.setTransactionSuccessful();
            GameTunerLog.debug(logTag, "upgradeFrom4To5(), setTransactionSuccessful()");
        } finally {
            db.endTransaction();
            GameTunerLog.debug(logTag, "upgradeFrom4To5(), endTransaction()");
        }
    }

    private void upgradeFrom5To6(SQLiteDatabase db) {
        db.beginTransaction();
        GameTunerLog.debug(logTag, "upgradeFrom5To6(), beginTransaction()");
        try {
            String[] CUSTOM_SETTING_COLUMNS = {"pkgName", "in_game_controller"};
            // Same DDL as in onCreate, so an upgraded file and a new one have the same
            // custom_setting table.
            String sql = "CREATE TABLE custom_setting (" + CUSTOM_SETTING_COLUMNS[0] + " TEXT PRIMARY KEY, " + CUSTOM_SETTING_COLUMNS[1] + " INTEGER " + ");";
            db.execSQL(sql);
            db.setTransactionSuccessful();
            GameTunerLog.debug(logTag, "upgradeFrom5To6(), setTransactionSuccessful()");
        } finally {
            db.endTransaction();
            GameTunerLog.debug(logTag, "upgradeFrom5To6(), endTransaction()");
        }
    }

    /**
     * Immutable holder; all fields are final and set once in the constructor.
     */
    public static class GameModeConfig {
        public final int resolutionMode;
        public final String name;
        public final String description;
        public final int dtsValue;
        public final float dfsValue;
        public final boolean inGamePopup;
        public final boolean flipOverScreenOff;
        public final int brightnessValue;

        /* The sixth argument is not stored. */
        public GameModeConfig(int resolutionMode, String name, String description, int dtsValue, float dfsValue, boolean isMatching, boolean inGamePopup, boolean flipOverScreenOff, int brightnessValue) {
            this.resolutionMode = resolutionMode;
            this.name = name;
            this.description = description;
            this.dtsValue = dtsValue;
            this.dfsValue = dfsValue;
            this.inGamePopup = inGamePopup;
            this.flipOverScreenOff = flipOverScreenOff;
            this.brightnessValue = brightnessValue;
        }
    }

    /**
     * The constructor stores only the controller flag; pkgName is not kept, and every other field
     * stays at its default of 0.
     */
    public static class CustomSetting {
        public int resolution = 0;
        public float fps = 0;
        public int cpuLevel = 0;
        public int dtsValue = 0;
        public int adfsValue = 0;
        public int ingameController;
        public int blackScreen;
        public int soundOff;

        public CustomSetting(String pkgName, int inGameController) {
            this.ingameController = inGameController;
        }
    }

    /**
     * id is private, while date, title and content are public.
     */
    public static class Notice {

        private long id;
        public long date;
        public String title;
        public String content;

        public Notice(long id, long date, String title, String content) {
            this.id = id;
            this.date = date;
            this.title = title;
            this.content = content;
        }
    }

    /**
     * Returns the distinct package names in custom_setting, sorted by natural String order, which
     * is case-sensitive, so "Z" sorts before "a". Rows created implicitly by getCustomSetting are
     * included. An empty table gives an empty list.
     */
    public List<String> getGameList() {

        GameTunerLog.debug(logTag, "getGameList()");

        SQLiteDatabase db = getReadableDatabase();

        List<String> games = new ArrayList<>();
        Cursor meta = db.query(true, "custom_setting", new String[]{"pkgName"}, null, null, null, null, null, null);
        for (int idx = 0; idx < meta.getCount(); idx++) {
            // Each moveToNext moves one row forward from the position before the first row, so
            // getCount iterations visit every row once.
            meta.moveToNext();
            games.add(meta.getString(0));
            GameTunerLog.debug(logTag, "getGameList(): " + meta.getString(0));
        }
        Collections.sort(games);

        meta.close();

        return games;
    }

    public int addGames(List<String> games) {

        GameTunerLog.debug(logTag, "addGames()");
        int added = 0;

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        // Set once outside the loop; each pass overwrites only pkgName, so every new row gets
        // in_game_controller 1.
        values.put("in_game_controller", 1);
        for (String game : games) {
            values.put("pkgName", game);
            // With CONFLICT_IGNORE the insert returns -1 when pkgName already exists, so only new
            // rows are counted and existing flags stay unchanged. For example, ["a","b","a"] with
            // "b" already stored adds "a" once and returns 1.
            if (db.insertWithOnConflict(
                    "custom_setting",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                added += 1;
                GameTunerLog.debug(logTag, "addGames()-Added: " + game);
            }
        }

        return added;
    }

    /**
     * Note the parameter order (id, title, date, content), which differs from Notice's constructor
     * (id, date, title, content). Returns the new row id, or -1 from SQLiteDatabase.insert on
     * failure. Calling it again with the same id adds another row.
     */
    public long saveNewNotice(long id, String title, long date, String content) {
        GameTunerLog.debug(logTag, "saveNewNotice()");
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        values.put("notice_date", date);
        values.put("content", content);

        return db.insert(
                "notice_table_meta_data",
                null,
                values);
    }

    /**
     * Selects rows with id strictly greater than the argument, newest notice_date first, with the
     * id passed as a bound string. The date filter below runs in Java after the query, so the list
     * can be shorter than the cursor.
     */
    public ArrayList<Notice> getNoticeList(int id) {
        GameTunerLog.debug(logTag, "getNoticeList()");
        SQLiteDatabase db = getReadableDatabase();

        ArrayList<Notice> list = new ArrayList<>();

        Cursor cursor = db.query(
                "notice_table_meta_data",
                null,
                "id > ?",
                new String[]{id + ""},
                null,
                null,
                "notice_date DESC",
                null);

        for (int idx = 0; idx < cursor.getCount(); idx++) {
            cursor.moveToNext();

            // Columns are looked up by name on each row, so the order of columns in the table does
            // not matter.
            long _id = cursor.getLong(cursor.getColumnIndex("id"));
            long date = cursor.getLong(cursor.getColumnIndex("notice_date"));
            /* Apply filter - 2018/05/01 00:00:00 */
            if (date < 20180501000000L)
                continue;
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String content = cursor.getString(cursor.getColumnIndex("content"));

            Notice notice = new Notice(
                    _id,
                    date,
                    title,
                    content);

            list.add(notice);
        }

        cursor.close();
        return list;
    }

    /**
     * Drops and recreates the notice table with the same DDL as onCreate, removing every stored
     * notice.
     */
    public void resetNoticeTable() {
        GameTunerLog.debug(logTag, "resetNoticeTable()");

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.execSQL("DROP TABLE IF EXISTS " + "notice_table_meta_data");
        String sql = "CREATE TABLE " + "notice_table_meta_data" + " (" + "id" + " INTEGER, "
                + "notice_date" + " DATE, " + "title" + " TEXT, " + "content" + " TEXT " +
                ")";
        db.execSQL(sql);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns the stored controller flag for pkgName. When no row exists, it writes one with flag
     * 1 and returns 1, so a read can add a package that getGameList then lists.
     */
    public CustomSetting getCustomSetting(String pkgName) {
        GameTunerLog.debug(logTag, "getCustomSetting()");
        int controller = 1;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "custom_setting",
                null,
                "pkgName=?",
                new String[]{pkgName},
                null,
                null,
                null,
                null);

        // pkgName is the primary key, so at most one row matches and the first moveToNext is
        // enough.
        if(cursor.moveToNext()) {
            controller = cursor.getInt(cursor.getColumnIndex("in_game_controller"));
        } else {
            /* If there isn't record, we need to create it */
            pushCustomSetting(pkgName, /* inGameController */ 1);
        }
        cursor.close();

        CustomSetting customSetting = new CustomSetting(
                pkgName,
                controller);

        return customSetting;
    }

    /**
     * CONFLICT_REPLACE swaps out any existing row for pkgName with the new flag. The return value
     * is true regardless of the insert's result.
     */
    public boolean pushCustomSetting(String pkgName, int inGameController) {
        GameTunerLog.debug(logTag, "pushCustomSetting()");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("pkgName", pkgName);
        values.put("in_game_controller", inGameController);

        db.insertWithOnConflict(
                "custom_setting",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    /**
     * Sums the rows deleted for each name, so names not stored add 0; a name listed twice is
     * counted once, because the second delete finds nothing.
     */
    public int removeCustomSettings(List<String> pkgNames) {
        GameTunerLog.debug(logTag, "removeCustomSettings()");

        int deleted = 0;
        SQLiteDatabase db = getWritableDatabase();
        for (String pkgName : pkgNames) {
            deleted += db.delete("custom_setting", "pkgName=?", new String[]{pkgName});
            GameTunerLog.debug(logTag, "removeCustomSettings(): " + pkgName);
        }

        return deleted;
    }
}
