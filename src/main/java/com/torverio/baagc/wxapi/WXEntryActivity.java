/*
 * Handles WeChat SDK callbacks and turns a successful login authorization into a chain of three
 * HTTP calls that ends by closing the activity. onCreate and onNewIntent both pass the intent to
 * the application's IWXAPI, which calls onReq or onResp. Non-login results only show a toast and
 * finish. Login results start request 0, and processData advances by request code: 0 stores the
 * tokens and fetches the profile, 1 stores the profile and posts the backend login, and 2 persists
 * the account and unpaid meals. The shared userInfo field carries data between steps, so the order
 * 0, 1, 2 is required.
 */
package com.torverio.baagc.wxapi;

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
	 * Filled step by step: request 0 writes the openid and token that request 1 reads, and request
	 * 2 stores the result.
	 */
	private LoginUserModel userInfo=new LoginUserModel();
	
	/**
	 * The IWXAPI parses the intent and calls onReq or onResp on this activity.
	 */
	private void handleIntent(Intent intent) {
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
		// Updating the stored intent keeps getIntent consistent for a reused activity.
		setIntent(intent);
		handleIntent(intent);
	}
	@Override
	public void onReq(BaseReq req) {
		finish();
	}
	@Override
	public void onResp(BaseResp resp) {
		System.out.println("RespType ==>> "+resp.getType());
		switch (resp.errCode) {
		// 同意
		case BaseResp.ErrCode.ERR_OK:
			// Type 2 successes finish after a toast; other successful types are cast to
			// SendAuth.Resp, and their code is exchanged for tokens.
			if (2 == resp.getType()) {
				// 分享需要提示
				ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享成功");
				finish();
			} else {
				String code = ((SendAuth.Resp)resp).code;
				System.out.println("微信确认登录返回的code：");
				// The activity does not finish here; the request 0 callback carries on.
				HttpRequestClient.doGet(this, "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code="+code+"&grant_type=authorization_code", this, 0);
			}
			break;
		// 用户拒绝授权
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
		// Denial and any other unlisted code fall here: a toast only for type 2, then finish in
		// all cases.
		default:
			if (2 == resp.getType()) {
				ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享失败");
			}
			finish();
			break;
		// 用户取消
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			if (2 == resp.getType()) {
				// 分享需要提示
				ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享已取消");
			}
			finish();
			break;
		}
	}
	@Override
	public void onHttpStart() {
		
	}
	@Override
	public <T> void processData(T object, boolean isSuccess, int requestCode) {
		// A null conversion ends the activity in steps 0 and 1, and skips persistence in step 2.
		JSONObject jsonObject=Utils.toJson(object);
		switch (requestCode) {
		case 0:
			if(null!=jsonObject){
				try {
					// A missing required key makes getString throw, so the catch finishes; a
					// missing unionid is stored as null instead.
					userInfo.setOpenid(jsonObject.getString("openid"));
					userInfo.setExpires_in(jsonObject.getString("expires_in"));
					userInfo.setAccess_token(jsonObject.getString("access_token"));
					userInfo.setRefresh_token(jsonObject.getString("refresh_token"));
					userInfo.setUnionid(jsonObject.optString("unionid", null));
					HttpRequestClient.doGet(this,"https://api.weixin.qq.com/sns/userinfo?access_token="+userInfo.getAccess_token()+"&openid="+userInfo.getOpenid(), this, 1);
				} catch (JSONException e) {
					e.printStackTrace();
					finish();
					
				}
			}else{
				finish();
			}
			break;
		case 1:
			if(null!=jsonObject){
				try {
					userInfo.setAvatar(jsonObject.getString("headimgurl"));
					String sex=jsonObject.getString("sex");
					// sex "1" becomes 男, "2" becomes 女, anything else an empty string.
					userInfo.setGender(sex.equals("1")?"男":sex.equals("2")?"女":"");
					userInfo.setNickname(jsonObject.getString("nickname"));
					Map<String, Object> params=new HashMap<>();
					params.put("login_type", "0");
					params.put("username", userInfo.getOpenid());
					params.put("nickname", userInfo.getNickname());
					params.put("avatar", userInfo.getAvatar());
					params.put("gender", userInfo.getGender());
					params.put("channel_id", BeautyApplication.getPushChannelId());
					params.put("device_type", "Android");
					HttpRequestClient.doPost(this, "https://www.shop-backend.example/merchants/api/front/1.9/customers/login", params, this, 2);
				} catch (JSONException e) {
					e.printStackTrace();
					finish();
					
				}
			}else{
				finish();
			}
			break;	
		case 2:
			if(null!=jsonObject){
				try {
					// Only the unpaid meal list is taken from the Gson model; the other fields
					// come from jsonObject.
					final LoginUserModel model=(new Gson()).fromJson(jsonObject.toString(),LoginUserModel.class);
					try {
						// An empty or null list clears order_car; otherwise each meal is written
						// under a shop-based key, e.g. shop_id 7 gives "order_car7".
						if(model.getUnpaid_meals()==null||model.getUnpaid_meals().size()==0){
							PrefController.sharedPref("order_car").edit().clear().commit();
						}else{
							for (LoginUserModel.UnpaidMeal unpaidMeal : model.getUnpaid_meals()) {
								UnpaidMealModel meal=new UnpaidMealModel();
								meal.setMeal_id(unpaidMeal.meal_id);
								meal.setShop_id(unpaidMeal.shop_id);
								PrefController.storageObject(meal, "order_car", "order_car"+unpaidMeal.shop_id);
							}
						}
					} catch (Exception e) {
						// Any failure during storage clears order_car, including entries already
						// written by the loop.
						e.printStackTrace();
						PrefController.sharedPref("order_car").edit().clear().commit();
					}
					userInfo.setCustomer_id(jsonObject.getString("customer_id"));
					userInfo.setAvatar(jsonObject.getString("avatar"));
					String nickName=jsonObject.getString("nickname");
					// Masks a phone-like nickname: "13912345678" becomes "139*****678".
					if(StringHelper.getInstance().isPhoneNumber(nickName, true)){
						nickName=nickName.substring(0, 3)+"*****"+nickName.substring(8);
					}
					userInfo.setNickname(nickName);
					userInfo.setAge(jsonObject.getString("age_range"));
					// The VIP label is set only when is_member is true.
					if(jsonObject.getBoolean("is_member")) userInfo.setVip("会员");
					userInfo.setType("WeChat");
					userInfo.setHas_cell_phone_number(jsonObject.getBoolean("has_cell_phone_number"));
					userInfo.setUnpaid_meals(model.getUnpaid_meals());
					// Reached only if every read above succeeded; the finish below runs either
					// way.
					PrefController.storageAccount(userInfo);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	public void onFailed(int requestCode) {
		// Any failed request ends the chain by closing the activity.
		finish();
	}
	@Override
	public void onFinish(int requestCode) {
		
	}
}
