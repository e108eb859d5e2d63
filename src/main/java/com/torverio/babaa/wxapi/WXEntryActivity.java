/*
 * Handles the WeChat SDK callbacks for share and login results, and for a login turns the returned
 * authorization code into a saved shop account through three chained HTTP calls. onCreate and
 * onNewIntent pass the launching intent to the application's shared WeChat API object, which calls
 * back onReq or onResp. onResp exchanges the code as action 0. processData then fetches the WeChat
 * profile as action 1 and posts it to the shop login endpoint as action 2, and each step fills the
 * shared userInfo before it starts the next. The activity closes when the chain ends, when a reply
 * is null or can't be parsed, or when onFailed reports a failed request.
 */
package com.torverio.babaa.wxapi;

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
	 * Fills up over the three replies: token data from action 0, profile from action 1 and account
	 * data from action 2. It is saved only at the end of action 2.
	 */
	private LoginUserModel userInfo = new LoginUserModel();

	private void handleIntent(Intent intent) {
		// The SDK reads the intent and calls back onReq or onResp on this activity.
		BeautyApplication.getIWXAPI().handleIntent(intent, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wx);
		((TextView) findViewById(R.id.title)).setText("微信授权");

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() returning the newest intent when a running instance is reused.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests coming from WeChat are not handled; the activity just closes.
		finish();
	}

	// 微信发送的请求将回调到onResp方法
	@Override
	public void onResp(BaseResp resp) {
		System.out.println("RespType ==>> " + resp.getType());

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:// 发送成功
			// Response type 2 is treated as a share result: it shows a toast and returns before
			// the login code below.
			if (2 == resp.getType()) {
				ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享成功");
				finish();
				return;
			}
			// Any other successful response is read as a login, and its one-time code goes to the
			// WeChat OAuth token endpoint tagged action 0, so processData handles the reply.
			String code = ((SendAuth.Resp) resp).code;
			System.out.println("微信确认登录返回的code");
			HttpRequestClient.doGet(
					this,
					"https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code="
							+ code + "&grant_type=authorization_code", this, 0);
			break;
		// On cancel, denial or any other error code, only share results (type 2) get a toast, so a
		// failed login closes without a message.
		case BaseResp.ErrCode.ERR_USER_CANCEL:// 用户取消
			if (2 == resp.getType()) {
				ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享已取消");
			}
			finish();
			break;
		// A denied authorization falls through to default and is handled like any unknown error
		// code.
		case BaseResp.ErrCode.ERR_AUTH_DENIED:// 认证失败
		default:
			if (2 == resp.getType()) {
				ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享失败");
			}
			finish();
			break;
		}
	}

	/**
	 * The action number given with each request picks the step: 0 is the token reply, 1 the
	 * profile reply and 2 the shop login reply. Other values are ignored and leave the activity
	 * open.
	 */
	@Override
	public <T> void processData(T data, boolean isSuccess, int action) {
		// In every step a null result here ends the flow by closing the activity.
		JSONObject responseObj = Utils.toJson(data);
		switch (action) {
		case 0:
			if (responseObj != null) {
				try {
					// getString throws JSONException if openid, expires_in, access_token or
					// refresh_token is missing, which closes the activity through the catch.
					// unionid uses optString, so it may be stored as null.
					userInfo.setOpenid(responseObj.getString("openid"));
					userInfo.setExpires_in(responseObj.getString("expires_in"));
					userInfo.setAccess_token(responseObj.getString("access_token"));
					userInfo.setRefresh_token(responseObj.getString("refresh_token"));
					userInfo.setUnionid(responseObj.optString("unionid", null));
					// The profile request reuses the token and openid just stored, tagged action
					// 1.
					HttpRequestClient.doGet(this, "https://api.weixin.qq.com/sns/userinfo?access_token=" + userInfo.getAccess_token()
							+ "&openid=" + userInfo.getOpenid(), this, 1);
				} catch (JSONException e) {
					e.printStackTrace();
					finish();
				}
			} else {
				finish();
			}

			break;
		case 1:
			if (responseObj != null) {
				try {
					userInfo.setAvatar(responseObj.getString("headimgurl"));
					String sex = responseObj.getString("sex");
					// For example, sex "1" gives the male label, "2" the female label, and
					// anything else such as "0" gives an empty string.
					userInfo.setGender(sex.equals("1") ? "男" : sex.equals("2") ? "女" : "");
					userInfo.setNickname(responseObj.getString("nickname"));

					// The login body sends the openid as username with login_type "0", the profile
					// fields collected above and the application's push channel id. The reply
					// comes back as action 2.
					Map<String, Object> entity = new HashMap<String, Object>();
					entity.put("login_type", "0");
					entity.put("username", userInfo.getOpenid());
					entity.put("nickname", userInfo.getNickname());
					entity.put("avatar", userInfo.getAvatar());
					entity.put("gender", userInfo.getGender());
					entity.put("channel_id", BeautyApplication.getPushChannelId());
					entity.put("device_type", "Android");
					HttpRequestClient.doPost(this, "https://www.shop.example/merchants/api/front/1.9/customers/login", entity, this, 2);
				} catch (JSONException e) {
					e.printStackTrace();
					finish();
				}
			} else {
				finish();
			}
			break;
		case 2:
			if (responseObj != null) {
				try {
					// Gson parsing is used only for the unpaid meal list; the other account fields
					// are read straight from responseObj below.
					Gson gson = new Gson();
					LoginUserModel model = gson.fromJson(responseObj.toString(), LoginUserModel.class);
					
					try {
						// Each unpaid meal is saved in the "order_car" preferences under
						// "order_car" plus its shop_id, so of two meals with the same shop only
						// the later one stays, and entries for other shops are kept. A null or
						// empty list, or any exception while saving, clears the whole file
						// instead.
						if (model.getUnpaid_meals() != null && model.getUnpaid_meals().size() != 0) {
							for (LoginUserModel.UnpaidMeal unpaidMeal : model.getUnpaid_meals()) {
								UnpaidMealModel unpaidMealModel = new UnpaidMealModel();
								unpaidMealModel.setMeal_id(unpaidMeal.meal_id);
								unpaidMealModel.setShop_id(unpaidMeal.shop_id);
								PrefController.storageObject(unpaidMealModel, "order_car", "order_car" + unpaidMeal.shop_id);
							}
						}else{
							PrefController.sharedPref("order_car").edit().clear().commit();
						}
					} catch (Exception e) {
						e.printStackTrace();
						PrefController.sharedPref("order_car").edit().clear().commit();
					}
					
					
					// These reads throw if a field is missing. The catch then skips
					// storageAccount, so no account is saved, but the activity still closes.
					userInfo.setCustomer_id(responseObj.getString("customer_id"));
					userInfo.setAvatar(responseObj.getString("avatar"));
					String name = responseObj.getString("nickname");
					if (StringHelper.getInstance().isPhoneNumber(name, true)) {
						// For example, "13812345678" becomes "138" + "*****" + "678", masking the
						// characters at index 3 to 7.
						name = name.substring(0, 3) + "*****" + name.substring(8);
					}
					userInfo.setNickname(name);
					userInfo.setAge(responseObj.getString("age_range"));
					// When is_member is false the vip field is left as it was.
					if (responseObj.getBoolean("is_member")) {
						userInfo.setVip("会员");
					}
					userInfo.setType("WeChat");
					userInfo.setHas_cell_phone_number(responseObj.getBoolean("has_cell_phone_number"));
					userInfo.setUnpaid_meals(model.getUnpaid_meals());
					PrefController.storageAccount(userInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs whether the account was saved or not, and also on a null reply.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onHttpStart() {
		
	}

	@Override
	public void onFinish(int action) {
		
	}

	/**
	 * A failed request at any of the three steps closes the activity; onHttpStart and onFinish do
	 * nothing.
	 */
	@Override
	public void onFailed(int action) {
		finish();
	}

}
