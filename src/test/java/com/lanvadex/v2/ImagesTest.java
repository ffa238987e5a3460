/*
 * Drives a conversation's picture features end to end under Robolectric: a camera photo, a gallery
 * pick, a picture another member publishes, and avatars in message rows and in the directory.
 * Setup signs in, starts the XMPP service and composes a fresh channel. It then connects a second
 * XMPP account whose listener collects chat-content messages into bobReceived. Tests that send a
 * picture check delivery through pictureBobGets, which finds the picture message and downloads its
 * payload URL. Tests that receive poll pictureRow until the list builds a row whose image is
 * tagged with an https URL.
 */
package com.lanvadex.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvadex.v2.network.MGPacketExtension;
import com.lanvadex.v2.xmpp.smack.PacketListener;
import com.lanvadex.v2.xmpp.smack.XMPPConnection;
import com.lanvadex.v2.xmpp.smack.packet.Message;
import com.lanvadex.v2.xmpp.smack.packet.Packet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** Images in a conversation: camera, gallery, full screen, avatars. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImagesTest.PhotoCamera.class)
public class ImagesTest {
    /** The device's camera: Robolectric's, taking this picture. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Static because Robolectric makes the shadow instances itself, so setup assigns it before
         * any picture is taken; the gallery test also writes these bytes to its file.
         */
        static byte[] photo;

        /**
         * Replaces the real capture: the shutter callback fires, then photo goes straight to the
         * jpeg callback with a null Camera. The raw callback is never called, and null callbacks
         * are skipped.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) jpeg.onPictureTaken(photo, null);
        }
    }

    /**
     * Kept so stop can shut down the same service that setup started.
     */
    private ServiceController<MGXmppService> service;
    private XMPPConnection bob;
    /**
     * Copy-on-write, so the listener can add messages while pictureBobGets iterates the list
     * inside its waits.
     */
    private final List<Message> bobReceived = new CopyOnWriteArrayList<Message>();
    /**
     * Fresh per test and handed to the conversation activity through the "channel" extra.
     */
    private String channel;
    private MGConversationActivity conversation;

