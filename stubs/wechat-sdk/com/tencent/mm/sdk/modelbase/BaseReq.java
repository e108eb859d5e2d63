// Stand-in for the WeChat SDK's BaseReq (no registry serves that SDK): a request that WeChat sends
// to the app. The app only finishes on one, so it carries nothing.
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
}
