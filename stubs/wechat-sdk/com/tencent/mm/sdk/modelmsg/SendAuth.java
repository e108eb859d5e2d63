// Stand-in for the WeChat SDK's SendAuth (no registry serves that SDK): the answer to a login,
// carrying the auth code that the app trades for an access token.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
    public static class Resp extends BaseResp {
        public String code;

        public Resp(String code) {
            super(1);
            this.code = code;
        }
    }
}
