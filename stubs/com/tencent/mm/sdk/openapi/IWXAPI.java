/*
 * Stand-in for the WeChat SDK, which talks to the WeChat app on the device and cannot be had here.
 * It holds only what this app calls and sends nothing anywhere: see WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	boolean sendReq(BaseReq req);

	boolean sendResp(BaseResp resp);
}
