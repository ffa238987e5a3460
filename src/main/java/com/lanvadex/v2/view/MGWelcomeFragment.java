/*
 * Runs the signed-out flow as five pages of one ViewPager. The pages are inflated once in
 * onCreateView and wired in onActivityCreated, and the getters expose them to the
 * TutorialPagerAdapter, which is given this fragment. Each input ends in a call on
 * MGWelcomeActivity, which holds the chosen institution, names, role, department, picture file and
 * institution results; the fragment itself only moves between pages. The way from sign-in to
 * registration goes through pages 1, 2 and 3 in turn: a pick or Next moves on one page.
 */
package com.lanvadex.v2.view;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvadex.v2.MGWelcomeActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.Department;
import com.lanvadex.v2.object.Role;
import com.lanvadex.v2.preferences.PreferencesAccess;
import com.lanvadex.v2.task.network.LoginTask;
import com.lanvadex.v2.util.MGImageManager;
import com.lanvadex.v2.util.ProfilePictureUploadListener;
import com.lanvadex.v2.view.adapter.InstitutionAdapter;
import com.lanvadex.v2.view.adapter.TutorialPagerAdapter;
import com.lanvadex.v2.view.holder.InstitutionHolder;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

/**
 * The signed-out pages: 0 sign in (and password reset), 1 institution search and pick, 2 profile
 * (names, role, department, picture), 3 register (email, password), 4 the end-user licence.
 */
public class MGWelcomeFragment extends MGBaseFragment implements RoleDepartmentDisplayUtils.RoleDepartmentView {
    private static final String TAG = "MGWelcomeFragment";

    /**
     * Injected; supplies the email last used to sign in.
     */
    @Inject protected PreferencesAccess preferences;

    private ViewPager pager;
    /**
     * The five page roots, built in onCreateView and reachable through the getters below.
     */
    private View loginView, institutionView, profileView, registerView, eulaView;
    private EditText loginEmail, institutionSearch;
    private ListView institutionList, departmentList, roleList;
    private Button departmentButton, roleButton;
    private ImageView profilePicture;

    @Override
    protected String getLabel() {
        return TAG;
    }

    private MGWelcomeActivity activity() {
        return (MGWelcomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.mg_welcome, container, false);
        pager = (ViewPager) view.findViewById(R.id.pager);
        // Each page is inflated against the pager for its layout params but not attached, leaving
        // it for the adapter to add.
        loginView = inflater.inflate(R.layout.mg_welcome_login, pager, false);
        institutionView = inflater.inflate(R.layout.mg_welcome_institution, pager, false);
        profileView = inflater.inflate(R.layout.mg_welcome_profile, pager, false);
        registerView = inflater.inflate(R.layout.mg_welcome_register, pager, false);
        eulaView = inflater.inflate(R.layout.mg_welcome_eula, pager, false);
        // Every page stays attached: the pager adapter adds each at its own index.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(new TutorialPagerAdapter(this));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setUpProfile has to run before anything reads getDepartmentList or getRoleList, which
        // stay null until then.
        setUpLogin();
        setUpInstitution();
        setUpProfile();
        setUpRegister();
        // The licence's back button returns to register, page 3, where it was opened.
        eulaView.findViewById(R.id.eula_back).setOnClickListener(goTo(3));
    }

