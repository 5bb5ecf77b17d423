/*
 * Holds the playback options shared by every play queue (repeat mode, shuffle, an event listener
 * and a Context) and saves or restores a queue in one app-private file. Only the repeat mode and
 * shuffle flag are written, so a queue read back by restoreFromFile needs setContext again before
 * saveToFile, and setEventListener again before the notify methods deliver anything. The notify
 * methods post the listener callbacks to the caller-supplied Handler, so listeners run on that
 * handler's thread, not on the thread that changed the queue.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import unnamed.MediaItem;

public abstract class PlayQueue implements Serializable {
	private static final long serialVersionUID = 0;

	protected Object mLock = new Object();

	protected Context mContext = null;

	private Handler mEventHandler = null;

	private EventListener mEventListener = null;

	private Integer mRepeatMode = null;

	private Boolean mShuffleEnabled = null;

	public interface EventListener {
		public void onStateChanged(int state, boolean force);

		public void onQueueChanged();

		public void onEndOfQueue();

		public void onQueueBecameEmpty();
	}

	// -1 marks a value that was never set
	private void readObject(ObjectInputStream in) throws IOException {
		// Field initializers do not run during deserialization and the lock is not written, so
		// without this line mLock would stay null and every synchronized block would throw.
		mLock = new Object();

		final int repeatMode = in.readInt();
		if (repeatMode != -1)
			mRepeatMode = Integer.valueOf(repeatMode);

		final int shuffleEnabled = in.readInt();
		if (shuffleEnabled != -1)
			mShuffleEnabled = Boolean.valueOf(shuffleEnabled != 0);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		synchronized (mLock) {
			// A null (unset) value is stored as -1, so readObject can tell unset apart from a real
			// 0 or false.
			out.writeInt(mRepeatMode == null ? -1 : mRepeatMode);
			out.writeInt(mShuffleEnabled == null ? -1
					: (mShuffleEnabled.booleanValue() ? 1 : 0));
		}
	}

	protected static final String PLAYQUEUE_FILENAME = "PlayQueue";

	/**
	 * Returns null both when nothing was saved and when reading fails for any other reason; only
	 * the second case is logged.
	 */
	public static PlayQueue restoreFromFile(Context context) {
		final String TAG = "PlayQueue";

		FileInputStream fis = null;
		ObjectInputStream in = null;
		PlayQueue queue = null;

		try {
			fis = context.openFileInput(PLAYQUEUE_FILENAME);
			in = new ObjectInputStream(fis);

			queue = (PlayQueue) in.readObject();
		} catch (FileNotFoundException e) {
			// nothing saved yet
		} catch (Exception e) {
			Log.e(TAG, "restoreFromFile error", e);
		} finally {
			// The object stream is closed first, then the file stream; close failures are ignored
			// so they cannot hide the result.
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}
			if (fis != null)
				try {
					fis.close();
				} catch (Exception e) {
				}
		}

		return queue;
	}

	public boolean saveToFile() {
		final String TAG = "PlayQueue";

		if (mContext == null)
			throw new IllegalStateException("setContext must be called before saveToFile");

		FileOutputStream fos = null;
		ObjectOutputStream out = null;

		try {
			boolean success = true;
			// MODE_PRIVATE replaces any earlier file rather than appending to it.
			fos = mContext.openFileOutput(PLAYQUEUE_FILENAME, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
			out.writeObject(this);
			return success;
		} catch (Exception e) {
			Log.e(TAG, "saveToFile error", e);
			return false;
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (Exception e) {
				}
			if (fos != null)
				try {
					fos.close();
				} catch (Exception e) {
				}
		}
	}

	public static boolean deleteSavedFile(Context context) {
		final File file = context.getFileStreamPath(PLAYQUEUE_FILENAME);
		// Returns false when no saved file exists or it cannot be removed.
		return file.delete();
	}

	public void setEventListener(Handler handler, EventListener listener) {
		synchronized (mLock) {
			mEventHandler = handler;
			mEventListener = listener;
		}
	}

	public void setContext(Context context) {
		synchronized (mLock) {
			mContext = context;
		}
	}

	public boolean canShuffle() {
		return false;
	}

	public boolean canRepeat() {
		return false;
	}

	public abstract MediaItem getCurrentItem();

	public MediaItem getNextItem() {
		return null;
	}

	public boolean canSeek() {
		return false;
	}

	public boolean canSkipPrevious() {
		return false;
	}

	public boolean skipPrevious() {
		return false;
	}

	/**
	 * The base queue never changes state; force still tells listeners that the queue has ended.
	 */
	public boolean updateState(int targetState, boolean force) {
		if (force)
			notifyEndOfQueue();
		return false;
	}

	public boolean updateStateDefault(boolean force) {
		// Every skipNext call lands here as updateState(2, false); in this class that returns
		// false and sends no event.
		return updateState(2, force);
	}

	public int getRepeatMode() {
		synchronized (mLock) {
			if (mRepeatMode != null)
				return mRepeatMode.intValue();
		}

		// An unset repeat mode reads as 0.
		return 0;
	}

	public boolean isRepeatModeUnset() {
		synchronized (mLock) {
			return mRepeatMode == null;
		}
	}

	public void setRepeatMode(int repeatMode) {
		synchronized (mLock) {
			// Mode 3 is stored as 2, so getRepeatMode never returns 3; for example
			// setRepeatMode(3) then getRepeatMode() gives 2.
			mRepeatMode = repeatMode == 3 ? 2
					: repeatMode;
		}
	}

	public boolean isShuffleUnset() {
		synchronized (mLock) {
			return mShuffleEnabled == null;
		}
	}

	public boolean canSkipNext() {
		return false;
	}

	public boolean skipNext() {
		return updateStateDefault(false);
	}

	public boolean isShuffleEnabled() {
		synchronized (mLock) {
			if (mShuffleEnabled != null)
				return mShuffleEnabled.booleanValue();
		}

		return false;
	}

	public boolean setShuffleEnabled(boolean shuffle) {
		synchronized (mLock) {
			// Returns true only when the stored value actually changes. Unset plus true:
			// isShuffleEnabled() gives false, the flag becomes TRUE and true is returned.
			if (mShuffleEnabled != null || shuffle) {
				if (isShuffleEnabled() == shuffle)
					return false;

				mShuffleEnabled = Boolean.valueOf(shuffle);
			} else {
				// Unset plus false records an explicit false, so isShuffleUnset turns false, yet
				// reports no change because the effective value was already false.
				mShuffleEnabled = Boolean.FALSE;
				return false;
			}
		}

		return true;
	}

	public void notifyStateChanged(final int state, final boolean force) {
		synchronized (mLock) {
			if (mEventHandler != null && mEventListener != null) {
				// The listener is read under the lock and captured, so the posted callback calls
				// the listener registered when the event was posted, even if setEventListener
				// replaces it first.
				final EventListener listener = mEventListener;
				mEventHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onStateChanged(state, force);
					}
				});
			}
		}
	}

	public void notifyEndOfQueue() {
		synchronized (mLock) {
			if (mEventHandler != null && mEventListener != null) {
				final EventListener listener = mEventListener;
				mEventHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onEndOfQueue();
					}
				});
			}
		}
	}

	public void notifyCompleted() {
		synchronized (mLock) {
			if (mEventHandler != null && mEventListener != null) {
				final EventListener listener = mEventListener;
				// Calls onQueueBecameEmpty on the listener.
				mEventHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueueBecameEmpty();
					}
				});
			}
		}
	}

	public void notifyStopped() {
		synchronized (mLock) {
			if (mEventHandler != null && mEventListener != null) {
				final EventListener listener = mEventListener;
				// Calls onQueueChanged on the listener.
				mEventHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueueChanged();
					}
				});
			}
		}
	}
}
