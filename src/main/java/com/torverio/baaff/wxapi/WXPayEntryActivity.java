/*
 * Handles WeChat's payment results. The SDK's handleIntent passes the launch intent, or a later
 * one, to onResp, which shows a toast for the outcome and closes the activity. On success it first
 * sets the static flag Contants.wechatPaySuccess.
 */
package com.torverio.baaff.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.torverio.baacg.R;
import com.lz.beauty.compare.shop.support.BeautyApplication;
import com.lz.beauty.compare.shop.support.Contants;
import com.lz.beauty.compare.shop.support.utils.ToastCtrl;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private Context context = this;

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
        // Storing the new intent makes later getIntent calls return it, and it is then handled the
        // same way as in onCreate.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        System.out.println("RespType ==>> " + resp.getType());
        // Every code except ERR_OK falls into one branch. A cancel shows "payment cancelled" and
        // any other code shows "payment failed".
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            default:
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT,resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "支付已取消" : "支付失败");
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                // The flag is set before finish, so it is already true when the screen underneath
                // comes back.
                Contants.wechatPaySuccess = true;
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "支付成功");
                finish();
                break;
        }
    }
}
