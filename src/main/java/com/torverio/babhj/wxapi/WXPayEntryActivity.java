/*
 * Receives the WeChat SDK's payment result, shows one toast for success, cancellation or failure,
 * and closes. Success also sets the static flag Contants.wechatPaySuccess to true, and nothing
 * here resets it. onNewIntent calls setIntent so that a reused instance dispatches the newest
 * result.
 */
package com.torverio.babhj.wxapi;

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

    private Context context = WXPayEntryActivity.this;

    private void handleIntent(Intent intent) {
        BeautyApplication.getIWXAPI().handleIntent(intent, this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx);
        ((TextView) findViewById(R.id.title)).setText("微信授权");
        handleIntent(getIntent());
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    public void onReq(BaseReq req) {
        finish();
    }

    /**
     * Every result code closes the activity after a single toast.
     */
    public void onResp(BaseResp baseResp) {
        System.out.println("RespType ==>> " + baseResp.getType());
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "支付已取消");
                finish();
                break;
            // The default label comes before ERR_OK, but Java matches cases by value rather than
            // by order, so ERR_OK still reaches its own branch. Any code other than cancel or OK
            // lands here.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            default:
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "支付失败");
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                // Set before finish, so the flag is already true when this activity closes.
                Contants.wechatPaySuccess = true;
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "支付成功");
                finish();
                break;
        }

    }
}
