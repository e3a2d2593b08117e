/*
 * Works out a game's compression status and starts or stops forced compression for it. It reads
 * the base status from AppListManager.getODTCStatusFromGOS, then adjusts it with a
 * SharedPreferences file that holds a flag for each package the user asked to force-compress.
 * startForceCompress and stopForceCompress first update that flag and then send an explicit
 * broadcast to the ODTC factory service receiver. A static in-memory map holds the compressed
 * percentage for each package. Every method locks the same static monitor.
 */
package com.samsung.android.gametuner.thin.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.GameTunerLog;

import java.util.HashMap;
import java.util.Map;

public final class ODTCGamesManager {

    private static final String TAG = "ODTCGamesManager";

    // broadcast to ODTC factory service
    private static final String OFS_PACKAGE_NAME = "service.odtcfactory.sec.com.odtcfactoryservice";
    /**
     * The broadcast names this receiver class through a ComponentName, so only that component gets
     * it.
     */
    private static final String OFS_PACKAGE_RECIEVER = "service.odtcfactory.sec.com.odtcfactoryservice.odtcfactory.AlarmReceiver";
    private static final String ACTION_FORCE_COMPRESS = "service.odtcfactory.sec.com.odtcfactoryservice.odtcfactory.GT_FORCE_COMPRESSION";
    /**
     * These strings serve both as the edit command for the preferences and as the "gt_option"
     * extra of the broadcast.
     */
    private static final String COMMAND_ADD = "ADD";
    private static final String COMMAND_REMOVE = "REMOVE";

    /**
     * One monitor guards the singleton, the percent map and the preference edits. Java monitors
     * are reentrant, so a public method can call a private helper that locks again without
     * blocking itself.
     */
    private static final Object lock = new Object();
    private static ODTCGamesManager mInstance = null;

    /**
     * Holds one boolean key per package. A true entry means forced compression was started and has
     * not yet been stopped or finished.
     */
    private static final String SHARED_PREF_NAME = "ODTC_GAMES_FORCE_COMPRESS_LIST";
    private SharedPreferences forceCompressSP;

    /**
     * Static and kept only in memory, so it is empty again after the process restarts.
     */
    private static Map<String, Integer> compressedPercentList = new HashMap<>();

    private ODTCGamesManager(){
    }

    // ODTC GAMES status
    public static final int OG_STATUS_DEFAULT_OPTION = 1;
    public static final int OG_STATUS_BLACKLISTED = 2;
    public static final int OG_STATUS_NOT_PLAYED_WITH_ODTC = 3;
    public static final int OG_STATUS_COMPRESSION_POSSIBLE = 4;
    /**
     * Besides the values that come from the status source, getODTCStatusForCurApp can produce this
     * one itself.
     */
    public static final int OG_STATUS_COMPRESSION_PAUSED = 5;
    public static final int OG_STATUS_COMPRESSION_COMPLETE = 6;


    /**
     * Lazily creates the instance under the lock, so concurrent callers share one object.
     */
    public  static ODTCGamesManager getInstance() {
        synchronized(lock) {
            if (mInstance == null)
                mInstance = new ODTCGamesManager();
            return mInstance;
        }
    }

    /**
     * For example, if the source reports 4 and the package is flagged, this returns 5. If it
     * reports 6, the flag is cleared and 6 is returned unchanged.
     */
    public int getODTCStatusForCurApp(Context context, String pkg) {
        synchronized (lock) {
            int odtcStaus = AppListManager.getInstance(context).getODTCStatusFromGOS(pkg);

            // Finished compression drops the forced flag, so a later status of 4 for this package
            // is no longer reported as paused.
            if (odtcStaus == OG_STATUS_COMPRESSION_COMPLETE)
                editForceCompressSP(context, pkg, COMMAND_REMOVE);

            if ((odtcStaus == OG_STATUS_COMPRESSION_POSSIBLE) &&
                    isPkgInForceCompressSP(context, pkg)) {
                GameTunerLog.debug(TAG, "Compression is paused for Package : " + pkg);
                odtcStaus = OG_STATUS_COMPRESSION_PAUSED;
            }
            GameTunerLog.debug(TAG, "Package : " + pkg + " ODTC Status : " + odtcStaus);
            return odtcStaus;
        }
    }

    private boolean isPkgInForceCompressSP(Context context, String pkg) {
        synchronized (lock) {
            // A package that was never flagged reads as false.
            forceCompressSP = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return forceCompressSP.getBoolean(pkg, false);
        }
    }

    public static void setCompressedPercentForPkg(String pkg, int compressedPercent){
        synchronized (lock) {
            compressedPercentList.put(pkg, compressedPercent);
            GameTunerLog.debug(TAG, "Package : " + pkg + " Compressed Percent : " + compressedPercent);
        }
    }

    public static int getCompressedPercentForPkg(String pkg){
        synchronized (lock) {
            // A package that was never set reads as 0.
            return compressedPercentList.containsKey(pkg) ? compressedPercentList.get(pkg) : 0;
        }
    }

    /**
     * The flag is written before the broadcast, so a status query made right afterwards already
     * reports the package as paused.
     */
    public void startForceCompress(Context context, String pkg) {
        synchronized (lock) {
            editForceCompressSP(context, pkg, COMMAND_ADD);
            sendIntentToOFS(context, pkg, COMMAND_ADD);
        }
    }

    public void stopForceCompress(Context context, String pkg) {
        synchronized (lock) {
            editForceCompressSP(context, pkg, COMMAND_REMOVE);
            sendIntentToOFS(context, pkg, COMMAND_REMOVE);
        }
    }

    private void editForceCompressSP(Context context, String pkg, final String cmd) {
        synchronized (lock) {
            forceCompressSP = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = forceCompressSP.edit();
            // Any command other than the two known ones leaves the editor empty, but it is still
            // committed.
            if (cmd.equals(COMMAND_ADD))
                editor.putBoolean(pkg, true);
            else if (cmd.equals(COMMAND_REMOVE))
                editor.remove(pkg);
            // commit writes the file before returning, so the next read sees the change.
            editor.commit();
        }
    }

    private void sendIntentToOFS(Context context, final String pkg, final String option) {
        synchronized (lock) {
            final Intent intent = new Intent();
            intent.setComponent(new ComponentName(OFS_PACKAGE_NAME, OFS_PACKAGE_RECIEVER));
            // The receiver gets the package under "game_package" and ADD or REMOVE under
            // "gt_option".
            intent.putExtra("game_package", pkg);
            intent.putExtra("gt_option", option);
            intent.setAction(ACTION_FORCE_COMPRESS);
            context.sendBroadcast(intent);
        }
    }
}
