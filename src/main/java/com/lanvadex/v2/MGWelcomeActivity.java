/*
 * Runs the sign-up screen shown before login. onCreate injects dependencies and sends an already
 * logged-in user straight to MGMainActivity. Otherwise it hosts one MGWelcomeFragment in a
 * container built in code and starts the institution and role/department fetches. The fragment and
 * tasks call the public methods to record choices, register, reset a password or filter
 * institutions, and SearchTask writes matches into the shared results list before asking the
 * fragment to refresh. The Otto bus is registered only between onStart and onStop, and
 * showNetworkMessage limits the no-network dialog to one showing until it is re-armed.
 */
package com.lanvadex.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.crashlytics.android.Crashlytics;
import com.lanvadex.v2.network.RestClient;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.object.Department;
import com.lanvadex.v2.object.Institution;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.object.Role;
import com.lanvadex.v2.task.ImportImageTask;
import com.lanvadex.v2.task.network.FetchInstitutionsTask;
import com.lanvadex.v2.task.network.FetchRolesDepartmentsTask;
import com.lanvadex.v2.task.network.RegisterTask;
import com.lanvadex.v2.task.network.ResetPasswordTask;
import com.lanvadex.v2.util.MGAsyncTask;
import com.lanvadex.v2.view.MGWelcomeFragment;
import com.lanvadex.v2.view.RoleDepartmentDisplayUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGWelcomeActivity extends SherlockFragmentActivity implements RoleDepartmentDisplayUtils.RoleDepartmentActivity{
    // log tag and saved instance state keys
    private static final String TAG = "MGWelcomeActivity";
    /**
     * Bundle keys for the fields written in onSaveInstanceState and read back in onCreate; each
     * key must stay unique and identical on both sides, or restored values are lost or swapped.
     */
    @Deprecated
    private static final String CURRENT_PAGE = "a";
    @Deprecated
    private static final String INSTITUTION_ID = "b";
    @Deprecated
    private static final String INSTITUTION_NAME = "c";
    @Deprecated
    private static final String FIRST_NAME = "d";
    @Deprecated
    private static final String LAST_NAME = "e";
    @Deprecated
    private static final String FILE_NAME = "f";
    @Deprecated
    private static final String DEPARTMENT = "g";
    @Deprecated
    private static final String ROLE = "h";
    // instance variables
    public int institutionId = -1;
    public String selectedDepartment;
    public String selectedRole;
    public String firstName;
    public String lastName;
    public String fileName;
    public String messageId;
    /**
     * Both maps are replaced wholesale by initDepartmentAndRoles with the maps the fetch task
     * exposes.
     */
    public Map<String, String> roleToIdMap = new HashMap<String, String>();
    public Map<String, String> departmentToIdMap = new HashMap<String, String>();
    public String institutionName;
    private List<Institution> institutionList = new ArrayList<Institution>();
    @NotNull
    private List<Institution> results = new ArrayList<Institution>();
    /**
     * While true, the next NoNetworkConnection event shows a dialog and clears this flag;
     * onCreate, onActivityResult and resetNetworkMessage set it again.
     */
    private boolean showNetworkMessage;
    /**
     * Kept so that a newer search can cancel the one still held here.
     */
    private MGAsyncTask<String, Void, List<Institution>> searchTask;
    private ArrayList<Role> roles;
    private ArrayList<Department> departments;
    // @Inject variables
    @Inject protected Bus bus;
    @Inject protected RestCompatibility rest;
    @Inject protected RestClient restClient;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any returned result re-arms the no-network dialog, even when data is null or the request
        // code matches no case.
        super.onActivityResult(requestCode, resultCode, data);
        showNetworkMessage = true;
        if (data != null) {
            switch (requestCode) {
                // Request code 98 passes the returned Uri to ImportImageTask; a result other than
                // RESULT_OK does nothing.
                case 98:
                    if (resultCode == RESULT_OK) {
                        new ImportImageTask(this).customExecute(data.getData());
                    }
                    break;
                // Request code 99 reads the picture name from the "file_name" extra; if the extra
                // is absent, fileName becomes null and neither the preview nor the cleanup runs.
                case 99:
                    if (resultCode == RESULT_OK) {
                        fileName = data.getStringExtra("file_name");
                        if (fileName != null) {
                            getView().loadProfilePicture(fileName);
                            // Delete all the files in the directory that aren't the current profile picture
                            new MGAsyncTask<Void, Void, Void>() {
                                @Nullable
                                @Override
                                public Void doInBackground(Void... params) {
                                    File path = new File(MGLanvadex.getPath());
                                    if (path.exists()) {
                                        File[] children = path.listFiles();
                                        if (children != null && children.length > 0) {
                                            for (File child : children) {
                                                if (!child.getName().equals(fileName)) {
                                                    // A failed delete is only logged, and the loop goes
                                                    // on with the remaining files.
                                                    if (!child.delete()) {
                                                        Crashlytics.log(Log.INFO, TAG, "Could not delete " + child.getName());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }.customExecute();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Stores the chosen index, replacing the initial -1, together with its name; both are saved
     * across recreation.
     */
    public void selectInstitution(int index, String institutionName) {
        institutionId = index;
        this.institutionName = institutionName;
    }

    public void register(String email, String password) {
        new RegisterTask(this).customExecute(email, password);
    }

    public void resetPassword(String email) {
        new ResetPasswordTask(this).customExecute(email);
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDepartment() {
        return selectedDepartment;
    }

    public String getRole() {
        return selectedRole;
    }

    public String getProfilePicture() {
        return fileName;
    }

    public List<Institution> getInstitutionList() {
        return institutionList;
    }

    public void setInstitutionList(List<Institution> list) {
        institutionList = list;
    }

    @NotNull
    public List<Institution> getInstitutionResultList() {
        return results;
    }

    public void search() {
        // Does nothing until an institution list has been loaded, so searches made before that are
        // dropped rather than queued.
        if (institutionList != null && institutionList.size() > 0) {
            // Any earlier search not already cancelled is cancelled before a new one starts with
            // the fragment's current search term.
            if (searchTask != null && !searchTask.isCancelled()) {
                searchTask.cancel(true);
            }

            searchTask = new SearchTask();
            searchTask.customExecute(getView().getSearchTerm());
        }
    }

    /**
     * Works like search() but filters by the given term instead of reading it from the fragment.
     */
    public void search(String term) {
        if (institutionList != null && institutionList.size() > 0) {
            if (searchTask != null && !searchTask.isCancelled()) {
                searchTask.cancel(true);
            }
            searchTask = new SearchTask();
            searchTask.customExecute(term);
        }
    }

    /**
     * Keeps references to the lists and maps the task exposes right after starting it, so
     * getRoles, getDepartments and both id maps return whatever those objects hold.
     */
    private void initDepartmentAndRoles() {
        FetchRolesDepartmentsTask task = new FetchRolesDepartmentsTask(restClient, this);
        task.customExecute();
        roles = task.getRoles();
        departments = task.getDepartments();
        departmentToIdMap = task.getDepartmentToIdMap();
        roleToIdMap = task.getRoleToIdMap();
    }

    /**
     * getDepartments, getRoles, context and getView serve
     * RoleDepartmentDisplayUtils.RoleDepartmentActivity; both lists are null until
     * initDepartmentAndRoles has run.
     */
    @Override
    public ArrayList<Department> getDepartments() {
        return departments;
    }

    @Override
    public ArrayList<Role> getRoles() {
        return roles;
    }

    @NotNull
    @Override
    public Context context() {
        return this;
    }

    /**
     * Called on each creation that reaches the welcome flow, including after a restore, because
     * the institution list is not kept in the bundle.
     */
    private void initInstitutionList() {
        new FetchInstitutionsTask(this).customExecute();
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        // Every value put here is read back in the savedInstanceState branch of onCreate; the page
        // is handed back to the fragment through goToPage.
        outState.putInt(CURRENT_PAGE, getView().getCurrentPage());
        outState.putInt(INSTITUTION_ID, institutionId);
        outState.putString(INSTITUTION_NAME, institutionName);
        outState.putString(FIRST_NAME, firstName);
        outState.putString(LAST_NAME, lastName);
        outState.putString(FILE_NAME, fileName);
        outState.putString(DEPARTMENT, selectedDepartment);
        outState.putString(ROLE, selectedRole);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits Otto delivery, such as
        // NoNetworkConnection, to the time the activity is started; bus is already injected by
        // onCreate, which runs first.
        bus.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        bus.unregister(this);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The application's inject call that follows must come before anything reads bus, rest or
        // restClient, including onStart's bus.register and initDepartmentAndRoles.
        super.onCreate(savedInstanceState);

        ((MGLanvadex) getApplication()).inject(this);

        showNetworkMessage = true;

        Crashlytics.log(Log.INFO, TAG, "Running with profile:release");
        Crashlytics.log(Log.INFO, TAG, "=====================================");
        Crashlytics.log(Log.INFO, TAG, "REST_HOST: https://api.service.example");
        Crashlytics.log(Log.INFO, TAG, "XMPP_HOST: xmpp.service.example");
        Crashlytics.log(Log.INFO, TAG, "CERT_FUDGING: false");
        Crashlytics.start(this);

        // The flow continues only when this activity is the root of its task or the launching
        // intent sets ignoreRootCheck; otherwise it finishes at once.
        if (getIntent().getBooleanExtra("ignoreRootCheck", false) || isTaskRoot()) {
            // A stored login skips the welcome flow entirely; in that case no content view,
            // fragment or fetch is set up.
            if (loggedIn()) {
                startMainActivity();
            } else {
                // The container gets the id that getView searches by, so the fragment can be found
                // in it from then on.
                FrameLayout container = new FrameLayout(this);
                container.setId(R.id.fragment_container);
                container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                setContentView(container);

                // On a fresh start the fragment is added; after recreation the FragmentManager
                // restores it into the container, so adding it again would stack a second copy.
                if (savedInstanceState == null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.fragment_container, getView());
                    ft.commit();
                } else {
                    // A missing key would yield 0 for the id and null for the strings.
                    institutionId = savedInstanceState.getInt(INSTITUTION_ID);
                    institutionName = savedInstanceState.getString(INSTITUTION_NAME);
                    firstName = savedInstanceState.getString(FIRST_NAME);
                    lastName = savedInstanceState.getString(LAST_NAME);
                    fileName = savedInstanceState.getString(FILE_NAME);
                    selectedDepartment = savedInstanceState.getString(DEPARTMENT);
                    selectedRole = savedInstanceState.getString(ROLE);
                    getView().goToPage(savedInstanceState.getInt(CURRENT_PAGE));
                }

                // Both fetches run on every creation that reaches this point, including after a
                // restore.
                initInstitutionList();
                initDepartmentAndRoles();
            }
        } else {
            finish();
        }
    }

    public void startMainActivity() {
        Intent intent = new Intent(this, MGMainActivity.class);
        // finish removes this screen, so Back from the main screen does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Returns true only when MGDataManager reports a login and the stored profile has a non-empty
     * email; the email and jid are then attached to Crashlytics reports. A login with a null or
     * empty email counts as logged out.
     */
    private boolean loggedIn() {
        boolean result = false;

        if (MGDataManager.isLoggedIn()) {
            MGProfile profile = MGDataManager.getProfile().get();
            String email = profile.getEmail();

            if (email != null && email.length() > 0) {
                Crashlytics.setUserEmail(email);
                Crashlytics.setUserIdentifier(profile.getJid());
                result = true;
            }
        }

        return result;
    }

    @NotNull
    @Override
    public MGWelcomeFragment getView() {
        // If no fragment is in the container yet, for example before the transaction committed in
        // onCreate has executed, a new unattached fragment is built, and each such call returns a
        // different instance.
        MGWelcomeFragment fragment = (MGWelcomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (fragment == null) {
            fragment = (MGWelcomeFragment) Fragment.instantiate(this, MGWelcomeFragment.class.getName());
        }

        return fragment;
    }

    @Override
    public void onBackPressed() {
        // If the fragment is past its first page, go back one page;
        // otherwise, fall back to the default back behaviour
        int currentPage = getView().getCurrentPage();

        // Example: on page 2, Back shows page 1; on page 0 the default Back handling runs.
        if (currentPage > 0) {
            getView().goToPage(currentPage - 1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A convenience method for all classes in the package to use.
     *
     * @param exception The Exception to parse info from.
     */
    public static void printStackTrace(Exception exception) {
        // Logs the exception under this class's tag.
        MGLanvadex.printStackTrace(exception, TAG);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();

        // Hiding needs the window token of a focused view, so with no focus or an inactive input
        // method nothing happens.
        if (imm != null && imm.isActive() && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Subscribe
    public void noNetworkConnectionHandle(Event.NoNetworkConnection noNetworkConnection) {
        Crashlytics.log(Log.INFO, TAG, "Received NoNetworkConnection event");

        // Example: three NoNetworkConnection events in a row show one dialog; the flag is cleared
        // even while finishing, so no dialog appears until it is re-armed.
        if (showNetworkMessage) {
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(getString(R.string.error_default))
                        .setPositiveButton(getString(R.string.close), null)
                        .show();
            }
            showNetworkMessage = false;
        }
    }

    /**
     * Re-arms the no-network dialog for the next event.
     */
    public void resetNetworkMessage() {
        showNetworkMessage = true;
    }

    public void setDepartment(String department) {
        selectedDepartment = department;
    }

    public void setRole(String role) {
        selectedRole = role;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setName(String firstName, String lastName){
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     * Filters institutionList on a background thread, case-insensitively, by substring match on
     * any nickname, then the name, then the location, and adds each institution at most once, in
     * list order.
     */
    private class SearchTask extends MGAsyncTask<String, Void, List<Institution>> {

        @Nullable
        @Override
        protected List<Institution> doInBackground(String... args) {
            List<Institution> list = null;

            if (institutionList != null) {
                // The term is trimmed and lowercased with the default locale, like the compared
                // fields; a term of only spaces becomes empty.
                String searchTerm = args[0].trim().toLowerCase(Locale.getDefault());
                int length = searchTerm.length();

                // An empty term returns institutionList itself, so every institution is shown.
                if (length == 0) {
                    list = institutionList;
                } else {
                    list = new LinkedList<Institution>();
                    String comparisonName, comparisonLocation, nickName;
                    boolean notAdded;

                    for (Institution inst : institutionList) {
                        notAdded = true;

                        // Example: the term "bay" matches an institution with the nickname "BayU"
                        // here; a match ends the nickname loop and skips the name and location
                        // checks.
                        if (inst.nicknames != null && inst.nicknames.size() > 0) {
                            // Check every nickname
                            for (String nick : inst.nicknames) {
                                nickName = nick.toLowerCase(Locale.getDefault());

                                if (nickName.contains(searchTerm)) {
                                    list.add(inst);
                                    notAdded = false;

                                    break;
                                }
                            }
                        }

                        if (notAdded) {
                            comparisonName = inst.name.toLowerCase(Locale.getDefault());

                            if (comparisonName.contains(searchTerm)) {
                                list.add(inst);
                            } else {
                                // Location is compared only when the name does not match.
                                comparisonLocation = inst.location.toLowerCase(Locale.getDefault());

                                if (comparisonLocation.contains(searchTerm)) {
                                    list.add(inst);
                                }
                            }
                        }
                    }
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(@Nullable List<Institution> list) {
            // A null result, which happens only when institutionList is null, leaves the previous
            // results and the view untouched.
            if (list != null) {
                results.clear();
                // results is updated in place, and then the fragment redraws from it.
                if (list.size() > 0) {
                    results.addAll(list);
                }

                getView().refresh();
            }
        }
    }
}
