/*
 * Shared string constants. MEDIA_URI_BASE prefixes the sound URLs built from database rows.
 */
package com.weltemex.ggyy;

public class Constants {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String MEDIA_URI_BASE = "http://storage.aliyun.com/jjyy/";
}
