/*
 * Application subclass that keeps process-wide state in statics: the running instance, a
 * main-looper handler, lazily built thread pools and disk paths, the bound XMPP service binder,
 * per-message resend timers and the conversation screen registered for refreshes. onCreate builds
 * the Dagger graph, installs the handler, publishes instance, runs init (database plus
 * BouncyCastle provider) and injects itself last. Static helpers that read instance therefore
 * depend on onCreate having run. resetState tears this state down and calls init again.
 * MessageCountDownTimer re-sends text messages on later ticks and refreshes the conversation when
 * it finishes.
 */
package com.lanvadex.v2;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Strings;
import com.lanvadex.v2.network.MGXmppManager;
import com.lanvadex.v2.preferences.PreferencesAccess;
import com.lanvadex.v2.util.MGImageManager;

import dagger.ObjectGraph;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("deprecation")
public class MGLanvadex extends Application {

    /**
     * Built once in onCreate from getModules; inject reads it, so it requires onCreate to have
     * run.
     */
    private ObjectGraph graph;

    private static final String TAG = "MGLanvadex";
    /**
     * Cached results of getPath and getDiskCachePath; a null or empty value makes the next call
     * recompute the path and create the directory.
     */
    public static String diskPath, diskCachePath;

    /**
     * Assigned in onCreate; getContext, getPath, getId, getSharedPreferences and resetState all
     * read it.
     */
    public static MGLanvadex instance;

    private static Handler handler;
    /**
     * Created lazily by getThreadPool. resetState shuts it down and sets it to null, so the next
     * submit creates a fresh pool.
     */
    @Nullable public static ExecutorService threadPool;
    /**
     * Created lazily with three threads by getImageThreadPool; resetState does not touch it.
     */
    @Nullable public static ExecutorService imageThreadPool;
    @Deprecated @Nullable private static MGConversationActivity conversationActivity;
    private static boolean backgrounded;

    @Deprecated @NotNull public static Map<String, List<ImageView>> imageUrlToImageViewRefList = new HashMap<String, List<ImageView>>();
    @Deprecated @NotNull public static Set<String> urlsDownloading = new HashSet<String>();
    /**
     * Keyed by message id. startTimer adds entries; stopTimer and resetState cancel and remove
     * them.
     */
    @Deprecated @NotNull
    public static Map<String, MessageCountDownTimer> timerMap = new HashMap<>();

    /**
     * Assigned by a connection from getServiceConnection once the service connects; null until
     * then.
     */
    @Nullable public static MGXmppService.MGBinder binder = null;

    public static Context getContext() {
        return instance;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static void submitTaskToMainThread(@NotNull Runnable r) {
        // Builds the handler on demand when this is called before onCreate has installed it.
        if (handler == null) initMainLooperHandler();
        if (handler != null) handler.post(r);
    }

    public static String getPath() {
        // Computed on the first call only, for example <external
        // storage>/Android/data/<package>/temp, and the directory is created at that point.
        if (Strings.isNullOrEmpty(diskPath)) {
            diskPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Android" + File.separatorChar + "data" +
                    File.separatorChar + instance.getPackageName() + File.separatorChar + "temp";
            final File path = new File(diskPath);
            //noinspection ResultOfMethodCallIgnored
            path.mkdirs();
        }

        return diskPath;
    }

    public static String getDiskCachePath() {
        // Same layout as getPath but ending in c, for example <external
        // storage>/Android/data/<package>/c.
        if (!Strings.isNullOrEmpty(diskCachePath)) return diskCachePath;

        diskCachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Android" + File.separatorChar + "data" +
                File.separatorChar + instance.getPackageName() + File.separatorChar + "c";
        final File path = new File(diskCachePath);
        //noinspection ResultOfMethodCallIgnored
        path.mkdirs();

        return diskCachePath;
    }

    @NotNull
    public static File getDiskCache() {
        // Each call returns a new File object for the cached path string.
        return new File(getDiskCachePath());
    }

    @NotNull
    public static ServiceConnection getServiceConnection() {
        // Each call returns a new connection object, but all of them write to the same static
        // binder.
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The cast requires the bound service to return an MGXmppService.MGBinder.
                binder = (MGXmppService.MGBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only logs the event; binder is left as it was.
                Crashlytics.log(Log.INFO, TAG, "Xmpp Service crashed. Should never happen");
            }
        };
    }

    public static class ImageViewBitmapHolder {
        public ImageView view;
        public Bitmap bitmap;
    }

    @NotNull
    protected List<Object> getModules() {
        // Single-module list handed to ObjectGraph.create in onCreate; subclasses can override it
        // to supply other modules.
        return Arrays.<Object>asList(new LanvadexModule());
    }

