/*
 * Shows one chat channel. It resolves the channel from saved state or the launching intent, and
 * goes back to the main screen when the channel is empty or unknown; otherwise it loads the roster
 * and history on worker threads. Outgoing text is sent directly through the XMPP manager, while
 * images are saved as queued messages and uploaded by a task. Both kinds are stored first, get a
 * timer from MGLanvadex and trigger a redraw. The shared messageIds list is refilled inside the
 * conversation fragment's notifyChanged callback; onStart binds the XMPP service and registers
 * this activity with MGLanvadex, and onDestroy undoes both.
 */
package com.lanvadex.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Strings;
import com.lanvadex.v2.network.MGXmppManager;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.object.MGConversation;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.task.SavePhotoTask;
import com.lanvadex.v2.task.network.SendImageMessageTask;
import com.lanvadex.v2.view.MGBaseFragment;
import com.lanvadex.v2.view.conversation.MGConversationFragment;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import net.minidev.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGConversationActivity extends MGBaseActivity {
    private static final String TAG = "MGConversationActivity";

    @Inject
    protected RestCompatibility rest;

    @Inject
    protected Bus bus;

    /**
     * Key for every data-manager, XMPP and REST call here; onSaveInstanceState writes it back so a
     * recreated activity reopens the same channel.
     */
    private @NotNull String channel;

    /**
     * True until the first call to refreshDataOnHistoryFetch claims it; the boxed value is also
     * the lock object in that method.
     */
    private @NotNull Boolean firstHistoryFetch = true;

    private @NotNull View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            startMainActivity();
        }
    };

    private @NotNull View.OnClickListener rosterListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(MGConversationActivity.this, MGRosterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("channel", channel);
            startActivity(intent);
        }
    };

    private TextView titleField;

    /**
     * Message ids shown by the conversation fragment. Refresh methods read its size before
     * reloading so the fragment can compare old and new counts.
     */
    public @NotNull List<String> messageIds = new ArrayList<String>();

    /*
     * Android lifecycle methods
     */

    @Override
    public void onBackPressed() {
        // Back does not pop the task; it goes to the main activity and finishes this one.
        startMainActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with no Intent is ignored for every request code.
        if (data == null)
            return;

        switch (requestCode) {
            case 99:

                if (resultCode == RESULT_OK) {
                    // Request code 99 delivers an already saved file name in the "file_name"
                    // extra, sent only when the result is RESULT_OK.
                    String fileName = data.getStringExtra("file_name");
                    sendImageMessage(fileName);
                }

                break;
            case 98:
                // Request code 98 delivers a content Uri, which is resolved to a file path, copied
                // and sent on a worker thread; its result code is not checked.
                final Uri selectedImageUri = data.getData();

                MGLanvadex.submitMultiThreadedTask(new Runnable() {
                    @Override
                    public void run() {
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        // CursorLoader needs a Looper on this worker thread
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        CursorLoader cursorLoader = new CursorLoader(
                                MGConversationActivity.this,
                                selectedImageUri, filePathColumn, null, null,
                                null);
                        Cursor cursor = cursorLoader.loadInBackground();

                        if (cursor == null)
                            return;

                        // getColumnIndexOrThrow throws if the provider returns no DATA column,
                        // which would end this task.
                        int columnIndex = cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        String selectedImagePath = cursor.getString(columnIndex);

                        if (selectedImagePath == null) {
                            cursor.close();
                            return;
                        }

                        File file = new File(selectedImagePath);

                        if (!file.exists()) {
                            cursor.close();
                            return;
                        }

                        // The whole file is read into one buffer sized by its length and then
                        // handed to SavePhotoTask.
                        int size = (int) file.length();
                        byte[] bytes = new byte[size];
                        try {
                            FileInputStream buf = new FileInputStream(file);
                            buf.read(bytes);
                            buf.close();
                        } catch (FileNotFoundException e) {
                            printStackTrace(e);
                            return;
                        } catch (IOException e) {
                            printStackTrace(e);
                            return;
                        } finally {
                            // The finally block closes the cursor on the success path and on both
                            // catch paths.
                            cursor.close();
                        }

                        String fileName = null;

                        try {
                            // SavePhotoTask runs synchronously on this worker thread. Both an
                            // exception and a null result leave fileName null and end in the
                            // "Import failed" log.
                            fileName = new SavePhotoTask(bytes, 0, false, false).call();
                        } catch (Exception e) {
                            printStackTrace(e);
                        }

                        if (fileName != null) {
                            // sendImageMessage is called from this worker thread, not the UI
                            // thread.
                            sendImageMessage(fileName);
                        } else {
                            Crashlytics.log(Log.INFO, TAG, "Import failed");
                        }
                    }
                });

                break;
            default:
        }
    }

    @NotNull
    @Override
    protected String getLabel() {
        return TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.INFO, TAG, "Creating ConversationActivity");

        // Saved state wins over the intent, so after recreation the channel stored by
        // onSaveInstanceState is used.
        if (savedInstanceState != null && savedInstanceState.containsKey("channel")) {
            channel = savedInstanceState.getString("channel");
        } else {
            channel = getIntent().getStringExtra("channel");
        }

        // With no channel, the main fragment is removed and control goes to the main activity; the
        // return skips all loading below.
        if (Strings.isNullOrEmpty(channel)) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            MGBaseFragment mainFragment = getMainFragment();
            ft.remove(mainFragment);
            ft.commit();
            startMainActivity();
            return;
        }

        // permitAll lifts StrictMode thread checks for this (main) thread on API levels above 9.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        MGConversation conversation = MGDataManager.getConversation(channel);

        // An unknown channel is handled like an empty one.
        if (conversation == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            MGBaseFragment mainFragment = getMainFragment();
            ft.remove(mainFragment);
            ft.commit();
            startMainActivity();
            return;
        }

        // The roster is fetched over REST off the main thread. Only a response that isSuccessful
        // accepts is processed and used to update the away list.
        MGLanvadex.submitMultiThreadedTask(new Runnable() {
            @Override
            public void run() {
                JSONObject response = rest.fetchRoster(channel);

                if (rest.isSuccessful(response, MGConversationActivity.this)) {
                    List<String> roster = MGDataManager.processRoster(channel, response);
                    extractAwayNames(roster, MGConversationActivity.this);
                }
            }
        });

        // titleField is set in initActionBarView, so that hook must have run before this point or
        // setText throws a NullPointerException.
        requestHistory(30);
        titleField.setText(conversation.getName());
        titleField.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration here is matched by clearConversationActivity in onDestroy.
        MGLanvadex.setConversationActivity(this);

        // The connection is held weakly. Binding uses the application context, so onDestroy must
        // unbind through the same context.
        serviceConnection = new WeakReference<ServiceConnection>(MGLanvadex.getServiceConnection());

        Crashlytics.log(Log.INFO, TAG, "Bind XMPP Service");

        if (serviceConnection.get() != null) {
            getApplicationContext().bindService(new Intent(this, MGXmppService.class), serviceConnection.get(),
                    Context.BIND_AUTO_CREATE);
        }

        // Every start refreshes the away list from the locally stored roster, without waiting for
        // the REST fetch started in onCreate.
        MGLanvadex.submitMultiThreadedTask(new Runnable() {
            @Override
            public void run() {
                List<String> roster = MGDataManager.getRoster(channel);
                extractAwayNames(roster, MGConversationActivity.this);
            }
        });

        hideKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MGLanvadex.clearConversationActivity(this);

        if (serviceConnection != null) {
            ServiceConnection conn = serviceConnection.get();
            if (conn != null) {
                // unbindService throws IllegalArgumentException when the connection is not bound;
                // it is caught and logged so destruction continues.
                try {
                    getApplicationContext().unbindService(conn);
                } catch (Exception e) {
                    printStackTrace(e);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        // The channel is written before calling super, so it is in the bundle with the base
        // class's state.
        outState.putString("channel", channel);
        super.onSaveInstanceState(outState);
    }

    /*
     * Superclass hooks
     */

    @Override
    protected void initActionBarView() {
        View view = getSupportActionBar().getCustomView();

        // titleField is only assigned here; onCreate later fills and shows it.
        titleField = (TextView) view.findViewById(R.id.center_text);

        ImageButton back = (ImageButton) view.findViewById(R.id.back);
        back.setOnClickListener(backListener);

        ImageButton right = (ImageButton) view.findViewById(R.id.right_button);
        right.setImageResource(R.drawable.info);
        right.setVisibility(View.VISIBLE);
        // The right action-bar button gets the info icon and opens the roster screen for this
        // channel.
        right.setOnClickListener(rosterListener);
    }

    /*
     * Miscellaneous
     */

    private void extractAwayNames(@NotNull List<String> roster, @Nullable Activity context) {
        if (MGDataManager.isLoggedIn()) {
            MGProfile myProfile = MGDataManager.getProfile().get();

            String myJid = myProfile.getJid();

            final List<String> awayNames = new ArrayList<String>();

            for (String jid : roster) {
                if (!jid.equals(myJid)) {
                    MGUser user = MGDataManager.getUser(jid);

                    if (user == null) {
                        Crashlytics.log(Log.INFO, TAG, "Skipping null user for jid "
                                + jid);
                        continue;
                    }

                    if (user.isAway()) {
                        awayNames.add(user.getFirstName() + " " + user.getLastName());
                    }
                }
            }

            if (context != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MGConversationFragment conversationFragment = getConversationFragmentIfExists();

                        if (conversationFragment != null) {
                            conversationFragment.updateAwayList(awayNames);
                        }
                    }
                });
            }
        }
    }

    /*
     * Getters and setters
     */

    public @NotNull
    String getChannel() {
        return channel;
    }

    /*
     * Activity and Fragment interaction
     */

    public void startImageViewActivity(@Nullable String source) {
        // Null or empty sources are ignored. A source containing "https" gets source_type 1 and
        // any other source, such as a local path, gets 2.
        if (!Strings.isNullOrEmpty(source)) {
            Intent intent = new Intent(this, MGImageViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("source", source);
            intent.putExtra("source_type",
                    source.contains("https") ? (byte) 1 :
                            (byte) 2);
            startActivity(intent);
        }
    }

    private void sendImageMessage(String fileName) {
        if (MGDataManager.isLoggedIn()) {
            MGProfile profile = MGDataManager.getProfile().get();

            MGMessage message = new MGMessage();

            // For images the cid is the file name, which is why resendMessage passes the cid to
            // SendImageMessageTask as the file to send.
            message.setCid(fileName);
            message.setUserId(profile.getJid());
            message.setConversation(MGDataManager.getConversation(channel));
            message.setSubtype("mg_msg_pic_queued");

            // The message is stored and shown as queued before the upload starts, and the timer is
            // keyed by the same cid.
            MGDataManager.saveMessage(channel, message);

            refreshDataAndScrollToBottom();

            MGLanvadex.startTimer(channel, message.getCid(), "mg_msg_pic_queued");

            new SendImageMessageTask(rest).customExecute(channel, fileName);
        }
    }

    public void sendMessage(String content, boolean importance) {
        if (MGDataManager.isLoggedIn()) {
            MGProfile profile = MGDataManager.getProfile().get();

            // importance true becomes 1 and false becomes 0; the XMPP call receives it as the
            // string "1" or "0".
            int importanceValue = importance ? 1 : 0;

            MGMessage message = new MGMessage();

            message.setContent(content);
            message.setUserId(profile.getJid());
            message.setImportance(importanceValue);
            message.setConversation(MGDataManager.getConversation(channel));
            message.setSubtype("mg_msg_text");

            MGDataManager.saveMessage(channel, message);

            refreshDataAndScrollToBottom();

            // The cid read back from the saved message keys both the timer and the XMPP send.
            MGLanvadex.startTimer(channel, message.getCid(), "mg_msg_text");

            MGXmppManager.sendMessage(channel, content, Integer.toString(importanceValue), message.getCid());
        }
    }

    public void refreshDataOnHistoryFetch() {
        boolean localFirstHistoryFetch = false;

        // Double-checked flag: only the first caller sees true and clears it. For example, the
        // first history fetch scrolls if the list was at the bottom, and every later fetch keeps
        // the previous top item in place.
        if (firstHistoryFetch) {
            synchronized (firstHistoryFetch) {
                if (firstHistoryFetch) {
                    localFirstHistoryFetch = firstHistoryFetch;
                    firstHistoryFetch = false;
                }
            }
        }

        if (localFirstHistoryFetch) {
            refreshDataAndScrollIfAtBottom();
        } else {
            refreshDataAndScrollToPreviousTopIndex();
        }
    }

    public void refreshDataWithoutScroll() {
        getConversationFragment().refreshWithoutScroll();
    }

    public void refreshDataAndScrollToBottom() {
        reinitMessageIds();
        getConversationFragment().refreshWithScroll();
    }

    public void refreshDataAndScrollIfAtBottom() {
        // The size is read before reinitMessageIds so the fragment gets the count from before the
        // reload.
        int previousSize = messageIds.size();
        reinitMessageIds();
        getConversationFragment().refreshWithScrollIfAtBottom(previousSize);
    }

    public void refreshDataAndScrollToPreviousTopIndex() {
        int previousSize = messageIds.size();
        reinitMessageIds();
        getConversationFragment().refreshWithScrollToPreviousTopIndex(previousSize);
    }

    public void deleteMessage(String cid) {
        MGDataManager.deleteMessage(cid);
        // After deletion the view keeps its position instead of jumping to the bottom.
        refreshDataAndScrollToPreviousTopIndex();
    }

    public void resendMessage(String cid) {
        MGMessage message = MGDataManager.getMessage(cid);

        // Missing messages and messages not flagged unsent are left alone.
        if (message == null || !message.isUnsent())
            return;

        String subtype = message.getSubtype();

        // The message's lastUpdated is moved to now and it is saved again before the timer
        // restarts with the same cid and subtype.
        message.setLastUpdated(System.currentTimeMillis());
        MGDataManager.saveMessage(channel, message);
        MGLanvadex.startTimer(channel, cid, subtype);

        getConversationFragment().refreshWithoutScroll();
        // Text messages are resent over XMPP by cid; any other subtype is treated as an image and
        // re-uploaded, using the cid as the file name.
        if ("mg_msg_text".equals(subtype)) {
            MGXmppManager.resendMessage(channel, cid);
        } else {
            new SendImageMessageTask(rest).customExecute(channel, cid);
        }
    }

    /**
     * Reloads the message ids through the conversation fragment, retrying after a second while
     * the fragment is not attached yet.
     */
    private void reinitMessageIds() {
        MGConversationFragment conversationFragment = getConversationFragmentIfExists();

        if (conversationFragment == null) {
            Crashlytics.log(Log.INFO, TAG, "ConversationFragment(holds messages) " +
                    "is null. Wait 1 second");

            // Each missing-fragment attempt schedules another try one second later on a new Timer,
            // so this repeats until the fragment is attached. The retry runs on the Timer's
            // thread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    reinitMessageIds();
                }
            }, 1000);
        } else {
            conversationFragment.notifyChanged(new Runnable() {
                @Override
                public void run() {
                    // The list is cleared and refilled inside the fragment's callback, so the
                    // fragment decides when the new ids take effect.
                    messageIds.clear();
                    messageIds.addAll(MGDataManager.getMessageIds(channel));

                    Crashlytics.log(Log.INFO, TAG, "Loaded messages. " +
                            "Notifying ConversationFragment of loaded messages");
                }
            });
        }
    }

    public void markUnreadIfNeeded() {
        MGConversation chat = MGDataManager.getConversation(channel);

        if (chat != null) {
            long lastRead = chat.getLastRead();
            long lastUpdated = chat.getLastUpdated();

            // Only a conversation updated after it was last read changes. For example, lastRead
            // 100 and lastUpdated 150 move lastRead to 150, save it and post RefreshConversations;
            // equal values post nothing.
            if (lastUpdated > lastRead) {
                chat.setLastRead(lastUpdated);
                MGDataManager.saveConversation(chat);
                bus.post(new Event.RefreshConversations());
            }
        }
    }

    public void requestHistoryOnReconnect() {
        // Reconnects use the same history size of 30 as onCreate.
        requestHistory(30);
    }

    public void requestHistory(final int size) {
        MGLanvadex.submitMultiThreadedTask(new Runnable() {
            @Override
            public void run() {
                // The XMPP history request runs on a worker thread, so callers may be on the UI
                // thread.
                MGXmppManager.requestHistory(channel, size);
            }
        });
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MGMainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing main activity instance, and finish removes
        // this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    public void startWebActivity() {
        // Unlike startMainActivity, this keeps the conversation open underneath.
        Intent intent = new Intent(this, MGWebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("channel", channel);
        startActivity(intent);
    }

    /**
     * Returns the fragment in the container, or a new instance when none is attached.
     */
    private @NotNull
    MGConversationFragment getConversationFragment() {
        MGConversationFragment conversationFragment = (MGConversationFragment) getSupportFragmentManager().
                findFragmentById(R.id.fragment_container);

        if (conversationFragment == null) {
            // The fallback instance is created without a fragment transaction, so it is not added
            // to the container by this method.
            conversationFragment = (MGConversationFragment) Fragment.instantiate(this,
                    MGConversationFragment.class.getName());
        }

        return conversationFragment;
    }

    @Nullable
    private MGConversationFragment getConversationFragmentIfExists() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Guards the lookup so callers on worker threads or timers get null instead of an
        // exception here.
        if (fragmentManager == null) {
            return null;
        }

        return (MGConversationFragment) fragmentManager.findFragmentById(R.id.fragment_container);
    }

    @Override
    protected @NotNull
    MGBaseFragment getMainFragment() {
        // This is the fragment that onCreate removes when it leaves early.
        return getConversationFragment();
    }
}
