/*
 * Builds the Retrofit service for the app's server from the host, port, user and password in
 * Configuracoes. An OkHttp interceptor puts Basic credentials on every request. Jackson converts
 * bodies, and asynchronous callbacks run on the main thread.
 */
package com.beltato.foods.api;

import android.os.Handler;
import android.os.Looper;

import com.beltato.foods.models.Configuracoes;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class ServiceGenerator {

    /**
     * Cliente do servidor Foods em http://host:porta/, com autenticacao Basic do usuario e senha
     * das configuracoes em toda requisicao.
     */
    public static FoodsAPIService createService(Configuracoes configuracoes) {
        final String credenciais = Credentials.basic(String.valueOf(configuracoes.getUsuario()),
                String.valueOf(configuracoes.getSenha()));

        // header replaces any Authorization already on the request. The credentials are fixed when
        // the service is built, so changed settings need a new service.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", credenciais)
                        .build()))
                .build();

        // JSON fields that the models lack are skipped instead of failing the whole response.
        ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Each Callback is posted to the main looper, so onResponse and onFailure may touch views,
        // as Activity_Sabores does.
        Handler principal = new Handler(Looper.getMainLooper());
        // The trailing slash is needed because Retrofit rejects a base URL that does not end in
        // one.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://" + configuracoes.getHost() + ":" + configuracoes.getPorta() + "/")
                .client(client)
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .callbackExecutor(principal::post)
                .build();

        return retrofit.create(FoodsAPIService.class);
    }
}
