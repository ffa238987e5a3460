/*
 * Drives an end-to-end picture send from a cloud file account under Robolectric. Setup signs in,
 * starts the XMPP service, composes a fresh channel and opens its conversation screen. The test
 * then goes through the web sign-in, the file picker and the image viewer, and returns to the
 * conversation. The framework launches no activities here, so each step reads the intent the
 * previous activity started and builds the next activity by hand. A second XMPP connection acts as
 * the recipient and raises a flag when a picture message for the channel arrives. Teardown
 * disconnects it and stops the service.
 */
package com.lanvadex.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvadex.v2.view.holder.FileHolder;
import com.lanvadex.v2.xmpp.smack.PacketListener;
import com.lanvadex.v2.xmpp.smack.XMPPConnection;
import com.lanvadex.v2.xmpp.smack.packet.Packet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Box: sign in through the web view, browse, pick an image and send it to the conversation. */
@RunWith(RobolectricTestRunner.class)
public class BoxTest {
    /**
     * Controller for the service started in setup; teardown hands it to XmppTest.stopService.
     */
    private ServiceController<MGXmppService> service;
    /**
     * Opened only partway through the test, so teardown checks it for null before disconnecting.
     */
    private XMPPConnection bob;
    /**
     * Channel id returned by XmppTest.compose; the topic includes System.nanoTime so repeated runs
     * get a new conversation.
     */
    private String channel;
    private MGConversationActivity conversation;

    @Before
    public void openConversation() throws Exception {
        Fixtures.signInOnServer("alice@hosp.example", "alice-pass");
        service = XmppTest.startService();
        // Composing and the later send both need a live XMPP session, so setup blocks here until
        // authentication completes.
        Wait.until("the XMPP login", () -> service.get().getXmpp().isAuthenticated());
        channel = XmppTest.compose("Box " + System.nanoTime(), "Sending a scan", "bob@chatservice.example");
        conversation = Robolectric.buildActivity(MGConversationActivity.class, new Intent().putExtra("channel", channel)).setup().get();
    }

    @After
    public void stop() throws InterruptedException {
        if (bob != null) bob.disconnect();
        XmppTest.stopService(service);
    }

    /**
     * Clicks through the conversation's extra-actions menu to the picker button and checks that
     * the started intent targets MGWebActivity. It then builds that activity for the caller to
     * drive. The test calls it twice, the second time to show that the token is reused.
     */
    private MGWebActivity openBox() {
        conversation.findViewById(R.id.more).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // one click a frame
        conversation.findViewById(R.id.box_image_button).performClick();
        Intent web = shadowOf(conversation).getNextStartedActivity();
        assertEquals(MGWebActivity.class.getName(), web.getComponent().getClassName());
        return Robolectric.buildActivity(MGWebActivity.class, web).setup().get();
    }

