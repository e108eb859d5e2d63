/*
 * Completes WeChat callbacks that arrive as intents. handleIntent passes each intent to the shared
 * IWXAPI, which calls onReq or onResp on this activity. A successful login response starts a chain
 * of three HTTP calls that all report back to processData, told apart by request code: 0 exchanges
 * the code for a token, 1 fetches the WeChat profile, and 2 logs into the shop server. Each step
 * fills the shared userInfo field that the next step reads, and the last step saves it through
 * PrefController. Share responses and failed steps end by closing the activity, with a toast only
 * for shares.
 */
package com.torverio.baafh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torverio.baacg.R;
import com.lz.beauty.compare.shop.support.BeautyApplication;
import com.lz.beauty.compare.shop.support.http.utils.DataCallBack;
import com.lz.beauty.compare.shop.support.http.utils.HttpRequestClient;
import com.lz.beauty.compare.shop.support.model.LoginUserModel;
import com.lz.beauty.compare.shop.support.model.UnpaidMealModel;
import com.lz.beauty.compare.shop.support.utils.PrefController;
import com.lz.beauty.compare.shop.support.utils.StringHelper;
import com.lz.beauty.compare.shop.support.utils.ToastCtrl;
import com.lz.beauty.compare.shop.support.utils.Utils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler, DataCallBack {

    private void handleIntent(Intent intent) {
        BeautyApplication.getIWXAPI().handleIntent(intent, this);
    }

    /**
     * Built up across the three request steps. Step 0 sets the tokens and openid. Step 1 sets
     * avatar, gender and nickname. Step 2 overwrites avatar and nickname with the server's values
     * and adds the shop fields before saving. Keeping it on the activity is what lets later
     * callbacks see earlier results.
     */
    private LoginUserModel userInfo = new LoginUserModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_wx);
        ((TextView)findViewById(R.id.title)).setText("微信授权");

        // Handles the launching intent at once, so the callback that started the activity reaches
        // onReq or onResp.
        handleIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent when the running activity is reused
        // instead of recreated.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not acted on; the activity just closes.
        this.finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        System.out.println("RespType ==>> " + resp.getType());

        // Type 2 is a share response; anything else here is a login (auth) response
        switch (resp.errCode) {

            case BaseResp.ErrCode.ERR_OK:
                // A successful share needs no further work. Any other successful response is
                // treated as an auth response, and the cast below relies on that.
                if (2 == resp.getType()) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享成功");
                    finish();
                    break;
                }
                // The one-time code is exchanged for a token as request 0. The activity stays open
                // until processData or onFailed closes it.
                String code = ((SendAuth.Resp) resp).code;
                // Logs only whether a code arrived, never its value.
                System.out.println("微信确认登录返回的code：" + (code == null ? "null" : "***"));
                HttpRequestClient.doGet(this, "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code=" + code + "&grant_type=authorization_code", this, 0);
                break;

            // Cancel closes the activity for both kinds; a cancelled login closes without a toast.
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (2 == resp.getType()) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享已取消");
                }
                finish();
                break;

            // Denied auth and any other error code end here, again with a toast only for shares.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            default:
                if (2 == resp.getType()) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享失败");
                }
                finish();
                break;
        }
    }

    @Override
    public void onHttpStart() {

    }

    @Override
    public <T> void processData(T result, boolean isSucceed, int requestCode) {
        // Utils.toJson converts whatever the client returned. In every case a null result counts
        // as failure; isSucceed is not checked, so a non-null body alone decides.
        JSONObject json = Utils.toJson(result);
        switch (requestCode) {
            case 0:
                if (null != json) {
                    try {
                        // getString throws JSONException when a required key is missing, and the
                        // catch then ends the flow. unionid uses optString, so when it is absent
                        // it stays null instead of failing.
                        userInfo.setOpenid(json.getString("openid"));
                        userInfo.setExpires_in(json.getString("expires_in"));
                        userInfo.setAccess_token(json.getString("access_token"));
                        userInfo.setRefresh_token(json.getString("refresh_token"));
                        userInfo.setUnionid(json.optString("unionid", null));

                        // Chains to step 1 with the token and openid just stored.
                        HttpRequestClient.doGet(this, "https://api.weixin.qq.com/sns/userinfo" + "?access_token=" + userInfo.getAccess_token() + "&openid=" + userInfo.getOpenid(), this, 1);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            case 1:
                if (null != json) {
                    try {
                        userInfo.setAvatar(json.getString("headimgurl"));
                        String sex = json.getString("sex");
                        // Maps the numeric sex field to a label: "1" gives 男, "2" gives 女, and
                        // anything else, such as "0", gives an empty string.
                        userInfo.setGender(sex.equals("1") ? "男" : sex.equals("2") ? "女" : "");
                        userInfo.setNickname(json.getString("nickname"));

                        Map<String, Object> map = new HashMap<>();
                        // username is the openid from step 0, so this request depends on step 0
                        // having filled the same userInfo.
                        map.put("login_type", "0");
                        map.put("username", userInfo.getOpenid());
                        map.put("nickname", userInfo.getNickname());
                        map.put("avatar", userInfo.getAvatar());
                        map.put("gender", userInfo.getGender());
                        map.put("channel_id", BeautyApplication.getPushChannelId());
                        map.put("device_type", "Android");

                        // Chains to step 2, the shop login, whose reply is handled under request
                        // code 2.
                        HttpRequestClient.doPost(this, "https://www.shop-api.example/merchants/api/front/1.9/customers/login", map, this, 2);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            case 2:
                if (null != json) {
                    try {
                        Gson gson = new Gson();
                        // Gson parses the whole reply, but only its unpaid_meals list is used. The
                        // other fields are read by hand from json below.
                        LoginUserModel model = gson.fromJson(json.toString(), LoginUserModel.class);
                        try {
                            // The "order_car" preferences mirror the server's unpaid meals. An
                            // absent or empty list clears them. Otherwise each meal is stored
                            // under "order_car" plus its shop_id, so two meals with the same
                            // shop_id share one key.
                            if (null == model.getUnpaid_meals() || 0 == model.getUnpaid_meals().size()) {
                                PrefController.sharedPref("order_car").edit().clear().commit();
                            } else {
                                for (LoginUserModel.UnpaidMeal meal : model.getUnpaid_meals()) {
                                    UnpaidMealModel mealModel = new UnpaidMealModel();
                                    mealModel.setMeal_id(meal.meal_id);
                                    mealModel.setShop_id(meal.shop_id);
                                    PrefController.storageObject(mealModel, "order_car", "order_car"+meal.shop_id);
                                }
                            }
                        } catch (Exception e) {
                            // If anything fails while syncing the cart, the cart is cleared and
                            // the login itself carries on.
                            e.printStackTrace();
                            PrefController.sharedPref("order_car").edit().clear().commit();
                        }
                        userInfo.setCustomer_id(json.getString("customer_id"));

                        userInfo.setAvatar(json.getString("avatar"));
                        String nickname = json.getString("nickname");
                        // Mask the middle digits when the nickname is a phone number
                        if (StringHelper.getInstance().isPhoneNumber(nickname, true)) {
                            // Keeps the first three characters and everything from index 8 on:
                            // "13800001111" becomes "138" + "*****" + "111", that is
                            // "138*****111".
                            nickname = nickname.substring(0, 3) + "*****" + nickname.substring(8);
                        }
                        userInfo.setNickname(nickname);
                        userInfo.setAge(json.getString("age_range"));

                        // vip is set only when is_member is true. Otherwise it keeps whatever
                        // userInfo already held, and this flow never sets it.
                        if (json.getBoolean("is_member")) {
                            userInfo.setVip("会员");
                        }

                        userInfo.setType("WeChat");
                        userInfo.setHas_cell_phone_number(json.getBoolean("has_cell_phone_number"));
                        userInfo.setUnpaid_meals(model.getUnpaid_meals());
                        // Saves the merged account. This runs only if every required key above was
                        // present, because a JSONException skips straight past it.
                        PrefController.storageAccount(userInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Closes in every case, including a null body or a parse error; those end the
                // chain without saving.
                finish();
                break;
        }
    }

    /**
     * Left empty; closing is done by processData and onFailed.
     */
    @Override
    public void onFinish(int requestCode) {

    }

    @Override
    public void onFailed(int requestCode) {
        // A failed request at any step closes the activity, so step 2 never saves anything.
        finish();
    }
}