    private View.OnClickListener goTo(final int page) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity().hideKeyboard();
                goToPage(page);
            }
        };
    }

    private static String text(View page, int id) {
        // Reads an EditText on the given page with surrounding spaces trimmed, so " text " becomes
        // "text".
        return ((EditText) page.findViewById(id)).getText().toString().trim();
    }

    private void setUpLogin() {
        loginEmail = (EditText) loginView.findViewById(R.id.login_email);
        // Pre-fills the email field when the preferences hold an earlier one.
        if (preferences.getLastLoginEmail().isPresent()) loginEmail.setText(preferences.getLastLoginEmail().get());
        loginView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity().hideKeyboard();
                activity().resetNetworkMessage();
                // LoginTask runs on the shared thread pool through customExecute and takes the
                // trimmed email, then the password; any earlier network message was cleared first.
                new LoginTask(activity()).customExecute(text(loginView, R.id.login_email), text(loginView, R.id.login_password));
            }
        });
        loginView.findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password reset uses whatever is in the email field, trimmed.
                activity().resetPassword(text(loginView, R.id.login_email));
            }
        });
        // Registration starts at the institution page, 1, not at the register page.
        loginView.findViewById(R.id.go_register).setOnClickListener(goTo(1));
    }

    private void setUpInstitution() {
        institutionSearch = (EditText) institutionView.findViewById(R.id.institution_search);
        institutionSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, deletions included, asks the activity to search again.
                activity().search();
            }
        });
        institutionList = (ListView) institutionView.findViewById(R.id.institution_list);
        // The adapter keeps the activity's result list, so refresh only has to notify it rather
        // than set a new adapter.
        institutionList.setAdapter(new InstitutionAdapter(getActivity(), activity().getInstitutionResultList()));
        institutionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                InstitutionHolder holder = (InstitutionHolder) row.getTag();
                // The row holder gives the institution id and its shown name; both go to the
                // activity before the profile page, 2, opens.
                activity().selectInstitution(holder.id, holder.name.getText().toString());
                activity().hideKeyboard();
                goToPage(2);
            }
        });
    }

    private void setUpProfile() {
        departmentButton = (Button) profileView.findViewById(R.id.department);
        roleButton = (Button) profileView.findViewById(R.id.role);
        departmentList = (ListView) profileView.findViewById(R.id.department_list);
        roleList = (ListView) profileView.findViewById(R.id.role_list);
        profilePicture = (ImageView) profileView.findViewById(R.id.profile_picture);
        profilePicture.setOnClickListener(new ProfilePictureUploadListener(getActivity()));
        // Each button shows or hides its own list in place.
        departmentButton.setOnClickListener(toggle(departmentList));
        roleButton.setOnClickListener(toggle(roleList));
        departmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // These lists have no header, so position indexes the adapter directly.
                Department department = (Department) departmentList.getAdapter().getItem(position);
                departmentList.setVisibility(View.GONE);
                departmentButton.setText(department.name);
                activity().setDepartment(department.name);
            }
        });
        roleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Role role = (Role) roleList.getAdapter().getItem(position);
                roleList.setVisibility(View.GONE);
                roleButton.setText(role.name);
                activity().setRole(role.name);
            }
        });
        // Fills both lists from the activity's departments and roles now that the ListViews exist;
        // data not fetched yet is skipped.
        RoleDepartmentDisplayUtils.refreshDepartmentAndRoles(activity());
        // A picture the activity already holds is shown at once.
        if (activity().getProfilePicture() != null) loadProfilePicture(activity().getProfilePicture());
        profileView.findViewById(R.id.profile_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First and last names are saved trimmed before moving to register, page 3.
                activity().setName(text(profileView, R.id.first_name), text(profileView, R.id.last_name));
                activity().hideKeyboard();
                goToPage(3);
            }
        });
    }

    private View.OnClickListener toggle(final ListView list) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than VISIBLE, INVISIBLE included, becomes VISIBLE.
                list.setVisibility(list.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        };
    }

    private void setUpRegister() {
        registerView.findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity().hideKeyboard();
                // Registration sends the trimmed email and password; the institution, names, role,
                // department and picture were handed to the activity on the earlier pages.
                activity().register(text(registerView, R.id.register_email), text(registerView, R.id.register_password));
            }
        });
        // Opens the licence, page 4.
        registerView.findViewById(R.id.show_eula).setOnClickListener(goTo(4));
    }

    /** Shows the picture taken or picked for the new account, which registration then sends. */
    public void loadProfilePicture(String fileName) {
        // The file name is stored on the activity even when the profile page is not built yet, so
        // it is kept; the image is shown only once the view exists.
        activity().fileName = fileName;
        // loadBitmapFromDisk reads the saved picture by its cache key.
        if (profilePicture != null) MGImageManager.loadBitmapFromDisk(fileName, profilePicture, MGImageManager.TYPE.MINI);
    }

    @NotNull
    public String getSearchTerm() {
        // Gives an empty term before the institution page is built.
        return institutionSearch == null ? "" : institutionSearch.getText().toString();
    }

    public int getCurrentPage() {
        // Reports page 0 before the pager exists.
        return pager == null ? 0 : pager.getCurrentItem();
    }

    public void goToPage(int page) {
        // Does nothing before the pager exists; setEmail and refresh likewise wait on their views.
        if (pager != null) pager.setCurrentItem(page);
    }

    public void setEmail(String email) {
        if (loginEmail != null) loginEmail.setText(email);
    }

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void refresh() {
        // Redraws the institution results after the activity has changed its list.
        if (institutionList != null) ((InstitutionAdapter) institutionList.getAdapter()).notifyDataSetChanged();
    }

    public View getLoginView() {
        return loginView;
    }

    public View getInstitutionView() {
        return institutionView;
    }

    public View getProfileView() {
        return profileView;
    }

    public View getRegisterView() {
        return registerView;
    }

    public View getEULAView() {
        return eulaView;
    }

    @Override
    public ListView getDepartmentList() {
        return departmentList;
    }

    @Override
    public ListView getRoleList() {
        return roleList;
    }
}
