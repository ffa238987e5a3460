/*
 * Checks MGDataManager.processChatList and the storage behind it with no network or UI. Each test
 * builds a server-style JSON body by hand and reads the results back through MGDataManager and
 * MGDBController. The tests cover sort order, field mapping and the removal of channels that
 * vanish from a later list. They also cover filing messages for channels that have no conversation
 * yet, and comparators that return zero on equal sort keys. Setup stores a signed-in profile
 * through Fixtures.signIn, which also clears MGDataManager's static caches between tests.
 */
package com.lanvadex.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.lanvadex.v2.object.MGConversation;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data layer under the conversation jobs: the server's conversation list, processed and stored. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    @Before
    public void signIn() {
        Fixtures.signIn("alice@hosp.example", "alice@chatservice.example", "t");
    }

    /**
     * Wraps comma-joined conversation objects in the success envelope the parser expects; an empty
     * argument yields an empty conversations array.
     */
    private static JSONObject list(String conversations) {
        return (JSONObject) JSONValue.parse("{\"success\":true,\"conversations\":[" + conversations + "]}");
    }

    private static final String NIGHT = "{\"channel\":\"CH1\",\"name\":\"Night shift\",\"last_modified\":\"2026-12-01T10:00:00.000Z\",\"last_message\":\"Bob: hi\",\"unread\":0}";
    private static final String ROUNDS = "{\"channel\":\"CH2\",\"name\":\"Rounds\",\"last_modified\":\"2026-12-02T08:30:00.000Z\",\"last_message\":\"Carol: at 9\",\"unread\":2}";

    @Test
    public void theListIsStoredAndReadBackNewestFirst() {
        // processChatList returns the set of channel ids it stored from the list.
        assertEquals(ImmutableSet.of("CH1", "CH2"), MGDataManager.processChatList(list(NIGHT + "," + ROUNDS)));

        List<String> order = new ArrayList<String>();
        for (MGConversation c : MGDBController.getConversations()) order.add(c.getCid());
        // ROUNDS has the later last_modified, so it comes first even though it was second in the
        // input.
        assertEquals(java.util.Arrays.asList("CH2", "CH1"), order);

        MGConversation night = MGDataManager.getConversation("CH1");
        assertEquals("Night shift", night.getName());
        assertEquals("Bob: hi", night.getLastMessage());
        // The ISO-8601 last_modified string, with its Z for UTC, is stored as epoch milliseconds.
        assertEquals(1796119200000L, night.getLastUpdated());
        // An unread count of 0 reads back as not unread, and ROUNDS' count of 2 reads back as
        // unread.
        assertFalse(night.isUnread());
        assertTrue(MGDataManager.getConversation("CH2").isUnread());
        assertTrue(MGDataManager.getConversationIds().containsAll(ImmutableSet.of("CH1", "CH2")));
    }

    @Test
    public void aChannelMissingFromALaterListIsDeletedWithItsMessages() {
        MGDataManager.processChatList(list(NIGHT + "," + ROUNDS));
        MGMessage message = new MGMessage("m-1");
        message.setContent("hello");
        message.setSid("1001");
        MGDataManager.saveMessage("CH1", message);
        assertEquals(1, MGDataManager.getMessageIds("CH1").size());

        // This second list leaves out CH1, so processing it removes CH1's conversation, its saved
        // message and its entry in the id set, while CH2 keeps its data.
        MGDataManager.processChatList(list(ROUNDS));

        assertNull(MGDataManager.getConversation("CH1"));
        assertNull(MGDataManager.getMessage("m-1"));
        assertFalse(MGDataManager.getConversationIds().contains("CH1"));
        assertEquals("Rounds", MGDataManager.getConversation("CH2").getName());
    }

    @Test
    public void messagesForAChannelWithNoConversationYetAreFiledUnderIt() {
        // Both the single save and the batch save file the message under a channel not seen
        // before. The CH4 lookup shows that the batch path also creates a conversation for it.
        MGDataManager.saveMessage("CH3", new MGMessage("m-3"));
        Map<String, List<MGMessage>> batch = new HashMap<String, List<MGMessage>>();
        batch.put("CH4", Collections.singletonList(new MGMessage("m-4")));
        MGDataManager.saveMessages(batch);

        assertEquals(Collections.singletonList("m-3"), MGDataManager.getMessageIds("CH3"));
        assertEquals(Collections.singletonList("m-4"), MGDataManager.getMessageIds("CH4"));
        assertEquals("CH4", MGDataManager.getConversation("CH4").getCid());
    }

    @Test
    public void sortingTreatsTwoUnsentMessagesAndTwoUnnamedUsersAsEqual() {
        // Two messages with no sid set compare as equal.
        assertEquals(0, new MGMessage("u-1").compareTo(new MGMessage("u-2")));
        MGUser first = new MGUser((JSONObject) JSONValue.parse("{\"jid\":\"x@chatservice.example\"}"));
        MGUser second = new MGUser((JSONObject) JSONValue.parse("{\"jid\":\"y@chatservice.example\"}"));
        // Users that have only a jid compare equal, and still do once both carry the same last
        // name, so the jid does not break ties.
        assertEquals(0, first.compareTo(second));
        first.setLastName("Smith");
        second.setLastName("Smith");
        assertEquals(0, first.compareTo(second));
    }
}
