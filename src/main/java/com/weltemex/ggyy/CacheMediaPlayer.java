/*
 * Plays a SrcRecord through one lazily created MediaPlayer and reports its prepare and play states
 * to an OnCacheMediaPlayerListener. Play first abandons any current playback. If SoundRes already
 * has a cache file for the record, Play plays that file. Otherwise it streams the URL and queues
 * the record on a shared background thread, which downloads the whole file into the cache path
 * that SoundRes will find next time. onPrepared moves the player from preparing to playing, and
 * onCompletion ends playing. A listener must be set before Play, because Play calls it
 * unconditionally; after close, the next Play builds a new player.
 */
package com.weltemex.ggyy;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.weltemex.ggyy.SoundRes.SrcRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CacheMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	private final static String TAG = "CacheMediaPlayer";

	public interface OnCacheMediaPlayerListener {
		public void onMediaPrepareStart();

		public void onMediaPrepareStop();

		public void onMediaStart();

		public void onMediaProgress();

		public void onMediaStop();
	}

	private Context mContext = null;
	private OnCacheMediaPlayerListener mListener = null;

	public CacheMediaPlayer(Context ctx) {
		mContext = ctx;

		// The download thread is a single static instance. The first CacheMediaPlayer creates it,
		// later instances share it, and its constructor starts it.
		if (mCacheBuilder == null) {
			mCacheBuilder = new CacheBuilder();
		}
	}

	public void setOnCacheMediaPlayerListener(OnCacheMediaPlayerListener l) {
		mListener = l;
	}

	// 是否正在准备数据
	public boolean mPrepareing = false;
	/**
	 * mPlaying is true from onPrepared until onCompletion or abandon. Together with mPrepareing,
	 * it decides which stop callbacks abandon sends.
	 */
	public boolean mPlaying = false;

	private MediaPlayer mMediaPlayer = null;

	private void initMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
	}

	public boolean Play(SrcRecord record) {
		if (mMediaPlayer == null) {
			initMediaPlayer();
		}

		// Resets the player so a new data source can be set, and closes out any previous prepare
		// or play with its stop callbacks before the new prepare-start callback.
		abandon();
		mListener.onMediaPrepareStart();
		mPrepareing = true;

		// Null means there is no external storage or the cache file does not exist yet.
		String mediaPathName = SoundRes.getInstance(mContext).getCachePathName(record.id, record.name);

		if (mediaPathName == null) {
			// Not cached yet: download in the background and stream meanwhile
			mCacheBuilder.newCacheFile(record);
			try {
				mMediaPlayer.setDataSource(mContext, Uri.parse(record.url));
				// prepareAsync returns at once, so mPrepareing stays true until onPrepared fires.
				mMediaPlayer.prepareAsync();
				return true;
			} catch (IllegalArgumentException iae) {

			} catch (SecurityException se) {

			} catch (IllegalStateException ise) {

			} catch (IOException ioe) {

			}
		} else {
			try {
				mMediaPlayer.setDataSource(mediaPathName);
				// Unlike the streaming branch, prepare blocks until the local file is ready.
				mMediaPlayer.prepare();
				return true;
			} catch (IllegalArgumentException iae) {

			} catch (IllegalStateException ise) {

			} catch (IOException ioe) {

			}
		}

		// The source could not be set or prepared: the stop callbacks end the loading state.
		abandon();
		return false;
	}

	/**
	 * Each stop callback is sent only when its flag is set, and the flag is cleared first, so
	 * repeated calls send no duplicate callbacks.
	 */
	public void abandon() {
		if (mMediaPlayer != null) {
			if (mPlaying) {
				mPlaying = false;
				mListener.onMediaStop();
			}

			if (mPrepareing) {
				mPrepareing = false;
				mListener.onMediaPrepareStop();
			}

			mMediaPlayer.stop();
			mMediaPlayer.reset();
		}
	}

	public void close() {
		if (mMediaPlayer != null) {
			abandon();

			// Nulling the field after release makes the next Play create a fresh player.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	// ================ OnPreparedListener ====================
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Play it
		mPrepareing = false;
		// Flips the state from preparing to playing before starting, then signals prepare-stop
		// followed by start.
		mPlaying = true;
		mp.start();
		mListener.onMediaPrepareStop();
		mListener.onMediaStart();
	}

	// ================ OnCompletionListener ==================
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Ending
		mPlaying = false;
		mListener.onMediaStop();
	}

	// ================ CacheBuilder ==========================
	private static CacheBuilder mCacheBuilder = null;

	/**
	 * Worker thread that processes a FIFO queue of records one at a time. It guards the queue with
	 * its own monitor and waits while the queue is empty.
	 */
	private class CacheBuilder extends Thread {
		private List<SrcRecord> mTaskQueue = new ArrayList<SrcRecord>();

		public void run() {
			while (true) {
				SrcRecord newRecord = null;

				synchronized (this) {
					if (mTaskQueue.isEmpty()) {
						try {
							// After waking, continue rechecks the queue, so an interrupt or a
							// spurious wakeup just waits again.
							this.wait();
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}

						continue;
					} else {
						// The head is read but left in the queue during the download, so contains
						// still sees its id and newCacheFile will not add it again meanwhile.
						newRecord = mTaskQueue.get(0);
					}
				}

				// Runs outside the lock so newCacheFile is not blocked during a slow download.
				downloadFile(newRecord);

				synchronized (this) {
					mTaskQueue.remove(0);
				}
			}
		}

		public CacheBuilder() {
			this.start();
		}

		public void newCacheFile(SrcRecord record) {
			synchronized (this) {
				if (!contains(record.id)) {
					mTaskQueue.add(record);
					this.notifyAll();
				}
			}
		}

		private boolean contains(long id) {
			for (SrcRecord rd : mTaskQueue) {
				if (rd.id == id) {
					return true;
				}
			}

			return false;
		}

		private static final int HTTP_TIMEOUT = 10000;

		/**
		 * The cache file is created only after getByteOutStream returns the complete body, so a
		 * failed connect or read leaves no file behind.
		 */
		private void downloadFile(SrcRecord record) {
			ByteArrayOutputStream bos = getByteOutStream(record.url);

			if (bos == null) {
				Log.e(TAG, "Can not getByteOutStream:" + record.url);
			} else {
				// Uses the same naming as getCachePathName, so Play finds this file on the next
				// request.
				File targetFile = new File(SoundRes.getCacheFileName(record.id, record.name));

				FileOutputStream fos = null;

				try {
					fos = new FileOutputStream(targetFile);

					fos.write(bos.toByteArray());
				} catch (FileNotFoundException fnfe) {
					fnfe.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
						bos.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		}

		/**
		 * Buffers the whole response in memory, and returns null if it could not connect or a read
		 * failed.
		 */
		private ByteArrayOutputStream getByteOutStream(String urlStr) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = null;
			URL url = null;
			HttpURLConnection conn = null;

			try {
				url = new URL(urlStr);
				conn = (HttpURLConnection) url.openConnection();

				if (conn == null) {
					Log.e(TAG, "Can not openConnection:" + urlStr);
					return null;
				}

				// Connect and read timeouts are HTTP_TIMEOUT, 10000 ms (10 s).
				conn.setConnectTimeout(HTTP_TIMEOUT);
				conn.setReadTimeout(HTTP_TIMEOUT);
				conn.setDoInput(true);
				conn.connect();

				is = conn.getInputStream();

				if (is == null) {
					Log.e(TAG, "Can not getInputStream:" + urlStr);
					conn.disconnect();
					return null;
				}
			} catch (MalformedURLException mue) {
				mue.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			// Connecting failed above
			if (is == null) {
				conn.disconnect();
				return null;
			}

			try {
				int byteRead = 0;
				// Reads 256-byte chunks until read returns -1 at end of stream.
				int bufSize = 256;
				byte[] buf = new byte[bufSize];

				do {
					byteRead = is.read(buf);

					if (byteRead != -1) {
						bos.write(buf, 0, byteRead);
					} else {
						break;
					}

				} while (true);
			} catch (IOException ioe) {
				Log.e(TAG, "Error when read InputStream:" + urlStr);
				// Partially read data is discarded by returning null.
				bos = null;
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException ioe) {

				}

				conn.disconnect();
			}

			return bos;
		}

	}

}
