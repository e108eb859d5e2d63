/*
 * Starts each listed flavor's entry activities through WeChatStart with Intents shaped like
 * WeChat's answers. It then checks the toasts, whether the activity finishes, and what lands in
 * the account and order_car preferences. The login tests start a LoginServer on a free port and
 * point HttpRequestClient at it through a system property, which they clear afterwards. The share,
 * pay and request tests set no property and start no server.
 */
package com.torverio.baacg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lz.beauty.compare.shop.support.Contants;
import com.lz.beauty.compare.shop.support.http.utils.HttpRequestClient;
import com.lz.beauty.compare.shop.support.model.UnpaidMealModel;
import com.lz.beauty.compare.shop.support.utils.PrefController;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.LoginServer;

/** Each flavor's entry activities, started as WeChat starts them, through the real application. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WeChatEntryTest {
    /**
     * Each run is labelled by its flavor string.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> flavors() {
        // entryActivity loads com.torverio.<flavor>.wxapi classes by name, so a flavor listed here
        // without those classes fails with ClassNotFoundException.
        return Arrays.stream(new String[] {"baaej", "baaff", "baafh", "baafi", "baagb", "baagc", "baagg", "baaih",
                "baaje", "baajj", "babaa", "babbh", "babgg", "babhj"}).map(flavor -> new Object[] {flavor})
                .collect(Collectors.toList());
    }

    private final String flavor;

    public WeChatEntryTest(String flavor) {
        this.flavor = flavor;
    }

    @Before
    public void unpaid() {
        Contants.wechatPaySuccess = false; // a static outlives the application of the test before
    }

    @Test
    public void shareResultIsToldAndTheActivityFinishes() throws Exception {
        // Pairs each WeChat result with the toast expected; start resets the toasts, so the latest
        // one belongs to that run.
        String[][] toasts = {{"ok", "分享成功"}, {"cancel", "分享已取消"}, {"denied", "分享失败"}};
        for (String[] resultAndToast : toasts) {
            assertTrue(start("share", WeChatStart.answer("share", resultAndToast[0], null)).isFinishing());
            assertEquals(resultAndToast[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void payResultIsToldAndOnlyPaidIsRecorded() throws Exception {
        // Denied and error both end in the same failure toast, and none of the three may set
        // wechatPaySuccess.
        assertTrue(start("pay", WeChatStart.answer("pay", "cancel", null)).isFinishing());
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
        assertTrue(start("pay", WeChatStart.answer("pay", "denied", null)).isFinishing());
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(start("pay", WeChatStart.answer("pay", "error", null)).isFinishing());
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(Contants.wechatPaySuccess);

        // The start never answers paid: only this test does.
        Intent paid = WeChatStart.answer("pay", "cancel", null).putExtra(WXAPIFactory.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
        // The Intent built as cancel passes answer's refusal of a paid payment, and is then
        // switched to ERR_OK, the only way here to reach the paid branch.
        assertTrue(start("pay", paid).isFinishing());
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(Contants.wechatPaySuccess);
    }

    @Test
    public void requestFromWeChatFinishesEitherActivity() throws Exception {
        // A type-4 request reaches onReq in both activities: "share" picks WXEntryActivity and
        // "pay" picks WXPayEntryActivity.
        assertTrue(start("share", WeChatStart.answer("request", "ok", null)).isFinishing());
        assertTrue(start("pay", WeChatStart.answer("request", "ok", null)).isFinishing());
    }

    @Test
    public void cancelledOrDeniedLoginFinishesWithNoToast() throws Exception {
        assertTrue(start("login", WeChatStart.answer("login", "cancel", "code-member")).isFinishing());
        assertTrue(start("login", WeChatStart.answer("login", "denied", "code-member")).isFinishing());
        // start resets the toasts, so this count covers only the denied run.
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(account());
    }

    @Test
    public void loginStoresTheAccountAndClearsOrderCar() throws Exception {
        // Seeds one order_car entry under order_car3, so the test can see that login empties
        // order_car.
        PrefController.storageObject(new UnpaidMealModel(), "order_car", "order_car3");
        assertTrue(login("code-new-user").isFinishing());
        JSONObject account = account();
        assertEquals("openid-new-user", account.getString("openid"));
        assertEquals("unionid-new-user", account.getString("unionid"));
        // LoginServer issues both tokens as random UUIDs, so only their presence is checked.
        assertFalse(account.getString("access_token").isEmpty());
        assertFalse(account.getString("refresh_token").isEmpty());
        // LoginServer sends 7200 as a JSON number, and the account stores it as the string "7200".
        assertEquals("7200", account.getString("expires_in"));
        assertEquals("http://img.wechat.example/new-user.png", account.getString("avatar"));
        assertEquals("女", account.getString("gender"));
        assertEquals("小林", account.getString("nickname"));
        assertEquals("WeChat", account.getString("type"));
        // A new customer takes nextCustomerId, one past the largest customer_id seeded from the
        // data file, which gives 103 with that file.
        assertEquals("103", account.getString("customer_id"));
        // The created customer has is_member false, and the stored account then has no vip key.
        assertFalse(account.has("vip"));
        assertFalse(account.getBoolean("has_cell_phone_number"));
        assertTrue(PrefController.sharedPref("order_car").getAll().isEmpty());
    }

    @Test
    public void loginOfAMemberStoresVipAgeAndEachUnpaidMeal() throws Exception {
        assertTrue(login("code-member").isFinishing());
        JSONObject account = account();
        assertEquals("男", account.getString("gender"));
        assertEquals("会员", account.getString("vip"));
        assertEquals("30-39", account.getString("age"));
        assertTrue(account.getBoolean("has_cell_phone_number"));
        assertEquals(2, account.getJSONArray("unpaid_meals").length());
        // The member's data gives two unpaid meals, and order_car ends with exactly two entries,
        // one of them under order_car15.
        String meal = PrefController.sharedPref("order_car").getString("order_car15", null);
        assertEquals("8802", new JSONObject(meal).getString("meal_id"));
        assertEquals(2, PrefController.sharedPref("order_car").getAll().size());
    }

    @Test
    public void loginMasksAMobileNumberNickname() throws Exception {
        login("code-mobile");
        // Eleven characters: the first three and last three digits are kept and the middle five
        // become asterisks.
        assertEquals("138*****678", account().getString("nickname"));
    }

    @Test
    public void loginWithNoUnionidStoresTheAccount() throws Exception {
        assertTrue(login("code-no-unionid").isFinishing());
        assertEquals("openid-no-unionid", account().getString("openid"));
        // pick leaves out a unionid that the WeChat user lacks, and the stored account then has no
        // unionid key either.
        assertFalse(account().has("unionid"));
    }

    @Test
    public void failedLoginFinishesAndStoresNoAccount() throws Exception {
        // WeChat refuses the code; the profile lacks a field
        for (String code : new String[] {"code-nobody-has", "code-no-avatar"}) {
            // Passing the code as the message names the failing code in the assertion.
            assertTrue(code, login(code).isFinishing());
            assertNull(code, account());
        }
        // no answer: nothing listens at the base URL
        int closedPort;
        // Port 0 binds a free port, and the socket closes at the end of the try, so a request to
        // it is refused and the client calls onFailed.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(loginThrough("http://127.0.0.1:" + closedPort, "code-member").isFinishing());
        assertNull(account());
    }

    /**
     * Resetting here makes shownToastCount and getTextOfLatestToast cover only this start.
     */
    private Activity start(String entry, Intent fromWeChat) throws Exception {
        ShadowToast.reset();
        return WeChatStart.run(WeChatStart.entryActivity(flavor, entry), fromWeChat);
    }

    /** Logs in with the auth code against the stand-in server seeded with the README's data. */
    private Activity login(String code) throws Exception {
        // Port 0 lets the server pick a free port, which start returns.
        LoginServer server = new LoginServer(0, "stubs/example-data.json");
        try {
            return loginThrough("http://127.0.0.1:" + server.start(), code);
        } finally {
            // Stopping in finally frees the port even when the login start throws.
            server.stop();
        }
    }

    /** Logs in with the auth code, every request sent to the base URL. */
    private Activity loginThrough(String base, String code) throws Exception {
        // The property is JVM-wide, so it is cleared in finally; later starts without it then send
        // requests to their own URLs.
        System.setProperty(HttpRequestClient.BASE_URL_PROPERTY, base);
        try {
            return start("login", WeChatStart.answer("login", "ok", code));
        } finally {
            System.clearProperty(HttpRequestClient.BASE_URL_PROPERTY);
        }
    }

    /**
     * Gives null when no account has been stored.
     */
    private static JSONObject account() throws Exception {
        String account = PrefController.sharedPref(PrefController.ACCOUNT).getString(PrefController.ACCOUNT, null);
        return account == null ? null : new JSONObject(account);
    }
}
