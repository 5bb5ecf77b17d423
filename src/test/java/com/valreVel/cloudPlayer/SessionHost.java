package com.valreVel.cloudPlayer;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.support.v4.media.session.IMediaControllerCallback;
import android.support.v4.media.session.MediaSessionCompat;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * What the platform's media session service does and Robolectric leaves out (its session manager
 * is an empty proxy): a controller's transport controls, commands and media keys reach the
 * session's callback, and the metadata the session sets reaches the controllers' callbacks.
 * (Playback state already travels through the compat session's own binder.)
 */
public final class SessionHost {
    private SessionHost() {
    }

    /** Links every controller built from this session's token to the session. */
    public static void link(MediaSessionCompat compat) {
        try {
            MediaSession session = (MediaSession) compat.getMediaSession();
            ISessionCallback callback = (ISessionCallback) get(session, "mCbStub");
            ISession inner = (ISession) get(session, "mBinder");
            String pkg = (String) compat.getController().getPackageName();
            Binder token = new Binder();
            ISessionController controller = (ISessionController) Proxy.newProxyInstance(SessionHost.class.getClassLoader(),
                    new Class<?>[]{ISessionController.class}, (proxy, m, args) -> m.getDeclaringClass() == Object.class
                    ? call(token, m, args) : control(callback, token, pkg, m, args));
            set(session.getSessionToken(), "mBinder", controller);
            // the compat session's own controller (made before this link; MediaButtonReceiver.handleIntent uses it) too
            set(get(get(compat.getController(), "mImpl"), "mControllerFwk"), "mSessionBinder", controller);
            Object impl = get(compat, "mImpl");
            set(session, "mBinder", Proxy.newProxyInstance(SessionHost.class.getClassLoader(), new Class<?>[]{ISession.class}, (proxy, m, args) -> {
                if (m.getName().equals("getController")) return controller;
                if (m.getName().equals("setMetadata")) metadata(impl, (MediaMetadata) args[0]);
                return call(inner, m, args);
            }));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A controller call: transport controls and commands go to the session callback's onX. */
    private static Object control(ISessionCallback callback, Binder token, String pkg, Method m, Object[] args) throws Throwable {
        String name = m.getName();
        switch (name) {
            case "asBinder": return token;
            case "getPackageName": return pkg;
            case "sendMediaButton":
                callback.onMediaButtonFromController(pkg, Process.myPid(), Process.myUid(),
                        new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (android.os.Parcelable) args[1]));
                return true;
            case "sendCommand": name = "command"; break;
            case "sendCustomAction": name = "customAction"; break;
            case "skipToQueueItem": name = "skipToTrack"; break;
        }
        String target = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method cm : ISessionCallback.class.getMethods()) {
            if (cm.getName().equals(target) && args != null && cm.getParameterCount() == args.length + 2) {
                Object[] full = new Object[args.length + 2];
                full[0] = args[0];
                full[1] = Process.myPid();
                full[2] = Process.myUid();
                System.arraycopy(args, 1, full, 3, args.length - 1);
                return call(callback, cm, full);
            }
        }
        Class<?> type = m.getReturnType();
        if (type == boolean.class) return false;
        if (type == long.class) return 0L;
        if (type == int.class) return 0;
        return null;
    }

    /**
     * Sends new metadata to the controllers registered on the compat session, through each one's
     * framework callback on the main thread (as the platform calls it).
     */
    @SuppressWarnings("unchecked")
    private static void metadata(Object impl, MediaMetadata metadata) throws ReflectiveOperationException {
        RemoteCallbackList<IMediaControllerCallback> callbacks = (RemoteCallbackList<IMediaControllerCallback>) get(impl, "mExtraControllerCallbacks");
        for (int i = callbacks.beginBroadcast() - 1; i >= 0; i--) {
            Object callback = ((WeakReference<?>) get(callbacks.getBroadcastItem(i), "mCallback")).get();
            if (callback == null) continue;
            MediaController.Callback framework = (MediaController.Callback) get(callback, "mCallbackFwk");
            new Handler(Looper.getMainLooper()).post(() -> framework.onMetadataChanged(metadata));
        }
        callbacks.finishBroadcast();
        // the screens' controller answers getMetadata() from its shadow (MediaController's getMetadata is shadowed)
        MediaSessionConnection connection = MediaSessionConnection.getInstance();
        if (connection != null && connection.getController() != null) {
            org.robolectric.Shadows.shadowOf((MediaController) get(get(connection.getController(), "mImpl"), "mControllerFwk")).setMetadata(metadata);
        }
    }

    private static Object call(Object target, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object get(Object o, String name) throws ReflectiveOperationException {
        return field(o.getClass(), name).get(o);
    }

    private static void set(Object o, String name, Object value) throws ReflectiveOperationException {
        field(o.getClass(), name).set(o, value);
    }
}
