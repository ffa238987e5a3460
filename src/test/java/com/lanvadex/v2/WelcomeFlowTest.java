/*
 * Drives the welcome pages for sign-in, registration and password reset from a real launch, typing
 * into fields and clicking buttons, then waits on the main looper for the server's answers. Before
 * each test, launch() resets the fixtures, launches the app and keeps the activity and its welcome
 * fragment in fields for the helpers to use. type, pick, dialogMessage and assertSignedInAs act on
 * those pages, and assertSignedInAs checks the hand-off to the main screen and the stored profile
 * together. Gallery is a content provider, registered under the "media" authority, that answers
 * the image-import query with one file path or with no rows.
 */
package com.lanvadex.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvadex.v2.view.MGWelcomeFragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in, register and reset password, from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {
    /**
     * Both fields are set again before each test; welcome is the fragment that holds the pages.
     */
    private MGWelcomeActivity activity;
    private MGWelcomeFragment welcome;

    @Before
    public void launch() throws Exception {
        Fixtures.reset();
        // The cast holds because after a reset nobody is signed in, so the launcher stays on the
        // welcome activity.
        activity = (MGWelcomeActivity) StartTest.launch();
        welcome = activity.getView();
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static void pick(final ListView list, final int position) throws Exception {
        // The adapter can be filled only after a server answer, so this waits until the requested
        // position exists; getView on a missing position would fail.
        Wait.until("list items", () -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        // The click uses a freshly built item view and passes the position as the item id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has appeared, when the latest is a ProgressDialog (a kind of
        // AlertDialog) or when it is no longer showing, so a wait for an error message does not
        // stop at a loading spinner.
        return dialog == null || dialog instanceof android.app.ProgressDialog || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private void signIn(String email, String password) {
        type(welcome.getLoginView(), R.id.login_email, email);
        type(welcome.getLoginView(), R.id.login_password, password);
        // The click only starts the request; callers wait for its answer.
        welcome.getLoginView().findViewById(R.id.login_button).performClick();
    }

    private void assertSignedInAs(String email) throws Exception {
        // Finishing is the sign that the welcome activity handed off to the next screen.
        Wait.until("the main screen", () -> activity.isFinishing());
        assertEquals(MGMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(email, MGDataManager.getProfile().get().getEmail());
        // A non-empty token shows that the sign-in answer was stored in the profile.
        assertFalse(MGDataManager.getProfile().get().getToken().isEmpty());
    }

    @Test
    public void signInWithASeededUser() throws Exception {
        signIn("alice@hosp.example", "alice-pass");
        assertSignedInAs("alice@hosp.example");
        assertEquals("alice@chatservice.example", MGDataManager.getProfile().get().getJid());
        assertEquals("Nurse", MGDataManager.getProfile().get().getRole());
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndStays() throws Exception {
        signIn("alice@hosp.example", "not-her-password");
        // The error dialog appears only after the server's answer, so the message is polled before
        // it is compared.
        Wait.until("the error", () -> dialogMessage() != null);
        assertEquals(activity.getString(R.string.error_login), dialogMessage());
        assertFalse(activity.isFinishing());
        assertFalse(MGDataManager.isLoggedIn());
    }

    /** The device's gallery: one picture, found through MediaStore's DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric builds the provider itself; each test sets the path before
         * registering it. Null makes the query return no rows.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has only the DATA column, which is where the app looks for the picked
            // image's file path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (path != null) cursor.addRow(new Object[]{path}); // else the picture has gone
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void registerANewUserWithAPictureThenSignIn() throws Exception {
        // nanoTime makes the address different on each run, so registration never meets an email
        // that is already taken.
        String email = "erin" + System.nanoTime() + "@riverside.example";
        // This link opens page 1, the institution search.
        welcome.getLoginView().findViewById(R.id.go_register).performClick();
        assertEquals(1, welcome.getCurrentPage());

        type(welcome.getInstitutionView(), R.id.institution_search, "shelby");
        ListView institutions = (ListView) welcome.getInstitutionView().findViewById(R.id.institution_list);
        // Search results arrive asynchronously; "shelby" has to narrow the list to exactly one
        // institution.
        Wait.until("one institution", () -> institutions.getAdapter().getCount() == 1);
        pick(institutions, 0);
        // Picking that institution stores its id, 2, on the activity and moves on to page 2, the
        // profile form.
        assertEquals(2, activity.institutionId);
        assertEquals(2, welcome.getCurrentPage());

        View profile = welcome.getProfileView();
        type(profile, R.id.first_name, "Erin");
        type(profile, R.id.last_name, "Park");
        // Tapping the role field opens the role list; item 1 is expected to be "Physician" and
        // department item 2 "Cardiology", as the later assertions check.
        profile.findViewById(R.id.role).performClick();
        pick(welcome.getRoleList(), 1);
        pick(welcome.getDepartmentList(), 2);
        assertEquals("Physician", ((TextView) profile.findViewById(R.id.role)).getText().toString());

        File picture = File.createTempFile("gallery", ".png");
        // The relative path is resolved from the working directory; the image is copied to a
        // temporary file so the provider can hand out a real, readable path.
        Files.copy(Paths.get("stubs/server/images/dan.png"), picture.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Gallery.path = picture.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        profile.findViewById(R.id.profile_picture).performClick();
        // Item 1 of the picture dialog is the gallery choice, which starts an ACTION_PICK activity
        // for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pickIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        // Delivers the picker's answer; the app then queries this URI and gets the temporary
        // file's path from Gallery.
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The import runs off the main thread, so the picture is polled for.
        Wait.until("the imported picture", () -> activity.getProfilePicture() != null);

        // The profile page's next button leads to page 3, email and password.
        profile.findViewById(R.id.profile_next).performClick();
        assertEquals(3, welcome.getCurrentPage());
        type(welcome.getRegisterView(), R.id.register_email, email);
        type(welcome.getRegisterView(), R.id.register_password, "erin-pass");
        welcome.getRegisterView().findViewById(R.id.register_button).performClick();
        // A successful registration returns to the sign-in page with a toast and the new email
        // filled in.
        Wait.until("the sign-in page", () -> welcome.getCurrentPage() == 0);
        assertEquals(activity.getString(R.string.registration_success), ShadowToast.getTextOfLatestToast());
        assertEquals(email, ((EditText) welcome.getLoginView().findViewById(R.id.login_email)).getText().toString());

        type(welcome.getLoginView(), R.id.login_password, "erin-pass");
        welcome.getLoginView().findViewById(R.id.login_button).performClick();
        assertSignedInAs(email);
        assertEquals("Physician", MGDataManager.getProfile().get().getRole());
        assertEquals("Cardiology", MGDataManager.getProfile().get().getDepartment());
        // An https address shows that the picture was uploaded and the server's URL was stored.
        assertTrue(MGDataManager.getProfile().get().getProfilePicture().startsWith("https://"));
    }

    @Test
    public void aPictureTheGalleryNoLongerHoldsShowsTheImportError() throws Exception {
        // With no path the provider returns an empty cursor, which the app treats as a picture it
        // cannot import.
        Gallery.path = null;
        Robolectric.setupContentProvider(Gallery.class, "media");
        welcome.getProfileView().findViewById(R.id.profile_picture).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pickIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // The message is checked only by its start, so any further text in the error does not
        // matter.
        Wait.until("the import error", () -> dialogMessage() != null && dialogMessage().startsWith("We are unable to import your image."));
    }

    @Test
    public void resetPasswordSendsTheMailAndAnEmptyEmailIsRefused() throws Exception {
        View login = welcome.getLoginView();
        // With the email field still empty, the reset link shows this error.
        login.findViewById(R.id.forgot_password).performClick();
        Wait.until("the error", () -> dialogMessage() != null);
        assertEquals("Please enter your email address.", dialogMessage());
        // Dismissed so the dialog is not left showing over the second attempt.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(login, R.id.login_email, "bob@hosp.example");
        login.findViewById(R.id.forgot_password).performClick();
        // The confirmation comes as a toast once the server has answered.
        Wait.until("the confirmation", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An email with instructions"));
    }
}
