/*
 * Stand-in for the WeChat SDK, which talks to the WeChat app on the device and cannot be had here.
 * It holds only what this app calls and sends nothing anywhere: see WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
