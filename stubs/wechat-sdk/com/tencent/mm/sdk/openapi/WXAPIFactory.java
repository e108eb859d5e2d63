// Stand-in for the WeChat SDK's WXAPIFactory (no registry serves that SDK). Its IWXAPI reads what
// WeChat put into the Intent that started the entry activity, under the extras named here.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public final class WXAPIFactory {
    /** 1 login, 2 share, 5 pay: answers; 3 and 4: requests from WeChat. */
    public static final String EXTRA_TYPE = "wx_command_type";
    public static final String EXTRA_ERR_CODE = "wx_err_code";
    public static final String EXTRA_AUTH_CODE = "wx_auth_code";

    private WXAPIFactory() {
    }

    /** The stand-in has no WeChat to register with: it needs neither the context nor the app id. */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return (intent, handler) -> {
            int type = intent.getIntExtra(EXTRA_TYPE, 0);
            if (type == 3 || type == 4) {
                handler.onReq(new BaseReq());
            } else if (type != 0) {
                BaseResp resp = type == 1 ? new SendAuth.Resp(intent.getStringExtra(EXTRA_AUTH_CODE)) : new BaseResp(type);
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
                handler.onResp(resp);
            }
        };
    }
}
