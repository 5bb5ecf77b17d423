/*
 * Runs a foreground Android service that downloads media items and podcast episodes over HTTP into
 * the app's cache folder, one at a time. Start requests arrive in onStartCommand and are handed to
 * a HandlerThread, where handleMessage and dispatchIntent build tasks and add them to the static
 * tasks list. A single worker thread keeps taking the first IDLE task and runs it through run2 and
 * doWork. The tasks list is also the lock for the queue, the listeners and the worker thread.
 * Queue listeners and task observers are held weakly and called on the main handler set up in
 * onCreate. The service stops itself once the worker finds nothing runnable and no newer start
 * request has arrived.
 */
package com.valreVel.cloudPlayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import unnamed.ArtworkSupport;
import unnamed.CursorUtils;
import unnamed.FileUtils;
import unnamed.FileUtils2;
import unnamed.InstallInfo;
import unnamed.LocalPathRow;
import unnamed.Logger;
import unnamed.MediaDao;
import unnamed.MediaItem;
import unnamed.QueryIds;

/**
 * Implements Handler.Callback so that start intents, which onStartCommand posts to workerHandler,
 * are processed in handleMessage on a background thread instead of the main thread.
 */
public class DownloadService extends Service implements Handler.Callback {

    /**
     * Callbacks for changes to the shared tasks list, registered through addListener. They are
     * held only weakly, so the owner must keep a listener alive. Callbacks run inline when the
     * change happens on the main thread and are posted to mainHandler otherwise.
     */
    public static interface QueueListener {
        public void onTaskAdded(final FileDownloadTask task);
        public void onTaskRemoved(final FileDownloadTask task);
        public void onTaskMoved(int fromPosition, int toPosition);
    }

    /**
     * Sends both add and remove callbacks to a single onChanged hook. Moves do not call onChanged,
     * so a subclass that needs to react to reordering must override onTaskMoved.
     */
    public static abstract class QueueListenerAdapter implements QueueListener {
        @Override
        public void onTaskAdded(final FileDownloadTask task) {
            onChanged();
        }
        @Override
        public void onTaskRemoved(final FileDownloadTask task) {
            onChanged();
        }
        @Override
        public void onTaskMoved(int fromPosition, int toPosition) {
        }
        public void onChanged() {
        }
    }

    /**
     * Shared filter for filterTasks or removeMatching that selects tasks whose state is FINISHED.
     */
    public static TaskFilter finishedTaskFilter = new TaskFilter() {
        @Override
        public boolean matches(FileDownloadTask task) {
            return task.isFinished();
        }
    };

    /**
     * Set at the end of onCreate and cleared at the start of onDestroy. showProgressNotification
     * reads it through getInstance and shows no notification while it is null.
     */
    public static DownloadService instance = null;

    /**
     * Created once, in onCreate on the service's main thread, and never cleared, so every observer
     * and listener callback posted to it runs on that thread. It must exist before any task with
     * live observers changes its state or progress.
     */
    public static Handler mainHandler = null;
    /**
     * The download queue, in the order nextPendingTask scans it. The list object is also the
     * monitor that guards the queue, the listeners, workerThread and lastStartId, and the worker
     * waits on it for new work.
     */
    public static ArrayList<FileDownloadTask> tasks = new ArrayList<FileDownloadTask>();
    /**
     * Guarded by the tasks lock, not by its own, and deduplicated by identity in addListener.
     */
    public static List<WeakReference<QueueListener>> listeners = new ArrayList<WeakReference<QueueListener>>();

    /**
     * Interface for callback notifications on DownloadTasks.
     */
    public static interface TaskObserver {
        /**
         * Task state has changed.
         * @note Always called on the service's main thread.
         */
        public void onStateChanged();
        /**
         * Task progress value has changed.
         * @note Always called on the service's main thread.
         */
        public void onProgressChanged();
    };

    /**
     * Base class for a DownloadTask.
     */
    public static abstract class DownloadTask {
        // subclasses must implement this.
        public abstract int doWork() throws Exception;

        /**
         * Guarded by synchronizing on the list itself. Entries whose observer has been collected
         * stay in the list and are skipped when notifications are sent.
         */
        public final List<WeakReference<TaskObserver>> observers = new ArrayList<WeakReference<TaskObserver>>();
        /**
         * Starts as IDLE, the state nextPendingTask looks for, so a new task becomes runnable as
         * soon as it is added to tasks.
         */
        public int state = 0;
        public Exception error = null;
        /**
         * A negative value means indeterminate. doWork sets it to 0 before it connects.
         */
        public float progress = -1.0f;
        public Object tag = null;

        /**
         * run2 sets PENDING when doWork fails. doWork returns SUSPENDED when downloading is
         * restricted and QUEUED when it is stopped by enqueue. STARTED lasts while run2 runs, and
         * FINISHED follows a complete download. Only IDLE tasks are picked up by the worker.
         */
        public static final int IDLE = 0;
        public static final int PENDING = 1;
        public static final int SUSPENDED = 2;
        public static final int QUEUED = 3;
        public static final int STARTED = 4;
        public static final int FINISHED = 5;

        /**
         * Add an observer to the task. Observers are stored as WeakReferences,
         * so anonymous inner classes can be used without need to explicitly
         * removing observers.
         * @param observer The observer, must not be null.
         */
        public void addObserver(TaskObserver observer) {
            // Compares referents by identity, so the same observer is registered once. References
            // whose observer has been collected are not pruned here.
            synchronized (observers) {
                boolean found = false;
                for (WeakReference<TaskObserver> o : observers) {
                    if (o.get() == observer) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    observers.add(new WeakReference<TaskObserver>(observer));
                }
            }
        }

        /**
         * Remove an observer from the task.
         * @param observer The observer, must not be null.
         */
        public void removeObserver(TaskObserver observer) {
            synchronized (observers) {
                WeakReference<TaskObserver> found = null;
                for (WeakReference<TaskObserver> o : observers) {
                    if (o.get() == observer) {
                        found = o;
                        break;
                    }
                }
                if (found != null) {
                    observers.remove(found);
                }
            }
        }

