/*
 * Builds one lazily created Retrofit client whose Gson converter turns server replies into
 * JsonObject, and exposes two GET calls, one for the latest EULA and one for notices. Both go
 * through enqueue, which runs the call asynchronously and hands the caller's ApiCallback either
 * the raw response or a bare failure signal. The base address is read only when the first instance
 * is made, so changing the property later has no effect until instance is cleared.
 */
package com.samsung.android.gametuner.thin.network;

import com.google.gson.JsonObject;
import com.samsung.android.gametuner.thin.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Client of the notice and EULA server. Its base address is the system property gametuner.server.
 */
public class ApiClient {

    public interface ApiCallback {
        void onResponse(Response<JsonObject> response);

        void onFailure();
    }

    interface ServerApi {
        @GET(Constants.HTTP_GET_EULA_API)
        Call<JsonObject> getLatestEula(@Query(Constants.HTTP_EULA_VERSION) long version,
                                       @Query(Constants.HTTP_EULA_LOCALE) String language);

        @GET(Constants.HTTP_GET_NOTICE_API)
        Call<JsonObject> getNotices(@Query(Constants.HTTP_NOTICE_ID) long id,
                                    @Query(Constants.HTTP_EULA_LOCALE) String language);
    }

    private static ApiClient instance;
    private final ServerApi api;

    private ApiClient(String baseUrl) {
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ServerApi.class);
    }

    /**
     * Synchronized so that two threads asking at once share one client. The local default ends in
     * a slash, which Retrofit requires of a base URL.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient(System.getProperty("gametuner.server", "http://localhost:18089/"));
        }
        return instance;
    }

    public void getLatestEula(long latestEulaId, String language, ApiCallback callback) {
        enqueue(api.getLatestEula(latestEulaId, language), callback);
    }

    public void getNotices(long latestNoticeId, String language, ApiCallback callback) {
        enqueue(api.getNotices(latestNoticeId, language), callback);
    }

    /**
     * Any HTTP status, error codes included, arrives through onResponse. Only transport or
     * conversion failures reach onFailure, and their Throwable is dropped.
     */
    private static void enqueue(Call<JsonObject> call, final ApiCallback callback) {
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                callback.onResponse(response);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                callback.onFailure();
            }
        });
    }
}
