/*
 * Retrofit declarations of the API calls. Paths resolve against the client's base address, the
 * form calls send url-encoded fields, and both me calls carry the caller's Authorization header.
 */
package com.zenrivan.android;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The API calls, relative to constants.API_BASE_URL.
 */
public interface ZenrivanService {

    @FormUrlEncoded
    @POST("auth/email")
    Observable<AuthObject> postEmail(@Field("email") String email);

    @FormUrlEncoded
    @POST("auth/email/verify")
    Observable<AuthObject> postEmailVerify(@Field("email") String email, @Field("code") String code);

    @FormUrlEncoded
    @POST("me")
    Observable<ResponseObject> postAccount(@Field("login") String login, @Field("realname") String realname, @Header("Authorization") String authorization);

    @GET("me")
    Observable<ResponseObject> getMe(@Header("Authorization") String authorization);

    /**
     * Each non-null argument becomes a query parameter; Retrofit leaves out a null one, so passing
     * only type sends users?type=... alone.
     */
    @GET("users")
    Observable<Users> getUsers(@Query("type") String type, @Query("search") String search, @Query("lat") String lat, @Query("lng") String lng);
}
