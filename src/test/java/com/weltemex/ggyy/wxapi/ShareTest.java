/*
 * Taps the first sound's share icon and reads the last line the share API logged under its tag. A
 * plain launch must log a session send request with the sound's title, URL and a non-empty
 * thumbnail, mark the sound as played, and finish. A launch carrying the get-message extras must
 * answer with a response that repeats the request's transaction.
 */
package com.weltemex.ggyy.wxapi;

import static org.junit.Assert.*;

import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.weltemex.ggyy.AppStart;
import com.weltemex.ggyy.R;
import com.weltemex.ggyy.SoundRes;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

/** Share a sound to a WeChat chat, and answer WeChat's get-message request. */
public class ShareTest extends ActivityCase {
	/**
	 * The thumbnail is matched by its byte count, which must be at least 1 and have no leading
	 * zero.
	 */
	private static final String MESSAGE = " title=早上好 musicUrl=http://storage.aliyun.com/jjyy/classic/a1.mp3 thumb=[1-9][0-9]*";

	private String shareFirstSound() {
		sounds().getChildAt(0).findViewById(R.id.imgv_share).performClick();
		List<LogItem> sent = ShadowLog.getLogsForTag(WXAPIFactory.TAG);
		return sent.get(sent.size() - 1).msg;
	}

	@Test
	public void shareSendsTheSoundToAChatAndFinishes() throws Exception {
		launch();

		String sent = shareFirstSound();
		// The transaction is "music" plus a generated suffix, so only non-space characters are
		// required after it.
		assertTrue(sent, sent.matches("sendReq type=2 transaction=music\\S+ scene=0" + MESSAGE));
		// Sharing also puts the sound, id 1, at the head of the recent list.
		assertEquals(1, SoundRes.getInstance(activity).getSrcRecords(-1, null).get(0).id);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void getMessageRequestIsAnsweredWithItsTransaction() throws Exception {
		launch(AppStart.launcherIntent().putExtra(GetMessageFromWX.EXTRA_COMMAND_TYPE, GetMessageFromWX.TYPE)
				.putExtra(GetMessageFromWX.EXTRA_TRANSACTION, "tx-42"));

		String sent = shareFirstSound();
		assertTrue(sent, sent.matches("sendResp type=3 transaction=tx-42" + MESSAGE));
		assertTrue(activity.isFinishing());
	}
}
