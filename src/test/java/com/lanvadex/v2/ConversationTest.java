/*
 * Exercises the conversation screens against the backend. Each test signs in, starts the XMPP
 * service and waits for login; a second account connects on its own XMPPConnection when a test
 * needs a peer. The peer's listener collects every Message it receives, which lets tests look for
 * read receipts and count delivered messages. The tests cover composing with and without
 * recipients, sending and receiving text, important messages hidden until tapped, and paging in
 * earlier history. They also cover the failed-then-resend path, the away list and join notices.
 * Activities are built directly from the intents the previous screen started.
 */
package com.lanvadex.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvadex.v2.network.MGRestCallManager;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.xmpp.smack.PacketListener;
import com.lanvadex.v2.xmpp.smack.XMPPConnection;
import com.lanvadex.v2.xmpp.smack.packet.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Composing a conversation and messaging in it, with Bob on a client of his own. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    /**
     * The resend test stops this service and starts a new one, so the field always holds the
     * current controller for teardown to stop.
     */
    private ServiceController<MGXmppService> service;
    private XMPPConnection bob;
    /**
     * Copy-on-write because the connection's listener adds to it from its own thread while
     * Wait.until reads it on the test thread.
     */
    private final List<Message> bobReceived = new CopyOnWriteArrayList<Message>();

    @Before
    public void signIn() throws Exception {
        Fixtures.signInOnServer("alice@hosp.example", "alice-pass");
        service = XmppTest.startService();
        Wait.until("the XMPP login", () -> service.get().getXmpp().isAuthenticated());
    }

    @After
    public void stop() throws InterruptedException {
        if (bob != null) bob.disconnect();
        XmppTest.stopService(service);
    }

    /**
     * Connects the peer account and records every Message it receives; the null filter passes all
     * packets to the listener.
     */
    private void bobOnline() throws Exception {
        bob = XmppTest.connect("bob@hosp.example", "bob-pass");
        bob.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(com.lanvadex.v2.xmpp.smack.packet.Packet packet) {
                if (packet instanceof Message) bobReceived.add((Message) packet);
            }
        }, null);
    }

    private static MGConversationActivity open(String channel) {
        Intent intent = new Intent().putExtra("channel", channel);
        return Robolectric.buildActivity(MGConversationActivity.class, intent).setup().get();
    }

    /** The message rows, as the list shows them (the first item is the "Load earlier" button). */
    private static List<View> rows(MGConversationActivity conversation) {
        // Each row is built with a null convertView, so it reflects the adapter's data at the
        // moment of the call.
        ListView list = (ListView) conversation.findViewById(R.id.list_view);
        List<View> rows = new ArrayList<View>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // Yields null when the row has no view with that id, which lets callers compare it against
        // a literal with equals and no null check.
        return view == null ? null : view.getText().toString();
    }

    private static View rowWith(MGConversationActivity conversation, String content) {
        // Returns the first message row whose content text matches, or null if none does. The
        // Wait.until calls poll this until the row appears or disappears.
        for (View row : rows(conversation)) if (content.equals(text(row, R.id.content))) return row;
        return null;
    }

    private static void tapRightEdge(View view) {
        long now = SystemClock.uptimeMillis();
        // Sends a lone ACTION_UP two pixels in from the right edge and five down. The compose test
        // expects the first message to carry importance 1 after this tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() - 2, 5, 0));
    }

    /**
     * Sets the input and clicks send with no wait; callers poll for the resulting row themselves.
     */
    private static void send(MGConversationActivity conversation, String text) {
        ((EditText) conversation.findViewById(R.id.content)).setText(text);
        conversation.findViewById(R.id.send).performClick();
    }

    @Test
    public void composeToTwoPeopleWithATopicAndImportanceOpensTheConversation() throws Exception {
        Intent start = new Intent().putExtra("jid", "bob@chatservice.example");
        MGComposeActivity compose = Robolectric.buildActivity(MGComposeActivity.class, start).setup().get();
        // The jid extra preselects one recipient before any search.
        assertEquals(1, compose.getSelectedUserCount());

        ((EditText) compose.findViewById(R.id.search)).setText("Carol");
        ListView people = (ListView) compose.findViewById(R.id.list);
        // Waits until the search has settled to exactly one result, so that position 0 below is
        // the searched user.
        Wait.until("Carol in the search", () -> compose.getUserIds().contains("carol@chatservice.example") && people.getAdapter().getCount() == 1);
        people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
        assertEquals(2, compose.getSelectedUserCount());
        // Reuses the main-screen check that a recycled row shows no user outside the current id
        // list.
        MainScreenTest.assertARecycledRowShowsNoStranger(people, compose.getUserIds());

        ((EditText) compose.findViewById(R.id.edit_text)).setText("Handover " + System.nanoTime());
        ((EditText) compose.findViewById(R.id.message)).setText("Beds 1 to 4 are yours");
        tapRightEdge(compose.findViewById(R.id.message));
        compose.findViewById(R.id.send_button).performClick();

        // The compose screen finishes once the channel exists and starts the conversation activity
        // for it.
        Wait.until("the conversation", () -> compose.isFinishing());
        Intent opened = shadowOf(compose).getNextStartedActivity();
        String channel = opened.getStringExtra("channel");
        assertEquals(MGConversationActivity.class.getName(), opened.getComponent().getClassName());
        MGConversationActivity conversation = Robolectric.buildActivity(MGConversationActivity.class, opened).setup().get();
        Wait.until("the first message", () -> rowWith(conversation, "Beds 1 to 4 are yours") != null);
        // The channel's first stored id is the opening message; its importance of 1 comes from the
        // edge tap above.
        MGMessage first = MGDBController.getMessage(MGDataManager.getMessageIds(channel).get(0)).get();
        assertEquals(1, first.getImportance());
        // Reads the channel's member list from the server with the signed-in token, to confirm
        // that both recipients were added.
        String roster = Fixtures.call("GET", "https://api.app-backend.example/v2/conversation/" + channel + "/user/?token="
                + MGDataManager.getProfile().get().getToken(), null);
        assertTrue(roster.contains("bob@chatservice.example") && roster.contains("carol@chatservice.example"));
    }

    @Test
    public void composeWithNoRecipientAndNoTopicGoesToMeUnderMyName() throws Exception {
        MGComposeActivity compose = Robolectric.buildActivity(MGComposeActivity.class).setup().get();
        ((EditText) compose.findViewById(R.id.message)).setText("Note to self");
        compose.findViewById(R.id.send_button).performClick();
        Wait.until("the conversation", () -> compose.isFinishing());
        String channel = shadowOf(compose).getNextStartedActivity().getStringExtra("channel");
        // With no topic and no recipients, the conversation takes the signed-in user's full name,
        // and the roster then holds only that user.
        assertEquals("Alice Lee", MGDataManager.getConversation(channel).getName());
        String roster = Fixtures.call("GET", "https://api.app-backend.example/v2/conversation/" + channel + "/user/?token="
                + MGDataManager.getProfile().get().getToken(), null);
        assertTrue(roster.contains("alice@chatservice.example") && !roster.contains("bob@"));
    }

    @Test
    public void sendAndReceiveTextsWhileTheConversationIsOpen() throws Exception {
        String channel = XmppTest.compose("Coffee " + System.nanoTime(), "Anyone?", "bob@chatservice.example");
        MGConversationActivity conversation = open(channel);
        send(conversation, "Yes please");
        // A row shows the sending marker in its date field until the send completes. The wait
        // passes once the row exists and that marker is gone.
        Wait.until("the sent text", () -> rowWith(conversation, "Yes please") != null
                && !conversation.getString(R.string.sending).equals(text(rowWith(conversation, "Yes please"), R.id.date)));

        bobOnline();
        // Published from the peer's own connection, so it reaches this client through the service
        // like any remote message; the nanoTime id keeps it unique across runs.
        bob.sendPacket(XmppTest.publish(channel, "bob-" + System.nanoTime(), "Two sugars", "bob@chatservice.example"));
        Wait.until("Bob's text", () -> rowWith(conversation, "Two sugars") != null);
        // The row shows the sender's display name resolved from the jid, not the jid itself.
        assertEquals("Bob Stone", text(rowWith(conversation, "Two sugars"), R.id.name));
    }

    @Test
    public void anImportantMessageStaysHiddenUntilTappedAndTheTapIsAReceipt() throws Exception {
        String channel = XmppTest.compose("Urgent " + System.nanoTime(), "Hi", "bob@chatservice.example");
        MGConversationActivity conversation = open(channel);
        bobOnline();
        Message important = XmppTest.publish(channel, "bob-" + System.nanoTime(), "Patient in bed 2 fell", "bob@chatservice.example");
        // Drops the default extensions and rebuilds them as payload, importance 1 and text
        // subtype, which marks the message important.
        important.getExtensions().clear();
        important.addExtension(new com.lanvadex.v2.network.MGPacketExtension("payload", "Patient in bed 2 fell", null));
        important.addExtension(new com.lanvadex.v2.network.MGPacketExtension("importance", "1", null));
        important.addExtension(new com.lanvadex.v2.network.MGPacketExtension("subtype", "mg_msg_text", null));
        bob.sendPacket(important);

        // Important messages show this placeholder in their row until tapped.
        String hidden = conversation.getString(R.string.important_tap_message);
        Wait.until("the hidden message", () -> rowWith(conversation, hidden) != null);
        // Gives the screen time to render before checking that the real content is still absent.
        // Without the pause, the check could pass before the row had been drawn at all.
        Thread.sleep(500);
        Wait.until("still hidden", () -> rowWith(conversation, "Patient in bed 2 fell") == null);
        // The tap both reveals the content and sends a read receipt, which the peer receives as a
        // message of type mg_read_receipt.
        rowWith(conversation, hidden).performClick();

        Wait.until("Bob sees it read", () -> {
            for (Message m : bobReceived) if ("mg_read_receipt".equals(m.getTypeString())) return true;
            return false;
        });
        Wait.until("the message shown", () -> rowWith(conversation, "Patient in bed 2 fell") != null);
    }

    @Test
    public void loadEarlierMessagesBringsOlderHistory() throws Exception {
        String channel = XmppTest.compose("Long " + System.nanoTime(), "message 0", "bob@chatservice.example");
        bobOnline();
        // Thirty-five messages plus the opening one make 36 in the channel on the server.
        for (int i = 1; i <= 35; i++) bob.sendPacket(XmppTest.publish(channel, "long-" + channel + "-" + i, "message " + i, "bob@chatservice.example"));
        Wait.until("all on the server", () -> bobReceived.size() >= 35);
        // Wiping the local store and re-initialising makes the conversation load its history from
        // the server. Sign-in and the chat list are then redone because the wipe removed them.
        MGDBController.clearDatabase();
        MGLanvadex.instance.init();
        Fixtures.signInOnServer("alice@hosp.example", "alice-pass");
        MGDataManager.processChatList(MGRestCallManager.getInstance().fetchConversations());

        MGConversationActivity conversation = open(channel);
        // Opening the conversation fetches the newest 30. The load-earlier row at position 0 then
        // pulls the remaining 6, bringing the total to 36.
        Wait.until("the last 30", () -> MGDataManager.getMessageIds(channel).size() == 30);
        ListView list = (ListView) conversation.findViewById(R.id.list_view);
        list.getAdapter().getView(0, null, list).performClick();
        Wait.until("the older ones", () -> MGDataManager.getMessageIds(channel).size() == 36);
        Wait.until("shown", () -> rowWith(conversation, "message 0") != null);
    }

    @Test
    public void aMessageSentWhileUnreachableFailsAndIsSentByResend() throws Exception {
        String channel = XmppTest.compose("Offline " + System.nanoTime(), "Hi", "bob@chatservice.example");
        MGConversationActivity conversation = open(channel);
        // With the service stopped the send has no connection, so the message stays unsent and
        // shows the sending marker.
        XmppTest.stopService(service);
        send(conversation, "Are you there?");
        Wait.until("the text shown as sending", () -> rowWith(conversation, "Are you there?") != null);
        assertEquals(conversation.getString(R.string.sending), text(rowWith(conversation, "Are you there?"), R.id.date));
        String cid = null;
        // Finds the new message's local id by its content, since send gives no id back.
        for (String id : MGDataManager.getMessageIds(channel)) {
            if ("Are you there?".equals(MGDBController.getMessage(id).get().getContent())) cid = id;
        }
        final String sent = cid;

        // Forty seconds on: the message is shown as failed.
        MGMessage unsent = MGDBController.getMessage(sent).get();
        // Backdating the message by 41000 ms puts it just past the limit without a real wait;
        // saving it again stores the new timestamp where the screen reads it.
        unsent.setLastUpdated(System.currentTimeMillis() - 41000);
        MGDataManager.saveMessage(channel, unsent);
        Wait.until("the failed mark", () -> conversation.getString(R.string.message_failed).equals(text(rowWith(conversation, "Are you there?"), R.id.date)));

        // The service must be back and authenticated before resending, or the resend would fail
        // the same way.
        service = XmppTest.startService();
        Wait.until("the XMPP login", () -> service.get().getXmpp().isAuthenticated());
        rowWith(conversation, "Are you there?").performClick();
        // A tap on a failed row opens a dialog; its first item is what the wait below shows
        // resends the message.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Wait.until("the resent message", () -> !MGDBController.getMessage(sent).get().isUnsent());
    }

    @Test
    public void anInfoMessageShowsAsSuchAndAwayMembersAreNamed() throws Exception {
        String channel = XmppTest.compose("Team " + System.nanoTime(), "Welcome", "bob@chatservice.example");
        // Index 1 of the login result is the token; it is used to act as the peer through the REST
        // API.
        String bobToken = Fixtures.login("bob@hosp.example", "bob-pass")[1];
        // Sets the peer's quiet time one hour ahead, which the conversation then shows in its away
        // list.
        Fixtures.call("POST", "https://api.app-backend.example/v2/user/quiet_time/?token=" + bobToken,
                "time=" + com.lanvadex.v2.util.MGDateUtils.millisTo8601String(System.currentTimeMillis() + 3600000));
        MGConversationActivity conversation = open(channel);
        TextView away = (TextView) conversation.findViewById(R.id.away_list);
        Wait.until("the away list", () -> away.getVisibility() == View.VISIBLE);
        assertEquals("Bob Stone is off-shift and may not respond", away.getText().toString());

        // Adding a member through the REST call makes a join info message appear in the
        // conversation.
        MGRestCallManager.getInstance().addUsers(channel, java.util.Collections.singletonList("dan@chatservice.example"));
        Wait.until("the info message", () -> rowWith(conversation, "Dan Moore has joined the conversation") != null);
        // Moves the quiet time a day into the past so later tests don't see the peer as away. It
        // only runs if the waits above pass.
        Fixtures.call("POST", "https://api.app-backend.example/v2/user/quiet_time/?token=" + bobToken,
                "time=" + com.lanvadex.v2.util.MGDateUtils.millisTo8601String(System.currentTimeMillis() - 86400000));
    }
}
