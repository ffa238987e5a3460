/*
 * Exercises the signed-in main screen against a running server: the conversation list with unread
 * and unsent marks, searching and leaving, the people directory, availability, log out and the PIN
 * lock. Setup signs in with a stored PIN and composes one conversation from the app. It then
 * creates a second one through the REST API as another account that invites the user, so the list
 * holds a conversation the user started and one they were invited to. Rows are found by the
 * ChatrowHolder tag's chatId among laid-out children. listIn and assertARecycledRowShowsNoStranger
 * are static, and ImagesTest and RosterTest reuse them.
 */
package com.lanvadex.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.pin.MGPinActivity;
import com.lanvadex.v2.view.MGChatlistFragment;
import com.lanvadex.v2.view.holder.ChatrowHolder;
import com.lanvadex.v2.view.holder.UserHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The signed-in home: conversations, people, availability, log out and the PIN. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * night is the channel the user composes; rounds is the channel the other account creates;
     * bobToken is that account's token, also used to read the directory as others see it.
     */
    private String night, rounds, bobToken;
    /** The server outlives each test, so topics are made unique. */
    private final String roundsTopic = "Rounds" + System.nanoTime();

    @Before
    public void conversations() throws Exception {
        MGProfile alice = Fixtures.signInOnServer("alice@hosp.example", "alice-pass");
        // A PIN is stored before any screen starts; the PIN test clears it to see the first-use
        // flow.
        alice.setPin("2468");
        MGDataManager.updateProfile(alice);
        // substring(6) drops "Rounds", so both topics share one run id, e.g. "Rounds123" gives
        // "Night shift 123".
        night = XmppTest.compose("Night shift " + roundsTopic.substring(6), "Who is on tonight?", "bob@chatservice.example");
        bobToken = Fixtures.login("bob@hosp.example", "bob-pass")[1];
        String created = Fixtures.call("POST", "https://api.app-backend.example/v2/conversation/?token=" + bobToken,
                "topic=" + roundsTopic + "&payload=Bed+4+needs+you&importance=1&participants=%7B%22jids%22%3A%5B%22alice%40chatservice.example%22%5D%7D");
        // The new conversation's channel id is taken from the response's "channel" field.
        rounds = Fixtures.field(created, "channel");
    }

    /** The list a tab's fragment shows. */
    /** Binds the row of the list's last person again for a jid stored nowhere here: it shows no one. */
    static void assertARecycledRowShowsNoStranger(ListView list, java.util.List<String> ids) {
        // Builds the last row with no convertView, then adds a jid no profile is stored for and
        // binds that view again, so the holder must clear both its jid and its name. ids is
        // changed in place: callers pass the screen's own user-id list, and the extra jid stays in
        // it.
        View recycled = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        ids.add("nobody@chatservice.example");
        list.getAdapter().getView(list.getAdapter().getCount() - 1, recycled, list);
        assertNull(((UserHolder) recycled.getTag()).jid);
        assertEquals("", ((UserHolder) recycled.getTag()).name.getText().toString());
    }

    static ListView listIn(android.support.v4.app.Fragment fragment) {
        View view = fragment.getView();
        // A tab's fragment view is either the ListView itself or a group whose first child is the
        // ListView.
        return view instanceof ListView ? (ListView) view : (ListView) ((android.view.ViewGroup) view).getChildAt(0);
    }

    private static ListView chatList(MGMainActivity main) {
        return listIn(chats(main));
    }

    /**
     * Only laid-out children are searched, unlike the adapter scans elsewhere, so a row that is
     * off screen counts as absent.
     */
    private static View row(ListView list, String channel) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof ChatrowHolder && channel.equals(((ChatrowHolder) tag).chatId)) return list.getChildAt(i);
        }
        return null;
    }

    private static MGChatlistFragment chats(MGMainActivity main) {
        return (MGChatlistFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void theListShowsTheServersConversationsWithTheirMarks() throws Exception {
        // Stores the server's conversation list locally first, so rounds is known before the
        // screen starts.
        MGDataManager.processChatList(com.lanvadex.v2.network.MGRestCallManager.getInstance().fetchConversations());
        // A message from the user, a minute old, saved only locally for night; it should make
        // night show as having an unsent message.
        MGMessage unsent = new MGMessage();
        unsent.setContent("Did this go?");
        unsent.setUserId("alice@chatservice.example");
        unsent.setSubtype("mg_msg_text");
        unsent.setLastUpdated(System.currentTimeMillis() - 60000);
        MGDataManager.saveMessage(night, unsent);

        MGMainActivity main = Fixtures.startMain();
        ListView list = chatList(main);
        // Waits for both rows and for the fragment's maps to hold the keys the assertions below
        // read.
        Wait.until("both rows with their marks", () -> row(list, night) != null && row(list, rounds) != null
                && chats(main).channelToUnsentMap.containsKey(night) && chats(main).channelToUnreadMap.containsKey(rounds));
        assertTrue(((ChatrowHolder) row(list, night).getTag()).nameField.getText().toString().startsWith("Night shift "));
        assertEquals(roundsTopic, ((ChatrowHolder) row(list, rounds).getTag()).nameField.getText().toString());
        // rounds came from another account with a payload, so it is unread and not unsent; night
        // is the reverse.
        assertTrue(chats(main).channelToUnreadMap.get(rounds));
        assertFalse(chats(main).channelToUnsentMap.get(rounds));
        assertTrue(chats(main).channelToUnsentMap.get(night));
        assertFalse(chats(main).channelToUnreadMap.get(night));
        // Index 0 of getCompoundDrawables is the left drawable, where the unsent mark goes.
        Wait.until("the unsent icon", () -> ((ChatrowHolder) row(list, night).getTag()).nameField.getCompoundDrawables()[0] != null);
    }

    @Test
    public void searchingNarrowsTheListAndLeavingRemovesAConversation() throws Exception {
        MGMainActivity main = Fixtures.startMain();
        ListView list = chatList(main);
        Wait.until("both rows", () -> row(list, night) != null && row(list, rounds) != null);

        Wait.until("the search box", () -> list.getChildCount() > 0);
        // The list's first laid-out child is the search box.
        EditText search = (EditText) list.getChildAt(0);
        search.requestFocus();
        search.setText(roundsTopic);
        // Typing the unique rounds topic narrows main.channels to rounds alone; clearing the text
        // must bring back more than one.
        Wait.until("the narrowed list", () -> main.channels.size() == 1 && main.channels.contains(rounds));
        search.setText("");
        Wait.until("the whole list", () -> main.channels.size() > 1);

        // Long-pressing night's row opens a dialog; item 1 and then the positive button confirm
        // leaving.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, night), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The conversation must be gone both from the local database and from the visible
        // channels; the server's list is checked after that.
        Wait.until("the conversation to go", () -> !MGDBController.getConversation(night).isPresent() && !main.channels.contains(night));
        String onServer = Fixtures.call("GET", "https://api.app-backend.example/v2/conversation/?token="
                + MGDataManager.getProfile().get().getToken(), null);
        assertFalse(onServer.contains(night));
        assertTrue(onServer.contains(rounds));
    }

    @Test
    public void peopleShowsTheDirectoryASearchNarrowsItAndATapOpensCompose() throws Exception {
        MGMainActivity main = Fixtures.startMain();
        main.findViewById(R.id.directory).performClick();
        Wait.until("the directory", () -> main.getUserIds().size() >= 4);
        ListView people = listIn(main.getSupportFragmentManager().findFragmentById(R.id.directory_fragment_container));
        // The action bar's centre text switches to the People string.
        assertEquals(main.getString(R.string.people), ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.center_text)).getText());

        Wait.until("the search box", () -> people.getChildCount() > 0);
        // Runs before searching and adds a stranger jid to main.getUserIds().
        assertARecycledRowShowsNoStranger(people, main.getUserIds());
        ((EditText) people.getChildAt(0)).setText("car");
        // A count of 2 is position 0 plus the single match for "car".
        Wait.until("the search", () -> people.getAdapter().getCount() == 2);
        View carol = people.getAdapter().getView(1, null, people);
        assertEquals("carol@chatservice.example", ((UserHolder) carol.getTag()).jid);
        // Tapping the match starts compose with that person's jid as an extra.
        people.performItemClick(carol, 1, 1);
        Intent compose = shadowOf(main).getNextStartedActivity();
        assertEquals(MGComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("carol@chatservice.example", compose.getStringExtra("jid"));
    }

    @Test
    public void muteForAnHourThenBecomeAvailable() throws Exception {
        MGMainActivity main = Fixtures.startMain();
        View bar = main.getSupportActionBar().getCustomView();
        TextView label = (TextView) main.menu.findViewById(R.id.text);
        // The action bar's back button opens the side menu holding the availability, logout and
        // PIN buttons.
        bar.findViewById(R.id.back).performClick();
        assertTrue(main.menu.isMenuShowing());

        main.menu.findViewById(R.id.availability_button).performClick();
        // Item 0 of the availability dialog mutes. The label then offers "Become Available", the
        // profile is away, the bar uses ab_away, and the directory reports is_away true.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Wait.until("away", () -> "Become Available".equals(label.getText().toString()));
        assertFalse(MGDataManager.getProfile().get().isAvailable());
        assertEquals(R.drawable.ab_away, shadowOf(bar.getBackground()).getCreatedFromResId());
        assertTrue(directory().contains("\"jid\":\"alice@chatservice.example\",\"first_name\":\"Alice\",\"last_name\":\"Lee\",\"rev_name\":\"Lee, Alice\",\"is_away\":true"));

        // The second tap is followed by no dialog choice, yet the user must become available, with
        // the label, profile, bar and directory all switching back.
        main.menu.findViewById(R.id.availability_button).performClick();
        Wait.until("available", () -> "Mute Notifications".equals(label.getText().toString()));
        assertTrue(MGDataManager.getProfile().get().isAvailable());
        assertEquals(R.drawable.ab, shadowOf(bar.getBackground()).getCreatedFromResId());
        assertTrue(directory().contains("\"rev_name\":\"Lee, Alice\",\"is_away\":false"));
    }

    private String directory() throws Exception {
        // Reads the directory from a different host with the other account's auth-token header, so
        // the availability is checked as other users see it.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://api.chatservice.example/v2/user/directory/").openConnection();
        c.setRequestProperty("auth-token", bobToken);
        return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    @Test
    public void logOutWipesTheProfileAndShowsTheWelcomePages() throws Exception {
        MGMainActivity main = Fixtures.startMain();
        main.menu.findViewById(R.id.logout).performClick();
        // Logging out needs the dialog's positive button; the activity must finish, the logged-in
        // flag drop and the stored profile become null.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until("the log out", () -> main.isFinishing());
        assertFalse(MGDataManager.isLoggedIn());
        assertNull(MGDBController.getProfile());
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(MGWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        MGWelcomeActivity shown = Robolectric.buildActivity(MGWelcomeActivity.class, welcome).setup().get();
        assertFalse(shown.isFinishing());
        // The welcome activity must stay open with its view fragment added.
        assertTrue(shown.getView().isAdded());

        // The next user has no conversations: none of the previous user's rows stay.
        String email = "fay" + System.nanoTime() + "@hosp.example";
        // A fresh email per run is registered, so the next sign-in belongs to a user with no
        // conversations.
        Fixtures.call("POST", "https://api.vendor.example/v2/auth/register/",
                "email=" + email + "&password=fay-pass&institution_id=1&first_name=Fay&last_name=Ng&role_id=1&department_id=1");
        View login = shown.getView().getLoginView();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText("fay-pass");
        login.findViewById(R.id.login_button).performClick();
        Wait.until("the sign-in", () -> shown.isFinishing());
        MGMainActivity next = Robolectric.buildActivity(MGMainActivity.class, shadowOf(shown).getNextStartedActivity()).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // ListView.getCount includes header views, so equal counts mean no conversation rows were
        // left over from the previous user.
        assertEquals("only the search box", chatList(next).getHeaderViewsCount(), chatList(next).getCount());
    }

    /**
     * Types each entry and taps done, in order; e.g. "1357", "1357" chooses a PIN and confirms it.
     */
    private static MGPinActivity pin(Intent intent, String... entries) {
        MGPinActivity activity = Robolectric.buildActivity(MGPinActivity.class, intent).setup().get();
        for (String entry : entries) {
            ((EditText) activity.findViewById(R.id.pin)).setText(entry);
            activity.findViewById(R.id.pin_done).performClick();
        }
        return activity;
    }

    @Test
    public void thePinIsSetOnFirstUseAskedAfterTheTimeoutAndChangedFromTheMenu() throws Exception {
        MGProfile profile = MGDataManager.getProfile().get();
        // Without a PIN, starting the main screen must open MGPinActivity for first-use setup.
        profile.setPin(null);
        MGDataManager.updateProfile(profile);

        MGMainActivity main = Fixtures.startMain();
        Intent guard = shadowOf(main).getNextStartedActivity();
        assertEquals(MGPinActivity.class.getName(), guard.getComponent().getClassName());
        assertTrue(pin(guard, "1357", "1357").isFinishing());
        assertEquals("1357", MGDataManager.getProfile().get().getPin());

        // Within the timeout the app stays open; past it, the PIN is asked again.
        Robolectric.buildActivity(MGMainActivity.class).setup().pause().resume();
        // A last_activity of 1 ms after the epoch puts the last use past any timeout, so the next
        // main activity asks for the PIN.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putLong("last_activity", 1).commit();
        MGMainActivity later = Robolectric.buildActivity(MGMainActivity.class).setup().get();
        Intent unlock = shadowOf(later).getNextStartedActivity();
        assertEquals(MGPinActivity.class.getName(), unlock.getComponent().getClassName());
        // A wrong PIN keeps the activity open and replaces the prompt with pin_wrong; the right
        // one then finishes it.
        MGPinActivity locked = pin(unlock, "0000");
        assertFalse(locked.isFinishing());
        assertEquals(locked.getString(R.string.pin_wrong), ((TextView) locked.findViewById(R.id.prompt)).getText().toString());
        ((EditText) locked.findViewById(R.id.pin)).setText("1357");
        locked.findViewById(R.id.pin_done).performClick();
        assertTrue(locked.isFinishing());

        // The menu's PIN button starts MGPinActivity with extraChangePin set; the entries are old
        // PIN, new PIN and confirmation.
        later.menu.findViewById(R.id.pin_button).performClick();
        Intent change = shadowOf(later).getNextStartedActivity();
        assertTrue(change.getBooleanExtra("extraChangePin", false));
        assertTrue(pin(change, "1357", "8642", "8642").isFinishing());
        assertEquals("8642", MGDataManager.getProfile().get().getPin());
    }
}
