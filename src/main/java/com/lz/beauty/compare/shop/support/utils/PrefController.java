package com.lz.beauty.compare.shop.support.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lz.beauty.compare.shop.support.BeautyApplication;
import com.lz.beauty.compare.shop.support.model.LoginUserModel;

/** Keeps objects as JSON in the app's SharedPreferences. */
public class PrefController {
    /** The preferences, and the key in them, that hold the signed-in account. */
    public static final String ACCOUNT = "account";

    public static SharedPreferences sharedPref(String name) {
        return BeautyApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void storageObject(Object object, String prefName, String key) {
        sharedPref(prefName).edit().putString(key, new Gson().toJson(object)).commit();
    }

    public static void storageAccount(LoginUserModel account) {
        storageObject(account, ACCOUNT, ACCOUNT);
    }
}
