package com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the SDK.
 */
public class ServiceGenerator {

    /**
     * Builds a Retrofit with the Gson converter.
     *
     * @param baseUrl the base URL, ending with "/"
     * @return the Retrofit
     */
    public static Retrofit buildRetrofit(String baseUrl) {
        // Callbacks of enqueued calls run on the main thread, as Retrofit does by default on
        // Android, since the callers update views from them.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainThread.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Creates a service of the given interface.
     *
     * @param serviceClass the Retrofit interface
     * @param baseUrl      the base URL, ending with "/"
     * @return the service
     */
    public static <S> S createService(Class<S> serviceClass, String baseUrl) {
        return buildRetrofit(baseUrl).create(serviceClass);
    }
}
