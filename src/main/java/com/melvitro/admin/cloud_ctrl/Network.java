package com.melvitro.admin.cloud_ctrl;

import android.content.Context;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit access to the cloud server. baseUrl is "http://" + server_ip + "/iot/ctrl/", and every
 * WebService call posts to iot.php under it.
 */
public class Network {
    public static String url;
    public WebService service;

    public Network(Context ctx, String baseUrl) {
        url = baseUrl;
        OkHttpClient client = new OkHttpClient.Builder().build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        service = retrofit.create(WebService.class);
    }
}
