/*
 * Starts a new conversation. The background step builds the compose request from the topic,
 * message text and importance passed to execute, plus the recipients selected in the compose
 * activity, and sends it through the injected REST layer. On success, onPostExecute takes the new
 * channel id from the response and saves a conversation for it on a worker task. Back on the main
 * thread, it then refreshes the conversation lists, opens that conversation and closes the compose
 * screen. The topic field is written in doInBackground and read later by the save step.
 */
package com.lanvadex.v2.task.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.lanvadex.v2.Event;
import com.lanvadex.v2.MGComposeActivity;
import com.lanvadex.v2.MGConversationActivity;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.R;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.object.MGConversation;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.util.MGAsyncTask;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposeTask extends MGAsyncTask<String, Void, JSONObject> {

    private ProgressDialog pd;
    private String topic;
    private MGComposeActivity activity;

    @Inject protected RestCompatibility rest;

    public ComposeTask(MGComposeActivity activity) {
        this.activity = activity;
        ((MGLanvadex) activity.getApplication()).inject(this);
    }

    @Override
    public void onPreExecute() {
        pd = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.sending));
    }

    @Override
    @Nullable
    public JSONObject doInBackground(String... params) {
        // Arguments must come in the order topic, message text, importance; with fewer than three,
        // this indexing throws ArrayIndexOutOfBoundsException.
        this.topic = params[0];
        String messageText = params[1];
        String importance = params[2];
        Map<String, Object> stringParamsMap = new HashMap<String, Object>();
        stringParamsMap.put("topic", topic);
        JSONObject participants = new JSONObject();
        JSONArray otherArray = new JSONArray();
        participants.put("other", otherArray);
        JSONArray jidsArray = new JSONArray();
        // With no one selected, the message goes to the user's own JID. If no one is logged in,
        // the request is not sent and null is returned.
        if (activity.selectedUserIds.size() == 0) {
            // Default to self
            if (!MGDataManager.isLoggedIn()) {
                return null;
            } else {
                MGProfile profile = MGDataManager.getProfile().get();
                jidsArray.add(profile.getJid());
            }
        } else {
            jidsArray.addAll(activity.selectedUserIds);
        }
        participants.put("jids", jidsArray);
        // The participants value is sent as JSON text. For example, with nobody selected it is an
        // object holding an empty other array and a jids array with only the user's own JID.
        stringParamsMap.put("participants", participants.toJSONString());
        stringParamsMap.put("payload", messageText);
        stringParamsMap.put("importance", importance);
        return rest.compose(stringParamsMap);
    }

    @Override
    public void onPostExecute(@NotNull JSONObject composeResult) {
        final String channel;
        if (pd != null && pd.isShowing()) { pd.dismiss(); }
        if (rest.isSuccessful(composeResult, activity)) {
            // The cast relies on a successful response carrying the channel as a string.
            channel = (String) composeResult.get("channel");
            MGLanvadex.submitMultiThreadedTask(new Runnable() {
                @Override
                public void run() {
                    //add conversation to memory
                    final MGConversation conv = new MGConversation(topic);
                    conv.setCid(channel);
                    MGDataManager.saveConversation(conv);
                    MGLanvadex.submitTaskToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            //message saved successfully, go to conversation activity
                            Event.bus().post(new Event.RefreshConversations()); //this is a kind of hacky way to add the new conversation
                            final Intent intent = new Intent(activity, MGConversationActivity.class);
                            intent.putExtra("channel", channel);
                            // If a conversation screen is already in the task, CLEAR_TOP closes
                            // the activities above it rather than stacking a second one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                }
            });
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage(activity
                            .getResources()
                            .getString(R.string.error_default))
                    .setPositiveButton(
                            activity.getResources().getString(R.string.close),
                            null
                    )
                    .show();
        }
    }
}
