/*
 * Reads and writes each forum module's stored user name and password, in one private
 * SharedPreferences file per module id.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.model.ForumModule;

/**
 * Stored settings: each forum module's sign-in credentials, in SharedPreferences of its own.
 */
public class Preferences {
    private final Context context;

    public Preferences(Context context) {
        this.context = context;
    }

    public String getUserName(ForumModule module) {
        // null when nothing has been stored yet.
        return forum(module).getString("UserName", null);
    }

    public String getPassword(ForumModule module) {
        return forum(module).getString("Password", null);
    }

    public void setUserName(ForumModule module, String userName) {
        // apply() writes to disk in the background, but the new value can be read back at once.
        forum(module).edit().putString("UserName", userName).apply();
    }

    public void setPassword(ForumModule module, String password) {
        forum(module).edit().putString("Password", password).apply();
    }

    private SharedPreferences forum(ForumModule module) {
        // For example, module 12 uses the file "Forum12".
        return context.getSharedPreferences("Forum" + module.moduleId, Context.MODE_PRIVATE);
    }
}
