/*
 * Handles WeChat's callbacks for share and login results. The SDK's handleIntent passes each
 * intent to onResp, which shows a toast for share results and closes. A successful login instead
 * starts three HTTP requests in a chain, each answered through processData with the id it was sent
 * under. Id 0 trades the code for tokens, id 1 fetches the WeChat profile, and id 2 is the shop
 * server's login reply. The userInfo field carries state from step to step, so each request needs
 * values that the step before it stored.
 */
package com.torverio.baaff.wxapi;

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
     * Filled in step by step. Tokens and openid come first, then profile fields, then the shop's
     * customer fields, and only then is it saved as the account.
     */
    private LoginUserModel userInfo = new LoginUserModel();

    private void handleIntent(Intent intent) {
        BeautyApplication.getIWXAPI().handleIntent(intent, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx);
        ((TextView) findViewById(R.id.title)).setText("微信授权");
        // The intent that launched the activity already carries the WeChat result, so it is
        // dispatched as soon as the layout is set.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls return it rather than the launch
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not acted on; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        System.out.println("RespType ==>> " + resp.getType());
        // ERR_AUTH_DENIED, ERR_USER_CANCEL and every unlisted code share the first branch, so only
        // ERR_OK reaches the share-success or login path.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            default:
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // Only share results get a toast: "share cancelled" for ERR_USER_CANCEL and "share
                // failed" for any other code. A failed login closes silently.
                if (2 == resp.getType()) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "分享已取消" : "分享失败");
                }
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                String code;
                // type 2 is a share response, anything else is a login authorization
                if (2 == resp.getType()) {
                    ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享成功");
                    finish();
                    return;
                }
                // Any successful result that is not a share is cast to a SendAuth response, and
                // its code is exchanged for tokens below.
                code = ((SendAuth.Resp) resp).code;
                System.out.println("微信确认登录返回的code：");
                String url = "https://api.weixin.qq.com/sns/oauth2/access_token?" +
                        "appid=YOUR_WECHAT_APP_ID&" +
                        "secret=YOUR_WECHAT_APP_SECRET&code=" + code +
                        "&grant_type=authorization_code";
                // The activity stays open until processData gets the reply with id 0, or until
                // onFailed closes it.
                HttpRequestClient.doGet(this, url, this, 0);
                break;
        }
    }

    @Override
    public void onHttpStart() {

    }

    @Override
    public <T> void processData(T object, boolean isSuccess, int mId) {
        JSONObject jso = Utils.toJson(object);
        switch (mId) {
            // Step 0: getString throws on any missing required field, which closes the activity.
            // Only unionid is optional, and it is stored as null when absent.
            case 0:
                if (jso != null) {
                    try {
                        userInfo.setOpenid(jso.getString("openid"));
                        userInfo.setExpires_in(jso.getString("expires_in"));
                        userInfo.setAccess_token(jso.getString("access_token"));
                        userInfo.setRefresh_token(jso.getString("refresh_token"));
                        userInfo.setUnionid(jso.optString("unionid", null));
                        String wxInfoUrl = "https://api.weixin.qq.com/sns/userinfo?" +
                                "access_token=" + userInfo.getAccess_token() + "&" +
                                "openid=" + userInfo.getOpenid();
                        // The profile URL needs the token and openid set just above, so this call
                        // must follow those setters.
                        HttpRequestClient.doGet(this, wxInfoUrl, this, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            case 1:
                if (jso != null) {
                    try {
                        userInfo.setAvatar(jso.getString("headimgurl"));
                        String sex = jso.getString("sex");
                        // WeChat's sex value "1" becomes 男 and "2" becomes 女; any other value
                        // becomes an empty string.
                        userInfo.setGender(sex.equals("1") ? "男" : sex.equals("2") ? "女" : "");
                        userInfo.setNickname(jso.getString("nickname"));
                        Map<String, Object> parmas = new HashMap<String, Object>();
                        parmas.put("login_type", "0");
                        // The shop login sends the WeChat openid as the username, with login_type
                        // "0".
                        parmas.put("username", userInfo.getOpenid());
                        parmas.put("nickname", userInfo.getNickname());
                        parmas.put("avatar", userInfo.getAvatar());
                        parmas.put("gender", userInfo.getGender());
                        parmas.put("channel_id", BeautyApplication.getPushChannelId());
                        parmas.put("device_type", "Android");
                        HttpRequestClient.doPost(this, "https://www.shop.example/merchants/api/front/1.9/customers/login", parmas, this, 2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            // Step 2: the same reply is read twice, once by Gson for the unpaid meal list and once
            // field by field into userInfo.
            case 2:
                if (jso != null) {
                    try {
                        Gson gson = new Gson();
                        LoginUserModel userModel = gson.fromJson(jso.toString(), LoginUserModel.class);
                        // The inner try keeps meal errors from stopping the login: on any
                        // exception the "order_car" store is cleared and the account fields are
                        // still read.
                        try {
                            if (userModel.getUnpaid_meals() != null && userModel.getUnpaid_meals().size() != 0) {
                                for (LoginUserModel.UnpaidMeal meal : userModel.getUnpaid_meals()) {
                                    UnpaidMealModel mealModel = new UnpaidMealModel();
                                    mealModel.setMeal_id(meal.meal_id);
                                    mealModel.setShop_id(meal.shop_id);
                                    // Each meal is stored under "order_car" plus its shop_id; a
                                    // meal with shop_id 7 goes to "order_car7", and meals sharing
                                    // a shop_id use the same key.
                                    PrefController.storageObject(mealModel, "order_car", "order_car" + meal.shop_id);
                                }
                            } else {
                                PrefController.sharedPref("order_car").edit().clear().commit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            PrefController.sharedPref("order_car").edit().clear().commit();
                        }
                        userInfo.setCustomer_id(jso.getString("customer_id"));
                        userInfo.setAvatar(jso.getString("avatar"));
                        String nickName = jso.getString("nickname");
                        // A nickname that is a phone number keeps its first three characters and
                        // everything from index 8 on; for example "13812345678" becomes
                        // "138*****678".
                        if (StringHelper.getInstance().isPhoneNumber(nickName, true))
                            nickName = nickName.substring(0, 3) + "*****" + nickName.substring(8);
                        userInfo.setNickname(nickName);
                        userInfo.setAge(jso.getString("age_range"));
                        if (jso.getBoolean("is_member"))
                            userInfo.setVip("会员");
                        userInfo.setType("WeChat");
                        userInfo.setHas_cell_phone_number(jso.getBoolean("has_cell_phone_number"));
                        userInfo.setUnpaid_meals(userModel.getUnpaid_meals());
                        // The account is saved only if every required field parsed. A
                        // JSONException skips the save, but the meal entries written above stay.
                        PrefController.storageAccount(userInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Unlike steps 0 and 1, this step closes the activity whether or not the reply
                // parsed.
                finish();
                break;
        }
    }

    @Override
    public void onFinish(int mId) {

    }

    @Override
    public void onFailed(int mId) {
        // A failed request at any step ends the flow.
        finish();
    }
}
