/*
 * Holds one Retrofit-built ZenrivanService and passes each API call through to it unchanged,
 * returning RxJava Observables whose JSON Gson converts. constants.API_BASE_URL is read only when
 * the first getInstance call builds the instance. Changing that setting later does not affect the
 * existing client, which is why the tests set it before any call.
 */
package com.zenrivan.android;

import com.zenrivan.android.config.constants;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;

/**
 * Lazily created singleton that makes the API calls through ZenrivanService. The base address is
 * read once, when the first call creates the instance.
 */
public class ZenrivanClient {

    private static ZenrivanClient instance = null;
    private final ZenrivanService zenrivanService;

    public static ZenrivanClient getInstance() {
        if( instance == null) {
            instance = new ZenrivanClient();
        }
        return instance;
    }

    private ZenrivanClient() {
        // The call adapter lets the service methods return rx Observables; the converter turns
        // JSON bodies into the model classes.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(constants.API_BASE_URL)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        zenrivanService = retrofit.create(ZenrivanService.class);
    }

    public Observable<AuthObject> postEmail(String email) {
        return zenrivanService.postEmail(email);
    }

    public Observable<AuthObject> postEmailVerify(String email, String code) {
        return zenrivanService.postEmailVerify(email, code);
    }

    /**
     * The authorization value is sent as the Authorization header exactly as the caller gives it.
     */
    public Observable<ResponseObject> postAccount(String login, String realname, String authorization) {
        return zenrivanService.postAccount(login, realname, authorization);
    }

    public Observable<ResponseObject> getMe(String authorization) {
        return zenrivanService.getMe(authorization);
    }

    public Observable<Users> getUsers(String type, String search, String lat, String lng) {
        return zenrivanService.getUsers(type, search, lat, lng);
    }
}
