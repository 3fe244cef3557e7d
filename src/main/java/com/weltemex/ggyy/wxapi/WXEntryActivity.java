/*
 * Main screen that lists sound clips by category, plays a tapped clip with a pulsing scale
 * animation on its row, and shares clips to WeChat as music messages. onCreate wires up the WeChat
 * API, the caching player and the sound store; once the store calls onDBTouched, the category list
 * is filled and the second category is selected, which loads its records into the record list.
 * Tapping a record marks it and plays it, and the player's callbacks drive the loading indicator
 * and the animation on the tapped row. Categories past index 6 can be locked by an offer-wall
 * switch and a points score cached in preferences, which onResume refreshes. A share either sends
 * a new message or answers a WeChat request, depending on the request type recorded by onReq.
 */
package com.weltemex.ggyy.wxapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.waps.AppConnect;
import cn.waps.UpdatePointsNotifier;

import com.weltemex.ggyy.CacheMediaPlayer;
import com.weltemex.ggyy.CacheMediaPlayer.OnCacheMediaPlayerListener;
import com.weltemex.ggyy.R;
import com.weltemex.ggyy.SoundRes;
import com.weltemex.ggyy.SoundRes.OnDBTouchListener;
import com.weltemex.ggyy.SoundRes.SrcCategory;
import com.weltemex.ggyy.SoundRes.SrcRecord;
import com.weltemex.ggyy.Util;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广告声音主要类，包含对微信的操作，声音文件的播放，积分查询兑换等等
 */
public class WXEntryActivity extends Activity implements OnDBTouchListener, IWXAPIEventHandler, OnCacheMediaPlayerListener, UpdatePointsNotifier {

    private Context mContext;
    private IWXAPI mIWX = null;
    private SoundRes mSoundRes;
    private CacheMediaPlayer mCacheMediaPlayer = null;
    private SrcItemAnimation mSrcItemAnimation = null;

    private ArrayAdapter<SrcCategory> mCategoryAdapter = null;
    private ArrayAdapter<SrcRecord> mSrcRecordAdapter = null;
    /**
     * Caches each category's record list by category id, so selecting the category again skips the
     * SoundRes query.
     */
    private Map<Long, List<SrcRecord>> mSrcRecordListMap = new HashMap<Long, List<SrcRecord>>();
    private ListView mCategoryList = null;
    private ListView mSrcRecordsList = null;
    /**
     * Index of the highlighted category. The category adapter reads it while drawing rows, so it
     * must be set before notifyDataSetChanged.
     */
    private int mSelectPosition = 0;
    /**
     * Row whose loading indicator the media callbacks toggle; it is replaced on each record tap.
     */
    private View mCurrentClickedView  =null;
    
