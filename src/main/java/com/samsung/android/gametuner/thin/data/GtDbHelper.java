/*
 * Stores and reads the tuner's per-mode and per-game settings in three SQLite tables:
 * custom_config holds one row per custom mode, custom_game_data holds one row per (mode, package)
 * pair, and notice_table_meta_data holds notices. The helper is a process-wide singleton from
 * getInstance, but getWritableDatabase and getReadableDatabase hand every query to
 * DatabaseHelper's database, so every method below works on that database. Modes are created with
 * saveNewCustomMode, then addGames or addGamesForThisConfig copy a mode's values into game rows.
 * Those game rows can then be read and edited on their own, and removing a mode also removes its
 * game rows. The nested classes carry single rows out to callers.
 */
package com.samsung.android.gametuner.thin.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.controls.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GtDbHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = "GSS " + GtDbHelper.class.getSimpleName();

    /**
     * Both fields are set together on the first getInstance call and never reset, so later calls
     * ignore their context argument and get the first instance.
     */
    private static GtDbHelper mInstance = null;
    private static Context mContext = null;

    /**
     * Lazily creates the single helper. mContext prefers the application context so the static
     * field does not hold an activity, and falls back to the given context only when
     * getApplicationContext returns null.
     */
    public static GtDbHelper getInstance(Context context) {
        if (mInstance == null) {
            mContext = context.getApplicationContext();
            if (mContext == null) {
                mContext = context;
            }

            // The helper itself is built from the caller's context, while mContext is what
            // database access and string lookups use later.
            mInstance = new GtDbHelper(context);
            GameTunerLog.debug(LOG_TAG, "Create a DatabaseHelper");
        }
        return mInstance;
    }

    private GtDbHelper(Context context) {
        // Name and version given here belong to SQLiteOpenHelper, whose own open path is replaced
        // by the overrides below.
        super(context, "gt_database", null, 5);
        GameTunerLog.debug(LOG_TAG, context.toString());
    }

    /**
     * The file "gt_database" belongs to DatabaseHelper, whose version 6 schema holds every table
     * this helper reads and writes; opening it here as version 5 would fail as a downgrade.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        return DatabaseHelper.getInstance(mContext).getWritableDatabase();
    }

    /**
     * Reads are delegated to DatabaseHelper.getInstance in the same way as writes, so the read and
     * write methods here reach the same source.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        return DatabaseHelper.getInstance(mContext).getReadableDatabase();
    }

    /**
     * Runs when the helper is garbage-collected and closes the database reached through
     * DatabaseHelper if it is still open, before the base finalizer.
     */
    @Override
    protected void finalize() throws Throwable {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db.isOpen() == true) {
            db.close();
        }
        super.finalize();
    }

    /**
     * Builds the three tables and seeds custom_config with two rows inside one transaction; if any
     * statement throws, endTransaction without setTransactionSuccessful rolls everything back, so
     * no half-built schema is kept.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.beginTransaction();
        GameTunerLog.debug(LOG_TAG, "onCreate(), beginTransaction()");

        try {
            db.execSQL("CREATE TABLE custom_config (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT, initial_resolution_mode INTEGER, initial_dfs_value REAL, initial_brightness_value INTEGER, initial_dts_value INTEGER, in_game_popup INTEGER, flip_over_screen_off INTEGER, intial_odtc_value INTEGER, _id_in_gamemode INTEGER, initial_adfs_value INTEGER, initial_cpu_level INTEGER, initial_gpu_level INTEGER, initial_dss_value INTEGER, flip_over_audio_mute INTEGER );");

            // Default mode: resolution mode 1, 60.0 fps, brightness -1, dts 100, dss 75, and every
            // switch and level 0; name and description come from string resources through
            // mContext.
            ContentValues cv = new ContentValues();
            cv.put("name", mContext.getString(R.string.mode_custom));
            cv.put("description", mContext.getString(R.string.mode_custom_desc));
            cv.put("initial_resolution_mode", 1);
            cv.put("initial_dfs_value", 60.0f);
            cv.put("initial_brightness_value", -1);
            cv.put("initial_dts_value", 100);
            cv.put("in_game_popup", 0);
            cv.put("flip_over_screen_off", 0);
            cv.put("flip_over_audio_mute", 0);
            cv.put("intial_odtc_value", 0);
            cv.put("initial_adfs_value", 0);
            cv.put("initial_cpu_level", 0);
            cv.put("initial_gpu_level", 0);
            cv.put("initial_dss_value", 75);
            // _id is not supplied, so AUTOINCREMENT assigns a new id and REPLACE has no existing
            // row to conflict with.
            db.insertWithOnConflict("custom_config", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            // Preset row: 50% resolution at 60fps, other values as above
            cv.put("name", "50-60");
            cv.put("description", "50%, 60fps");
            cv.put("initial_resolution_mode", 2);
            cv.put("initial_dss_value", 50);
            // The same ContentValues is reused, so this second row keeps 60.0 fps, brightness -1,
            // dts 100 and the zero flags from the first row, and only differs in name,
            // description, mode 2 and dss 50.
            db.insertWithOnConflict("custom_config", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            // The composite key allows one settings row per package per mode; the add methods rely
            // on it to skip pairs that already exist.
            db.execSQL("CREATE TABLE custom_game_data (custom_id INTEGER, pkgName TEXT, custom_resolution_mode INTEGER, custom_dfs_value REAL, custom_brightness_value INTEGER, custom_dts_value INTEGER, in_game_popup INTEGER, flip_over_screen_off INTEGER, custom_odtc_value INTEGER, custom_adfs_value INTEGER, custom_cpu_level INTEGER, custom_gpu_level INTEGER, custom_dss_value INTEGER, flip_over_audio_mute INTEGER, PRIMARY KEY (custom_id, pkgName) );");

            // This table has no key, so inserting the same notice id twice stores two rows.
            db.execSQL("CREATE TABLE notice_table_meta_data (id INTEGER, notice_date DATE, title TEXT, content TEXT )");

            db.setTransactionSuccessful();
            GameTunerLog.debug(LOG_TAG, "onCreate(), setTransactionSuccessful()");
        } finally {
            db.endTransaction();
            GameTunerLog.debug(LOG_TAG, "onCreate(), endTransaction()");
        }
    }

    /**
     * Steps are cumulative: each step runs when oldVersion is below its target, so a version 2
     * database runs 2to3, 3to4 and 4to5 in that order, and a version 4 database runs only 4to5.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        GameTunerLog.info(LOG_TAG, "onUpgrade(), Upgrading the database from version " + oldVersion + " to version " + newVersion);
        // Equal or lower versions do nothing here.
        if (newVersion > oldVersion) {
            try {
                if (oldVersion < 2) {
                    upgradeFrom1To2(db);
                }

                if (oldVersion < 3) {
                    upgradeFrom2To3(db);
                }

                if (oldVersion < 4) {
                    upgradeFrom3To4(db);
                }

                if (oldVersion < 5) {
                    upgradeFrom4To5(db);
                }
            } catch (Exception e) {
                GameTunerLog.error(LOG_TAG, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the odtc columns to both tables; DEFAULT 0 gives every existing row the value 0.
     */
    private void upgradeFrom1To2(SQLiteDatabase db) {
        db.beginTransaction();
        GameTunerLog.debug(LOG_TAG, "upgradeFrom1To2(), beginTransaction()");

        db.execSQL("ALTER TABLE custom_config ADD COLUMN intial_odtc_value INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE custom_game_data ADD COLUMN custom_odtc_value INTEGER DEFAULT 0");

        db.setTransactionSuccessful();
        GameTunerLog.debug(LOG_TAG, "upgradeFrom1To2(), setTransactionSuccessful()");
        db.endTransaction();
        GameTunerLog.debug(LOG_TAG, "upgradeFrom1To2(), endTransaction()");
    }

    /**
     * Adds _id_in_gamemode, defaulting to 0 for existing rows, and seeds a default mode when
     * custom_config is empty.
     */
    private void upgradeFrom2To3(SQLiteDatabase db) {
        db.beginTransaction();
        GameTunerLog.debug(LOG_TAG, "upgradeFrom2To3(), beginTransaction()");

        db.execSQL("ALTER TABLE custom_config ADD COLUMN _id_in_gamemode INTEGER DEFAULT 0");

        // Only the row count is needed, so the cursor is closed right after reading it.
        Cursor cs = db.query("custom_config", null, null, null, null, null, null);
        int row = cs.getCount();
        cs.close();
        // The seed row is inserted only when the table holds no rows, so an existing user mode is
        // never joined by a second default.
        if (row < 1) {
            ContentValues cv = new ContentValues();
            cv.put("name", mContext.getString(R.string.mode_custom));
            cv.put("description", mContext.getString(R.string.mode_custom_desc));
            cv.put("initial_resolution_mode", 1);
            cv.put("initial_dfs_value", 60.0f);
            cv.put("initial_color_format", "RGBA8888");
            cv.put("initial_brightness_value", -1);
            cv.put("initial_dts_value", 100);
            cv.put("in_game_popup", 0);
            cv.put("flip_over_screen_off", 0);
            cv.put("flip_over_audio_mute", 0);
            cv.put("intial_odtc_value", 0);
            db.insertWithOnConflict("custom_config", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }

        db.setTransactionSuccessful();
        GameTunerLog.debug(LOG_TAG, "upgradeFrom2To3(), setTransactionSuccessful()");
        db.endTransaction();
        GameTunerLog.debug(LOG_TAG, "upgradeFrom2To3(), endTransaction()");
    }

    /**
     * Adds the adfs, cpu, gpu and dss columns to both tables with the same defaults the onCreate
     * seed row uses, 0, 0, 0 and 75.
     */
    private void upgradeFrom3To4(SQLiteDatabase db) {
        db.beginTransaction();
        GameTunerLog.debug(LOG_TAG, "upgradeFrom3To4(), beginTransaction()");

        db.execSQL("ALTER TABLE custom_config ADD COLUMN initial_adfs_value INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE custom_config ADD COLUMN initial_cpu_level INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE custom_config ADD COLUMN initial_gpu_level INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE custom_config ADD COLUMN initial_dss_value INTEGER DEFAULT 75");

        db.execSQL("ALTER TABLE custom_game_data ADD COLUMN custom_adfs_value INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE custom_game_data ADD COLUMN custom_cpu_level INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE custom_game_data ADD COLUMN custom_gpu_level INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE custom_game_data ADD COLUMN custom_dss_value INTEGER DEFAULT 75");

        db.setTransactionSuccessful();
        GameTunerLog.debug(LOG_TAG, "upgradeFrom3To4(), setTransactionSuccessful()");
        db.endTransaction();
        GameTunerLog.debug(LOG_TAG, "upgradeFrom3To4(), endTransaction()");
    }

    /**
     * Adds the audio-mute switch to both tables, off (0) for every existing row.
     */
    private void upgradeFrom4To5(SQLiteDatabase db) {
        db.beginTransaction();
        GameTunerLog.debug(LOG_TAG, "upgradeFrom4To5(), beginTransaction()");

        db.execSQL("ALTER TABLE custom_config ADD COLUMN flip_over_audio_mute INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE custom_game_data ADD COLUMN flip_over_audio_mute INTEGER DEFAULT 0");

        db.setTransactionSuccessful();
        GameTunerLog.debug(LOG_TAG, "upgradeFrom4To5(), setTransactionSuccessful()");
        db.endTransaction();
        GameTunerLog.debug(LOG_TAG, "upgradeFrom4To5(), endTransaction()");
    }

    /**
     * Immutable copy of one custom_config row; switch columns are turned into booleans where only
     * a stored 1 counts as true, so 0 or any other value reads as false.
     */
    public static class CustomConfigInfo {
        public final int id;
        public final String name;
        public final String description;
        public final int dss;
        public final float fps;
        public final int brightness;
        public final int textureQuality;
        public final boolean ingamePopup;
        public final boolean flipOverScreenOff;
        public final boolean flipSoundOff;
        public final int odtc;
        public final boolean adfs;
        public final int cpuLevel;
        public final int gpuLevel;

        public CustomConfigInfo(int _id, String _name, String _description, int dss, float fps, int brightness, int textureQuality, boolean ingamePopup, boolean flipOverScreenOff,
                boolean flipSoundOff, int odtc, boolean adfs, int cpuLevel, int gpuLevel) {
            this.id = _id;
            this.name = _name;
            this.description = _description;
            this.dss = dss;
            this.fps = fps;
            this.brightness = brightness;
            this.textureQuality = textureQuality;
            this.ingamePopup = ingamePopup;
            this.flipOverScreenOff = flipOverScreenOff;
            this.flipSoundOff = flipSoundOff;
            this.odtc = odtc;
            this.adfs = adfs;
            this.cpuLevel = cpuLevel;
            this.gpuLevel = gpuLevel;
        }
    }

    /**
     * Mutable copy of one custom_game_data row; switches stay as the stored int values, and
     * pkgName is fixed while the other fields can be edited before updateCustomGameSetting writes
     * them back.
     */
    public static class GameSetting {
        public final String pkgName;
        public int dss;
        public float fps;
        public int brightness;
        public int textureQuality;
        public int ingamePopup;
        public int blackScreen;
        public int soundOff;
        public int odtc;
        public int adfs;
        public int cpuLevel;
        public int gpuLevel;
        /** The only colour format the app sets. */
        public String colorFormat = "RGBA8888";

        public GameSetting(String _pkgName, int dss, float fps, int brightness, int textureQuality, int ingamePopup, int blackScreen, int soundOff, int odtc, int adfs, int cpuLevel,
                int gpuLevel) {
            this.pkgName = _pkgName;
            this.dss = dss;
            this.fps = fps;
            this.brightness = brightness;
            this.textureQuality = textureQuality;
            this.ingamePopup = ingamePopup;
            this.blackScreen = blackScreen;
            this.soundOff = soundOff;
            this.odtc = odtc;
            this.adfs = adfs;
            this.cpuLevel = cpuLevel;
            this.gpuLevel = gpuLevel;
        }
    }

    /**
     * One notice row; id is read-only through getId, while date, title and content are public and
     * writable.
     */
    public static class Notice {
        private long id;
        public long date;
        public String title;
        public String content;

        public Notice(long _id, long _date, String _title, String _content) {
            this.id = _id;
            this.date = _date;
            this.title = _title;
            this.content = _content;
        }

        public long getId() {
            return this.id;
        }
    }

    /**
     * Reads every custom_config row into a map keyed by _id, with no filter or ordering. The
     * column-name loop only logs what the cursor returned. On an empty table the map is empty, not
     * null.
     */
    public HashMap<Integer, CustomConfigInfo> getCustomConfigList() {
        GameTunerLog.debug(LOG_TAG, "getCustomConfigList()");
        SQLiteDatabase db = this.getWritableDatabase();
        GameTunerLog.debug(LOG_TAG, "getCustomConfigList() db version: " + db.getVersion());

        Cursor cs = db.query("custom_config", new String[] { "_id", "name",
                "description", "_id_in_gamemode", "initial_resolution_mode",
                "initial_dfs_value", "initial_brightness_value", "initial_dts_value",
                "in_game_popup", "flip_over_screen_off", "intial_odtc_value",
                "initial_adfs_value", "initial_cpu_level", "initial_gpu_level",
                "initial_dss_value", "flip_over_audio_mute" }, null, null, null, null, null);

        String[] colName = cs.getColumnNames();
        for (int i = 0; i < colName.length; i++) {
            GameTunerLog.debug(LOG_TAG, "colName[" + i + "]: " + colName[i]);
        }

        GameTunerLog.debug(LOG_TAG, "getCustomConfigList(): " + cs.getCount());
        HashMap<Integer, CustomConfigInfo> map = new HashMap<Integer, CustomConfigInfo>();
        // Iterates exactly getCount rows, moving the cursor one step before each read, so the
        // first moveToNext lands on row 0.
        for (int i = 0; i < cs.getCount(); i++) {
            cs.moveToNext();
            int idx = cs.getInt(cs.getColumnIndex("_id"));
            String name = cs.getString(cs.getColumnIndex("name"));
            String description = cs.getString(cs.getColumnIndex("description"));
            float fps = cs.getFloat(cs.getColumnIndex("initial_dfs_value"));
            int brightness = cs.getInt(cs.getColumnIndex("initial_brightness_value"));
            int textureQuality = cs.getInt(cs.getColumnIndex("initial_dts_value"));
            // Example: in_game_popup stored as 1 gives true; stored as 0 gives false.
            boolean ingamePopup = ((cs.getInt(cs.getColumnIndex("in_game_popup")) == 1) ? true : false);
            boolean flipOverScreenOff = ((cs.getInt(cs.getColumnIndex("flip_over_screen_off")) == 1) ? true : false);
            boolean flipSoundOff = ((cs.getInt(cs.getColumnIndex("flip_over_audio_mute")) == 1) ? true : false);
            int odtc = cs.getInt(cs.getColumnIndex("intial_odtc_value"));
            boolean adfs = (cs.getInt(cs.getColumnIndex("initial_adfs_value")) == 1) ? true : false;
            int cpuLevel = cs.getInt(cs.getColumnIndex("initial_cpu_level"));
            int gpuLevel = cs.getInt(cs.getColumnIndex("initial_gpu_level"));
            int dss = cs.getInt(cs.getColumnIndex("initial_dss_value"));

            // _id is the table's primary key, so no two rows share a map key and no entry is
            // overwritten.
            map.put(idx, new CustomConfigInfo(idx, name, description, dss, fps, brightness, textureQuality, ingamePopup, flipOverScreenOff, flipSoundOff, odtc, adfs, cpuLevel, gpuLevel));
        }

        cs.close();

        GameTunerLog.debug(LOG_TAG, "getCustomConfigList()-map: " + map.size());
        return map;
    }

    /**
     * Deletes the mode and all game rows linked to it by custom_id. Returns true only when exactly
     * one custom_config row was removed; game rows are deleted in either case.
     */
    public boolean removeCustomMode(int key) {
        GameTunerLog.debug(LOG_TAG, "removeCustomMode(): " + key);

        SQLiteDatabase db = this.getWritableDatabase();
        // key is an int, so concatenating it into the where clause can only produce a number.
        int configDel = db.delete("custom_config", "_id=" + key, null);
        db.delete("custom_game_data", "custom_id=" + key, null);

        return configDel == 1 ? true : false;
    }

    /**
     * Inserts a new mode from the given values, turning each boolean into 1 or 0. Columns not put
     * here, such as initial_resolution_mode and _id_in_gamemode, take whatever the table gives
     * unset columns.
     */
    public long saveNewCustomMode(String name, String description, int dss, float fps, int brightness, int textureQuality, boolean ingamePopup, boolean flipOverScreenOff,
            boolean flipSoundOff, int odtc, boolean adfs, int cpuLevel, int gpuLevel) {
        GameTunerLog.debug(LOG_TAG, String.format(Locale.ENGLISH, "saveNewCustomMode(): %s, %s%n\t" + "(%d, %f, %d, %d, %d, %d, %d, %d, %d, %d, %d)", name, description, dss, fps, brightness,
                textureQuality, (ingamePopup ? 1 : 0), (flipOverScreenOff ? 1 : 0), (flipSoundOff ? 1 : 0), odtc, (adfs ? 1 : 0), cpuLevel, gpuLevel));
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("name", name);
        cv.put("description", description);
        cv.put("initial_dfs_value", fps);
        cv.put("initial_brightness_value", brightness);
        cv.put("initial_dts_value", textureQuality);
        cv.put("in_game_popup", ((ingamePopup) ? 1 : 0));
        cv.put("flip_over_screen_off", ((flipOverScreenOff) ? 1 : 0));
        cv.put("flip_over_audio_mute", ((flipSoundOff) ? 1 : 0));
        cv.put("intial_odtc_value", odtc);
        cv.put("initial_adfs_value", (adfs) ? 1 : 0);
        cv.put("initial_cpu_level", cpuLevel);
        cv.put("initial_gpu_level", gpuLevel);
        cv.put("initial_dss_value", dss);

        long id = -1;
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed, and that value
        // is returned unchanged.
        id = db.insert("custom_config", null, cv);

        return id;
    }

    /**
     * Renames a mode and replaces its description; true only when exactly one row with that _id
     * was updated, so an unknown key gives false.
     */
    public boolean updateCustomModeInfo(int key, String name, String description) {
        GameTunerLog.debug(LOG_TAG, String.format(Locale.ENGLISH, "updateCustomModeInfo(%d, %s, %s)", key, name, description));

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("name", name);
        cv.put("description", description);

        boolean ret = false;

        // The key is bound as a string argument to the _id=? placeholder.
        int update = db.updateWithOnConflict("custom_config", cv, "_id=?", new String[] { key + "" }, SQLiteDatabase.CONFLICT_REPLACE);
        if (update == 1) {
            GameTunerLog.debug(LOG_TAG, "updateCustomModeInfo()-success");
            ret = true;

        } else {
            GameTunerLog.debug(LOG_TAG, "updateCustomModeInfo() Error occured.");
            ret = false;
        }
        return ret;
    }

    /**
     * Stores a second id for the mode in _id_in_gamemode; getIdInGameMode reads it back and
     * getCustomIdFromGameModeCustomId maps it back to _id. Returns true only when exactly one row
     * matched.
     */
    public boolean setIdInGameMode(int key, int idInGameMode) {
        GameTunerLog.debug(LOG_TAG, String.format(Locale.ENGLISH, "setIdOfGameMode(%d, %d)", key, idInGameMode));

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("_id_in_gamemode", idInGameMode);

        boolean ret = false;

        int update = db.updateWithOnConflict("custom_config", cv, "_id=?", new String[] { key + "" }, SQLiteDatabase.CONFLICT_REPLACE);
        if (update == 1) {
            GameTunerLog.debug(LOG_TAG, "setIdOfGameMode()-success");
            ret = true;

        } else {
            GameTunerLog.debug(LOG_TAG, "setIdOfGameMode() Error occured.");
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the stored _id_in_gamemode for the mode whose _id is customId, or -1 when no such
     * mode exists.
     */
    public int getIdInGameMode(int customId) {
        GameTunerLog.debug(LOG_TAG, String.format(Locale.ENGLISH, "getIdInGameMode(%d)", customId));

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("custom_config", null, "_id=?", new String[] { "" + customId }, null, null, null);
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id_in_gamemode"));
            cursor.close();
            return id;
        } else {
            cursor.close();
            return -1;
        }
    }

    /**
     * Reverse of getIdInGameMode: finds the mode whose _id_in_gamemode equals the argument and
     * returns its _id, or -1 when none matches.
     */
    public int getCustomIdFromGameModeCustomId(int lastGameModeCustomId) {
        GameTunerLog.debug(LOG_TAG, String.format(Locale.ENGLISH, "getCustomIdFromGameModeCustomId(%d)", lastGameModeCustomId));

        SQLiteDatabase db = this.getReadableDatabase();
        // With no ORDER BY, if several rows share this value the one returned is whichever the
        // cursor yields first.
        Cursor cursor = db.query("custom_config", null, "_id_in_gamemode=?", new String[] { lastGameModeCustomId + "" }, null, null, null);
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.close();
            return id;
        } else {
            cursor.close();
            return -1;
        }
    }

    /**
     * Sets initial_dss_value for every mode by its resolution mode: rows in mode i get
     * each_mode_dss[i] for i 0 to 3, so the array must hold at least four entries. Example: with
     * the two onCreate rows, mode 1 takes each_mode_dss[1] and mode 2 takes each_mode_dss[2].
     */
    public boolean updateDssFromResMode(int[] each_mode_dss) {
        GameTunerLog.debug(LOG_TAG, "updateDssFromResMode()");
        SQLiteDatabase db = this.getWritableDatabase();

        int update = 0;
        ContentValues cv = new ContentValues();

        // All four updates share one transaction, and the single ContentValues is overwritten with
        // the next value on each pass.
        db.beginTransaction();
        // One DSS value per resolution mode (0..3)
        for (int i = 0; i < 4; i++) {
            cv.put("initial_dss_value", each_mode_dss[i]);
            update += db.updateWithOnConflict("custom_config", cv, "initial_resolution_mode=?", new String[] { i + "" },
                    SQLiteDatabase.CONFLICT_REPLACE);
        }

        // The transaction is committed only when at least one row changed; with no matching rows
        // it ends without commit, and false is returned.
        if (update > 0) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        GameTunerLog.info(LOG_TAG, "updateDssFromResMode()- updated count: " + update);
        return (update > 0) ? true : false;
    }

    /**
     * Same pattern as updateDssFromResMode but for one package's game rows, matched by pkgName and
     * custom_resolution_mode 0 to 3; each_mode_dss needs at least four entries.
     */
    public boolean updateGameDssFromResMode(String pkgName, float[] each_mode_dss) {
        GameTunerLog.debug(LOG_TAG, "updateGameDssFromResMode(): " + pkgName);
        SQLiteDatabase db = this.getWritableDatabase();

        int update = 0;
        ContentValues cv = new ContentValues();

        db.beginTransaction();
        for (int i = 0; i < 4; i++) {
            cv.put("custom_dss_value", each_mode_dss[i]);
            // pkgName is bound as an argument, so any package string is matched literally.
            update += db.updateWithOnConflict("custom_game_data", cv, "pkgName=? AND custom_resolution_mode=?",
                    new String[] { pkgName, i + "" }, SQLiteDatabase.CONFLICT_REPLACE);
        }

        if (update > 0) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        GameTunerLog.info(LOG_TAG, "updateGameDssFromResMode()- updated count: " + update);
        return (update > 0) ? true : false;
    }

    /**
     * Returns every package that has at least one game row, each listed once, in sorted order; an
     * empty table gives an empty list.
     */
    public List<String> getGameList() {
        GameTunerLog.debug(LOG_TAG, "getGameList()");
        SQLiteDatabase db = this.getReadableDatabase();

        List<String> gameList = new ArrayList<String>();

        // The first argument true makes the query DISTINCT, so a package linked to three modes
        // appears once.
        Cursor cursor = db.query(true, "custom_game_data", new String[] { "pkgName" }, null, null, null, null, null, null);
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToNext();
            gameList.add(cursor.getString(0));
            GameTunerLog.debug(LOG_TAG, "getGameList(): " + cursor.getString(0));
        }
        // Natural String order, which is case-sensitive: uppercase letters sort before lowercase.
        Collections.sort(gameList);
        cursor.close();

        return gameList;
    }

    /**
     * Deletes each listed package's rows across all modes and returns the total rows removed.
     * Example: two packages each linked to three modes gives 6.
     */
    public int removeGameSettings(List<String> pkgList) {
        GameTunerLog.debug(LOG_TAG, "removeGameSettings()");

        SQLiteDatabase db = this.getWritableDatabase();
        int cntDel = 0;
        for (String pkgName : pkgList) {
            cntDel += db.delete("custom_game_data", "pkgName=?", new String[] { pkgName });
            GameTunerLog.debug(LOG_TAG, "removeGameSettings(): " + pkgName);
        }

        return cntDel;
    }

    /**
     * Links every chosen package to every mode, copying each mode's current values into a new game
     * row. Returns how many inserts gave a row id other than -1.
     */
    public int addGames(List<String> chosenGameList) {
        GameTunerLog.debug(LOG_TAG, "addGames()");

        SQLiteDatabase db = this.getWritableDatabase();
        // Reads all modes first, so each mode's values are fixed before any game row is written.
        HashMap<Integer, CustomConfigInfo> customInfoList = getCustomConfigList();

        int added = 0;
        // One ContentValues per mode; only pkgName changes inside the inner loop, so each package
        // gets the same copied values.
        for (CustomConfigInfo config : customInfoList.values()) {
            ContentValues cv = new ContentValues();
            cv.put("custom_id", config.id);
            cv.put("custom_dfs_value", config.fps);
            cv.put("custom_brightness_value", config.brightness);
            cv.put("custom_dts_value", config.textureQuality);
            cv.put("in_game_popup", ((config.ingamePopup) ? 1 : 0));
            cv.put("flip_over_screen_off", ((config.flipOverScreenOff) ? 1 : 0));
            cv.put("flip_over_audio_mute", ((config.flipSoundOff) ? 1 : 0));
            cv.put("custom_odtc_value", config.odtc);
            cv.put("custom_adfs_value", (config.adfs) ? 1 : 0);
            cv.put("custom_cpu_level", config.cpuLevel);
            cv.put("custom_gpu_level", config.gpuLevel);
            cv.put("custom_dss_value", config.dss);
            GameTunerLog.debug(LOG_TAG, String.format(Locale.ENGLISH, "addGames()-config: %d, %f, %d, %d, %d, %d, %d, %d, %d, %d, %d", config.dss, config.fps, config.brightness, config.textureQuality,
                    (config.ingamePopup ? 1 : 0), (config.flipOverScreenOff ? 1 : 0), (config.flipSoundOff ? 1 : 0), config.odtc, (config.adfs ? 1 : 0), config.cpuLevel, config.gpuLevel));

            for (String pkgName : chosenGameList) {
                cv.put("pkgName", pkgName);
                // IGNORE leaves an existing (custom_id, pkgName) row as it is, keeping its edited
                // values instead of overwriting them with the mode defaults.
                long result = db.insertWithOnConflict("custom_game_data", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                if (result != -1) {
                    added++;
                    GameTunerLog.debug(LOG_TAG, "addGames()-Added: " + pkgName);
                }
            }
        }

        return added;
    }

    /**
     * Like addGames but for the single mode configId only. Returns -1 when that mode does not
     * exist, otherwise the count of inserts that gave a row id other than -1, which is 0 for an
     * empty list.
     */
    public int addGamesForThisConfig(long configId, List<String> chosenGameList) {
        GameTunerLog.debug(LOG_TAG, "addGamesForThisConfig()");

        SQLiteDatabase db = this.getWritableDatabase();
        HashMap<Integer, CustomConfigInfo> customInfoList = getCustomConfigList();
        int added;
        // The map is keyed by int, so the long id is narrowed before lookup.
        CustomConfigInfo config = customInfoList.get((int) configId);
        if (config == null) {
            GameTunerLog.info(LOG_TAG, "addGamesForThisConfig(). Wrong customId.");
            // -1 marks an unknown mode, set apart from 0, which means the mode exists but no row
            // was added.
            added = -1;
        } else {
            added = 0;
            ContentValues cv = new ContentValues();
            cv.put("custom_id", config.id);
            cv.put("custom_dfs_value", config.fps);
            cv.put("custom_brightness_value", config.brightness);
            cv.put("custom_dts_value", config.textureQuality);
            cv.put("in_game_popup", ((config.ingamePopup) ? 1 : 0));
            cv.put("flip_over_screen_off", ((config.flipOverScreenOff) ? 1 : 0));
            cv.put("flip_over_audio_mute", ((config.flipSoundOff) ? 1 : 0));
            cv.put("custom_odtc_value", config.odtc);
            cv.put("custom_adfs_value", (config.adfs) ? 1 : 0);
            cv.put("custom_cpu_level", config.cpuLevel);
            cv.put("custom_gpu_level", config.gpuLevel);
            cv.put("custom_dss_value", config.dss);
            GameTunerLog.debug(LOG_TAG, String.format(Locale.ENGLISH, "onCreateView addGamesForThisConfig()-config: %d, %f, %d, %d, %d, %d, %d, %d, %d, %d, %d", config.dss, config.fps, config.brightness,
                    config.textureQuality, (config.ingamePopup ? 1 : 0), (config.flipOverScreenOff ? 1 : 0), (config.flipSoundOff ? 1 : 0), config.odtc, (config.adfs ? 1 : 0), config.cpuLevel,
                    config.gpuLevel));

            for (String pkgName : chosenGameList) {
                cv.put("pkgName", pkgName);
                long result = db.insertWithOnConflict("custom_game_data", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                if (result != -1) {
                    added++;
                    GameTunerLog.debug(LOG_TAG, "addGamesForThisConfig()-Added: " + pkgName);
                }
            }
        }

        return added;
    }

    /**
     * Returns every game row of one mode keyed by package name. The composite primary key allows
     * one row per package per mode, so each package appears once and no entry is overwritten.
     */
    public HashMap<String, GameSetting> getCustomGameSettings(int customId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cs = db.query("custom_game_data", null, "custom_id=" + Integer.toString(customId), null, null, null, null, null);

        GameTunerLog.debug(LOG_TAG, "getCustomGameSettings: " + cs.getCount());
        HashMap<String, GameSetting> map = new HashMap<String, GameSetting>();
        for (int i = 0; i < cs.getCount(); i++) {
            cs.moveToNext();
            String pkgName = cs.getString(cs.getColumnIndex("pkgName"));
            float fps = cs.getFloat(cs.getColumnIndex("custom_dfs_value"));
            int brightness = cs.getInt(cs.getColumnIndex("custom_brightness_value"));
            int textureQuality = cs.getInt(cs.getColumnIndex("custom_dts_value"));
            int ingamePopup = cs.getInt(cs.getColumnIndex("in_game_popup"));
            int blackScreen = cs.getInt(cs.getColumnIndex("flip_over_screen_off"));
            int soundOff = cs.getInt(cs.getColumnIndex("flip_over_audio_mute"));
            int odtc = cs.getInt(cs.getColumnIndex("custom_odtc_value"));
            int adfs = cs.getInt(cs.getColumnIndex("custom_adfs_value"));
            int cpuLevel = cs.getInt(cs.getColumnIndex("custom_cpu_level"));
            int gpuLevel = cs.getInt(cs.getColumnIndex("custom_gpu_level"));
            int dss = cs.getInt(cs.getColumnIndex("custom_dss_value"));

            // Switch columns are passed through as stored ints, without conversion to booleans.
            map.put(pkgName, new GameSetting(pkgName, dss, fps, brightness, textureQuality, ingamePopup, blackScreen, soundOff, odtc, adfs, cpuLevel, gpuLevel));
        }

        cs.close();

        return map;
    }

    /**
     * Loads the game row for one mode and package. Returns null unless the query gives exactly one
     * row; the primary key allows at most one, so null means the pair is not stored.
     */
    public GameSetting getCustomGameSetting(int customId, String pkgName) {
        GameTunerLog.debug(LOG_TAG, "getCustomGameSetting. (" + customId + ", " + pkgName + ")");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cs = db.query("custom_game_data", null, "custom_id = ? AND pkgName = ? ", new String[] { customId + "", pkgName }, null, null, null, null);

        GameSetting gameSetting = null;
        // The cursor is closed on both branches before returning.
        if (cs.getCount() != 1) {
            GameTunerLog.error(LOG_TAG, "getCustomGameSetting. Query result is wrong! cs.getCount(): " + cs.getCount());
            cs.close();
        } else {
            cs.moveToFirst();
            float fps = cs.getFloat(cs.getColumnIndex("custom_dfs_value"));
            int brightness = cs.getInt(cs.getColumnIndex("custom_brightness_value"));
            int textureQuality = cs.getInt(cs.getColumnIndex("custom_dts_value"));
            int ingamePopup = cs.getInt(cs.getColumnIndex("in_game_popup"));
            int blackScreen = cs.getInt(cs.getColumnIndex("flip_over_screen_off"));
            int soundOff = cs.getInt(cs.getColumnIndex("flip_over_audio_mute"));
            int odtcValue = cs.getInt(cs.getColumnIndex("custom_odtc_value"));
            int adfs = cs.getInt(cs.getColumnIndex("custom_adfs_value"));
            int cpuLevel = cs.getInt(cs.getColumnIndex("custom_cpu_level"));
            int gpuLevel = cs.getInt(cs.getColumnIndex("custom_gpu_level"));
            int dss = cs.getInt(cs.getColumnIndex("custom_dss_value"));
            gameSetting = new GameSetting(pkgName, dss, fps, brightness, textureQuality, ingamePopup, blackScreen, soundOff, odtcValue, adfs, cpuLevel, gpuLevel);
            GameTunerLog.debug(LOG_TAG, String.format(Locale.ENGLISH, "getCustomGameSetting: %s (%d, %f, %d, %d, %d, %d, %d, %d, %d, %d, %d)", pkgName, dss, fps, textureQuality, brightness, ingamePopup,
                    blackScreen, soundOff, odtcValue, adfs, cpuLevel, gpuLevel));
            cs.close();
        }

        return gameSetting;
    }

    /**
     * Writes every editable field of gameSetting to the row chosen by customId and pkgName;
     * gameSetting.pkgName and colorFormat are not used. Returns true only when exactly one row was
     * updated.
     */
    public boolean updateCustomGameSetting(int customId, String pkgName, GameSetting gameSetting) {
        SQLiteDatabase db = this.getWritableDatabase();

        int update;
        ContentValues values = new ContentValues();
        values.put("custom_dfs_value", gameSetting.fps);
        values.put("custom_dts_value", gameSetting.textureQuality);
        values.put("custom_brightness_value", gameSetting.brightness);
        values.put("in_game_popup", gameSetting.ingamePopup);
        values.put("flip_over_screen_off", gameSetting.blackScreen);
        values.put("flip_over_audio_mute", gameSetting.soundOff);
        values.put("custom_odtc_value", gameSetting.odtc);
        values.put("custom_adfs_value", gameSetting.adfs);
        values.put("custom_cpu_level", gameSetting.cpuLevel);
        values.put("custom_gpu_level", gameSetting.gpuLevel);
        values.put("custom_dss_value", gameSetting.dss);

        // The update runs in its own transaction, committed only when it changed exactly one row;
        // otherwise endTransaction rolls it back.
        db.beginTransaction();

        update = db.update("custom_game_data", values, "custom_id=? AND pkgName=?",
                new String[] { customId + "", pkgName });

        if (update == 1) { //should be 1
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        return (update != 1) ? false : true;
    }

    /**
     * Inserts one notice with the caller's id and a numeric date, returning the new row id or -1
     * if the insert failed.
     */
    public long saveNewNotice(long id, String title, long date, String content) {
        GameTunerLog.debug(LOG_TAG, "saveNewNotice()");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("title", title);
        cv.put("notice_date", date);
        cv.put("content", content);

        long result;
        result = db.insert("notice_table_meta_data", null, cv);

        return result;
    }

    /**
     * Returns notices whose id is greater than largestId, newest date first. Example: with stored
     * ids 1 to 5 and largestId 3, only notices 4 and 5 come back.
     */
    public ArrayList<Notice> getNoticeList(int largestId) {
        GameTunerLog.debug(LOG_TAG, "getNoticeList()");
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Notice> noticeList = new ArrayList<Notice>();
        // notice_date holds the long stored by saveNewNotice, so DESC sorts by that number,
        // largest first.
        Cursor cs = db.query("notice_table_meta_data", null, "id > ?", new String[] { largestId + "" }, null, null,
                "notice_date DESC", null);

        for (int i = 0; i < cs.getCount(); i++) {
            cs.moveToNext();
            long id = cs.getLong(cs.getColumnIndex("id"));
            long noticeDate = cs.getLong(cs.getColumnIndex("notice_date"));
            String title = cs.getString(cs.getColumnIndex("title"));
            String content = cs.getString(cs.getColumnIndex("content"));
            noticeList.add(new Notice(id, noticeDate, title, content));
        }

        cs.close();

        return noticeList;
    }

    /**
     * Empties the notice table by dropping and recreating it with the same columns as onCreate,
     * both statements inside one transaction.
     */
    public void resetNoticeTable() {
        GameTunerLog.debug(LOG_TAG, "resetNoticeTable()");
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        db.execSQL("DROP TABLE IF EXISTS notice_table_meta_data");
        db.execSQL("CREATE TABLE notice_table_meta_data (id INTEGER, notice_date DATE, title TEXT, content TEXT )");
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
