/*
 * Refreshes EULA text and notices from the server as a scheduled job, through a chain of
 * asynchronous ApiClient callbacks. onStartJob keeps the job parameters and starts
 * checkLatestEula. Its response or failure always moves on to checkLatestNotices, and that step's
 * response or failure calls jobFinished. The cached EULA and notice ids, loaded from "SP_FILE" in
 * onCreate, are sent as the starting point of each request and raised as newer data arrives. The
 * notice step also counts unread notices and updates the app icon badge.
 */
package com.samsung.android.gametuner.thin.network;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;

import retrofit2.Response;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.controls.DatabaseHelper;

import java.util.Locale;

public class GameModeServerService extends JobService {
    private final String tag = "GameModeServerService";
    private Context mContext;
    private SharedPreferences prefs = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        prefs = getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        // Each id defaults to 0 when its key has never been written.
        lastAgreedEulaId = prefs.getLong("SP_KEY_LAST_AGREED_EULA_ID", 0L);
        latestEulaId = prefs.getLong("SP_KEY_LATEST_EULA_ID", 0L);
        latestNoticeId = prefs.getLong("SP_KEY_LATEST_NOTICE_ID", 0L);

        GameTunerLog.debug(tag, "onCreate(): lastAgreedEulaId(" + lastAgreedEulaId + "), latestEulaId(" + latestEulaId + ")");
    }

    long lastAgreedEulaId = 0L;
    long latestEulaId = 0L;
    long latestNoticeId = 0L;
    /**
     * The job parameters are kept so the asynchronous callbacks can call jobFinished. onStopJob
     * clears them, and the callbacks then skip that call.
     */
    JobParameters jobParameters = null;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        this.jobParameters = jobParameters;
        checkLatestEula();

        // Returning true tells the scheduler the work is still running; it ends only when a
        // callback calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        this.jobParameters = null;
        // Returning false asks the scheduler not to reschedule a job that was stopped early.
        return false;
    }

    @Override
    public void onDestroy() {
        GameTunerLog.debug(tag, "onDestroy()");
        super.onDestroy();
    }

    private void checkLatestEula() {

        GameTunerLog.debug(tag, "checkLatestEula");

        // English is always added as a fallback. For example, "KO" becomes "KO,EN", while "EN"
        // stays as it is. The check is a substring test, so any code containing "EN" is left
        // alone.
        String language = getLanguage();

        if (!language.contains("EN")) {
            language = language + ",EN";
        }

        ApiClient.getInstance().getLatestEula(latestEulaId, language,  new ApiClient.ApiCallback() {
            @Override
            public void onResponse(Response<JsonObject> response) {
                GameTunerLog.debug(tag, "checkLatestEula.onResponse()");
                try {
                    if (response.isSuccessful()) {
                        JsonObject json = response.body();
                        // A missing "updated" or "version" member makes get return null, and the
                        // resulting NullPointerException is caught below.
                        boolean updated = json.get("updated").getAsBoolean();
                        if (updated) {
                            long latestVersion = json.get("version").getAsLong();
                            JsonObject latestEulaObject = null;
                            // Content is fetched only when the server version is strictly newer
                            // than the cached id; otherwise nothing is stored.
                            if (latestEulaId < latestVersion) {
                                latestEulaId = latestVersion;
                                JsonArray array = json.get("eulas").getAsJsonArray();
                                // The first non-English EULA wins; otherwise the last English one is used
                                for (int i = 0; i < array.size(); i++) {
                                    JsonObject o = array.get(i).getAsJsonObject();
                                    JsonElement locale = o.get("locale");

                                    // Entries without a locale are skipped. For example, locales
                                    // [EN, KO, JA] select KO, while [EN, EN] select the second EN.
                                    if (locale != null) {
                                        if ("EN".equals(locale.getAsString())) {
                                            latestEulaObject = o;
                                        } else {
                                            latestEulaObject = o;
                                            break;
                                        }
                                    }
                                }
                                // The current text is backed up whenever a newer version is
                                // reported, even if no usable content follows.
                                GssUtil.backupEulaText(mContext);
                                if (latestEulaObject != null && latestEulaObject.has("content")) {
                                    GssUtil.updateEulaContent(mContext, latestEulaId, latestEulaObject.get("content").getAsString());
                                }
                            }
                        }
                    }
                } catch(NullPointerException npe) {
                    // A missing body or missing field is logged and swallowed. The chain still
                    // moves on to notices.
                    npe.printStackTrace();
                }

                // Both the response path and the failure path continue to notices, so the job
                // always reaches jobFinished unless it was stopped.
                checkLatestNotices();
            }

            @Override
            public void onFailure() {
                GameTunerLog.error(tag, "checkLatestEula.onFailure()");
                checkLatestNotices();
            }
        });
    }

    private void checkLatestNotices() {

        GameTunerLog.debug(tag, "checkLatestNotices");
        String noticeLocale = getLanguage();
        GameTunerLog.debug(tag, "notice locale: " + noticeLocale);
        // Unlike the EULA request, notices use a single locale and fall back to "EN" when the
        // language is unsupported.
        if (!GssUtil.isSupportedLanguage(noticeLocale)) {
            noticeLocale = "EN";
        }

        ApiClient.getInstance().getNotices(latestNoticeId, noticeLocale, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(Response<JsonObject> response) {
                GameTunerLog.debug(tag, "checkLatestNotices.onResponse()");
                try {
                    if (response.isSuccessful()) {
                        JsonObject json = response.body();
                        GameTunerLog.debug(tag, "notice response body: " + json.toString());
                        JsonArray array = json.get("notices").getAsJsonArray();
                        for (int i = 0; i < array.size(); i++) {
                            JsonObject o = array.get(i).getAsJsonObject();

                            // Notices missing any of the four fields are skipped. latestNoticeId
                            // ends as the id of the last saved notice in array order, which is not
                            // necessarily the largest id.
                            if (o.has("id") &&
                                    o.has("notice_date") &&
                                    o.has("title") &&
                                    o.has("content")) {
                                long id = o.get("id").getAsLong();
                                long noticeDate = o.get("notice_date").getAsLong();
                                String title = o.get("title").getAsString();
                                String content = o.get("content").getAsString();
                                DatabaseHelper.getInstance(mContext).saveNewNotice(id, title, noticeDate, content);
                                latestNoticeId = id;
                            }
                        }
                        // The id is saved even when no notices arrived, in which case it is
                        // unchanged.
                        GssUtil.setLatestNoticeId(mContext, latestNoticeId);

                        long lastReadId = prefs.getLong("SP_KEY_LAST_SEEN_NOTICE_ID", 0L);
                        // The size of the list returned for the last-seen id is used as the unread
                        // count for the badge.
                        int unread = DatabaseHelper.getInstance(mContext).getNoticeList((int)lastReadId).size();
                        if (unread > 0) {
                            GameTunerLog.debug(tag, "go to Util.showAppIconBadge count=" + unread);
                            GssUtil.showAppIconBadge(mContext, unread);
                        } else {
                            GameTunerLog.debug(tag, "go to Util.showAppIconBadge count=0");
                            GssUtil.showAppIconBadge(mContext, 0);
                        }
                    }
                } catch(NullPointerException npe) {
                    npe.printStackTrace();
                }
                if (jobParameters != null)
                    jobFinished(jobParameters, false);
            }

            @Override
            public void onFailure() {
                GameTunerLog.error(tag, "checkLatestNotices.onFailure()");
                if (jobParameters != null)
                    jobFinished(jobParameters, false);
            }
        });
    }

    private String getLanguage() {
        GameTunerLog.debug(tag, "getLanguage.Locale.getDefault(): " + Locale.getDefault());
        // The CHINA test must come first, because "zh_CN" also starts with "zh". For example,
        // zh_CN gives "ZH-RCN", zh_TW or any other zh variant gives "ZH-RTW", and de_DE gives
        // "DE".
        String language = (Locale.getDefault().toString().startsWith(Locale.CHINA.toString()) ?
                "ZH-RCN" : Locale.getDefault().toString().startsWith(Locale.CHINESE.toString()) ?
                "ZH-RTW" : Locale.getDefault().getLanguage().toUpperCase());


        return language;
    }
}
