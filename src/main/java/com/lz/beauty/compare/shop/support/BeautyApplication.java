/*
 * Keeps the running application and its WeChat API object in statics that onCreate sets and static
 * getters read. This lets code with no Context reach them, such as ToastCtrl and PrefController.
 * Before onCreate has run, both getters give null.
 */
package com.lz.beauty.compare.shop.support;

import android.app.Application;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class BeautyApplication extends Application {
    private static BeautyApplication instance;
    private static IWXAPI iwxapi;
    // No push service runs in this code, so nothing gives the app a channel id.
    private static String pushChannelId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
    }

    public static BeautyApplication getInstance() {
        return instance;
    }

    public static IWXAPI getIWXAPI() {
        return iwxapi;
    }

    public static String getPushChannelId() {
        return pushChannelId;
    }
}
