/*
 * Runs MGXmppService against the server and checks what reaches the local store. Setup signs Alice
 * in on the server, composes a conversation with Bob, starts the service bound through the main
 * screen and waits until the XMPP session is authenticated; teardown closes Bob's own client if a
 * test opened one and stops the service together with its sync thread, so no thread outlives its
 * test. The tests cover a sent message's echo, closing the connection on destroy, incoming
 * messages, history and read receipts from a second client, stanza XML parsing with password
 * redaction, and the token-expired event.
 */
package com.lanvadex.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.lanvadex.v2.network.MGMessageProvider;
import com.lanvadex.v2.network.MGPacketExtension;
import com.lanvadex.v2.network.MGRestCallManager;
import com.lanvadex.v2.network.MGXmppManager;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGReadReceipt;
import com.lanvadex.v2.util.MGTreeNode;
import com.lanvadex.v2.util.MGXmlUtil;
import com.lanvadex.v2.xmpp.smack.ConnectionConfiguration;
import com.lanvadex.v2.xmpp.smack.SASLAuthentication;
import com.lanvadex.v2.xmpp.smack.XMPPConnection;
import com.lanvadex.v2.xmpp.smack.packet.Message;
import com.squareup.otto.Subscribe;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** The background XMPP service against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {
    private ServiceController<MGXmppService> service;
    /**
     * Set only by tests that need a second member; teardown disconnects it when present.
     */
    private XMPPConnection bob;
    /**
     * The channel id that compose returned in setup.
     */
    private String channel;

    /** Creates the service and lets the main screen bind it, as the app does. */
    static ServiceController<MGXmppService> startService() {
        ServiceController<MGXmppService> controller = Robolectric.buildService(MGXmppService.class).create();
        // Robolectric does not start services when bindService is called, so the binder from
        // onBind is registered to be handed to any bind to MGXmppService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MGXmppService.class), controller.get().onBind(null));
        // Setting up the main screen makes it bind the service, as it does in the app.
        Robolectric.buildActivity(MGMainActivity.class).setup();
        return controller;
    }

    /** Destroys the service and waits for its sync thread to end, so no test sees another's. */
    static void stopService(ServiceController<MGXmppService> controller) throws InterruptedException {
        controller.destroy();
        // Every live thread whose class name ends in "$SyncThread" is interrupted and then waited
        // for up to 15 seconds each.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$SyncThread")) {
                thread.interrupt();
                thread.join(15000);
            }
        }
        controller.get().killXMPPConnection();
        // Clearing the static binder keeps the next test's main screen from reusing this service's
        // binder.
        MGLanvadex.binder = null;
    }

    /** A second member on a client of its own. */
    static XMPPConnection connect(String email, String password) throws Exception {
        String[] login = Fixtures.login(email, password);
        XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("xmpp.chatservice.example"));
        connection.connect();
        // Puts PLAIN at the front of the client's preferred SASL mechanisms before logging in.
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        connection.login(login[0].split("@")[0], login[1], "test");
        return connection;
    }

    static Message publish(String channel, String cid, String text, String jid) {
        // Addressed to the pubsub2 component with a custom type; payload, importance, subtype and
        // the sender's jid with an "/Android" resource go as extensions.
        Message message = new Message("pubsub2.chatservice.example");
        message.setTypeString("mg_chat_publish");
        message.setCid(cid);
        message.setChannel(channel);
        message.addExtension(new MGPacketExtension("payload", text, null));
        message.addExtension(new MGPacketExtension("importance", "0", null));
        message.addExtension(new MGPacketExtension("subtype", "mg_msg_text", null));
        message.addExtension(new MGPacketExtension("jid", jid + "/Android", null));
        return message;
    }

    /** Starts a conversation of Alice's with Bob on the server and stores it here. */
    static String compose(String topic, String text, String... jids) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("topic", topic);
        data.put("participants", "{\"other\":[],\"jids\":[\"" + String.join("\",\"", jids) + "\"]}");
        data.put("payload", text);
        data.put("importance", "0");
        JSONObject result = MGRestCallManager.getInstance().compose(data);
        // The conversation list is fetched again so the new channel is stored locally before the
        // service starts.
        MGDataManager.processChatList(MGRestCallManager.getInstance().fetchConversations());
        return (String) result.get("channel");
    }

    @Before
    public void signIn() throws Exception {
        Fixtures.signInOnServer("alice@hosp.example", "alice-pass");
        channel = compose("Night shift", "Who is on tonight?", "bob@chatservice.example");
        service = startService();
        // Both conditions are needed: the manager has to know the service, and the session has to
        // be logged in.
        Wait.until("the XMPP login", () -> MGXmppManager.getXmppService() != null && service.get().getXmpp().isAuthenticated());
    }

    @After
    public void stop() throws InterruptedException {
        // Bob's client is closed before the service so its connection does not carry into the next
        // test.
        if (bob != null) bob.disconnect();
        stopService(service);
    }

    @Test
    public void aSentTextComesBackAndIsStoredAsSent() throws Exception {
        MGMessage message = new MGMessage();
        message.setContent("On my way");
        message.setUserId("alice@chatservice.example");
        message.setSubtype("mg_msg_text");
        // The message is stored and given a resend timer first, so the echo has a stored copy to
        // mark as sent and a timer to stop.
        MGDataManager.saveMessage(channel, message);
        MGLanvadex.startTimer(channel, message.getCid(), "mg_msg_text");

        // The same cid is sent so that the echo can be matched to the stored copy.
        MGXmppManager.sendMessage(channel, "On my way", "0", message.getCid());

        // The echo is stored, then its resend timer stops. The database is polled: the message
        // cache can keep a copy read while the listener was writing.
        Wait.until("the echo", () -> !MGDBController.getMessage(message.getCid()).get().isUnsent()
                && !MGLanvadex.timerMap.containsKey(message.getCid()));
        assertEquals("On my way", MGDBController.getMessage(message.getCid()).get().getContent());
    }

    @Test
    public void destroyingTheServiceClosesItsConnection() {
        // The connection is kept before destroy so it can be checked after the service is gone.
        XMPPConnection connection = service.get().getXmpp();
        service.destroy();
        assertFalse(connection.isConnected());
    }

    @Test
    public void stanzaXmlKeepsIndentedAndSameNamedChildrenEscapesAttributesAndRedactsPasswords() throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // An inner element named like the outer one, with escaped quotes and an ampersand in an
        // attribute, is followed by a sibling receipt with sid 8, so the parser must not close the
        // outer element at the inner one's end tag.
        parser.setInput(new StringReader("<receipts>\n  <receipts by=\"Tom &amp; &quot;Jo&quot;\">\n    <receipt sid=\"7\"/>\n  </receipts>\n"
                + "  <receipt sid=\"8\"/>\n</receipts>"));
        // next() moves to the outer start tag, where the provider begins reading.
        parser.next();
        MGTreeNode tree = MGXmlUtil.parseXML(new MGMessageProvider().parseExtension(parser).toXML(), false);
        // Ending on the outer end tag at depth 1 shows that the provider read exactly its own
        // element and no further.
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        assertEquals(1, parser.getDepth());
        MGTreeNode inner = tree.getChild("receipts").get(0);
        // The attribute comes back decoded after being written out by toXML and parsed again.
        assertEquals("Tom & \"Jo\"", inner.get("by"));
        assertEquals("7", inner.getChild("receipt").get(0).get("sid"));
        assertEquals("8", tree.getChild("receipt").get(0).get("sid"));
        // With true as the second argument, parseXML replaces a password attribute's value with
        // "REDACTED".
        assertEquals("REDACTED", MGXmlUtil.parseXML("<auth password=\"secret\">x</auth>", true).get("password"));
    }

    @Test
    public void anotherMembersMessageArrivesAndBecomesTheLastMessage() throws Exception {
        bob = connect("bob@hosp.example", "bob-pass");
        // The ampersand checks that the text is escaped in transit and stored as sent.
        bob.sendPacket(publish(channel, "bob-1", "I am, see you at 8 & not later", "bob@chatservice.example"));

        Wait.until("Bob's message", () -> MGDBController.getMessage("bob-1").isPresent());
        assertEquals("bob@chatservice.example", MGDBController.getMessage("bob-1").get().getUserId());
        assertEquals("I am, see you at 8 & not later", MGDBController.getMessage("bob-1").get().getContent());
        // The preview is the last message's text after a ": ", so only its end is checked.
        Wait.until("the preview", () -> MGDataManager.getConversation(channel).getLastMessage().endsWith(": I am, see you at 8 & not later"));
    }

    @Test
    public void aHistoryRequestFillsTheConversation() throws Exception {
        // The first message came with the catch-up at login; forget it here, then ask for history.
        Wait.until("the catch-up", () -> MGDataManager.getMessageIds(channel).size() == 1);
        MGDataManager.deleteMessage(MGDataManager.getMessageIds(channel).get(0));
        assertTrue(MGDataManager.getMessageIds(channel).isEmpty());
        MGXmppManager.requestHistory(channel, 30);
        Wait.until("the history", () -> MGDataManager.getMessageIds(channel).size() == 1);
        MGMessage first = MGDBController.getMessage(MGDataManager.getMessageIds(channel).get(0)).get();
        assertEquals("Who is on tonight?", first.getContent());
        // A message from history is stored as sent, not as unsent.
        assertFalse(first.isUnsent());
    }

    @Test
    public void aReadReceiptIsStored() throws Exception {
        MGXmppManager.requestHistory(channel, 30);
        Wait.until("the history", () -> MGDataManager.getMessageIds(channel).size() == 1);
        MGMessage first = MGDBController.getMessage(MGDataManager.getMessageIds(channel).get(0)).get();

        bob = connect("bob@hosp.example", "bob-pass");
        Message receipt = new Message("pubsub2.chatservice.example");
        receipt.setTypeString("mg_read_receipt");
        receipt.setChannel(channel);
        Map<String, String> sid = new HashMap<String, String>();
        // The same sid in start_id and end_id makes the receipt cover just that one message.
        sid.put("sid", first.getSid());
        receipt.addExtension(new MGPacketExtension("start_id", null, sid));
        receipt.addExtension(new MGPacketExtension("end_id", null, sid));
        bob.sendPacket(receipt);

        // The receipt is sent by sid but read back by the message's cid.
        Wait.until("the receipt", () -> !MGDataManager.getReadReceipts(first.getCid()).isEmpty());
        MGReadReceipt stored = MGDataManager.getReadReceipts(first.getCid()).iterator().next();
        assertEquals("bob@chatservice.example", stored.getJid());
    }

    @Test
    public void aBadTokenPostsTokenExpired() throws Exception {
        // The setup's service is stopped first so that the new one logs in with the bad token.
        stopService(service);
        Fixtures.signIn("alice@hosp.example", "alice@chatservice.example", "not-a-token");
        final AtomicReference<Event.TokenExpired> expired = new AtomicReference<Event.TokenExpired>();
        // Otto finds the @Subscribe method on this anonymous object when it is registered.
        Object subscriber = new Object() {
            @Subscribe
            public void on(Event.TokenExpired event) {
                expired.set(event);
            }
        };
        Event.bus().register(subscriber);
        try {
            service = startService();
            Wait.until("TokenExpired", () -> expired.get() != null);
            // The event names XMPP as the part that disconnected and carries the token that was
            // refused.
            assertEquals("XMPP", expired.get().disconnecter);
            assertEquals("not-a-token", expired.get().token);
            assertFalse(service.get().getXmpp().isAuthenticated());
        } finally {
            // Unregistered even when an assertion fails, so the subscriber does not stay on the
            // shared bus for later tests.
            Event.bus().unregister(subscriber);
        }
    }
}
