package com.torverio.baacg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lz.beauty.compare.shop.support.Contants;
import com.lz.beauty.compare.shop.support.http.utils.HttpRequestClient;
import com.lz.beauty.compare.shop.support.utils.PrefController;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start. Android starts this app with the entry activity that WeChat calls: this plays
 * WeChat under Robolectric, with the real application, manifest and layout, and prints what the app
 * did. Run by the README's start command:
 * mvn -q test -Dtest=WeChatStart -Dflavor=baaej -Dentry=login|share|pay|request -Dresult=ok|cancel|denied|error [-Dcode=AUTH_CODE]
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatStart {
    @Test
    public void start() throws Exception {
        String entry = System.getProperty("entry");
        Activity activity = run(entryActivity(System.getProperty("flavor"), entry),
                answer(entry, System.getProperty("result", "ok"), System.getProperty("code")));
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.title)).getText());
        System.out.println("toasts: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
        System.out.println("finished: " + activity.isFinishing());
        System.out.println("account: " + PrefController.sharedPref(PrefController.ACCOUNT).getString(PrefController.ACCOUNT, null));
        System.out.println("order_car: " + PrefController.sharedPref("order_car").getAll());
        System.out.println("wechatPaySuccess: " + Contants.wechatPaySuccess);
    }

    /** The flavor's WXPayEntryActivity for a payment, its WXEntryActivity for the rest. */
    public static Class<? extends Activity> entryActivity(String flavor, String entry) throws ClassNotFoundException {
        String activity = "pay".equals(entry) ? "WXPayEntryActivity" : "WXEntryActivity";
        return Class.forName("com.torverio." + flavor + ".wxapi." + activity).asSubclass(Activity.class);
    }

    /** The Intent with which WeChat comes back. As the stand-in for WeChat Pay it never answers paid. */
    public static Intent answer(String entry, String result, String code) {
        int type;
        switch (entry) {
            case "login": type = 1; break;
            case "share": type = 2; break;
            case "request": type = 4; break; // WeChat asks the app to show a message
            case "pay": type = 5; break;
            default: throw new IllegalArgumentException("entry: login, share, pay or request, not " + entry);
        }
        int errCode;
        switch (result) {
            case "ok": errCode = BaseResp.ErrCode.ERR_OK; break;
            case "cancel": errCode = BaseResp.ErrCode.ERR_USER_CANCEL; break;
            case "denied": errCode = BaseResp.ErrCode.ERR_AUTH_DENIED; break;
            case "error": errCode = BaseResp.ErrCode.ERR_COMM; break;
            default: throw new IllegalArgumentException("result: ok, cancel, denied or error, not " + result);
        }
        if (type == 5 && errCode == BaseResp.ErrCode.ERR_OK) {
            throw new IllegalArgumentException("WeChat Pay's stand-in answers unpaid: cancel, denied or error");
        }
        return new Intent().putExtra(WXAPIFactory.EXTRA_TYPE, type).putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode)
                .putExtra(WXAPIFactory.EXTRA_AUTH_CODE, code);
    }

    /** Starts the activity, then runs the main looper until it finishes, nothing is left to do or ten seconds pass. */
    public static Activity run(Class<? extends Activity> activityClass, Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        long deadline = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!requestInFlight() && shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
            Thread.sleep(5);
        }
        return activity;
    }

    private static boolean requestInFlight() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals(HttpRequestClient.class.getSimpleName()));
    }
}
