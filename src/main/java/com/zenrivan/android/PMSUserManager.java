/*
 * Keeps the current user's id, login, real name, access token and uuid in the private "user_auth"
 * preferences and reads them back as a User. getUser writes and returns a guest record whenever no
 * access token is stored, so the first read creates one; clearUser overwrites every key with
 * "guest". isLoggedIn reads through getUser and accepts any id that is neither empty nor "guest"
 * in any letter case.
 */
package com.zenrivan.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PMSUserManager {

    /**
     * The context passed to the first getInstance call is kept; later calls ignore their argument.
     * The callers shown pass the application context.
     */
    private Context context;
    private ZenrivanService zenrivanService;
    private static PMSUserManager instance = null;

    public static PMSUserManager getInstance(Context context) {
        if( instance == null) {
            instance = new PMSUserManager(context);
        }
        return instance;
    }

    private PMSUserManager(Context context){
        this.context = context;
    }

    public Boolean isLoggedIn() {
        User user = getUser();
        // getUser may write a guest record first, so this check can change the stored preferences.
        Log.d("PMSUserManager", "USER IS LOGGED IN AS:" + user.id);
        // For example, id "Guest" or "" gives false, and "42" gives true.
        if( user.id != null && user.id.length() > 0 && user.id.equalsIgnoreCase("guest") == false )
        {
            return true;
        }
        return false;
    }

    /**
     * Leaves a non-empty token "guest", so getUser afterwards returns the stored guest values
     * instead of creating a new guest.
     */
    public void clearUser() {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("user_auth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("user_id", "guest");
        editor.putString("user_uuid", "guest");
        editor.putString("user_login", "guest");
        editor.putString("user_realname", "guest");
        editor.putString("user_access_token", "guest");
        editor.commit();
    }

    public void saveCurrentUser( User user ) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("user_auth", Context.MODE_PRIVATE);
        String uuid = user.uuid;
        // A missing or guest uuid is replaced with a random one, so a saved record never keeps
        // "guest" as its uuid.
        if( uuid == null || uuid.equalsIgnoreCase("guest") || uuid.length() == 0 ) {
            uuid = UUID.randomUUID().toString();
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // SharedPreferences treats putString with null as a removal, so a null field, such as a
        // guest's realname, deletes its key and reads back as "".
        editor.putString("user_id", user.id);
        editor.putString("user_login", user.login);
        editor.putString("user_realname", user.realname);
        editor.putString("user_access_token", user.accessToken);
        editor.putString("user_uuid", uuid);
        editor.commit();
    }

    public User getUser(){
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("user_auth", Context.MODE_PRIVATE);
        String id = sharedPreferences.getString("user_id", "");
        String uuid = sharedPreferences.getString("user_uuid", "");
        String login = sharedPreferences.getString("user_login", "");
        String realname = sharedPreferences.getString("user_realname", "");
        String accessToken = sharedPreferences.getString("user_access_token", "");
        // With the "" default, an empty token means none was saved. The guest saved here gets the
        // token "guest", so later reads take the branch below and return its saved uuid instead of
        // a new one.
        if( accessToken == null || accessToken.isEmpty() ) {
            User user = new User();
            user.id = "guest";
            user.login = "guest";
            user.accessToken = "guest";
            user.uuid = UUID.randomUUID().toString();
            saveCurrentUser(user);
            return user;
        }
        User user = new User();
        user.id = id;
        user.login = login;
        user.realname = realname;
        user.uuid = uuid;
        user.accessToken = accessToken;
        return user;
    }


}
