/*
 * Implements the older JSON-based server calls from RestCompatibility in one eagerly created
 * singleton. Most calls first check MGDataManager.isLoggedIn(), read the stored profile's token,
 * and add it as a query parameter to a URL built from MGHttpClient.getRestHost() and the MGUrl
 * path pieces. The request then goes to an MGHttpClient method. Caught failures are logged through
 * printStackTrace and become a null result, so callers read null as either not logged in or
 * failed. Callers pass replies to isSuccessful, which also sends the user back to the welcome
 * screen on expired-token or wipe errors.
 */
package com.lanvadex.v2.network;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.MGWelcomeActivity;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.util.MGDateUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.lanvadex.v2.network.MGUrl.CONVERSATION;
import static com.lanvadex.v2.network.MGUrl.JID;
import static com.lanvadex.v2.network.MGUrl.PARAM_MULTIPLE;
import static com.lanvadex.v2.network.MGUrl.REGISTER;
import static com.lanvadex.v2.network.MGUrl.REST_HOST;
import static com.lanvadex.v2.network.MGUrl.TOKEN;
import static com.lanvadex.v2.network.MGUrl.USER;

@Deprecated
public class MGRestCallManager implements RestCompatibility
{
    private static final String TAG = "MGRestCallManager";

    @NotNull
    private static MGRestCallManager instance;

    /**
     * The instance is created when the class first loads, so getInstance never returns null and
     * needs no locking; the private constructor keeps it the only instance.
     */
    static
    {
        instance = new MGRestCallManager();
    }

    private MGRestCallManager() {}