        /**
         * Internal method to set the task's state, notifying any observers
         * if the state is different.
         * @param state The new state.
         * @param error (Optional) instance of Exception detailing error.
         */
        public void updateState(final int state, Exception error) {
            // The error is replaced only together with a change of state, so repeating the same
            // state keeps the earlier error. Each live observer gets its own Runnable posted to
            // mainHandler, even when this runs on the main thread, so callbacks arrive after this
            // method returns and in posting order.
            if (this.state != state) {
                this.state = state;
                this.error = error;
                // notify observers
                synchronized (observers) {
                    for (WeakReference<TaskObserver> o : observers) {
                        // notify observer on main thread
                        final TaskObserver observer = o.get();
                        if (observer != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    observer.onStateChanged();
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * Internal method to set the task's state, notifying any observers
         * if the state is different.
         * @param state The new state.
         */
        public void setState(int state) {
            updateState(state, null);
        }

        /**
         * Uses an exact float comparison, and each change posts one onProgressChanged per live
         * observer. For that reason doWork limits how often it calls this.
         */
        public void setProgress(float progress) {
            if (this.progress != progress) {
                this.progress = progress;
                // notify observers
                synchronized (observers) {
                    for (WeakReference<TaskObserver> o : observers) {
                        // notify observer on main thread
                        final TaskObserver observer = o.get();
                        if (observer != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    observer.onProgressChanged();
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * Set any user defined object to identify this task.
         * @param tag user object, can be null.
         */
        public void setTag(Object tag) {
            this.tag = tag;
        }

        /**
         * If an error occured while the task was running, get the error.
         * @return error Exception instance, null if no error occured.
         */
        public Exception getError() {
            return error;
        }
        /**
         * Get a value for the current progress the task has made, from 0.0 to 1.0.
         * @return The progress value, between 0.0 and 1.0 inclusive. A negative
         * value indicates the task is in an indeterminate state.
         */
        public float getProgress() {
            return progress;
        }
        /**
         * Get the current state of the DownloadTask.
         * @return One of IDLE, PENDING, SUSPENDED, QUEUED, STARTED or FINISHED.
         */
        public int getState() {
            return state;
        }
        /**
         * Get the user object associated with this task.
         * @return The user object.
         */
        public Object getTag() {
            return tag;
        }

        /**
         * Check if the state is IDLE.
         * @return true if the state is IDLE.
         */
        public boolean isIdle() {
            return state == IDLE;
        }

        /**
         * Check if the state is STARTED.
         * @return true if the state is STARTED.
         */
        public boolean isRunning() {
            return state == STARTED;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        /**
         * Check if the state is SUSPENDED or QUEUED.
         * @return true if the state is SUSPENDED or QUEUED.
         */
        public boolean isSuspended() {
            return state == SUSPENDED || state == QUEUED;
        }

        public boolean isFinished() {
            return state == FINISHED;
        }


        /**
         * Internal method, executes the task's work.
         */
        public void run2() throws Exception {
            // The state becomes STARTED before doWork runs and then whatever doWork returns, for
            // example SUSPENDED when downloading is restricted. A failure marks the task PENDING
            // with the exception attached. An InterruptedException instead leaves the task
            // STARTED. The exception is rethrown in both cases, so the worker loop can log it or
            // stop on the interrupt.
            setState(STARTED);
            try {
                setState(doWork());
            } catch(Exception e) {
                if (!(e instanceof InterruptedException)) {
                    updateState(PENDING, e);
                }
                throw e;
            }
        }

        /**
         * Returns a suspended, queued or failed task to IDLE, which lets the worker pick it up
         * again. Tasks that are IDLE, running or finished are left alone, and the method returns
         * false for them.
         */
        public boolean pause() {
            if (isSuspended() || isPending()) {
                setState(IDLE);
                return true;
            }
            return false;
        }

        /**
         * Moves an IDLE or running task to QUEUED, which puts it out of nextPendingTask's reach. A
         * running download notices the change through isSuspended after its next read, stops with
         * QUEUED and deletes its partial file.
         */
        public void enqueue() {
            if (isIdle() || isRunning()) {
                setState(QUEUED);
            }
        }
    }

    /**
     * Base class for a DownloadTask that writes (downloads) to some file.
     */
    public static abstract class FileDownloadTask extends DownloadTask {
        public final Context context;
        public final long itemId;
        /**
         * The task type code used in task keys. The podcast constructor passes 1 and the media
         * constructor passes 2.
         */
        public final int type;
        /**
         * Podcast tasks take this from the caller, and media tasks always pass false. When it is
         * true, the task skips the settings check in isDownloadRestricted, pauseAutoTasks ignores
         * it and the auto-download limit is not applied afterwards. For podcasts it is also stored
         * as Pinned.
         */
        public final boolean userInitiated;
        /**
         * The download URL plus optional extra request headers. It must be non-null once
         * resolveUri has run, or doWork throws.
         */
        public Pair<Uri, Map<String,String>> uriHeaders = null;
        public String mimeType = null;
        /**
         * -1 means unknown. The constructors fill it in from the database row; it is not used to
         * size the download.
         */
        public long size = -1;
        /**
         * When both username and password are non-empty, createAuthClient builds a client that
         * answers basic or digest challenges with them.
         */
        public String username = null;
        public String password = null;
        /**
         * If this is still null after resolveUri, doWork chooses a random file name inside
         * getDownloadDir.
         */
        public File dstFile = null;
        public String title = null;
        public String subtitle = null;

        public FileDownloadTask(Context context, int type, long itemId, boolean isPinned) {
            this.context = context;
            this.itemId = itemId;
            this.type = type;
            this.userInitiated = isPinned;
        }

        public abstract void resolveUri();

        public void onAuthError() {

        }

        /**
         * Checked before connecting and after every read in doWork. With no network the task is
         * always restricted. Otherwise user-initiated tasks are never restricted, and all other
         * tasks are restricted whenever SettingsUtils.isArtworkEnabled returns false.
         */
        public boolean isDownloadRestricted() {
            if (!ArtworkSupport.isNetworkAvailable(context)) {
                return true;
            }

            if (userInitiated) {
                // not restricted, since the user explicitly initiated
                return false;
            }
            // check settings
            return !SettingsUtils.isArtworkEnabled(context);
        }

        /**
         * Progress is scaled to the 0..1000 range of the notification bar, so 0.4237 shows as 423.
         * The notification uses the same id as the foreground notification from onCreate, so it
         * replaces that one instead of adding a second. If the platform refuses startForeground,
         * the service stops itself.
         */
        public final void showProgressNotification(float progress, boolean isIndeterminate) {
            Intent intent = new Intent(context, DownloadsActivity.class);
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "downloads");
            builder.setContentTitle(title).setContentText(subtitle).setProgress(1000, (int)(progress * 1000), isIndeterminate).setSmallIcon(R.drawable.ic_file_download_white_24dp)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(pi)
                                         .setShowWhen(false).setOnlyAlertOnce(true);
            DownloadService service = DownloadService.getInstance();
            if (service != null) {
                try {
                    service.startForeground(345239, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } catch (IllegalStateException e) {
                    service.stopSelf();
                }
            }
        }

        /**
         * Unlike pauseTask, a successful reset to IDLE also sends a DOWNLOAD start. This makes
         * sure a worker is running to pick the task up again, even if the service had stopped.
         */
        @Override
        public boolean pause() {
            if (super.pause()) {
                DownloadService.startDownloadService(context);
                return true;
            }
            return false;
        }

        /**
         * Resets the state without starting the service. pauseAll and pauseAutoTasks use it in a
         * loop and then start the service once if anything changed.
         */
        public boolean pauseTask() {
            return super.pause();
        }

        /**
         * Called only after a complete download that threw no exception. If it throws, doWork
         * deletes the downloaded file and the task fails.
         */
        public abstract void recordResult();

        @Override
        public int doWork() throws Exception {
            // Restriction is checked first, so a restricted task returns SUSPENDED without
            // resolving its URI or using the network.
            if (isDownloadRestricted()) {
                // restricted, suspend
                return SUSPENDED;
            }

            setProgress(0);
            showProgressNotification(0, true);
            // Subclasses set uriHeaders here and may also set dstFile and the credentials. A media
            // item that has no URI leaves uriHeaders null, which fails the task on the next line.
            resolveUri();
            if (uriHeaders == null) {
                throw new Exception("null uri");
            }

            if (dstFile == null) {
                // The extension comes from the URL path first and then from mimeType. A URL ending
                // in .mp3 gives a name like <uuid>.mp3; a URL with no extension uses whatever
                // extension MimeTypeMap maps the MIME type to; if neither gives one, the file has
                // no extension.
                String fileName = UUID.randomUUID().toString();
                String ext = MimeTypeMap.getFileExtensionFromUrl(uriHeaders.first.toString());
                if (TextUtils.isEmpty(ext) && !TextUtils.isEmpty(mimeType)) {
                    ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

                }
                if (!TextUtils.isEmpty(ext)) {
                    fileName += "." + ext;
                }
                dstFile = new File(getDownloadDir(), fileName);
            }

            File destDir = dstFile.getParentFile();
            if (destDir.exists() == false) {
                destDir.mkdirs();
            }
            // result starts as FINISHED, so any exception thrown inside the try lands in the
            // FINISHED branch below. There the partial file is deleted and the exception is
            // rethrown to run2.
            int result = FINISHED;
            Exception exception = null;
            Response response = null;
            BufferedSource src = null;
            BufferedSink buf = null;
            try {
                // createAuthClient returns the shared App client when either credential is empty.
                OkHttpClient client = DownloadService.createAuthClient(username, password);

                Request.Builder builder = new Request.Builder().url(uriHeaders.first.toString());
                builder.addHeader("User-Agent", "valreVel CloudPlayer");
                if (uriHeaders.second != null) {
                    for (String key : uriHeaders.second.keySet()) {
                        builder.addHeader(key, uriHeaders.second.get(key));
                    }
                }
                Request request = builder.build();
                response = client.newCall(request).execute();
                // A 401 first lets the subclass react through onAuthError. Any non-success status
                // then fails the task with an IOException that carries the status code.
                if (response.isSuccessful() == false) {
                    if (response.code() == 401) {
                        onAuthError();
                    }
                    throw new IOException("http error " + response.code());
                }
                // If the task was enqueued or suspended while the request was in flight, it stops
                // before the file is created. The finally block still closes the response.
                if (isSuspended()) {
                    return QUEUED;
                }
                showProgressNotification(0, false);
                long contentLength = response.body().contentLength();
                // At least 128 MiB (134,217,728 bytes) must stay free after the whole body is
                // written. For example, 200 MiB free with a 100 MiB body leaves 100 MiB, so the
                // download fails.
                if (FileUtils2.getFreeSpace(dstFile.getParent()) - contentLength < 128 * 1048576) {
                    // insufficient free space, fail
                    throw new IOException("insufficient free space");
                }
                src = response.body().source();
                buf = Okio.buffer(Okio.sink(dstFile));
                // Reads go straight into the sink's own buffer, and emit then writes the completed
                // segments to the file, so no copy is made between buffers.
                Buffer buffer = buf.getBuffer();
                // readThreshold is one thousandth of the body length. For a 100,000,000 byte body
                // it is 100,000. The first read moves loopCount to 100,000, and setProgress is
                // then skipped until totalRead passes that mark, giving roughly a thousand
                // updates. For small bodies it updates at most once per read.
                long readThreshold = contentLength / 1000, loopCount = 0, totalRead = 0;
                long lastProgressTime = 0;
                while(true) {
                    // Each read asks for up to 16,364 bytes. A return of -1 marks the end of the
                    // body and is the only way the loop ends with FINISHED.
                    long read = src.read(buffer, 16 * 1024 - 20);
                    if (read == -1) {
                        result = FINISHED;
                        break;
                    }
                    // Restriction and the suspended or queued state are checked again after every
                    // read. Losing the network, a settings change or an enqueue therefore stops
                    // the download within one read, and the partial file is deleted below.
                    if (isDownloadRestricted()) {
                        result = SUSPENDED;
                        break;
                    }
                    if (isSuspended()) {
                        result = QUEUED;
                        break;
                    }
                    buf.emit(); // flush
                    totalRead += read;
                    if (totalRead > loopCount) {
                        loopCount += readThreshold;
                        setProgress(totalRead / (float) contentLength);
                    }
                    long now = System.currentTimeMillis();
                    // Refreshes the notification when more than 220 ms have passed since the last
                    // refresh. It also refreshes once when totalRead reaches the announced length,
                    // so the full bar is always shown at the end.
                    if (now - lastProgressTime > 200 + 20 || totalRead == contentLength) {
                        lastProgressTime = now;
                        showProgressNotification(totalRead / (float) contentLength, false);
                    }
                }
                // Pushes the bytes still held in the buffer to the file before the sink is closed.
                buf.flush();
            } catch (Exception e) {
                exception = e;
            } finally {
                // The file sink is closed first, then the network source and the response.
                // Failures while closing are swallowed so they cannot hide the result.
                CursorUtils.closeQuietly(buf);
                CursorUtils.closeQuietly(src);
                CursorUtils.closeQuietly(response);
            }
            if (result == FINISHED) {
                if (exception == null) {
                    try {
                        recordResult();
                    } catch (Exception e) {
                        exception = e;
                    }
                }
                if (exception != null) {
                    FileUtils.delete(dstFile);
                    throw exception;
                }
                // Only downloads the user did not start run
                // PodcastUpdateService.enforceAutoDownloadLimit after finishing.
                if (userInitiated == false) {
                    PodcastUpdateService.enforceAutoDownloadLimit(context);
                }
            }
            else {
                // SUSPENDED and QUEUED results throw the partial file away, so the next run starts
                // from byte zero.
                FileUtils.delete(dstFile);
            }
            return result;
        }

        public int getType() {
            return type;
        }

        /**
         * The base folder. Both subclasses nest their files in their own subfolder of it.
         */
        public File getDownloadDir() {
            return FileUtils.getCacheFolder(context);
        }

        public String getTitle() {
            return title;
        }
        public String getSubtitle() {
            return subtitle;
        }
        public long getSize() {
            return size;
        }
    }

    /**
     * FileDownloadTask for downloading media items.
     */
    public static class MediaDownloadTask extends FileDownloadTask {

        /**
         * Reads the title, artist and size before the task runs, so the task can be listed right
         * away. An id with no row throws, so no task is built for it. The type is always 2 and
         * userInitiated is always false.
         */
        public MediaDownloadTask(Context context, long mediaId) throws Exception {
            super(context, 2, mediaId, false);

            // verify the id
            Cursor c = null;
            try {
                c = context.getContentResolver().query(NGMediaStore.Media.getItemUri(mediaId), new String[] {
                        "Title", // 0
                        "ArtistName", // 1
                        "Size", // 2
                }, null, null, null);
                if (c != null && c.moveToNext()) {
                    title = c.getString(0);
                    subtitle = c.getString(1);
                    size = c.getLong(2);
                }
                else {
                    throw new Exception("error getting info for mediaId=" + itemId);
                }
            } finally {
                CursorUtils.closeCursor(c);
            }
        }

        /**
         * Records where the file was written. An update that does not touch exactly one row is
         * only logged; the downloaded file is kept.
         */
        @Override
        public void recordResult() {
            // store the path
            String path = dstFile.getPath();
            ContentValues values = new ContentValues(1);
            values.put("LocalPath", path);
            int count = context.getContentResolver().update(NGMediaStore.Media.getItemUri(itemId), values, null, null);
            if (count != 1) {
                Logger.warn("DownloadService", "error updating mediaId=" + itemId + " with localPath=" + path);
            }
        }

        /**
         * If either the item or its URI is missing, uriHeaders stays null and doWork fails the
         * task with "null uri", which run2 turns into PENDING. The file name comes from
         * getFileName, so its extension matches the item's audio codec.
         */
        @Override
        public void resolveUri() {
            NGMediaStore.Domain domain = new NGMediaStore.Domain(context);
            MediaItem item = domain.getItem(itemId);
            if (item == null) {
                Logger.warn("DownloadService", "error getting item for mediaId=" + itemId);
                return;
            }
            uriHeaders = item.getUriHeaders();
            if (uriHeaders == null) {
                Logger.warn("DownloadService", "error getting uri for " + item);
                return;
            }
            File dstDir = getDownloadDir();
            if (dstDir.exists() == false) {
                dstDir.mkdirs();
            }

            dstFile = new File(dstDir, DownloadService.getFileName(context, item));
        }

        /**
         * Media items go to an offline subfolder of the cache folder.
         */
        @Override
        public File getDownloadDir() {
            return new File(super.getDownloadDir(), "offline");
        }

    }

    /**
     * FileDownloadTask for downloading podcast episodes.
     */
    public static class PodcastDownloadTask extends FileDownloadTask {
        /**
         * Read from the episode row in the constructor. resolveUri uses it to find credentials,
         * and onAuthError and removePodcastTask also use it.
         */
        public long podcastId = -1;

        public static long getPodcastId(PodcastDownloadTask task) {
            return task.podcastId;
        }

        /**
         * The episode row supplies everything except credentials, so uriHeaders is set here and
         * resolveUri only adds the login data. Spaces in the source URI are replaced before
         * parsing, so "ep 1.mp3" becomes "ep%201.mp3". A missing row throws, and dispatchIntent
         * logs the error without queuing anything.
         */
        public PodcastDownloadTask(Context context, long episodeId, boolean isPinned) throws Exception {
            super(context, 1, episodeId, isPinned);

            // verify the id
            Cursor c = null;
            try {
                c = context.getContentResolver().query(NGPodcastStore.Episodes.getEpisodeUri(episodeId), new String[] {
                        "PodcastId", // 0
                        "PodcastTitle", // 1
                        "Title", // 2
                        "SourceUri", // 3
                        "Type", // 4
                        "Size", // 5
                }, null, null, null);
                if (c != null && c.moveToNext()) {
                    uriHeaders = new Pair<Uri, Map<String, String>>(Uri.parse(c.getString(3).replace(" ", "%20")), null);
                    mimeType = c.getString(4);
                    podcastId = c.getLong(0);
                    subtitle = c.getString(1);
                    title = c.getString(2);
                    size = c.getLong(5);
                }
                else {
                    throw new Exception("error getting info for episodeId=" + itemId);
                }
            } finally {
                CursorUtils.closeCursor(c);
            }
        }

        /**
         * Stores the final path and the actual length of the file, not the size announced earlier.
         * It also clears PartialLocation and records in Pinned whether the user asked for the
         * download.
         */
        @Override
        public void recordResult() {
            // store the path
            ContentValues values = new ContentValues();
            values.put("Location", dstFile.getPath());
            values.put("Size", dstFile.length());
            values.putNull("PartialLocation");
            values.put("Pinned", userInitiated);
            context.getContentResolver().update(NGPodcastStore.Episodes.getEpisodeUri(itemId), values, null, null);
        }

        /**
         * Only loads credentials. If the podcast row is missing, username and password stay null
         * and the request is sent without authentication.
         */
        @Override
        public void resolveUri() {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(NGPodcastStore.Podcasts.getPodcastUri(podcastId), new String[]{
                        "Username",
                        "Password",
                }, null, null, null);
                if (c != null && c.moveToNext()) {
                    username = PodcastUpdateService.decodeCredential(c.getString(0));
                    password = PodcastUpdateService.decodeCredential(c.getString(1));
                }
            } finally {
                CursorUtils.closeCursor(c);
            }
        }

        /**
         * Sent as a local broadcast, so only receivers inside this app get it. The username is
         * added only when one was stored.
         */
        @Override
        public void onAuthError() {
            Intent i = new Intent("com.valreVel.podcast.auth_required");
            i.putExtra("podcast_id", podcastId);
            i.putExtra("episode_id", itemId);
            i.putExtra("podcast_title", subtitle);
            if (!TextUtils.isEmpty(username)) {
                i.putExtra("username", username);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }

        /**
         * Podcast episodes go to a Podcasts subfolder of the cache folder.
         */
        @Override
        public File getDownloadDir() {
            return new File(super.getDownloadDir(), "Podcasts");
        }

    }

    /**
     * Returns the main handler to send runnables to execute on the app's
     * main UI thread.
     * @See {@link android.os.Handler#post(Runnable)}.
     * @return The main handler.
     */
    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Gets the instance of the DownloadService, if running. If not running,
     * returns null.
     * @return The DownloadService instance, or null if not running.
     */
    public static DownloadService getInstance() {
        return instance;
    }

    /**
     * Gets the full list of DownloadTask instances currently known by the
     * DownloadService.
     * @return ArrayList of DownloadTask instances.
     */
    public static ArrayList<FileDownloadTask> getTasks() {
        // Returns the shared list itself, not a copy. The other methods here lock on it, and
        // getTasksSnapshot returns a copy instead.
        return tasks;
    }

    /**
     * The start id of the latest start request, set in handleMessage. The worker passes it to
     * stopSelfResult, which stops the service only if no later start has arrived. While it is -1
     * the worker never tries to stop the service and just keeps waiting.
     */
    public volatile int lastStartId = -1;
    /**
     * Built once in onCreate and reused by every onStartCommand.
     */
    public Notification foregroundNotification = null;
    public Handler workerHandler = null;
    public HandlerThread handlerThread = null;
    /**
     * A partial wake lock taken in onCreate and released in onDestroy. It keeps the CPU running
     * for as long as the service exists.
     */
    public PowerManager.WakeLock wakeLock = null;

    /**
     * Holding the tasks lock makes the check and the start a single step, so at most one worker
     * thread exists. The worker clears workerThread itself when it stops the service, which lets a
     * later call start a new one.
     */
    public final void startWorker() {
        synchronized (tasks) {
            if (workerThread == null) {
                workerThread = new Thread(taskRunnable);
                workerThread.start();
            }
        }
    }

    public Thread workerThread = null;

    /**
     * Returns the first IDLE task in list order, so the order set by moveTask decides what
     * downloads next. Suspended, queued, failed, running and finished tasks are skipped, and null
     * means nothing is runnable.
     */
    public static FileDownloadTask nextPendingTask() {
        FileDownloadTask task;
        synchronized(tasks) {
            for(Iterator<FileDownloadTask> i=tasks.iterator(); i.hasNext();) {
                task = i.next();
                if (task.getState() == DownloadTask.IDLE) {
                    return task;
                }
            }
        }
        return null;
    }
    /**
     * The body of the single worker thread. It runs until interrupted or until it has stopped the
     * service.
     */
    public Runnable taskRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.info("DownloadService", "task thread start");
            Thread thread = Thread.currentThread();
            while (thread.isInterrupted() == false) {
                FileDownloadTask task;
                // get the next task
                synchronized (tasks) {
                    // The check for work and the possible stop happen under the same lock that
                    // enqueueTask holds while adding. A task added in between is therefore never
                    // missed.
                    task = nextPendingTask();
                    if (task == null) {
                        // stop the service if no further start requests arrived
                        if (lastStartId != -1) {
                            // stopSelfResult returns false when a newer start id exists. The loop
                            // then keeps polling and tries again later with the updated
                            // lastStartId.
                            if (stopSelfResult(lastStartId)) {
                                workerThread = null;
                                break;
                            }
                        }

                        // wait for a new task
                        try {
                            // Polls every 10 ms, and enqueueTask's notify can wake it sooner. An
                            // interrupt during the wait sets the interrupted flag again, which
                            // ends the loop.
                            tasks.wait(10);
                        } catch (InterruptedException e) {
                            thread.interrupt();
                        }
                        continue;
                    }
                }
                // run the task
                try {
                    // Runs outside the lock, so queue operations and state changes from other
                    // threads can go ahead while the download is in progress.
                    task.run2();
                } catch(InterruptedException e) {
                    // Sets the flag again so the while condition ends the loop. onDestroy
                    // interrupts the worker this way.
                    thread.interrupt();
                } catch(Exception e) {
                    Logger.error("DownloadService", "task error", e);
                }
            }
            Logger.info("DownloadService", "task thread end");
        }
    };

    /**
     * Guarded by the tasks lock, like the queue, and deduplicated by identity, so registering
     * twice has no effect.
     */
    public static void addListener(final QueueListener listener) {
        synchronized(tasks) {
            boolean found = false;
            for (WeakReference<QueueListener> o : listeners) {
                if (o.get() == listener) {
                    found = true;
                    break;
                }
            }
            if (found == false) {
                listeners.add(new WeakReference<QueueListener>(listener));
            }
        }
    }

    /**
     * Reorders the queue, which changes which IDLE task nextPendingTask returns first. For
     * example, moving index 3 to 0 makes that task the next candidate. Listeners are called on the
     * main thread, inline when already there and posted otherwise.
     */
    public static void moveTask(final int fromPosition, final int toPosition) {
        synchronized(tasks) {
            int n = tasks.size();
            if (fromPosition < 0 || fromPosition > n) {
                throw new ArrayIndexOutOfBoundsException(fromPosition);
            }
            if (toPosition < 0 || toPosition > n) {
                throw new ArrayIndexOutOfBoundsException(toPosition);
            }
            FileDownloadTask task = tasks.remove(fromPosition);
            tasks.add(toPosition, task);

            for (WeakReference<QueueListener> o : listeners) {
                // notify observer on main thread
                final QueueListener listener = o.get();
                if (listener == null) continue;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskMoved(fromPosition, toPosition);
                    }
                };
                if (InstallInfo.isMainThread()) {
                    r.run();
                }
                else {
                    mainHandler.post(r);
                }
            }
        }
    }

    /**
     * A connectivity change gives automatic tasks that failed or were suspended another try.
     */
    public static void onConnectivityChanged(Context context) {
        pauseAutoTasks(context);
    }

    /**
     * Moves every IDLE or running task to QUEUED. The worker then stops picking them, and a
     * running download stops after its next read. Returns the number of tasks changed.
     */
    public static int queuePendingTasks() {
        int count = 0;
        synchronized(tasks) {
            for(final FileDownloadTask task : tasks) {
                switch(task.getState()) {
                case DownloadTask.STARTED:
                case DownloadTask.IDLE:
                    task.enqueue();
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Finds the listener by identity under the tasks lock. An unknown listener is ignored.
     */
    public static void removeListener(final QueueListener listener) {
        synchronized(tasks) {
            WeakReference<QueueListener> found = null;
            for (WeakReference<QueueListener> o : listeners) {
                if (o.get() == listener) {
                    found = o;
                    break;
                }
            }
            if (found != null) {
                listeners.remove(found);
            }
        }
    }

    /**
     * Removes any tasks for episodes of the given podcast.
     * @param podcastId
     */
    public static void removePodcastTask(final long podcastId) {
        // Matches only podcast tasks whose podcastId equals the given one. Media tasks never
        // match.
        removeMatching(new TaskFilter() {
            @Override
            public boolean matches(FileDownloadTask task) {
                if (task instanceof PodcastDownloadTask) {
                    return PodcastDownloadTask.getPodcastId((PodcastDownloadTask) task) == podcastId;
                }
                return false;
            }
        });
    }

    /**
     * Relies on tasks being tagged with buildTaskKey, as cacheOfflineMedia and dispatchIntent do.
     * An untagged task is never removed this way.
     */
    public static void removeTaskById(int type, final long id) {
        final String key = buildTaskKey(type, id);
        removeMatching(new TaskFilter() {
            @Override
            public boolean matches(FileDownloadTask task) {
                return key.equals(task.getTag());
            }
        });
    }

    /**
     * Whether this is the main thread is checked once before locking; that decides whether
     * listener callbacks run inline or are posted. A running task is also enqueued, so its
     * download loop stops after the next read and deletes the partial file. The worker keeps
     * running it until run2 returns. Removing a task that is not in the list notifies no one.
     */
    public static void removeTask(final FileDownloadTask task) {
        final boolean isMainThread = InstallInfo.isMainThread();
        synchronized(tasks) {
            if (tasks.remove(task)) {
                if (task.isRunning()) {
                    task.enqueue();
                }
                for (WeakReference<QueueListener> o : listeners) {
                    // notify observer on main thread
                    final QueueListener listener = o.get();
                    if (listener == null) continue;

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            listener.onTaskRemoved(task);
                        }
                    };
                    if (isMainThread) {
                        r.run();
                    } else {
                        mainHandler.post(r);
                    }
                }
            }
        }
    }

    /**
     * Used by removeMatching, filterTasks and the anonymous filters in this class.
     */
    public static interface TaskFilter {
        /**
         * Interface for matching DownloadTasks
         * @param task
         * @return true if the task matches.
         */
        public boolean matches(final FileDownloadTask task);
    }

    /**
     * Removes any active tasks matched by the given filter.
     * @param filter
     */
    public static void removeMatching(final TaskFilter filter) {
        // Iterates over an array copy because removeTask removes from the list being walked. The
        // lock is reentrant, so removeTask's own synchronized block does not block here.
        synchronized(tasks) {
            for (FileDownloadTask task : tasks.toArray(new FileDownloadTask[]{})) {
                if (filter.matches(task)) {
                    removeTask(task);
                }
            }
        }
    }

    public static FileDownloadTask findTask(int type, long id) {
        String key = buildTaskKey(type, id);
        return findTaskByKey(key);
    }

    /**
     * Compares the key against each task's tag, so untagged tasks never match. A null key throws.
     */
    public static FileDownloadTask findTaskByKey(Object key) {
        synchronized(tasks) {
            for (FileDownloadTask task : tasks) {
                if (key.equals(task.getTag())) {
                    return task;
                }
            }

        }
        return null;
    }

    public static int getTaskCount() {
        synchronized(tasks) {
            return tasks.size();
        }
    }

    /**
     * The id is written as at least eight lowercase hex digits. Type 2 with id 42 gives
     * "2-0000002a", and type 1 with id -1 gives "1-ffffffffffffffff". Locale.US keeps the digits
     * in ASCII whatever the device locale is.
     */
    public static String buildTaskKey(int type, long id) {
        return String.format(Locale.US, "%d-%08x", type, id);
    }

    /**
     * Copies the list under the lock, so callers can iterate it without holding tasks.
     */
    public static List<FileDownloadTask> getTasksSnapshot() {
        synchronized(tasks) {
            return new ArrayList<FileDownloadTask>(tasks);
        }
    }

    /**
     * Collects matching tasks under the lock into a new list. The filter runs while the lock is
     * held.
     */
    public static List<FileDownloadTask> filterTasks(TaskFilter filter) {
        List<FileDownloadTask> result = new ArrayList<FileDownloadTask>();
        synchronized(tasks) {
            for (FileDownloadTask task : tasks) {
                if (filter.matches(task)) {
                    result.add(task);
                }
            }
        }
        return result;
    }

    /**
     * Resets every suspended, queued or failed task to IDLE, whoever started it. If any changed,
     * it sends a single DOWNLOAD start so the worker runs them. Returns the count.
     */
    public static int pauseAll(Context context) {
        int count = 0;
        synchronized(tasks) {
            for(final FileDownloadTask task : tasks) {
                switch(task.getState()) {
                case DownloadTask.SUSPENDED:
                case DownloadTask.QUEUED:
                case DownloadTask.PENDING:
                    task.pauseTask();
                    count++;
                    break;
                }
            }
        }
        if (count > 0) {
            startDownload(context);
        }
        return count;
    }

    /**
     * Like pauseAll, but only for tasks the user did not start, and only those that are PENDING or
     * SUSPENDED. QUEUED tasks stay as they are.
     */
    public static int pauseAutoTasks(Context context) {
        int count = 0;
        synchronized(tasks) {
            Logger.info("DownloadService", "downloadAutoPaused: evaluating " + tasks.size() + " tasks");
            for (final FileDownloadTask task : tasks) {
                if (task.userInitiated) {
                    Logger.info("DownloadService", "downloadAutoPaused: skipping user initiated task " + task.getTag());
                    continue;
                }
                switch (task.getState()) {
                    case DownloadTask.PENDING:
                    case DownloadTask.SUSPENDED:
                        task.pauseTask();
                        count++;
                        break;
                }
            }
        }
        if (count > 0) {
            Logger.info("DownloadService", "downloadAutoPaused: restarting " + count + " tasks");
            startDownload(context);
        }
        return count;
    }

    /**
     * Makes the offline copies match what is pinned. It collects the media ids of every pinned
     * song, album, artist, genre, composer, playlist and folder, and drops media tasks whose ids
     * are not in that set. It then queues downloads for pinned ids that have no file and deletes
     * the files of ids that are no longer pinned. It runs on the handler thread, called from
     * dispatchIntent.
     */
    public final void cacheOfflineMedia() {
        final Context context = getApplicationContext();

        MediaDao ratingDao = MediaDatabase.getInstance(context).getRatingDao();

        Logger.info("DownloadService", "cacheOffline start, cache folder: " + FileUtils.getCacheFolder(context).getPath());
        // build the list of pinned media
        final LinkedHashSet<Long> pinnedMediaIds = new LinkedHashSet<Long>();
        ArrayList<Long> ids;

        // add all pinned songs
        ids = QueryIds.query(context, NGMediaStore.Media.contentUri,
                "_id", "Pinned=1", null,
                "SortTitle COLLATE UNICODE");
        // Adding to the LinkedHashSet drops ids pinned through several routes and keeps insertion
        // order. Downloads are therefore queued in this order: pinned songs by title, then tracks
        // from pinned albums, artists, genres, composers, playlists and folders.
        if (ids != null && ids.size() > 0) {
            Logger.info("DownloadService", "cacheOffline: " + ids.size() + " pinned songs");
            pinnedMediaIds.addAll(ids);
        }
        // add all pinned albums
        ids = QueryIds.query(context, NGMediaStore.Albums.contentUri,
                "_id", "Pinned=1", null,
                "SortAlbumName COLLATE UNICODE");
        if (ids != null && ids.size() > 0) {
            Logger.info("DownloadService", "cacheOffline: " + ids.size() + " pinned albums");
            for (Long albumId : ids) {
                ArrayList<Long> mediaIds = MediaStoreHelper.getMediaIds(context, albumId, NGMediaStore.Albums.contentUri);
                if (mediaIds != null) {
                    pinnedMediaIds.addAll(mediaIds);
                }
            }
        }
        // add all pinned artists
        ids = QueryIds.query(context, NGMediaStore.Artists.albumArtistsUri,
                "_id", "Pinned=1", null,
                "SortArtistName COLLATE UNICODE");
        if (ids != null && ids.size() > 0) {
            Logger.info("DownloadService", "cacheOffline: " + ids.size() + " pinned artists");
            for (Long artistId : ids) {
                ArrayList<Long> mediaIds = MediaStoreHelper.getMediaIds(context, artistId, NGMediaStore.Artists.albumArtistsUri);
                if (mediaIds != null) {
                    pinnedMediaIds.addAll(mediaIds);
                }
                // Each pinned artist id is looked up against both albumArtistsUri and artistsUri,
                // and both result lists are added.
                mediaIds = MediaStoreHelper.getMediaIds(context, artistId, NGMediaStore.Artists.artistsUri);
                if (mediaIds != null) {
                    pinnedMediaIds.addAll(mediaIds);
                }
            }
        }
        // add all pinned genres
        ids = QueryIds.query(context, NGMediaStore.Genres.contentUri,
                "_id", "Pinned=1", null,
                "SortGenreName COLLATE UNICODE");
        if (ids != null && ids.size() > 0) {
            Logger.info("DownloadService", "cacheOffline: " + ids.size() + " pinned genres");
            for (Long genreId : ids) {
                ArrayList<Long> mediaIds = MediaStoreHelper.getMediaIds(context, genreId, NGMediaStore.Genres.contentUri);
                if (mediaIds != null) {
                    pinnedMediaIds.addAll(mediaIds);
                }
            }
        }
        // add all pinned composers
        ids = QueryIds.query(context, NGMediaStore.Composers.contentUri,
                "_id", "Pinned=1", null,
                "SortComposerName COLLATE UNICODE");
        if (ids != null && ids.size() > 0) {
            Logger.info("DownloadService", "cacheOffline: " + ids.size() + " pinned composers");
            for (Long composerId : ids) {
                ArrayList <Long>mediaIds = MediaStoreHelper.getMediaIds(context, composerId, NGMediaStore.Composers.contentUri);
                if (mediaIds != null) {
                    pinnedMediaIds.addAll(mediaIds);
                }
            }
        }
        // add all pinned playlists
        ids = QueryIds.query(context, NGMediaStore.Collection2.contentUri,
                "_id", "Pinned=1", null,
                "SortName COLLATE UNICODE");
        if (ids != null && ids.size() > 0) {
            Logger.info("DownloadService", "cacheOffline: " + ids.size() + " pinned playlists");
            for (Long playlistId : ids) {
                ArrayList<Long> mediaIds = MediaStoreHelper.getMediaIds(context, playlistId, NGMediaStore.Collection2.contentUri);
                if (mediaIds != null) {
                    pinnedMediaIds.addAll(mediaIds);
                }
            }
        }
        // add all pinned folders
        ids = QueryIds.query(context, NGMediaStore.Folders.contentUri,
                "_id", "Pinned=1", null,
                "Name COLLATE UNICODE");
        if (ids != null&& ids.size() > 0) {
            Logger.info("DownloadService", "cacheOffline: " + ids.size() + " pinned folders");
            for (Long folderId : ids) {
                ArrayList<Long> mediaIds = MediaStoreHelper.getMediaIds(context, folderId, NGMediaStore.Folders.contentUri);
                if (mediaIds != null) {
                    pinnedMediaIds.addAll(mediaIds);
                }
            }
        }

        // cancel any download tasks for items we don't care about anymore
        removeMatching(new TaskFilter() {
            // Only MediaDownloadTask entries can match. Podcast downloads are never cancelled
            // here.
            @Override
            public boolean matches(FileDownloadTask task) {
                if (task instanceof MediaDownloadTask) {
                    return pinnedMediaIds.contains(task.itemId) == false;
                }
                return false;
            }
        });

        if (pinnedMediaIds.size() > 0) {
            Logger.info("DownloadService", "cacheOffline: pinnedMediaIds count=" + pinnedMediaIds.size());

            for (Long mediaId : pinnedMediaIds) {
                // An id is skipped when its recorded file still exists or a task with its key is
                // already in the list, so repeated calls do not download the same item twice.
                String localPath = ratingDao.getLocalPath(mediaId);
                if (localPath != null && FileUtils2.exists(localPath)) {
                    // file already exists
                    continue;
                }
                String key = buildTaskKey(2, mediaId);
                if (findTaskByKey(key) != null) {
                    Logger.warn("DownloadService", "task already exists for mediaId=" + mediaId);
                    continue;
                }

                // queue a new download
                try {
                    MediaDownloadTask task = new MediaDownloadTask(context, mediaId);
                    task.setTag(key);
                    // enqueueTask returns false only when this same instance is already listed,
                    // which cannot happen for a task just built. The key check above is what
                    // actually prevents duplicates.
                    if (enqueueTask(task) == false) {
                        Logger.warn("DownloadService", "task already exists for mediaId=" + mediaId);
                    }
                } catch(Exception e) {
                    Logger.error("DownloadService", "error adding media task", e);
                }
            }
        }

        // clean up files we no longer need
        ArrayList<Long> deletedIds = new ArrayList<Long>();
        // Every media id with a stored local path that is no longer pinned loses its file and its
        // path record. The path is cleared even when deleting the file fails.
        for (LocalPathRow row : ratingDao.listLocalPaths()) {
            final long mediaId = row.getMediaId();
            if (pinnedMediaIds.contains(mediaId)) {
                continue;
            }
            deletedIds.add(mediaId);
            final String localPath = row.getLocalPath();
            if (FileUtils.delete(new File(localPath)) == false) {
                // failed to delete
                Logger.warn("DownloadService", "cacheOffline: error deleting " + localPath);
            } else {
                Logger.info("DownloadService", "cacheOffline: deleted " + localPath);
            }
            // clear localPath
            ratingDao.clearLocalPath(mediaId);
        }
        // Removes any remaining media tasks for the ids whose paths were just cleared.
        if (deletedIds.size() > 0) {
            // remove any pending tasks for this id
            removeMatching(new TaskFilter() {
                @Override
                public boolean matches(FileDownloadTask task) {
                    return task instanceof MediaDownloadTask && deletedIds.contains(task.itemId);
                }
            });
        }
        Logger.info("DownloadService", "cacheOffline end");
    }

    /**
     * Adding, notifying and starting the worker happen under one lock. A worker waiting on tasks
     * wakes at once, and a new one is started if none is running. contains uses equals, which
     * these task classes do not override, so only the same instance counts as a duplicate.
     */
    public final boolean enqueueTask(final FileDownloadTask task) {
        synchronized(tasks) {
            if (tasks.contains(task)) {
                return false;
            }
            tasks.add(task);
            tasks.notify();
            startWorker();
            for (WeakReference<QueueListener> o : listeners) {
                // notify observer on main thread
                final QueueListener listener = o.get();
                if (listener == null) continue;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskAdded(task);
                    }
                };
                if (InstallInfo.isMainThread()) {
                    r.run();
                }
                else {
                    mainHandler.post(r);
                }
            }
        }
        return true;
    }

    /**
     * Handles the three start actions on the handler thread, and unknown actions do nothing. A
     * podcast episode is checked by its key before a task is built, and a missing episode_id extra
     * becomes -1.
     */
    public final void dispatchIntent(Intent intent) {
        String action = intent.getAction();
        Context context =  getApplicationContext();
        if ("com.valreVel.action.DOWNLOAD_PODCAST_EPISODE".equals(action)) {
            // background podcast episode download
            long episodeId = intent.getLongExtra("episode_id", -1);
            boolean isPinned = intent.getBooleanExtra("user_initiated", false);
            String key = buildTaskKey(1, episodeId);
            if (findTaskByKey(key) != null) {
                // episode already in queue
                Logger.info("DownloadService", "task already exists for podcast episode=" + episodeId);
                return;
            }

            // queue a new download
            try {
                PodcastDownloadTask task = new PodcastDownloadTask(context, episodeId, isPinned);
                task.setTag(key);
                if (enqueueTask(task) == false) {
                    Logger.info("DownloadService", "task already exists for podcast episode=" + episodeId);
                }
            } catch(Exception e) {
                Logger.error("DownloadService", "error creating podcast episode task", e);
            }
        }
        else if ("com.valreVel.action.DOWNLOAD_OFFLINE_CACHE".equals(action)) {
            // cacheOfflineMedia may queue many tasks, and enqueueTask starts the worker as needed.
            cacheOfflineMedia();
        }
        else if ("com.valreVel.action.DOWNLOAD".equals(action)) {
            // A plain DOWNLOAD request only makes sure a worker is running, for example after
            // pause has reset a task to IDLE.
            startWorker();
        }
    }

    /**
     * Runs on handlerThread once per start request. Errors while dispatching are logged, so the
     * start id is still recorded. If no worker is running afterwards, there is nothing left to do
     * and the service tries to stop for this start id. Otherwise the worker stops it later through
     * lastStartId.
     */
    @Override
    public boolean handleMessage(Message message) {
        // The intent is null when the system recreates the sticky service without one. Only the
        // start id is then processed.
        Intent intent = (Intent) message.obj;
        if (intent != null) {
            try {
                dispatchIntent(intent);
            }
            catch(Exception e) {
                Logger.error("DownloadService", "error handling intent: " + intent, e);
            }
        }
        synchronized(tasks) {
            lastStartId = message.arg1;
            if (workerThread == null) {
                Logger.info("DownloadService", "onHandleIntent: calling stopSelf");
                stopSelfResult(lastStartId);
            }
        }
        return true;
    }

    /**
     * startForegroundService requires the service to call startForeground soon, which onCreate and
     * onStartCommand do. If the platform refuses to start the service, the request is logged and
     * dropped.
     */
    public static void startOfflineCache(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.valreVel.action.DOWNLOAD_OFFLINE_CACHE");
        try {
            ContextCompat.startForegroundService(context, intent);
        }
        catch(IllegalStateException e) {
            Log.e("DownloadService", "unable to start download service", e);
        }
    }

    public static void startDownload(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.valreVel.action.DOWNLOAD");
        try {
            ContextCompat.startForegroundService(context, intent);
        }
        catch (IllegalStateException e) {
            Log.e("DownloadService", "unable to start download service", e);
        }
    }

    /**
     * Same as startDownload. FileDownloadTask.pause calls it after resetting a task.
     */
    public static void startDownloadService(Context context) {
        startDownload(context);
    }

    /**
     * isPinned is sent as the user_initiated extra and becomes the task's userInitiated flag in
     * dispatchIntent.
     */
    public static void startPodcastDownload(Context context, long podcastEpisodeId, boolean isPinned) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.valreVel.action.DOWNLOAD_PODCAST_EPISODE");
        intent.putExtra("user_initiated", isPinned);
        intent.putExtra("episode_id", podcastEpisodeId);
        try {
            ContextCompat.startForegroundService(context, intent);
        }
        catch(IllegalStateException e) {
            Log.e("DownloadService", "unable to start download service", e);
        }
    }

    /**
     * Names are random UUIDs, so two items get different files. The extension comes from the codec
     * stored in the item's metadata, used as an index into NGMediaStore.AudioCodec.values(). AAC
     * and ALAC both map to .m4a and every WMA variant maps to .wma. An unhandled codec or a
     * missing key leaves the name without an extension.
     */
    public static String getFileName(Context context, MediaItem item) {
        String fileName = UUID.randomUUID().toString();
        MediaMetadataCompat md = item.getMetadata();
        if (md.containsKey("android.media.metadata.CODEC_AUDIO")) {
            long audioCodec = md.getLong("android.media.metadata.CODEC_AUDIO");
            final NGMediaStore.AudioCodec[] values = NGMediaStore.AudioCodec.values();
            switch (values[(int) audioCodec]) {
                case Mp3: {
                    fileName += ".mp3";
                    break;
                }
                case Aac:
                case Alac: {
                    fileName += ".m4a";
                    break;
                }
                case Vorbis: {
                    fileName += ".ogg";
                    break;
                }
                case WmaV1:
                case WmaV2:
                case WmaPro:
                case WmaLossless: {
                    fileName += ".wma";
                    break;
                }
                case Pcm: {
                    fileName += ".wav";
                    break;
                }
                case Flac: {
                    fileName += ".flac";
                    break;
                }
                default: {
                    Logger.info("DownloadService", "unhandled audioCodec: " + values[(int) audioCodec]);
                    break;
                }
            }
        }
        return fileName;
    }

    /**
     * With both credentials present, it builds a client derived from the shared App client. Its
     * authenticator answers digest or basic challenges according to the scheme the server sends.
     * The decorator and the interceptor share one cache map, so once a challenge is answered,
     * later requests through this client can reuse the cached authenticator. A new cache is made
     * on each call, so separate tasks do not share authentication state.
     */
    public static OkHttpClient createAuthClient(String username, String password) {
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            final OkHttpClient.Builder b = App.getHttpClient().newBuilder();
            final ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
            final Credentials credentials = new Credentials(username, password);
            final BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);
            final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);
            final DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder().with("digest", digestAuthenticator).with("basic", basicAuthenticator).build();
            return b.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache)).addInterceptor(new AuthenticationCacheInterceptor(authCache)).build();
        }
        return App.getHttpClient();
    }

