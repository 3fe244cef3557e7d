/*
 * Stand-in for the WeChat SDK, which talks to the WeChat app on the device and cannot be had here.
 * It holds only what this app calls and sends nothing anywhere: see WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {
	public static final int TYPE = 2;

	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;

		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return TYPE;
		}
	}
}
