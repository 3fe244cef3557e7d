package com.weltemex.ggyy;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class Util {

	/**
	 * Returns the bitmap compressed as PNG, recycling the bitmap afterwards when needRecycle is set.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(CompressFormat.PNG, 100, output);

		if (needRecycle) {
			bmp.recycle();
		}

		return output.toByteArray();
	}

	/**
	 * A transaction id that starts with the given type and differs from call to call.
	 */
	public static String buildTransaction(String type) {
		return type + UUID.randomUUID().toString();
	}
}
