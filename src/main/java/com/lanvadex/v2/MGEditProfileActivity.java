/*
 * Edit-profile screen: when started it loads role and department lists through a network task,
 * keeps the role and department names the user picks, and hands profile saving and picture uploads
 * to background tasks. Pictures arrive through onActivityResult. Request 98 copies a gallery image
 * through SavePhotoTask off the main thread and then uploads it. Request 99 uploads a file name
 * carried in the result intent. The injected restClient goes to the fetch task and rest goes to
 * the upload task.
 */
package com.lanvadex.v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.common.io.ByteStreams;
import com.lanvadex.v2.network.RestClient;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.object.Department;
import com.lanvadex.v2.object.Role;
import com.lanvadex.v2.task.SavePhotoTask;
import com.lanvadex.v2.task.network.FetchRolesDepartmentsTask;
import com.lanvadex.v2.task.network.SaveProfileTask;
import com.lanvadex.v2.task.network.UploadProfilePictureTask;
import com.lanvadex.v2.util.MGAsyncTask;
import com.lanvadex.v2.view.MGBaseFragment;
import com.lanvadex.v2.view.MGEditProfileFragment;
import com.lanvadex.v2.view.RoleDepartmentDisplayUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGEditProfileActivity extends MGBaseActivity implements RoleDepartmentDisplayUtils.RoleDepartmentActivity {
    private static final String TAG = "MGEditProfileActivity";
    @Inject
    protected RestCompatibility rest;
    @Inject
    protected RestClient restClient;

    @Override
    @NotNull
    protected String getLabel() {
        return TAG;
    }

    private ArrayList<Department> departments;
    private ArrayList<Role> roles;
    public String selectedRole;
    public String selectedDepartment;

    public Map<String, String> roleToIdMap = new HashMap<>();
    public Map<String, String> departmentToIdMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        departments = new ArrayList<>();
        roles = new ArrayList<>();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A null intent ends handling for both request codes, but only after the base class has
        // already seen the result.
        if (intent == null) {
            return;
        }
        switch (requestCode) {
            // For request 98 only a non-null intent is needed; resultCode is not consulted, and
            // the image comes from the intent's data.
            case 98: {
                importFromGallery(intent);
                break;
            }
            // Request 99 also requires RESULT_OK and reads the file name from the "file_name"
            // extra.
            case 99: {
                if (resultCode != RESULT_OK) {
                    return;
                }
                String fileName = intent.getStringExtra("file_name");
                uploadProfilePicture(fileName);
                break;
            }
        }
    }

    private void importFromGallery(Intent intent) {
        new MGAsyncTask<Uri, Void, String>() {
            @Override
            @Nullable
            protected String doInBackground(Uri... params) {
                Uri selectedImageUri = params[0];

                /* Prepares the looper for SavePhotoTask */
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                String result;
                // try-with-resources closes the stream; any failure while opening, reading or
                // saving sets the result to null, so onPostExecute logs instead of uploading.
                try (InputStream is = getContentResolver().openInputStream(selectedImageUri)) {
                    result = new SavePhotoTask(ByteStreams.toByteArray(is), 0, false, true).call();
                } catch (Exception e) {
                    MGEditProfileActivity.this.printStackTrace(e);
                    result = null;
                }
                return result;
            }
            @Override
            protected void onPostExecute(@Nullable String result) {
                // A non-null result is the value SavePhotoTask returned, passed straight to the
                // upload as its file name.
                if (result != null) {
                    uploadProfilePicture(result);
                } else {
                    Crashlytics.log(Log.INFO, TAG, "Import profile picture failed");
                }
            }
        }.customExecute(intent.getData());
    }

    @Override
    public void onStart() {
        super.onStart();
        // An empty roleToIdMap means no fetch has filled it yet, so every onStart fetches again
        // until one does.
        if (roleToIdMap.size() == 0)
        {
            fetchDepartmentAndRoles();
        }
    }

    @Override
    protected void initActionBarView() {
        final View actionBarView = getSupportActionBar().getCustomView();
        // Sets the title
        final TextView titleField = (TextView) actionBarView.findViewById(R.id.center_text);
        titleField.setText("Edit Profile");
        titleField.setVisibility(View.VISIBLE);
        // Sets the back button listener
        actionBarView.findViewById(R.id.back).setOnClickListener(backListener);
    }

    @Override
    @NotNull
    protected MGBaseFragment getMainFragment() {
        return getView();
    }

    @Override
    public ArrayList<Department> getDepartments() {
        return departments;
    }

    @Override
    public ArrayList<Role> getRoles() {
        return roles;
    }

    /**
     * Role and department are not arguments here; the task receives the activity itself.
     */
    public void save(String firstName, String lastName, String messagingId, String phone) {
       new SaveProfileTask(this).customExecute(firstName, lastName, messagingId, phone);
    }

    /**
     * Stores only the display name; the matching id lives in departmentToIdMap.
     */
    public void setDepartment(String departmentName) {
        selectedDepartment = departmentName;
    }

    public void setRole(String roleName) {
        selectedRole = roleName;
    }

    private void fetchDepartmentAndRoles() {
        FetchRolesDepartmentsTask task = new FetchRolesDepartmentsTask(restClient, this);
        task.customExecute();
        // The four fields are reassigned from the task's getters right after customExecute is
        // called, so getRoles, getDepartments and the size check in onStart all see what the task
        // holds.
        roles = task.getRoles();
        departments = task.getDepartments();
        roleToIdMap = task.getRoleToIdMap();
        departmentToIdMap = task.getDepartmentToIdMap();
    }

    @Override
    @NotNull
    public MGEditProfileFragment getView() {
        MGEditProfileFragment fragment =
                (MGEditProfileFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // If fragment_container is empty, each call creates a new instance, and this method does
        // not add it to the fragment manager.
        if (fragment == null) {
            fragment = (MGEditProfileFragment) Fragment.instantiate(this, MGEditProfileFragment.class.getName());
        }
        return fragment;
    }

    @Override
    @NotNull
    public Context context() {
        return this;
    }

    private void uploadProfilePicture(String fileName) {
        // The upload task gets rest, not restClient, together with the file name from either
        // request path.
        new UploadProfilePictureTask(this, rest).customExecute(fileName);
    }

}
