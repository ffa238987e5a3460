/*
 * Lists the older JSON-returning server calls that MGRestCallManager implements. Each call returns
 * the parsed reply or null. isSuccessful then judges a reply, and it takes an activity so it can
 * show UI on certain errors.
 */
package com.lanvadex.v2.network;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Collection;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.jetbrains.annotations.Nullable;

public interface RestCompatibility
{
    @Nullable
    JSONObject addUsers(String channel, Collection<String> jids);

    @Nullable
    JSONObject compose(Map<String, Object> data);

    @Nullable
    JSONObject fetchConversations();

    @Nullable
    JSONObject fetchRoster(String channel);

    boolean isSuccessful(JSONObject response, SherlockFragmentActivity context);

    @Nullable
    JSONObject leaveConversation(String channel);

    @Nullable
    JSONObject register(Map<String, Object> data);

    @Nullable
    JSONObject removeUserFromConversation(String channel, String jid);

    @Nullable
    JSONObject resetPassword(String email);

    @Nullable
    JSONObject setQuietTime(long millis);

    @Nullable
    JSONObject updateProfile(Map<String, Object> data);

    @Nullable
    JSONObject uploadImage(String channel, String fileName, byte[] data);

    @Nullable
    JSONObject uploadProfilePicture(String fileName);
}
