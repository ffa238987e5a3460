/*
 * Launches the app the way the launcher does and checks where it lands: the welcome pages when
 * signed out, and a hand-off to MGMainActivity when signed in, including after an older database
 * is upgraded. launch() finds the launcher activity through the package manager, builds it with
 * that intent, then drains the main looper so work posted during startup has run before anything
 * is asserted. texts() gathers the visible text of a view tree so a test can check what a screen
 * shows. Each test sets the sign-in state through Fixtures before launching, because that state
 * decides which screen follows.
 */
package com.lanvadex.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.view.MGWelcomeFragment;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start job: the launcher intent under the MGLanvadex application. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Builds the activity that the manifest's launcher intent names. */
    static Activity launch() throws Exception {
        // The intent comes from the manifest's launcher entry, so the test follows whatever
        // activity the manifest declares rather than naming one.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanvadex.v2");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() takes the activity through create, start and resume and makes it visible, as a
        // real launch would.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Runs the tasks that startup posted to the main looper, such as a redirect to another
        // screen, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts the screen shows, depth first. */
    static List<String> texts(View view) {
        List<String> result = new ArrayList<String>();
        // Returning here also skips the children, so nothing under a hidden or gone view is
        // counted.
        if (view.getVisibility() != View.VISIBLE) return result;
        // Empty texts are skipped; buttons are TextViews, so a label such as "Sign In" is
        // collected.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return result;
    }

    @Test
    public void signedOutShowsTheWelcomePages() throws Exception {
        Fixtures.reset();
        Activity activity = launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MGLanvadex);
        assertTrue(activity instanceof MGWelcomeActivity);
        MGWelcomeFragment welcome = ((MGWelcomeActivity) activity).getView();
        assertTrue(welcome.isAdded());
        assertEquals(0, welcome.getCurrentPage());
        // Page 0 is the sign-in page, whose view is searched for the button label.
        List<String> shown = texts(welcome.getLoginView());
        System.out.println("First screen shows: " + shown);
        assertTrue(shown.contains("Sign In"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signedInGoesOnToTheMainScreen() throws Exception {
        Fixtures.signIn("alice@hosp.example", "alice@chatservice.example", "t");

        Activity activity = launch();
        // When signed in, the launched activity finishes itself and starts the main screen instead
        // of showing its own pages.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MGMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anInstallTwoVersionsOldGetsEveryLaterColumn() throws Exception {
        // The database of a version 6 install: no availableAfter (7) or disabled (8) column yet.
        MGDBHelper old = new MGDBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = old.getWritableDatabase();
        db.execSQL("ALTER TABLE mgprofile DROP COLUMN availableAfter");
        db.execSQL("ALTER TABLE mguser DROP COLUMN disabled");
        // On its next open, MGDBHelper compares version 6 with its own version and runs its
        // upgrade from 6, which has to add both dropped columns back.
        db.setVersion(6);
        old.close();
        // The controller is set up again after the helper is closed, so its next open sees the
        // version 6 database on disk.
        MGDBController.init(RuntimeEnvironment.getApplication());
        Fixtures.signIn("alice@hosp.example", "alice@chatservice.example", "t");

        assertTrue(launch().isFinishing());
        // A write and read through mguser after the upgrade; the count of 1 expects this user to
        // be the only row in the table.
        MGDBController.saveUser(new MGUser((JSONObject) JSONValue.parse("{\"jid\":\"bob@chatservice.example\"}")));
        assertEquals(1, MGDBController.getUsers().size());
    }
}
