/*
 * Stand-in for the WeChat SDK, which talks to the WeChat app on the device and cannot be had here.
 * It holds only what this app calls and sends nothing anywhere: see WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public final class GetMessageFromWX {
	public static final int TYPE = 3;

	/** The extras under which a get-message request reaches the app's activity. */
	public static final String EXTRA_COMMAND_TYPE = "stub_wx_command_type";
	public static final String EXTRA_TRANSACTION = "stub_wx_transaction";

	public static class Req extends BaseReq {
		public Req(Bundle bundle) {
			transaction = bundle == null ? null : bundle.getString(EXTRA_TRANSACTION);
		}

		@Override
		public int getType() {
			return TYPE;
		}
	}

	public static class Resp extends BaseResp {
		public WXMediaMessage message;

		@Override
		public int getType() {
			return TYPE;
		}
	}
}