    @NotNull
    public static MGRestCallManager getInstance()
    {
        return instance;
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public JSONObject addUsers(String channel, Collection<String> jids)
    {
        // Stays null when not logged in or when the request throws; null is the failure signal
        // callers see.
        JSONObject ret = null;

        if (!MGDataManager.isLoggedIn()) {
            return ret;
        }

        MGProfile profile = MGDataManager.getProfile().get();

        try
        {
            JSONObject body = new JSONObject();

            // The jids go into a JSON object next to an empty other array. The whole object is
            // sent as one JSON string in the participants form field, e.g. jids a and b give a
            // string holding "jids":["a","b"] and "other":[].
            JSONArray jidArray = new JSONArray();
            jidArray.addAll(jids);

            body.put("jids", jidArray);
            body.put("other", new JSONArray());

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("participants", body.toJSONString());

            String rest = MGHttpClient.getRestHost();
            // Built from literal path pieces rather than the MGUrl constants: channel "c1" gives
            // <rest host>/v2/conversation/c1/user/?token=<token>. The channel is inserted as is,
            // so it must already be usable in a URL path.
            String addUser =
                    rest + "/v2/conversation/" + channel + "/user/?token=" + profile.getToken();

            ret = MGHttpClient.postDeprecated(addUser, data);
        }
        catch (Exception e)
        {
            printStackTrace(e);
        }

        return ret;
    }

    @Override
    @Nullable
    public JSONObject compose(@NotNull Map<String, Object> data)
    {
        JSONObject ret;

        if (!MGDataManager.isLoggedIn())
        {
            ret = null;
        }
        else
        {
            MGProfile profile = MGDataManager.getProfile().get();

            // /v2/conversation/?token=
            String rest = MGHttpClient.getRestHost();
            // TOKEN already holds the "token=" prefix, giving <rest
            // host>/v2/conversation/?token=<token>; data is posted unchanged as form fields.
            String url = rest + "/v2/conversation/?" + TOKEN + profile.getToken();

            // Unlike the other calls there is no catch here, so anything thrown by postDeprecated
            // reaches the caller instead of becoming null.
            ret = MGHttpClient.postDeprecated(url, data);
        }

        return ret;
    }

    @Override
    @Nullable
    public JSONObject fetchConversations()
    {
        JSONObject ret = null;

        if (MGDataManager.isLoggedIn())
        {
            MGProfile profile = MGDataManager.getProfile().get();

            String apiHost = MGHttpClient.getRestHost();
            // Same URL as compose, <rest host>/v2/conversation/?token=<token>, but read with GET.
            String conversations = apiHost + CONVERSATION + "?" + TOKEN + profile.getToken();
            try
            {
                ret = MGHttpClient.get(conversations);
            }
            catch (Exception e)
            {
                // Names the endpoint that failed before the stack trace; the message holds only
                // the host and path, not the token.
                Log.d(TAG, apiHost + CONVERSATION + " failed");
                printStackTrace(e);
            }
        }

        return ret;
    }

    @Override
    @Nullable
    public JSONObject fetchRoster(String channel)
    {
        JSONObject ret = null;

        if (MGDataManager.isLoggedIn())
        {
            MGProfile profile = MGDataManager.getProfile().get();

            try
            {
                // /v2/conversation/<conversation_uuid>/user/?token=<token>

                String rest = MGHttpClient.getRestHost();
                // Channel "c1" yields <rest host>/v2/conversation/c1/user/?token=<token>, the same
                // path addUsers posts to, read here with GET.
                String roster =
                        rest + CONVERSATION + channel + USER + "?" + TOKEN + profile.getToken();

                ret = MGHttpClient.get(roster);
            }
            catch (Exception e)
            {
                printStackTrace(e);
            }
        }

        return ret;
    }

    @Override
    public boolean isSuccessful(@Nullable final JSONObject response, @NotNull final SherlockFragmentActivity context)
    {
        // A reply counts as successful only when it is non-null and its success entry is Boolean
        // true; a missing key or false falls through to the error branch.
        boolean ret;

        if (response == null)
        {
            ret = false;
        }
        else if (response.containsKey("success") && (Boolean)response.get("success"))
        {
            ret = true;
        }
        else
        {
            ret = false;

            String error = (String)response.get("error");
            // Only these two error codes lead to the logout dialog; any other error just returns
            // false with no UI.
            if ("wipe_phone".equals(error) || "token_expired".equals(error))
            {
                // The dialog work is posted to the activity's UI thread, so this method returns
                // false at once, before the dialog appears, whatever thread calls it.
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        // The server's error_message is shown verbatim as the dialog text.
                        String message = (String)response.get("error_message");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setMessage(message)
                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Local state is cleared through MGLanvadex.resetState before
                                    // the welcome screen is started.
                                    MGLanvadex.resetState();

                                    // start the welcome screen
                                    Intent intent = new Intent(context, MGWelcomeActivity.class);
                                    // The welcome screen starts in a new task, and ignoreRootCheck
                                    // is passed as true for MGWelcomeActivity to read.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("ignoreRootCheck", true);
                                    context.startActivity(intent);
                                }
                            });

                        // sometimes we can dispatch the callback when the activity is finishing
                        if (!context.isFinishing())
                        {
                            builder.show();
                        }
                    }
                });
            }
        }

        return ret;
    }

    @Override
    @Nullable
    public JSONObject leaveConversation(String channel)
    {
        JSONObject ret = null;

        if (MGDataManager.isLoggedIn())
        {
            MGProfile profile = MGDataManager.getProfile().get();

            try
            {
                // /v2/conversation/<uuid>/user/?token=<token>&jid=<jid>

                String rest = MGHttpClient.getRestHost();
                // Leaving deletes the current user's own jid from the conversation roster: <rest
                // host>/v2/conversation/c1/user/?token=<token>&jid=<own jid>.
                String leave = rest + CONVERSATION + channel + USER + "?" +
                        TOKEN + profile.getToken() + PARAM_MULTIPLE +  JID + profile.getJid();

                ret = MGHttpClient.delete(leave);
            }
            catch (Exception e)
            {
                printStackTrace(e);
            }
        }

        return ret;
    }

    @Override
    @Nullable
    public JSONObject register(@NotNull Map<String, Object> data)
    {
        JSONObject ret = null;

        try
        {
            // Registration needs no login or token, and it uses the fixed REST_HOST constant
            // instead of MGHttpClient.getRestHost().
            String url = REST_HOST + REGISTER;
            ret = MGHttpClient.postDeprecated(url, data);
        }
        catch (Exception e)
        {
            printStackTrace(e);
        }

        return ret;
    }

    @Override
    @Nullable
    public JSONObject removeUserFromConversation(String channel, String jid)
    {
        JSONObject ret = null;

        if (MGDataManager.isLoggedIn())
        {
            MGProfile profile = MGDataManager.getProfile().get();

            try
            {
                // /v2/conversation/<uuid>/user/?token=<token>&jid=<jid>

                String rest = MGHttpClient.getRestHost();
                // Same DELETE URL as leaveConversation, but the jid comes from the argument
                // instead of the profile and is appended as given.
                String remove = rest + CONVERSATION + channel + USER + "?" +
                        TOKEN + profile.getToken() + PARAM_MULTIPLE +  JID + jid;

                ret = MGHttpClient.delete(remove);
            }
            catch (Exception e)
            {
                printStackTrace(e);
            }
        }

        return ret;
    }

    @Override
    @Nullable
    public JSONObject resetPassword(String email)
    {
        // Like register, this works without a login: only the email is posted, to reset_pin under
        // the fixed REST_HOST.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("email", email);
        String url = REST_HOST + "/v2/user/reset_pin/";

        JSONObject ret = null;

        try
        {
            ret = MGHttpClient.postDeprecated(url, data);
        }
        catch (Exception e)
        {
            printStackTrace(e);
        }

        return ret;
    }

    @Override
    @Nullable
    public JSONObject setQuietTime(long millis)
    {
        if (!MGDataManager.isLoggedIn())
        {
            return null;
        }

        MGProfile profile = MGDataManager.getProfile().get();

        // MGDateUtils converts the epoch milliseconds to an ISO 8601 string, which is sent as the
        // time form field.
        String time = MGDateUtils.millisTo8601String(millis);

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("time", time);

        // api/v2/user/quiet_time/?token=token

        String rest = MGHttpClient.getRestHost();
        String update = rest + "/v2/user/quiet_time/?" + TOKEN + profile.getToken();

        JSONObject ret;

        try
        {
            ret = MGHttpClient.postDeprecated(update, data);
        }
        catch (Exception e)
        {
            // ret has no initial value in this method, so the failure path sets null explicitly.
            ret = null;
            printStackTrace(e);
        }

        return ret;
    }

    @Override
    @Nullable
    public JSONObject updateProfile(@NotNull Map<String, Object> data)
    {
        JSONObject ret = null;

        if (MGDataManager.isLoggedIn())
        {
            MGProfile profile = MGDataManager.getProfile().get();

            try
            {
                // /v2/user/profile/?token=<token>

                String rest = MGHttpClient.getRestHost();
                // Posts data unchanged as form fields to <rest
                // host>/v2/user/profile/?token=<token>.
                String update = rest + "/v2/user/profile/?" + TOKEN + profile.getToken();

                ret = MGHttpClient.postDeprecated(update, data);
            }
            catch (Exception e)
            {
                printStackTrace(e);
            }
        }

        return ret;
    }

    /**
     * Not declared in RestCompatibility, so it is reachable only through this class. It posts
     * regId as device_token, together with the OS release and MGLanvadex.getId(), under the
     * current token.
     */
    @Nullable
    public JSONObject updateToken(final String regId)
    {
        if (!MGDataManager.isLoggedIn())
        {
            return null;
        }

        MGProfile profile = MGDataManager.getProfile().get();

        Map<String, Object> data = new HashMap<String, Object>();
        // No separator is added, so release 4.4 gives os_info "Android4.4".
        data.put("os_info", "Android" + Build.VERSION.RELEASE);
        data.put("device_identifier", MGLanvadex.getId());
        data.put("device_token", regId);

        // api/v2/auth/update_token/?token=token

        String rest = MGHttpClient.getRestHost();
        String update = rest + "/v2/auth/update_token/?" + TOKEN + profile.getToken();

        JSONObject ret = null;

        try
        {
            ret = MGHttpClient.postDeprecated(update, data);
        }
        catch (Exception e)
        {
            printStackTrace(e);
        }

        return ret;
    }

    @Override
    @Nullable
    public JSONObject uploadImage(String channel, String fileName, @NotNull byte[] data)
    {
        JSONObject ret = null;

        if (MGDataManager.isLoggedIn())
        {
            MGProfile profile = MGDataManager.getProfile().get();

            String rest = MGHttpClient.getRestHost();
            // Channel and file name are not in the URL; MGHttpClient.uploadImage receives them
            // separately along with the bytes.
            String upload =
                    rest + "/v2/picture/?token=" + profile.getToken();

            try
            {
                ret = MGHttpClient.uploadImage(upload, data, channel, fileName);
            }
            catch (Exception e)
            {
                printStackTrace(e);
            }
        }

        return ret;
    }

    @Override
    @Nullable
    public JSONObject uploadProfilePicture(String fileName)
    {
        JSONObject ret = null;

        if (MGDataManager.isLoggedIn())
        {
            MGProfile profile = MGDataManager.getProfile().get();

            String rest = MGHttpClient.getRestHost();
            // MGHttpClient.uploadProfilePicture receives only this URL and fileName, no bytes.
            String upload = rest + "/v2/user/profile_picture/?token=" + profile.getToken();

            try
            {
                ret = MGHttpClient.uploadProfilePicture(upload, fileName);
            }
            catch (Exception e)
            {
                printStackTrace(e);
            }
        }

        return ret;
    }

    /**
     * All failures in this class are logged through MGLanvadex under this class's tag.
     */
    private static void printStackTrace(Exception e)
    {
        MGLanvadex.printStackTrace(e, TAG);
    }
}
