package com.lanvadex.v2;

import android.content.Intent;
import android.os.Looper;

import com.lanvadex.v2.object.MGProfile;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Shared test set-up: each test starts from a fresh application, but MGDataManager's caches are static. */
final class Fixtures {
    private Fixtures() {
    }

    static void reset() {
        MGDataManager.clearCache();
    }

    /** Stores a signed-in profile, as LoginTask does. */
    static MGProfile signIn(String email, String jid, String token) {
        reset();
        MGProfile profile = new MGProfile(email);
        profile.setJid(jid);
        profile.setToken(token);
        MGDataManager.updateProfile(profile);
        return profile;
    }

    /** Signs in on the stand-in server; returns {jid, token, first name, last name, role, department, picture}. */
    static String[] login(String email, String password) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.chatservice.example/v3/auth/login").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[]{field(body, "jid"), field(body, "token"), field(body, "first_name"), field(body, "last_name"),
                field(body, "role"), field(body, "department"), field(body, "profile_picture")};
    }

    /** A call as another user: POST (form fields) or GET/DELETE on the stand-in server; returns the body. */
    static String call(String method, String url, String form) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static byte[] downloadBytes(String url) throws Exception {
        return new URL(url).openStream().readAllBytes();
    }

    /** The signed-in start: the launcher hands on to the main screen, which is built here. */
    static MGMainActivity startMain() throws Exception {
        Intent next = Shadows.shadowOf(StartTest.launch()).getNextStartedActivity();
        MGMainActivity main = Robolectric.buildActivity(MGMainActivity.class, next).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** Signs in on the server and stores the profile, as the sign-in job does. */
    static MGProfile signInOnServer(String email, String password) throws Exception {
        String[] login = login(email, password);
        MGProfile profile = signIn(email, login[0], login[1]);
        profile.setFirstName(login[2]);
        profile.setLastName(login[3]);
        profile.setRole(login[4]);
        profile.setDepartment(login[5]);
        profile.setProfilePicture(login[6]);
        MGDataManager.updateProfile(profile);
        return profile;
    }
}