    public final static String EXTRA_SRC_NAME = "extra-srcname";
	/**
	 * Offer-wall switch read from the AppConnect config in onCreate; only the value "1" turns on
	 * the points gate in selectCategory.
	 */
	String mOfferWallSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_ggyy);

        mContext = this;
        mSrcItemAnimation = new SrcItemAnimation();
        mIWX = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WX_APP_ID", true);
        mIWX.registerApp("YOUR_WX_APP_ID");
        // The share listener keeps the API and the request type in static fields shared by every
        // listener instance. Type 2 means a plain send, and it is set before handleIntent so that
        // a request carried by the launching intent can overwrite it through onReq.
        OnClickToShareListener.mIWX = mIWX;
        OnClickToShareListener.mReqType = 2;
        mCacheMediaPlayer = new CacheMediaPlayer(mContext);
        mCacheMediaPlayer.setOnCacheMediaPlayerListener(this);
        setupListView();
        mSoundRes = SoundRes.getInstance(mContext);
        // Passes this activity as the OnDBTouchListener whose onDBTouched callback fills the
        // category list.
        mSoundRes.touch(this);
        mIWX.handleIntent(getIntent(), this);
        /** 配置积分墙 **/
        AppConnect.getInstance("YOUR_WAPS_APP_ID", "appChina", this);
        /** 获取积分墙开关状态 **/
        mOfferWallSwitch = AppConnect.getInstance(this).getConfig("appChina", "0");
    }

    /**
     * 积分查询回调，将查询到的积分存储在SharedPreferences中
     */
    @Override
    public void getUpdatePoints(String currencyName, int points) {
        // onResume reads this stored score to decide whether to query again, and selectCategory
        // reads it to gate categories past index 6; commit writes it synchronously.
        getPreferences(MODE_PRIVATE).edit().putInt("score", points).commit();
    }

    /**
     * On failure the previously stored score stays in place.
     */
    @Override
    public void getUpdatePointsFailed(String error) {

    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	 /** 获取积分金额 **/
    	if (getPreferences(MODE_PRIVATE).getInt("score", 0) < 100) {
    		// Only queries while the cached score is below 100, so once it reaches 100 this method
    		// stops refreshing it; the result arrives in getUpdatePoints.
    		AppConnect.getInstance(this).getPoints(this);
    	}
    }

    @Override
    protected void onPause() {
        mCacheMediaPlayer.close();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mSoundRes.close();
        AppConnect.getInstance(this).finalize();
        super.onDestroy();
    }

    /**
     * 初始化两个列表
     * 
     * -配置两个列表的adapter，主要是配置列表里面相应item的样式
     */
    private void setupListView() {
        // Category rows reuse the stock ArrayAdapter view, whose text comes from each
        // SrcCategory's toString, and only swap the background to mark the row at mSelectPosition.
        mCategoryAdapter = new ArrayAdapter<SrcCategory>(mContext, R.layout.category_item, R.id.txt_category_name) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                v.setBackgroundResource(position == mSelectPosition ? R.drawable.ic_category_selected
                        : R.drawable.ic_category_normal);
                return v;
            }
        };
        mCategoryList = findViewById(R.id.list_categories);
        mCategoryList.setDividerHeight(0);
        mCategoryList.setAdapter(mCategoryAdapter);
        mCategoryList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                selectCategory(pos);
            }
        });

        // Record rows: the loading indicator is hidden on every bind so that a recycled view does
        // not carry over another row's spinner.
        mSrcRecordAdapter = new ArrayAdapter<SrcRecord>(mContext, R.layout.sound_list_item, R.id.txtv_sound_name) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                v.findViewById(R.id.ly_loading).setVisibility(View.GONE);
                SrcRecord record = getItem(position);

                TextView txt = v.findViewById(R.id.txtv_sound_name);
                // The length tested is that of the display name, which may already be truncated.
                // For example "abcde" (5) gets size 21, while a 12-char name shown as 10 chars
                // plus "..." (13) gets 17.
                if (record.name.length() <= 5) {
                    txt.setTextSize(21);
                }
                else {
                    txt.setTextSize(17);
                }

                // A fresh share listener is bound on every bind, so the share button targets the
                // record this row now shows.
                OnClickToShareListener listener = new OnClickToShareListener(WXEntryActivity.this, record);
                v.findViewById(R.id.imgv_share).setOnClickListener(listener);

                // If the view the animation is tracking is being rebound, playback is abandoned,
                // since that view may now show a different record.
                if (mSrcItemAnimation.mView == v) {
                    mCacheMediaPlayer.abandon();
                }

                return v;
            }
        };
        mSrcRecordsList = findViewById(R.id.list_items);
        mSrcRecordsList.setDividerHeight(0);
        mSrcRecordsList.setAdapter(mSrcRecordAdapter);
        mSrcRecordsList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                SrcRecord record = mSrcRecordAdapter.getItem(pos);

                // Hides the previous row's loading indicator so that only the tapped row can show
                // one.
                if(mCurrentClickedView!=null){
                    mCurrentClickedView.findViewById(R.id.ly_loading).setVisibility(View.GONE);
                }
                mCurrentClickedView = view;
                // setView comes before playSound because the player's onMediaStart callback starts
                // the animation on the view held by mSrcItemAnimation.
                mSrcItemAnimation.setView(view);
                playSound(record);
            }
        });
    }
    /**
     * 切换到指定列表，位置大于6的列表在积分墙开启且积分不足时弹出积分墙，否则直接按照positon切换到指定列表
     */
    private void selectCategory(int pos) {

    	// Indexes 7 and up are locked when the switch is "1" and the stored score is under 100.
    	// For example, pos 8 with score 40 shows VerifyDialog and returns with the list unchanged,
    	// while indexes up to 6 are never gated.
    	if (pos > 6) {
    		if (mOfferWallSwitch.equals("1")) {
    			int  score=getPreferences(MODE_PRIVATE).getInt("score", 0);
    			if (score < 100) {
    				/**
    				 * 调用积分墙Dialog
    				 */
    				new VerifyDialog(this, score).show();
    				return;
    			}
    		}
		}
        // Stops current playback before the record rows are replaced.
        mCacheMediaPlayer.abandon();
        mSelectPosition = pos;
        mCategoryAdapter.notifyDataSetChanged();

        SrcCategory category = mCategoryAdapter.getItem(pos);

        List<SrcRecord> srclist;
        if (!mSrcRecordListMap.containsKey(category.id)) {
            srclist = mSoundRes.getSrcRecords(category.id, category.folder);
            // Results for category id -1 are not cached, so that category is read again from
            // SoundRes on every visit.
            if (category.id != -1) {
                mSrcRecordListMap.put(category.id, srclist);
            }
        }
        else {
            srclist = mSrcRecordListMap.get(category.id);
        }

        // The adapter gets copies whose names are cut to 10 chars plus "..." when longer than 11
        // (a 14-char name becomes 13 chars), with id and url carried over; the cached list keeps
        // the full names.
        mSrcRecordAdapter.clear();

        for (SrcRecord record : srclist) {
            mSrcRecordAdapter
                    .add(new SrcRecord(record.id, record.name.length() > 11 ? record.name.substring(0, 10) + "..."
                            : record.name, record.url));
        }

        mSrcRecordAdapter.notifyDataSetChanged();
    }


    @Override
    public void onDBTouched() {
        // Adapters must be changed on the UI thread, so the refill is posted there whatever thread
        // the store calls back on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<SrcCategory> srclist = mSoundRes.getCategories();

                mCategoryAdapter.clear();

                for (SrcCategory category : srclist) {
                    mCategoryAdapter.add(new SrcCategory(category.id, category.name, category.folder));
                }

                mCategoryAdapter.notifyDataSetChanged();
                // Opens index 1, the second category, after every refresh; being below 7, it is
                // never gated.
                selectCategory(1);
            }
        });
    }

    private void playSound(SrcRecord record) {
        // Marks the record before playback, the same way the share button does before sharing.
        mSoundRes.markRecord(record);
        mCacheMediaPlayer.Play(record);
    }

    @Override
    public void onReq(BaseReq req) {
        // Stores the WeChat request type in the share listener's static field, so the next share
        // answers this request instead of sending a new message.
        OnClickToShareListener.mReqType = req.getType();
    }

    @Override
    public void onResp(BaseResp resp) {

    }

    // ===========================
    // 微信发送SRC methods
    // ===========================

    /**
     * 调用分享按钮的监听器，获取到分享按钮对应的声音文件，生成WxMsg发送给微信
     * 
     */
    private static final class OnClickToShareListener implements OnClickListener {
        /**
         * Shared by all listener instances: the API is set in onCreate, and the request type is
         * set in onCreate or onReq.
         */
        private static IWXAPI mIWX;
        private static int mReqType;
        private final Activity mActivity;
        private final SrcRecord mRecord;

        public OnClickToShareListener(Activity activity, SrcRecord record) {
            mActivity = activity;
            mRecord = record;
        }

        @Override
        public void onClick(View v) {
            // Builds a music message from the record's url, with its display name as title and
            // description and the launcher icon as the thumbnail.
            SoundRes.getInstance(mActivity).markRecord(mRecord);
            WXMusicObject music = new WXMusicObject();
            music.musicUrl = mRecord.url;

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = music;
            msg.title = mRecord.name;
            msg.description = mRecord.name;
            Bitmap thumb = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher);

            msg.thumbData = Util.bmpToByteArray(thumb, true);

            switch (mReqType) {
                // 发送消息到微信
                case 2: {
                    // Type 2 sends a new request into a chat session, with a transaction id built
                    // from "music".
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = Util.buildTransaction("music");
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    mIWX.sendReq(req);
                }
                    break;
                // 响应微信的取消息请求
                case 3: {
                    GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
                    // Type 3 answers the WeChat request carried in the launching intent's extras
                    // and reuses its transaction id in the reply.
                    GetMessageFromWX.Req req = new GetMessageFromWX.Req(mActivity.getIntent().getExtras());
                    resp.transaction = req.transaction;
                    resp.message = msg;
                    mIWX.sendResp(resp);
                }
                    break;
                // Any other request type sends nothing, yet the activity still finishes below.
                default:
                {

                }
            }

            // Closes the activity after every share tap, whichever branch ran.
            mActivity.finish();
        }
    }

    /**
     * 列表项播放时的缩放动画
     */
    final static class SrcItemAnimation implements AnimationListener {
        /**
         * aniPreAni grows the row from 1.0 to 1.05. Then aniSink (1.05 to 0.95) and aniFloat (0.95
         * to 1.05) alternate until mStop is set, and aniResetFormSink or aniResetFormFloat brings
         * the scale back to 1.0.
         */
        ScaleAnimation aniPreAni;
        ScaleAnimation aniSink;
        private ScaleAnimation aniFloat;
        private ScaleAnimation aniResetFormSink;
        ScaleAnimation aniResetFormFloat;

        /**
         * Row being animated; mTempView holds a newly tapped row until the running cycle finishes
         * its reset.
         */
        public View mView = null;
        View mTempView = null;

        private boolean mInitialized = false;

        /**
         * mWaiting asks for one restart after the current reset, mStop ends the loop at the next
         * animation end, and mIsAnimating stays true from start until a reset animation ends.
         */
        boolean mWaiting = false;
        boolean mStop = false;
        public boolean mIsAnimating = false;

        private SrcItemAnimation() {
        }

        /**
         * While a cycle runs, the new row is queued and the loop is stopped, and the swap happens
         * when the reset ends. Otherwise the row is taken at once, and the animations are built
         * the first time.
         */
        public void setView(View v) {
            if (mIsAnimating) {
                mTempView = v;
                stop();
            }
            else {
                mView = v;
                if (!mInitialized) {
                    initAnimations(v);
                }
            }

        }

        private void initAnimations(View v) {
            // Pivot is at the horizontal centre and 1.5 heights down, below the row; for example,
            // a 300x80 row scales about (150, 120). The width is halved as an int, so 301 gives
            // 150. The animations are built from the first row's size and reused for later rows.
            float px = v.getWidth() / 2;
            float py = v.getHeight() * 1.5f;

            aniPreAni = new ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f, px, py);
            aniPreAni.setDuration(200);
            aniPreAni.setAnimationListener(mPreRstListener);

            aniResetFormSink = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, px, py);
            aniResetFormSink.setDuration(100);
            aniResetFormSink.setAnimationListener(mPreRstListener);

            aniResetFormFloat = new ScaleAnimation(1.05f, 1.0f, 1.05f, 1.0f, px, py);
            aniResetFormFloat.setDuration(100);
            aniResetFormFloat.setAnimationListener(mPreRstListener);

            aniSink = new ScaleAnimation(1.05f, 0.95f, 1.05f, 0.95f, px, py);
            aniSink.setDuration(150);
            aniSink.setAnimationListener(this);
            aniFloat = new ScaleAnimation(0.95f, 1.05f, 0.95f, 1.05f, px, py);
            aniFloat.setDuration(150);
            aniFloat.setAnimationListener(this);
            mInitialized = true;
        }

        /**
         * A start during a running cycle is deferred through mWaiting and replayed after the
         * reset, so the new row begins only once the previous one is back at scale 1.0.
         */
        public void start() {
            if (mIsAnimating) {
                mWaiting = true;
            }
            else {
                mStop = false;
                mIsAnimating = true;
                mView.startAnimation(aniPreAni);
            }
        }

        /**
         * Only sets a flag: the loop checks it when the current step ends and plays the matching
         * reset, so winding down takes up to one more step of 150 or 200 ms plus 100 ms.
         */
        public void stop() {

            mStop = true;

        }

        // listen for end of anim
        private AnimationListener mPreRstListener = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

           @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When aniPreAni ends it enters the loop, or, if already stopped, goes straight to
                // the reset from 1.05; both resets share this listener and end the cycle below.
                if (animation == aniPreAni) {
                    if (mStop) {
                        mView.startAnimation(aniResetFormFloat);
                    }
                    else {
                        mView.startAnimation(aniSink);
                    }
                }
                else {
                    // End of a reset: the cycle is over, so a queued row becomes current and a
                    // deferred start runs on it.
                    mIsAnimating = false;
                    if (mTempView != null) {
                        mView = mTempView;
                        mTempView = null;
                    }
                    if (mWaiting) {
                        mWaiting = false;
                        start();
                    }

                }
            }
        };

        @Override
        public void onAnimationEnd(Animation a) {
            // Sink is followed by float and float by sink; once mStop is set, the reset matching
            // the current 0.95 or 1.05 scale plays instead.
            if (a == aniSink) {
                if (!mStop) {
                    mView.startAnimation(aniFloat);
                }
                else {
                    mView.startAnimation(aniResetFormSink);
                }
            }
            else {
                if (!mStop) {
                    mView.startAnimation(aniSink);
                }
                else {
                    mView.startAnimation(aniResetFormFloat);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation a) {

        }

        @Override
        public void onAnimationStart(Animation a) {

        }

    }

	@Override
	public void onMediaPrepareStart() {
		// Shows the spinner on the tapped row while the player prepares; onMediaPrepareStop and
		// onMediaStart hide it again.
		mCurrentClickedView.findViewById(R.id.ly_loading).setVisibility(View.VISIBLE);
	}

	@Override
	public void onMediaPrepareStop() {
		mCurrentClickedView.findViewById(R.id.ly_loading).setVisibility(View.GONE);
	}

	@Override
	public void onMediaStart() {
		mCurrentClickedView.findViewById(R.id.ly_loading).setVisibility(View.GONE);
		// Playback start begins the row animation, and onMediaStop asks it to wind down.
		mSrcItemAnimation.start();
	}

	@Override
	public void onMediaProgress() {
	}

	@Override
	public void onMediaStop() {
		mSrcItemAnimation.stop();
	}
}
