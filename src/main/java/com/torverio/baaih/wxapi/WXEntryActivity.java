/*
 * Completes a WeChat sign-in or share round trip. The SDK passes the returning intent to this
 * activity, which acts on the response code. A sign-in runs three chained HTTP calls through the
 * DataCallBack methods: the auth code buys a token and openid (request 0), those fetch the WeChat
 * profile (request 1), and the profile is posted to the shop login endpoint (request 2), whose
 * reply becomes the stored account. The userInfo field carries data from step to step, so the
 * order is fixed. A missing reply, a parse error or a failed request closes the activity.
 */
package com.torverio.baaih.wxapi;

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

public class WXEntryActivity  extends Activity implements IWXAPIEventHandler,DataCallBack {
   /**
    * Filled in stages: tokens and openid after request 0, profile fields after request 1, server
    * ids and flags after request 2.
    */
   private LoginUserModel userInfo = new LoginUserModel();
    private void handleIntent(Intent intent) {
        // The shared IWXAPI parses the intent and calls back onReq or onResp on this activity.
        BeautyApplication.getIWXAPI().handleIntent(intent, this);
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx);
		((TextView) findViewById(R.id.title)).setText("微信授权");
    	// The launching intent holds the SDK response, so it is dispatched right after the view is
    	// set.
    	handleIntent(getIntent());
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent returns the latest response when the existing
        // instance is reused.
        setIntent(intent);
        handleIntent(intent);
    }

	@Override
	public void onReq(BaseReq req) {
		// Requests coming from WeChat are not handled; the activity closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
        System.out.println("RespType ==>> "+resp.getType());
		// The result code is checked before the response type, so cancel and failure handling is
		// shared by share and sign-in responses.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
				// type 2: response to a share (send message) request
				if (2 == resp.getType()) {
					ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享成功");
					finish();
				}else {
					// A success whose type is not 2 is taken as a sign-in and cast to
					// SendAuth.Resp to get the one-time code.
					String code = ((SendAuth.Resp) resp).code;
		            System.out.println("微信确认登录返回的code："+code);
		            // Request code 0 sends the token reply to the first case of processData; the
		            // activity stays open until the chain finishes.
		            HttpRequestClient.doGet(this,"https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code="+code+"&grant_type=authorization_code", this, 0);
				}
				break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
				if (2 == resp.getType()) {
					ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "分享已取消");
				}
				finish();
				break;
		// Denied and all unlisted codes come here; a share gets a toast, a sign-in just closes.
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
	public <T> void processData(T object, boolean isSuccess, int requestCode) {
		// Each reply becomes a JSONObject first; null makes that step close the activity.
		JSONObject resultObj = Utils.toJson(object);
		switch (requestCode) {
		case 0:
			if (resultObj != null) {
        		try {
        			// A missing key makes getString throw JSONException, so a reply without any of
        			// these four fields closes the activity before the next request.
        			userInfo.setOpenid(resultObj.getString("openid"));
        			userInfo.setExpires_in(resultObj.getString("expires_in"));
					userInfo.setAccess_token(resultObj.getString("access_token"));
					userInfo.setRefresh_token(resultObj.getString("refresh_token"));
					// unionid may be absent, in which case null is stored.
					userInfo.setUnionid(resultObj.optString("unionid", null));
					// Built from the token and openid stored just above; request code 1 leads to
					// the profile case.
					HttpRequestClient.doGet(this,"https://api.weixin.qq.com/sns/userinfo?access_token="+userInfo.getAccess_token()+"&openid="+userInfo.getOpenid(), this, 1);
				} catch (JSONException e) {
					e.printStackTrace();
					finish();
				}
        	}else {
        		finish();
        	}
			break;
		case 1:
			if (resultObj != null) {
	    		try {
	    			userInfo.setAvatar(resultObj.getString("headimgurl"));
	    			String sex = resultObj.getString("sex");
	    			// Sex "1" and "2" map to the two gender labels; any other value gives an empty
	    			// string.
	    			userInfo.setGender(sex.equals("1") ? "男" : sex.equals("2") ? "女" : "");
	    			userInfo.setNickname(resultObj.getString("nickname"));
	    			
	    			//第三方登录
					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("login_type", "0");
					// The openid from request 0 serves as the username.
					parameters.put("username", userInfo.getOpenid());
					parameters.put("nickname", userInfo.getNickname());
					parameters.put("avatar", userInfo.getAvatar());
					parameters.put("gender", userInfo.getGender());
					parameters.put("channel_id", BeautyApplication.getPushChannelId());
					parameters.put("device_type", "Android");
					// Request code 2 routes the login reply to the final case.
					HttpRequestClient.doPost(this, "https://www.shop-app.example/merchants/api/front/1.9/customers/login", parameters, this, 2);
				} catch (JSONException e) {
					e.printStackTrace();
					finish();
				}
	    	}else {
	    		finish();
	    	}
			break;
		case 2:
			if (resultObj != null) {
				try {
					// Gson parses the same reply to obtain the typed unpaid meal list.
					LoginUserModel loginUserModel = new Gson().fromJson(resultObj.toString(), LoginUserModel.class);
					try {
						// No unpaid meals clears the whole order_car preference file; otherwise
						// each meal is stored under "order_car" plus its shop_id, for example shop
						// 7 under "order_car7".
						if (loginUserModel.getUnpaid_meals()==null || loginUserModel.getUnpaid_meals().size()==0) {
							PrefController.sharedPref("order_car").edit().clear().commit();
						}else {
							for (LoginUserModel.UnpaidMeal meal:loginUserModel.getUnpaid_meals()) {
								UnpaidMealModel unpaidMeal = new UnpaidMealModel();
								unpaidMeal.setMeal_id(meal.meal_id);
								unpaidMeal.setShop_id(meal.shop_id);
								PrefController.storageObject(unpaidMeal,"order_car", "order_car"+meal.shop_id);
							}
						}
					} catch (Exception e) {
						// A failure while storing meals also clears order_car.
						e.printStackTrace();
						PrefController.sharedPref("order_car").edit().clear().commit();
					}
					userInfo.setCustomer_id(resultObj.getString("customer_id"));
					userInfo.setAvatar(resultObj.getString("avatar"));
					String nickname = resultObj.getString("nickname");
					if (StringHelper.getInstance().isPhoneNumber(nickname,true)) {
						// Masks a phone-number nickname: "13812345678" keeps substring(0, 3) "138"
						// and substring(8) "678", giving "138*****678".
						nickname = nickname.substring(0, 3) + "*****" + nickname.substring(8);
					}
					userInfo.setNickname(nickname);
					userInfo.setAge(resultObj.getString("age_range"));
					// getBoolean throws when is_member or has_cell_phone_number is absent, which
					// skips storageAccount.
					if (resultObj.getBoolean("is_member")) {
						userInfo.setVip("会员");
					}
					userInfo.setType("WeChat");
					userInfo.setHas_cell_phone_number(resultObj.getBoolean("has_cell_phone_number"));
					userInfo.setUnpaid_meals(loginUserModel.getUnpaid_meals());
					// Reached only if every field above parsed; a JSONException skips saving the
					// account.
					PrefController.storageAccount(userInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The chain stops here whether or not the login reply parsed.
			finish();
			break;
		}
	}

	@Override
	public void onFailed(int requestCode) {
		// Any failed request in the chain closes the activity.
		finish();
	}

	@Override
	public void onFinish(int requestCode) {
	}
}
