/*
 * Handles results the WeChat SDK sends back to the app: share results become toasts, and a login
 * authorization starts a three-step request chain. handleIntent passes each incoming intent, from
 * onCreate or onNewIntent, to the application's shared IWXAPI, which then calls onReq or onResp. A
 * successful login response fires request 0 (exchange the code for tokens). Its answer in
 * processData fires request 1 (fetch the profile), whose answer fires request 2 (shop login); the
 * request code selects the branch. The userInfo field carries what each step gathered into the
 * next, and most outcomes end with finish().
 */
package com.torverio.baaje.wxapi;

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
	 * Gathers the token fields from step 0 and the profile fields from step 1, so step 2 can send
	 * them and store the whole account; each activity instance starts with an empty model.
	 */
	private LoginUserModel userInfo = new LoginUserModel();

	private void handleIntent(Intent intent) {
		BeautyApplication.getIWXAPI().handleIntent(intent, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_wx);
		((TextView) this.findViewById(R.id.title)).setText("微信授权");
		this.handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() returning the latest intent when the activity is reused
		// instead of recreated.
		setIntent(intent);
		this.handleIntent(intent);
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests arriving from WeChat are not handled here; the activity just closes.
		this.finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		System.out.println("RespType ==>> " + resp.getType());
		// response type 2 is a message share, anything else here is a login
		switch (resp.errCode) {
		// An error code not named below lands in default, which shares the denied branch, so
		// unknown codes are treated as failures.
		default:
		case BaseResp.ErrCode.ERR_AUTH_DENIED: {
			if (2 == resp.getType()) {
				ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享失败");
			}
			this.finish();
			break;
		}
		case BaseResp.ErrCode.ERR_USER_CANCEL: {
			if (2 == resp.getType()) {
				ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享已取消");
			}
			this.finish();
			break;
		}
		case BaseResp.ErrCode.ERR_OK: {
			if (2 == resp.getType()) {
				ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享成功");
				this.finish();
			}
			else {
				// For a non-share success the response is cast to SendAuth.Resp, and its one-time
				// code is exchanged for tokens under request code 0, whose answer arrives in
				// processData.
				String code = ((SendAuth.Resp) resp).code;
				System.out.println("微信确认登录返回的code：");
				HttpRequestClient
				.doGet(this,
						"https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code="
								+ code + "&grant_type=authorization_code",
						this, 0);
			}
			break;
		}
		}
	}

	/**
	 * Empty: nothing is shown while requests run.
	 */
	@Override
	public void onHttpStart() {

	}

	@Override
	public <T> void processData(T object, boolean isSuccess, int requestCode) {
		// Converts the response to JSON; a null result means no usable body, and each login step
		// then closes the activity instead of continuing.
		JSONObject jso = Utils.toJson(object);
		switch (requestCode) {
		case 0:
			if(jso!=null) {
				try {
					// getString throws JSONException when a key is missing, so openid, expires_in,
					// access_token and refresh_token are required, while a missing unionid just
					// becomes null.
					userInfo.setOpenid(jso.getString("openid"));
					userInfo.setExpires_in(jso.getString("expires_in"));
					userInfo.setAccess_token(jso.getString("access_token"));
					userInfo.setRefresh_token(jso.getString("refresh_token"));
					userInfo.setUnionid(jso.optString("unionid", null));
					// The profile request uses the access token and openid stored just above, and
					// its answer comes back as request code 1.
					HttpRequestClient
					.doGet(
							this,
							"https://api.weixin.qq.com/sns/userinfo?access_token="
									+ userInfo.getAccess_token() + "&openid="
									+ userInfo.getOpenid(), this, 1);
				} catch (JSONException e) {
					e.printStackTrace();
					this.finish();
				}
			}
			else {
				this.finish();
			}
			break;
		case 1:
			if(jso!=null) {
				try {
					userInfo.setAvatar(jso.getString("headimgurl"));
					String sex = jso.getString("sex");
					// Maps the profile sex value: "1" gives the male label, "2" the female label,
					// and anything else an empty string.
					userInfo.setGender(sex.equals("1")?"男":sex.equals("2")?"女":"");
					userInfo.setNickname(jso.getString("nickname"));
					// login_type "0" with the openid as username identifies this WeChat login to
					// the shop server, and the answer comes back as request code 2.
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("login_type", "0");
					map.put("username", userInfo.getOpenid());
					map.put("nickname", userInfo.getNickname());
					map.put("avatar", userInfo.getAvatar());
					map.put("gender", userInfo.getGender());
					map.put("channel_id", BeautyApplication.getPushChannelId());
					map.put("device_type", "Android");
					HttpRequestClient
					.doPost(this,
							"https://www.shop-api.example/merchants/api/front/1.9/customers/login",
							map, this, 2);
				} catch (JSONException e) {
					e.printStackTrace();
					this.finish();
				}
			}
			else {
				this.finish();
			}
			break;
		case 2:
			if(jso!=null) {
				LoginUserModel model = new Gson().fromJson(jso.toString(),
						LoginUserModel.class);
				try {
					// A non-empty unpaid meal list is written to the order_car preferences under
					// the key order_car plus shop_id, so meals with the same shop_id share one
					// key; a null or empty list, or any exception while caching, clears that file.
					if (model.getUnpaid_meals() != null
							&& model.getUnpaid_meals().size() != 0) {
						for (LoginUserModel.UnpaidMeal meal : model.getUnpaid_meals()) {
							UnpaidMealModel mealModel = new UnpaidMealModel();
							mealModel.setMeal_id(meal.meal_id);
							mealModel.setShop_id(meal.shop_id);
							PrefController.storageObject(
									mealModel,
									"order_car",
									"order_car" + meal.shop_id);
						}
					} else {
						PrefController.sharedPref("order_car").edit().clear().commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 清空缓存，并处理缓存数据
					PrefController.sharedPref("order_car").edit().clear().commit();
				}
				try {
					// A missing key throws before storageAccount, so the account is saved only
					// when every field below is present; the activity still finishes either way.
					userInfo.setCustomer_id(jso.getString("customer_id"));
					userInfo.setAvatar(jso.getString("avatar"));
					String name = jso.getString("nickname");
					// hide the middle digits of a phone-number nickname
					if (StringHelper.getInstance().isPhoneNumber(name, true)) {
						// Example: a phone-number nickname 12345678901 becomes 123*****901,
						// keeping the first three characters and everything from index 8.
						name = name.substring(0, 3) + "*****"
								+ name.substring(8);
					}
					userInfo.setNickname(name);
					userInfo.setAge(jso.getString("age_range"));
					// Vip is set only for members; for non-members it is left untouched.
					if (jso.getBoolean("is_member")) {
						userInfo.setVip("会员");
					}
					userInfo.setType("WeChat");
					userInfo.setHas_cell_phone_number(jso.getBoolean("has_cell_phone_number"));
					userInfo.setUnpaid_meals(model.getUnpaid_meals());
					PrefController.storageAccount(userInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached whether or not the JSON was present or parsed, so the activity closes after
			// step 2.
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onFinish(int requestCode) {

	}

	@Override
	public void onFailed(int requestCode) {
		// A failed request at any step ends the chain by closing the activity, with no toast.
		this.finish();
	}

}
