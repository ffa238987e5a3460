/*
 * Tests a conversation's member list: showing it, removing a member in edit mode, adding people
 * and leaving. Setup signs in and starts the main screen so the directory loads. It then composes
 * a two-member conversation, opens it and taps its right action-bar button to reach
 * MGRosterActivity. serverRoster reads the server's member list, so each test checks the server as
 * well as the screen.
 */
package com.lanvadex.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvadex.v2.view.holder.UserHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A conversation's members: the roster, remove, add people, leave. */
@RunWith(RobolectricTestRunner.class)
public class RosterTest {
    private String channel;
    private MGRosterActivity roster;

    @Before
    public void openTheRosterFromTheConversation() throws Exception {
        Fixtures.signInOnServer("alice@hosp.example", "alice-pass");
        Fixtures.startMain();
        Wait.until("the directory", () -> MGDataManager.getUserIds().size() >= 4);
        channel = XmppTest.compose("Ward " + System.nanoTime(), "Hello team", "bob@chatservice.example");
        MGConversationActivity conversation = Robolectric.buildActivity(MGConversationActivity.class,
                new Intent().putExtra("channel", channel)).setup().get();
        conversation.getSupportActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        Intent open = shadowOf(conversation).getNextStartedActivity();
        roster = Robolectric.buildActivity(MGRosterActivity.class, open).setup().get();
        // Two members give three adapter entries: position 0 plus one row each.
        Wait.until("the members", () -> roster.getUserIds().size() == 2 && list().getAdapter().getCount() == 3);
    }

    private ListView list() {
        return MainScreenTest.listIn(roster.getView());
    }

    private String serverRoster() throws Exception {
        // The channel id goes into the path and the signed-in user's token into the query.
        return Fixtures.call("GET", "https://api.app-backend.example/v2/conversation/" + channel + "/user/?token="
                + MGDataManager.getProfile().get().getToken(), null);
    }

    private View row(String jid) {
        ListView list = list();
        // Rows are built fresh from the adapter, skipping position 0, and matched by their
        // UserHolder jid.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (jid.equals(((UserHolder) row.getTag()).jid)) return row;
        }
        return null;
    }

    @Test
    public void theRosterShowsTheTitleAndTheMembersTheServerLists() throws Exception {
        assertTrue(((TextView) roster.findViewById(R.id.roster_title)).getText().toString().startsWith("Ward "));
        for (String jid : new String[]{"alice@chatservice.example", "bob@chatservice.example"}) {
            assertTrue(serverRoster().contains(jid));
            assertTrue(row(jid) != null);
        }
        // The other member's row shows the full name from the directory.
        assertEquals("Bob Stone", ((UserHolder) row("bob@chatservice.example").getTag()).name.getText().toString());
        // Adds a stranger jid to roster.getUserIds() as a side effect.
        MainScreenTest.assertARecycledRowShowsNoStranger(list(), roster.getUserIds());
    }

    @Test
    public void inEditModeATapRemovesAMemberAfterConfirming() throws Exception {
        // The right action-bar button switches the roster into edit mode, where a tap removes a
        // member.
        roster.getSupportActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        assertTrue(roster.isEditMode());
        // The other member's row is clicked at position and id 2; the positive button then
        // confirms the removal.
        list().performItemClick(row("bob@chatservice.example"), 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until("Bob gone", () -> !roster.getUserIds().contains("bob@chatservice.example"));
        // The removal must reach the server while the signed-in user stays a member.
        assertFalse(serverRoster().contains("bob@chatservice.example"));
        assertTrue(serverRoster().contains("alice@chatservice.example"));
    }

    @Test
    public void addTwoPeople() throws Exception {
        roster.findViewById(R.id.add_participants).performClick();
        Intent invite = shadowOf(roster).getNextStartedActivityForResult().intent;
        MGReturnUsersActivity add = Robolectric.buildActivity(MGReturnUsersActivity.class, invite).setup().get();
        View done = add.getSupportActionBar().getCustomView().findViewById(R.id.right_button);
        assertFalse(done.isEnabled()); // nobody selected yet: Done does nothing
        ListView people = MainScreenTest.listIn(add.getUserListFragment());
        // Three entries: position 0 plus the two people not yet in the conversation.
        Wait.until("the people not yet in it", () -> people.getAdapter() != null && people.getAdapter().getCount() == 3);
        // Walks from the last row down to 1, checking that each person is not already a member and
        // selecting them; Done becomes enabled after that.
        for (int i = people.getAdapter().getCount() - 1; i >= 1; i--) {
            View row = people.getAdapter().getView(i, null, people);
            String jid = ((UserHolder) row.getTag()).jid;
            assertFalse(roster.userIds.contains(jid));
            people.performItemClick(row, i, i);
        }
        assertTrue(done.isEnabled());
        done.performClick();
        Wait.until("the people added", () -> add.isFinishing());
        String onServer = serverRoster();
        assertTrue(onServer.contains("carol@chatservice.example") && onServer.contains("dan@chatservice.example"));
        // Four local members: the two from setup plus the two just added.
        assertEquals(4, MGDataManager.getRoster(channel).size());
    }

    @Test
    public void leaveAsksLeavesOnTheServerAndReturnsToTheMainScreen() throws Exception {
        roster.findViewById(R.id.leave_conversation).performClick();
        // Leaving needs the dialog's positive button; the roster then finishes and starts the main
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until("the main screen", () -> roster.isFinishing());
        assertEquals(MGMainActivity.class.getName(), shadowOf(roster).getNextStartedActivity().getComponent().getClassName());
        // The conversation must be gone from the local database and from the server's list for
        // this user.
        assertFalse(MGDBController.getConversation(channel).isPresent());
        assertFalse(Fixtures.call("GET", "https://api.app-backend.example/v2/conversation/?token="
                + MGDataManager.getProfile().get().getToken(), null).contains(channel));
    }
}
