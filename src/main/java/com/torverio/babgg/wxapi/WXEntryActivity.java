/*
 * Receives WeChat SDK callbacks for share and login results and, after a successful login
 * authorization, runs a chain of three HTTP requests before closing. handleIntent passes each
 * launching intent to the application's shared IWXAPI, which calls back onReq or onResp. A login
 * code in onResp starts request 0, the token exchange. Its processData branch starts request 1 for
 * the WeChat profile, and that branch starts request 2, the shop login. The request code passed to
 * each call picks the branch. The userInfo field collects values across these callbacks, so the
 * requests must run in that order, and the account is saved only in branch 2.
 */
package com.torverio.babgg.wxapi;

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

    /**
     * Filled in step by step by processData branches 0, 1 and 2. Branch 2 relies on the openid
     * from branch 0 and the profile values from branch 1, then saves the whole object.
     */
    private LoginUserModel userInfo = new LoginUserModel();

    /**
     * The SDK parses the intent and calls back onReq or onResp on this activity.
     */
    private void handleIntent(Intent intent) {
        BeautyApplication.getIWXAPI().handleIntent(intent, this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx);
        ((TextView) findViewById(R.id.title)).setText("微信授权");
        // Without this call, the response carried by the launching intent would never be
        // delivered.
        handleIntent(getIntent());
    }

    /**
     * setIntent keeps getIntent pointing at the newest intent when an existing instance is reused.
     * The new response is then dispatched the same way as in onCreate.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Incoming requests are not handled; the activity simply closes.
     */
    public void onReq(BaseReq req) {
        finish();
    }

    /**
     * Every branch either finishes now or leaves the activity open until the HTTP chain finishes
     * it.
     */
    public void onResp(BaseResp resp) {
        System.out.println("RespType ==>> " + resp.getType());
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // type 2: response to a share; otherwise a login authorization
                if (2 == resp.getType()) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享成功");
                    finish();
                } else {
                    // Non-share responses are cast to SendAuth.Resp. Its code is the one-time
                    // value exchanged for tokens in the next request.
                    String code = ((SendAuth.Resp) resp).code;
                    System.out.println("微信确认登录返回的code");
                    String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code=" + code + "&grant_type=authorization_code";
                    // Request code 0 routes the reply to the token branch of processData, and the
                    // activity stays open meanwhile.
                    HttpRequestClient.doGet(this, url, this, 0);
                }

                break;

            // Cancel and failure show a toast only for shares; a cancelled or denied login closes
            // without a message.
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (2 == resp.getType()) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享已取消");
                }
                finish();
                break;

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

    /**
     * Branches on the request code given when the call was made. Codes other than 0, 1 and 2 do
     * nothing and leave the activity open. A null result from Utils.toJson closes the activity in
     * every branch.
     */
    @Override
    public <T> void processData(T data, boolean isSuccess, int requestCode) {
        JSONObject jsonResponse = Utils.toJson(data);
        switch (requestCode) {
            case 0://微信返回的参数
                if (jsonResponse == null) {
                    finish();
                } else {
                    // getString throws JSONException when a key is missing, which ends the chain
                    // and closes the activity. unionid uses optString instead, so a missing
                    // unionid is left null.
                    try {
                        userInfo.setOpenid(jsonResponse.getString("openid"));
                        userInfo.setExpires_in(jsonResponse.getString("expires_in"));
                        userInfo.setAccess_token(jsonResponse.getString("access_token"));
                        userInfo.setRefresh_token(jsonResponse.getString("refresh_token"));
                        userInfo.setUnionid(jsonResponse.optString("unionid", null));
                        // The access token and openid stored just above feed the profile request,
                        // whose reply returns with code 1.
                        HttpRequestClient.doGet(this, "https://api.weixin.qq.com/sns/userinfo?access_token=" + userInfo.getAccess_token() + "&openid=" + userInfo.getOpenid(), this, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                    }

                }
                break;
            case 1://微信用户信息
                if (jsonResponse == null) {
                    finish();
                } else {
                    try {
                        userInfo.setAvatar(jsonResponse.getString("headimgurl"));
                        String gender = jsonResponse.getString("sex");
                        // Example: "1" gives the first label, "2" gives the second, and any other
                        // value such as "0" gives an empty gender.
                        userInfo.setGender(gender.equals("1") ? "男" : gender.equals("2") ? "女" : "");
                        userInfo.setNickname(jsonResponse.getString("nickname"));
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("login_type", "0");
                        params.put("username", userInfo.getOpenid());
                        params.put("nickname", userInfo.getNickname());
                        params.put("avatar", userInfo.getAvatar());
                        params.put("gender", userInfo.getGender());
                        params.put("channel_id", BeautyApplication.getPushChannelId());
                        params.put("device_type", "Android");
                        // The reply returns with request code 2. The openid from branch 0 is sent
                        // as the username.
                        HttpRequestClient.doPost(this, "https://www.shop.example/merchants/api/front/1.9/customers/login", params, this, 2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                    }
                }
                break;
            case 2://登录
                if (jsonResponse == null) {
                    finish();
                } else {
                    try {
                        // The Gson parse is used only for the unpaid meal list; the other fields
                        // are read from the JSONObject below.
                        LoginUserModel model = new Gson().fromJson(jsonResponse.toString(), LoginUserModel.class);
                        try {
                            // Each unpaid meal is stored in the "order_car" preferences under
                            // "order_car" plus its shop id, so when two meals share a shop id only
                            // the later one remains. An empty or missing list, or any exception
                            // while storing, clears that preferences file instead.
                            if (model.getUnpaid_meals() != null && model.getUnpaid_meals().size() != 0) {
                                for (int i = 0; i < model.getUnpaid_meals().size(); i++) {
                                    UnpaidMealModel order = new UnpaidMealModel();
                                    order.setMeal_id(model.getUnpaid_meals().get(i).meal_id);
                                    order.setShop_id(model.getUnpaid_meals().get(i).shop_id);
                                    PrefController.storageObject(order, "order_car", "order_car" + model.getUnpaid_meals().get(i).shop_id);
                                }
                            } else {
                                PrefController.sharedPref("order_car").edit().clear().commit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            PrefController.sharedPref("order_car").edit().clear().commit();
                        }

                        userInfo.setCustomer_id(jsonResponse.getString("customer_id"));
                        userInfo.setAvatar(jsonResponse.getString("avatar"));
                        String nickname = jsonResponse.getString("nickname");
                        // mask the middle digits when the nickname is a phone number
                        if (StringHelper.getInstance().isPhoneNumber(nickname, true)) {
                            // Example: "13812345678" becomes "138" + "*****" + "678", which keeps
                            // the length at 11.
                            nickname = nickname.substring(0, 3) + "*****" + nickname.substring(8);
                        }
                        userInfo.setNickname(nickname);
                        userInfo.setAge(jsonResponse.getString("age_range"));
                        // When is_member is false, vip is not set.
                        if (jsonResponse.getBoolean("is_member")) {
                            userInfo.setVip("会员");
                        }
                        userInfo.setType("WeChat");
                        userInfo.setHas_cell_phone_number(jsonResponse.getBoolean("has_cell_phone_number"));
                        userInfo.setUnpaid_meals(model.getUnpaid_meals());
                        // Reached only when every key above is present. A JSONException skips the
                        // save, but the finish below still runs.
                        PrefController.storageAccount(userInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Branch 2 always closes the activity, whether or not the account was saved.
                finish();
                break;
        }
    }

    @Override
    public void onFinish(int requestCode) {
    }


    /**
     * Any failed request in the chain closes the activity without a message.
     */
    @Override
    public void onFailed(int requestCode) {
        finish();
    }
}