    public void inject(@NotNull final Object object) {
        // Injects the object's members, then asks the graph to fill the static fields of classes
        // registered for static injection.
        graph.inject(object);
        graph.injectStatics();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs only above API level 9. The policy permits every operation, including disk and
        // network work on the main thread.
        if (Build.VERSION.SDK_INT > 9) {
            final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Must exist before inject(this) runs at the end of onCreate.
        graph = ObjectGraph.create(getModules().toArray());

        // load the AsyncTask class early, on the main thread
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            printStackTrace(e, TAG);
        }

        initMainLooperHandler();

        // Published before init, because init passes instance to MGDBController.init.
        instance = this;

        init();
        MGDataManager.getInstance();

        // Last step; it fills preferences, which resetState_ uses later.
        inject(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Crashlytics.log(Log.INFO, TAG, "onLowMemory");
        // Frees MGDataManager's in-memory cache; disk and database data stay as they are.
        MGDataManager.clearCache();
    }

    @Inject
    PreferencesAccess preferences;

    private static void initMainLooperHandler() {
        // Replaces any previous handler. submitTaskToMainThread calls this only while the handler
        // is null.
        handler = new MGHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NotNull Message msg) {
                // Image messages go to MGImageManager. All others go to MGHandler, which drops
                // them once its looper reference is cleared.
                if (msg.what == MGImageManager.IMAGE_MESSAGE)
                    MGImageManager.handleMessage(msg);
                else
                    super.handleMessage(msg);
            }
        };
    }

    public static void resetState() {
        // Needs instance from onCreate and delegates to the instance method so it can reach the
        // injected preferences.
        instance.resetState_();
    }

    private void resetState_() {
        // shutdown thread pool
        if (threadPool != null) {
            // shutdownNow interrupts running tasks and drops queued ones. Nulling the field lets
            // getThreadPool build a new pool later.
            threadPool.shutdownNow();
            threadPool = null;
        }

        // cancel all timers, clear timer map
        if (!timerMap.isEmpty()) {
            for (MessageCountDownTimer timer : timerMap.values())
                timer.cancel();
            timerMap.clear();
        }

        // clear cache
        File dir = getDiskCache();
        if (dir.exists()) {
            // listFiles returns null when the directory cannot be read. Only direct children are
            // deleted, and delete fails on a non-empty subdirectory.
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files)
                    file.delete();
            }
        }

        // Settings, database, memory cache and XMPP connection are all cleared before init
        // re-creates the database and checks the provider.
        preferences.clearAllSettings();
        MGDBController.clearDatabase();
        MGDataManager.clearCache();
        final MGXmppService service = MGXmppManager.getXmppService();
        // A null service is skipped.
        if (service != null) {
            service.killXMPPConnection();
        }

        // reinitialize all data persistance objects
        instance.init();
    }

    public void init() {
        // Receives the static instance, so this must run after onCreate has assigned it.
        MGDBController.init(instance);
        initEncryption();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void submitMultiThreadedTask(@NotNull Runnable r) {
        // A cached pool reuses idle threads and creates new ones without a fixed limit.
        getThreadPool().execute(r);
    }

    @Nullable
    private static ExecutorService getThreadPool() {
        if (threadPool == null) threadPool = Executors.newCachedThreadPool();
        return threadPool;
    }

    public static void submitImageTask(@NotNull Runnable r) {
        getImageThreadPool().execute(r);
    }

    private static ExecutorService getImageThreadPool() {
        // Fixed at three threads; further tasks wait in the pool's queue.
        if (imageThreadPool == null) imageThreadPool = Executors.newFixedThreadPool(3);
        return imageThreadPool;
    }

    private static void initEncryption() {
        // Looks for a provider named BC so that repeated init calls, such as from resetState,
        // register BouncyCastle only once. When it is absent, addProvider appends it at the lowest
        // priority.
        final Provider[] providers = Security.getProviders();
        boolean registered = false;
        if (providers != null && providers.length > 0) {
            for (final Provider provider : providers) {
                if (provider.getName().equals("BC")) {
                    Crashlytics.log(Log.INFO, TAG, "Encryption provider already registered.");
                    registered = true;
                    break;
                }
            }
        }

        if (!registered) {
            Crashlytics.log(Log.INFO, TAG, "Encryption provider not registered.");
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    // falls back to a generated id stored in a file when android_id has the known shared value
    public synchronized static String getId() {
        // Any value other than the one tested below is returned unchanged, including null.
        String id = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);

        // For that one value, the id comes from a file in app-private storage. The first call
        // writes a random UUID and later calls read it back, so the id stays the same across
        // launches.
        if ("9774d56d682e549c".equals(id)) {
            final String fileName = "lanvadex.ini";
            File installation = new File(instance.getFilesDir(), fileName);
            try {
                if(!installation.exists())
                    id = writeUniqueId(installation);
                else
                    id = readUniqueId(installation);
            } catch (Exception e) {
                // On failure the id stays the ANDROID_ID value read above.
                printStackTrace(e, "DeviceID");
            }
        }

        return id;
    }

    @NotNull
    private static String readUniqueId(@NotNull File installation) throws IOException {
        final RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file into one array; a written UUID string is 36 bytes.
        final byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decoded with the platform default charset, matching getBytes in writeUniqueId.
        return new String(bytes);
    }

    private static String writeUniqueId(@NotNull File installation) throws IOException {
        final FileOutputStream out = new FileOutputStream(installation);
        final String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
        return id;
    }

    @Deprecated
    @Nullable
    public static MGConversationActivity getConversationActivity() {
        return conversationActivity;
    }

    @Deprecated
    public static void setConversationActivity(@Nullable MGConversationActivity activity) {
        // Holds a strong static reference to the activity until it is cleared or replaced.
        conversationActivity = activity;
    }

    @Deprecated
    protected static void clearConversationActivity(MGConversationActivity caller) {
        // Clears the field only when the caller is the registered activity, so an older activity
        // finishing after a newer one registered does not remove the newer one.
        if (caller == conversationActivity) {
            conversationActivity = null;
        }
    }

    public static void setAppBackgrounded(final boolean isBackgrounded) {
        backgrounded = isBackgrounded;
    }

    public static boolean isAppBackgrounded() {
        return backgrounded;
    }

    private static class MGHandler extends Handler {
        private WeakReference<Looper> looperReference;

        public MGHandler(final Looper looper) {
            super(looper);
            looperReference = new WeakReference<Looper>(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            Looper looper = looperReference.get();
            if (looper == null) return;
            // Runnables sent through post are run by dispatchMessage before handleMessage is
            // reached. Messages arriving here therefore have no callback, and Handler's default
            // handleMessage does nothing with them.
            super.handleMessage(msg);
        }
    }

    // case where user still active on this user's conversation
    public static void refreshConversationActivityWithoutReinitialization(final String channel) {
        // Refreshes only when the registered activity shows the given channel; getChannel must
        // return non-null.
        if (conversationActivity != null && conversationActivity.getChannel().equals(channel))
            conversationActivity.refreshDataWithoutScroll();
    }

    public static void refreshConversationActivityOnHistoryFetch(final String channel) {
        if (conversationActivity != null && conversationActivity.getChannel().equals(channel))
            conversationActivity.refreshDataOnHistoryFetch();
    }

    public static void refreshConversationActivityOnMessageReceived(final String channel) {
        if (conversationActivity != null && conversationActivity.getChannel().equals(channel))
            conversationActivity.refreshDataAndScrollIfAtBottom();
    }

    /**
     * Unlike the channel variants, refreshes whatever conversation is registered.
     */
    public static void refreshConversationActivityOnBatch() {
        if (conversationActivity != null)
            conversationActivity.refreshDataAndScrollIfAtBottom();
    }

    public static void startTimer(final String from, final String mId,
                                  final String subType) {
        final MessageCountDownTimer timer = new MessageCountDownTimer(from,
                mId, subType);
        // Put into the map before start, so stopTimer can find the timer as soon as it runs.
        timerMap.put(mId, timer);
        timer.start();
    }

    public static void stopTimer(final String mId) {
        if (timerMap.containsKey(mId)) {
            synchronized (timerMap) {
                // Checks again while holding the map lock, so two concurrent stopTimer calls
                // cannot both act on one entry after the other has removed it.
                if (timerMap.containsKey(mId)) {
                    timerMap.get(mId).cancel();
                    timerMap.remove(mId);
                }
            }
        }
    }

    public static SharedPreferences getSharedPreferences() {
        // Opens the app-private file named prefs; requires instance.
        return instance.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static void clearAllNotifications() {
        final NotificationManager mNotificationManager = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has shown.
        mNotificationManager.cancelAll();
    }

    public static void printStackTrace(final Exception e, final String tag) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // Logs the full stack trace text at INFO under the given tag; the exception is not
        // rethrown.
        Crashlytics.log(Log.INFO, tag, sw.toString());
    }

    public static class MessageCountDownTimer extends CountDownTimer {

        /**
         * Counts onTick calls for this timer.
         */
        private int trials;
        private String channel, messageId, subType;

        public MessageCountDownTimer(final String channel, final String messageId, final String subType) {
            // 40-second countdown with 10-second ticks: onTick fires about every 10 seconds and
            // onFinish fires at 40 seconds.
            super(40000L,
                    10000L);
            this.channel = channel;
            this.messageId = messageId;
            this.subType = subType;
        }

        @Override
        public void onFinish() {
            // After the countdown, refreshes the channel's conversation if it is open and posts a
            // RefreshConversations event on the bus.
            refreshConversationActivityWithoutReinitialization(channel);
            Event.bus().post(new Event.RefreshConversations());
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            // CountDownTimer calls onTick as soon as it starts. trials++ yields the old value, so
            // that first tick (0 becomes 1) does nothing.
            if (trials++ == 0)
                return;

            // The next ticks raise trials to 2 and 3 and each can resend, so there are at most two
            // resends. A tick that raises it to 4 or more sends nothing.
            if (trials < 4) {
                // Only mg_msg_text messages are resent; other sub-types just count down. subType
                // must be non-null.
                if (subType.equals("mg_msg_text"))
                    MGXmppManager.resendMessage(channel, messageId);
            }
        }
    }
}