    /**
     * Binding is not supported. Callers use the static methods and start intents instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets up everything the rest of the class expects: the wake lock, mainHandler, the handler
     * thread behind workerHandler, and the foreground notification. instance is set last, so
     * getInstance returns the service only after all of these exist.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("DownloadService", "onCreate");
        // acquire a wake lock
        final PowerManager pM = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU awake while the screen is off, so downloads and the
        // worker continue. It is held until onDestroy.
        wakeLock = pM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadService");
        wakeLock.acquire();
        // set up the main handler
        if (mainHandler == null) {
            // onCreate runs on the app's main thread, so this handler posts to it. It is created
            // only once and kept across service instances.
            mainHandler = new Handler();
        }
        // set up the handler thread
        handlerThread = new HandlerThread("DownloadService");
        // Start intents are processed on this separate thread, so the content queries in
        // dispatchIntent and cacheOfflineMedia stay off the main thread.
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper(), this);
        // set up the foreground notification
        final Context context = getApplicationContext();
        Intent i = new Intent(context, DownloadsActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "downloads");
        b.setContentTitle(context.getString(R.string.downloading_dotdotdot)).setSmallIcon(R.drawable.ic_file_download_white_24dp)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(pi)
            .setShowWhen(false).setOnlyAlertOnce(true)
        ;
        foregroundNotification = b.build();
        try {
            // Must follow startForegroundService promptly. If the platform refuses, the service
            // stops instead of running in the background.
            startForeground(345239, foregroundNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        catch(IllegalStateException e) {
            stopSelf();
        }
        // mark the service as running
        instance = this;
    }

    @Override
    public void onDestroy() {
        Logger.info("DownloadService", "onDestroy");
        // mark the service as not running
        instance = null;
        // stop any threads
        synchronized(tasks) {
            // Interrupting ends the worker loop. Clearing workerThread and lastStartId lets a new
            // instance start its own worker.
            if (workerThread != null) {
                workerThread.interrupt();
                workerThread = null;
            }
            lastStartId = -1;
        }
        // Quitting the handler thread discards any start messages still waiting. The notification
        // is then removed along with the foreground state.
        handlerThread.quit();
        handlerThread = null;
        workerHandler = null;
        // stop the notification
        stopForeground(true);
        // release the wake lock
        try {
            wakeLock.release();
            wakeLock = null;
        }
        catch(Exception e) {
            Logger.error("DownloadService", "WakeLock release error", e);
        }
        super.onDestroy();
    }

    /**
     * startForeground is repeated on every start so that each startForegroundService call is
     * matched. The start id travels in arg1 and the intent in obj to handleMessage. START_STICKY
     * asks the system to recreate the service after it is killed, which delivers a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startForeground(345239, foregroundNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        catch(IllegalStateException e) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Logger.info("DownloadService", "onStartCommand: startId=" + startId + " intent=" + intent);
        Message msg = workerHandler.obtainMessage(0, startId, 0, intent);
        workerHandler.sendMessage(msg);
        return START_STICKY;
    }

}
