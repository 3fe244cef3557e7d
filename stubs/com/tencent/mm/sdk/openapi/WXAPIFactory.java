/*
 * Stand-in for the WeChat SDK, which talks to the WeChat app on the device and cannot be had here.
 * It holds only what this app calls and sends nothing anywhere: see WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class WXAPIFactory {
	public static final String TAG = "WXAPI";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new LoggingWXAPI();
	}

	/** Logs what it is asked to send instead of handing it to WeChat. */
	private static final class LoggingWXAPI implements IWXAPI {
		@Override
		public boolean registerApp(String appId) {
			Log.i(TAG, "registerApp " + appId);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			Bundle extras = intent == null ? null : intent.getExtras();
			if (extras == null || extras.getInt(GetMessageFromWX.EXTRA_COMMAND_TYPE) != GetMessageFromWX.TYPE) {
				return false;
			}
			handler.onReq(new GetMessageFromWX.Req(extras));
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			String scene = "";
			WXMediaMessage message = null;
			if (req instanceof SendMessageToWX.Req) {
				scene = " scene=" + ((SendMessageToWX.Req) req).scene;
				message = ((SendMessageToWX.Req) req).message;
			}
			Log.i(TAG, "sendReq type=" + req.getType() + " transaction=" + req.transaction + scene + describe(message));
			return true;
		}

		@Override
		public boolean sendResp(BaseResp resp) {
			WXMediaMessage message = resp instanceof GetMessageFromWX.Resp ? ((GetMessageFromWX.Resp) resp).message : null;
			Log.i(TAG, "sendResp type=" + resp.getType() + " transaction=" + resp.transaction + describe(message));
			return true;
		}

		private static String describe(WXMediaMessage message) {
			if (message == null) {
				return "";
			}
			return " title=" + message.title + " musicUrl=" + (message.mediaObject == null ? null : message.mediaObject.musicUrl)
					+ " thumb=" + (message.thumbData == null ? 0 : message.thumbData.length);
		}
	}
}