    @Before
    public void openConversation() throws Exception {
        // Read first, so the camera shadow and the gallery test both have the picture before any
        // activity starts.
        PhotoCamera.photo = Files.readAllBytes(Paths.get("stubs/server/box/Photos/ward.jpg"));
        Fixtures.signInOnServer("alice@hosp.example", "alice-pass");
        service = XmppTest.startService();
        Wait.until("the XMPP login", () -> service.get().getXmpp().isAuthenticated());
        // The nanoTime suffix keeps each test's conversation distinct on a server that keeps data
        // between tests.
        channel = XmppTest.compose("Pictures " + System.nanoTime(), "Look", "bob@chatservice.example");
        bob = XmppTest.connect("bob@hosp.example", "bob-pass");
        // With a null filter the listener is offered every packet, so the check inside decides
        // what is kept.
        bob.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // Only messages whose type string is mg_chat_content are kept; presence and other
                // packets are dropped.
                if (packet instanceof Message && "mg_chat_content".equals(((Message) packet).getTypeString())) bobReceived.add((Message) packet);
            }
        }, null);
        // setup() runs create, start and resume, so the views exist before the tests click them.
        conversation = Robolectric.buildActivity(MGConversationActivity.class, new Intent().putExtra("channel", channel)).setup().get();
    }

    @After
    public void stop() throws InterruptedException {
        // The second account disconnects before the service stops, in the reverse order of setup.
        bob.disconnect();
        XmppTest.stopService(service);
    }

    /** Waits for Bob to get a picture message and fetches its picture as anyone may. */
    private byte[] pictureBobGets() throws Exception {
        // Polls until some collected message carries the picture subtype element; the loop below
        // then returns the first message that mentions mg_msg_pic.
        Wait.until("Bob's picture message", () -> {
            for (Message m : bobReceived) if (m.toXML().contains("<subtype>mg_msg_pic</subtype>")) return true;
            return false;
        });
        for (Message m : bobReceived) {
            String xml = m.toXML();
            if (!xml.contains("mg_msg_pic")) continue;
            String url = xml.replaceAll(".*<payload>([^<]*)</payload>.*", "$1");
            assertTrue(url.startsWith("https://"));
            return Fixtures.downloadBytes(url);
        }
        return null;
    }

    private static boolean showsABitmap(ImageView view) {
        // A drawable of another type, or a BitmapDrawable without a bitmap, counts as not shown.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    /** The picture rows of the conversation, as the list makes them. */
    private View pictureRow() {
        ListView list = (ListView) conversation.findViewById(R.id.list_view);
        // Rows are built fresh from the adapter with no convertView, so this works even when the
        // ListView has laid out no children; position 0 is skipped.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView image = (ImageView) row.findViewById(R.id.image_view);
            if (image != null && image.getTag() != null && image.getTag().toString().startsWith("https://")) return row;
        }
        return null;
    }

    @Test
    public void aPhotoFromTheCameraReachesTheOtherMemberAndShows() throws Exception {
        conversation.findViewById(R.id.more).performClick();
        // Idling the main looper lets the work posted by the "more" click finish before
        // new_image_button is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle(); // one click a frame
        conversation.findViewById(R.id.new_image_button).performClick();
        // The same intent is later passed to receiveResult, so the result matches the request the
        // conversation made.
        Intent cameraIntent = shadowOf(conversation).getNextStartedActivityForResult().intent;
        // Built from the intent the conversation sent, so its extras reach the camera activity.
        MGCameraActivity camera = Robolectric.buildActivity(MGCameraActivity.class, cameraIntent).setup().get();

        SurfaceView preview = (SurfaceView) camera.findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric's fake holder never creates a surface by itself, so each registered callback
        // is told of one by hand: format 0, 320 wide, 480 high. The snap button is expected to be
        // visible only after this.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 320, 480);
        }
        assertEquals(View.VISIBLE, camera.findViewById(R.id.snap_button).getVisibility());
        camera.findViewById(R.id.snap_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // one click a frame
        camera.findViewById(R.id.done_button).performClick();
        // Done finishes the camera activity once its result is set; the result code must be
        // RESULT_OK.
        Wait.until("the saved photo", () -> camera.isFinishing());
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

        // Hands the camera's result to the conversation as the system would, which should lead to
        // the picture being sent.
        shadowOf(conversation).receiveResult(cameraIntent, Activity.RESULT_OK, result);
        byte[] picture = pictureBobGets();
        // A JPEG starts with 0xFF 0xD8. Java bytes are signed, so these read as -1 and -40, and
        // masking with 0xff turns them into 255 and 216 for the comparison.
        assertTrue(picture.length > 100 && (picture[0] & 0xff) == 0xFF && (picture[1] & 0xff) == 0xD8);
        Wait.until("the picture row", () -> pictureRow() != null);
        ImageView shown = (ImageView) pictureRow().findViewById(R.id.image_view);
        // The row can exist before its bitmap, so the image is polled separately.
        Wait.until("the picture shown here", () -> showsABitmap(shown));
    }

    @Test
    public void aPictureFromTheGalleryIsSentAndOpensFullScreen() throws Exception {
        // The gallery file holds the same JPEG bytes the camera shadow returns.
        File picture = File.createTempFile("gallery", ".jpg");
        Files.write(picture.toPath(), PhotoCamera.photo);
        // WelcomeFlowTest.Gallery is given the file's path and registered under the "media"
        // authority that the picked URI below uses.
        WelcomeFlowTest.Gallery.path = picture.getAbsolutePath();
        Robolectric.setupContentProvider(WelcomeFlowTest.Gallery.class, "media");

        conversation.findViewById(R.id.more).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // one click a frame
        conversation.findViewById(R.id.import_image_button).performClick();
        Intent pick = shadowOf(conversation).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick as a gallery would, with a content URI under that authority.
        shadowOf(conversation).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        assertTrue(pictureBobGets().length > 100);

        Wait.until("the picture row", () -> pictureRow() != null);
        // Tapping the picture in its row should start the full-screen viewer, checked by its
        // component class.
        pictureRow().findViewById(R.id.image_view).performClick();
        Intent full = shadowOf(conversation).getNextStartedActivity();
        assertEquals(MGImageViewActivity.class.getName(), full.getComponent().getClassName());
        MGImageViewActivity viewer = Robolectric.buildActivity(MGImageViewActivity.class, full).setup().get();
        // The viewer hides its spinner once the picture is drawn.
        Wait.until("the full picture", () -> viewer.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // A positive intrinsic height shows the drawable holds a decoded image, not an empty
        // placeholder.
        assertTrue(((ImageView) viewer.findViewById(R.id.image)).getDrawable().getIntrinsicHeight() > 0);
    }

    @Test
    public void anotherMembersImportantPictureShows() throws Exception {
        // Builds by hand what another member's client publishes: a mg_chat_publish message to the
        // pubsub address, with a unique cid and this test's channel.
        Message picture = new Message("pubsub2.chatservice.example");
        picture.setTypeString("mg_chat_publish");
        picture.setCid("bob-pic-" + System.nanoTime());
        picture.setChannel(channel);
        picture.addExtension(new MGPacketExtension("payload", "https://api.app-backend.example/images/dan.png", null));
        // Importance "1" with the picture subtype; the test only checks that such a message still
        // produces a picture row.
        picture.addExtension(new MGPacketExtension("importance", "1", null));
        picture.addExtension(new MGPacketExtension("subtype", "mg_msg_pic", null));
        picture.addExtension(new MGPacketExtension("jid", "bob@chatservice.example/Android", null));
        bob.sendPacket(picture);
        Wait.until("the important picture row", () -> pictureRow() != null);
    }

    @Test
    public void anotherMembersAvatarShowsBesideTheirMessagesAndInTheDirectory() throws Exception {
        // XmppTest.publish sends a text message into the channel as the other member, whose avatar
        // should then appear beside it.
        bob.sendPacket(XmppTest.publish(channel, "bob-" + System.nanoTime(), "Nice", "bob@chatservice.example"));
        ListView list = (ListView) conversation.findViewById(R.id.list_view);
        // Scans freshly built rows for a left_image tagged with the avatar URL. When one is found,
        // the nested wait needs its bitmap drawn before the outer wait succeeds.
        Wait.until("Bob's avatar beside his message", () -> {
            for (int i = 1; i < list.getAdapter().getCount(); i++) {
                ImageView avatar = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.left_image);
                if (avatar != null && "https://api.app-backend.example/images/bob.png".equals(avatar.getTag())) {
                    Wait.until("the avatar drawn", () -> showsABitmap(avatar));
                    return true;
                }
            }
            return false;
        });

        // A separate main activity is built to reach the directory tab.
        MGMainActivity main = Robolectric.buildActivity(MGMainActivity.class).setup().get();
        main.findViewById(R.id.directory).performClick();
        Wait.until("the people tab", () -> main.getSupportFragmentManager().findFragmentById(R.id.directory_fragment_container) != null);
        ListView people = MainScreenTest.listIn(main.getSupportFragmentManager().findFragmentById(R.id.directory_fragment_container));
        // Waits for the adapter to exist and to hold more than four entries before the rows are
        // scanned.
        Wait.until("Bob in the directory", () -> people.getAdapter() != null && people.getAdapter().getCount() > 4);
        ImageView avatar = null;
        // Keeps the last row whose profile_picture tag equals the avatar URL; if none matches,
        // avatar stays null and showsABitmap is then called on null.
        for (int i = 1; i < people.getAdapter().getCount(); i++) {
            ImageView candidate = (ImageView) people.getAdapter().getView(i, null, people).findViewById(R.id.profile_picture);
            if ("https://api.app-backend.example/images/bob.png".equals(candidate.getTag())) avatar = candidate;
        }
        // avatar is reassigned in the loop, so a final copy is needed for the lambda.
        final ImageView bobsAvatar = avatar;
        Wait.until("Bob's avatar in the directory", () -> showsABitmap(bobsAvatar));
    }
}