    /**
     * Builds a fresh row for each position with a null convertView and reads the name from the
     * FileHolder in its tag. The result therefore follows the adapter's current data, not recycled
     * views.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileHolder) list.getAdapter().getView(i, null, list).getTag()).name.getText().toString());
        }
        return names;
    }

    /**
     * Clicks every row whose name matches, so a duplicate name would be clicked once per match.
     */
    private static void open(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((FileHolder) row.getTag()).name.getText().toString())) list.performItemClick(row, i, i);
        }
    }

    @Test
    public void signInBrowsePickAndSendAnImageThenOpenThePickerAgain() throws Exception {
        MGWebActivity web = openBox();
        ViewGroup content = (ViewGroup) web.findViewById(android.R.id.content);
        Wait.until("the Box sign-in page", () -> content.getChildCount() > 0 && content.getChildAt(0) instanceof WebView
                && shadowOf((WebView) content.getChildAt(0)).getLastLoadData() != null);
        WebView browser = (WebView) content.getChildAt(0);
        String page = shadowOf(browser).getLastLoadData().data;
        // (?s) lets the dot span newlines, and the leading greedy .* makes this capture the value
        // of the last href in the page. With no href at all, replaceAll returns the page unchanged
        // and the startsWith check below fails.
        String link = page.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
        assertTrue(link.startsWith("lanvadex://auth_token_received"));
        // Feeds the link to the page's WebViewClient as if the user had followed it. A true result
        // means the client took the custom scheme itself instead of loading it.
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, link));

        // The web activity finishing is the sign that the token was accepted; its next started
        // intent is the picker.
        Wait.until("the picker", () -> web.isFinishing());
        Intent pickerIntent = shadowOf(web).getNextStartedActivity();
        assertEquals(MGFilePickerActivity.class.getName(), pickerIntent.getComponent().getClassName());
        MGFilePickerActivity picker = Robolectric.buildActivity(MGFilePickerActivity.class, pickerIntent).setup().get();
        ListView files = (ListView) picker.findViewById(R.id.list);
        // Two entries at the root: the assertion below shows that a text file is filtered out,
        // leaving one folder and one image.
        Wait.until("the root folder", () -> files.getAdapter().getCount() == 2);
        assertEquals(java.util.Arrays.asList("Photos", "team.jpeg"), names(files)); // notes.txt is left out

        open(files, "Photos");
        Wait.until("the Photos folder", () -> names(files).equals(java.util.Arrays.asList("Scans", "ward.jpg")));
        assertEquals("Photos", ((TextView) picker.getSupportActionBar().getCustomView().findViewById(R.id.center_text)).getText().toString());
        // The action bar's right button is refresh. Afterwards the list is back at the root and
        // the title reads the service name again, so refresh also resets folder navigation.
        View refresh = picker.getSupportActionBar().getCustomView().findViewById(R.id.right_button);
        refresh.performClick();
        // Refresh disables its button and hides the list while it loads, so both coming back means
        // the reload finished.
        Wait.until("the refresh", () -> refresh.isEnabled() && files.getVisibility() == View.VISIBLE);
        assertEquals(java.util.Arrays.asList("Photos", "team.jpeg"), names(files)); // from the root
        assertEquals("Box", ((TextView) picker.getSupportActionBar().getCustomView().findViewById(R.id.center_text)).getText().toString());
        open(files, "Photos");
        Wait.until("the Photos folder again", () -> names(files).equals(java.util.Arrays.asList("Scans", "ward.jpg")));

        open(files, "ward.jpg");
        Intent viewIntent = shadowOf(picker).getNextStartedActivity();
        assertEquals(MGImageViewActivity.class.getName(), viewIntent.getComponent().getClassName());
        MGImageViewActivity viewer = Robolectric.buildActivity(MGImageViewActivity.class, viewIntent).setup().get();
        // The progress bar disappears when the image download ends; sending before then would have
        // no picture to send.
        Wait.until("the Box picture", () -> viewer.findViewById(R.id.progress_bar).getVisibility() == View.GONE);

        // The listener sets this flag on the connection's thread while Wait.until reads it on the
        // test thread.
        final AtomicBoolean bobGotIt = new AtomicBoolean();
        bob = XmppTest.connect("bob@hosp.example", "bob-pass");
        // Registered before the send click so that the picture message can't arrive unobserved;
        // the null filter passes every packet to the listener.
        bob.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // Matches on the serialized XML, requiring both the picture subtype and this
                // channel's id, so other traffic to the recipient is ignored.
                if (packet.toXML().contains("<subtype>mg_msg_pic</subtype>") && packet.toXML().contains(channel)) bobGotIt.set(true);
            }
        }, null);
        viewer.findViewById(R.id.send_button).performClick();
        Wait.until("back in the conversation", () -> viewer.isFinishing());
        // After the send, the viewer reopens the conversation with the same channel extra it was
        // given.
        assertEquals(channel, shadowOf(viewer).getNextStartedActivity().getStringExtra("channel"));
        Wait.until("the picture sent", bobGotIt::get);

        // The token is still valid: the picker opens without signing in again.
        MGWebActivity again = openBox();
        // No sign-in page this time: the web activity finishes at once and starts the picker
        // directly.
        Wait.until("the picker again", () -> again.isFinishing());
        assertEquals(MGFilePickerActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
