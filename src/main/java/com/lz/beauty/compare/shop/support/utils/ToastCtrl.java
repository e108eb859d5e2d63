/*
 * Shows a toast through one shared instance against the application context, so callers need no
 * Context. It works only once BeautyApplication.onCreate has set that context.
 */
package com.lz.beauty.compare.shop.support.utils;

import android.widget.Toast;

import com.lz.beauty.compare.shop.support.BeautyApplication;

public class ToastCtrl {
    private static final ToastCtrl instance = new ToastCtrl();

    public static ToastCtrl getInstance() {
        return instance;
    }

    /** duration: Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
    public void showToast(int duration, String text) {
        Toast.makeText(BeautyApplication.getInstance(), text, duration).show();
    }
}
