// Stand-in for the WeChat SDK's IWXAPI (no registry serves that SDK).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    void handleIntent(Intent intent, IWXAPIEventHandler handler);
}
