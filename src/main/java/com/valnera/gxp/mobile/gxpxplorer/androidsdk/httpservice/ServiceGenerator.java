package com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice;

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
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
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
