/*
 * Drives MGEditProfileActivity, opened from the main screen's side menu for a seeded account, and
 * checks that edits land both in the stored profile and on the server. Setup signs in on the
 * server, builds the main screen and follows its started intent to the edit screen. The save
 * helper presses the action bar button, and the pick helper clicks through a choice list. Teardown
 * posts the seeded fields back because the server's state outlives each test.
 */
package com.lanvadex.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvadex.v2.object.MGProfile;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Editing the signed-in user's profile, from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    private MGEditProfileActivity edit;
    private final String email = "dan@hosp.example";

    @Before
    public void openFromTheSideMenu() throws Exception {
        Fixtures.signInOnServer(email, "dan-pass");
        MGMainActivity main = Fixtures.startMain();
        // menu is MGMainActivity's side-menu view; clicking its button only records the started
        // intent, which is read next.
        main.menu.findViewById(R.id.edit_profile_button).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MGEditProfileActivity.class.getName(), open.getComponent().getClassName());
        edit = Robolectric.buildActivity(MGEditProfileActivity.class, open).setup().get();
        assertEquals("Dan", ((Button) edit.findViewById(R.id.first_name)).getText().toString());
    }

    private void save() {
        // The save action is the action bar's right button.
        edit.getSupportActionBar().getCustomView().findViewById(R.id.right_button).performClick();
    }

    /**
     * Opens a choice list from its button, waits until the list holds at least position + 1 rows,
     * then clicks that row.
     */
    private void pick(int button, int list, int position) throws Exception {
        edit.findViewById(button).performClick();
        ListView items = (ListView) edit.findViewById(list);
        Wait.until("the choices", () -> items.getAdapter() != null && items.getAdapter().getCount() > position);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    @Test
    public void changeNamesRoleAndDepartmentAndSave() throws Exception {
        ((Button) edit.findViewById(R.id.first_name)).setText("Daniel");
        ((Button) edit.findViewById(R.id.last_name)).setText("Moore-Hill");
        // According to the asserts below, role row 2 is Pharmacist and department row 1 is
        // Emergency.
        pick(R.id.role, R.id.role_list, 2);
        pick(R.id.department, R.id.department_list, 1);
        save();
        Wait.until("the save", () -> edit.isFinishing());

        MGProfile stored = MGDataManager.getProfile().get();
        assertEquals("Daniel", stored.getFirstName());
        assertEquals("Moore-Hill", stored.getLastName());
        assertEquals("Pharmacist", stored.getRole());
        assertEquals("Emergency", stored.getDepartment());
        // A fresh login reads the saved values back from the server; indices 2 to 5 are first
        // name, last name, role and department.
        String[] onServer = Fixtures.login(email, "dan-pass");
        assertEquals("Daniel", onServer[2]);
        assertEquals("Moore-Hill", onServer[3]);
        assertEquals("Pharmacist", onServer[4]);
        assertEquals("Emergency", onServer[5]);
    }

    /** Other tests know Dan by his seeded name. */
    @After
    public void restore() throws Exception {
        // Runs after every test, whether it passed or not, using the token of the stored profile,
        // so the server fields are reset before the next test signs in.
        Fixtures.call("POST", "https://api.app-backend.example/v2/user/profile/?token=" + MGDataManager.getProfile().get().getToken(),
                "first_name=Dan&last_name=Moore&role_id=2&department_id=1");
    }

    @Test
    public void aNewPictureFromTheGalleryIsUploadedAndShown() throws Exception {
        String before = MGDataManager.getProfile().get().getProfilePicture();
        edit.findViewById(R.id.profile_picture_button).performClick();
        // Item 1 of the picture dialog starts a gallery pick that expects a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://media/external/images/media/9");
        // Registers the image bytes under the content URI so that the activity's content resolver
        // can read them when the result arrives.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picture,
                new ByteArrayInputStream(Files.readAllBytes(Paths.get("stubs/server/box/team.jpeg"))));
        // Delivers the pick result as if the gallery had returned the chosen image.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        // The upload runs off the test thread, so the test polls until the stored picture URL
        // differs from the one before.
        Wait.until("the new picture", () -> !before.equals(MGDataManager.getProfile().get().getProfilePicture()));
        String url = MGDataManager.getProfile().get().getProfilePicture();
        assertTrue(url.startsWith("https://"));
        assertTrue(Fixtures.downloadBytes(url).length > 100);
        assertEquals(url, Fixtures.login(email, "dan-pass")[6]);
        ImageView shown = (ImageView) edit.findViewById(R.id.profile_picture_button);
        // The image view's tag holds the URL of the picture it shows.
        assertEquals(url, shown.getTag());
        // The bitmap arrives after the tag is set, so the test waits for it separately.
        Wait.until("the picture shown", () -> shown.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test
    public void anEmptyFirstNameIsRefusedBeforeSending() throws Exception {
        ((Button) edit.findViewById(R.id.first_name)).setText("  ");
        save();
        assertEquals("First name cannot be blank.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refusal leaves the screen open and the stored profile unchanged.
        assertFalse(edit.isFinishing());
        assertEquals("Dan", MGDataManager.getProfile().get().getFirstName());
    }
}
