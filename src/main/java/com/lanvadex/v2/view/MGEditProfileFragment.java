/*
 * Shows and edits the signed-in user's profile: the name fields, the department and role pickers,
 * and a preview card that mirrors them. onCreateView inflates the layout and finds the input
 * views. onActivityCreated then fills those views from the profile held by MGDataManager and
 * attaches the listeners. Only after that does it find the card views, so updateName is not called
 * before cardNameField exists. Picking a department or role updates its button, the card and the
 * containing MGEditProfileActivity. The action-bar check button validates both names and hands
 * them to the activity's save.
 */
package com.lanvadex.v2.view;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGEditProfileActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.Department;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.object.Role;
import com.lanvadex.v2.util.MGImageManager;
import com.lanvadex.v2.util.ProfilePictureUploadListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves as a RoleDepartmentView, exposing its two picker lists through getDepartmentList and
 * getRoleList.
 */
public class MGEditProfileFragment extends MGBaseFragment implements RoleDepartmentDisplayUtils.RoleDepartmentView {

  private static final String TAG = "MGEditProfileFragment";
  TextView changeButton;
  Button departmentButton;
  Button firstNameField;
  Button lastNameField;
  ImageView profilePictureButton;
  ImageView profilePictureCard;
  Button roleButton;
  ListView departmentList;
  ListView roleList;

  TextView cardNameField;
  TextView cardDepartmentField;
  TextView cardRoleField;
  ImageButton saveButton;

  @Override
  @NotNull
  public String getLabel() {
    return TAG;
  }

  @Override
  public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    view = inflater.inflate(R.layout.mg_edit_profile, container, false);
    changeButton = (TextView) view.findViewById(R.id.change_profile_picture);
    departmentButton = (Button) view.findViewById(R.id.department);
    firstNameField = (Button) view.findViewById(R.id.first_name);
    lastNameField = (Button) view.findViewById(R.id.last_name);
    profilePictureButton = (ImageView) view.findViewById(R.id.profile_picture_button);
    profilePictureCard = (ImageView) view.findViewById(R.id.profile_picture);
    roleButton = (Button) view.findViewById(R.id.role);
    departmentList = (ListView) view.findViewById(R.id.department_list);
    roleList = (ListView) view.findViewById(R.id.role_list);
    firstNameField.setHint("First name");
    lastNameField.setHint("Last name");
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The save button belongs to the activity's custom action-bar view rather than this fragment's
    // layout, so it can only be fetched once the activity exists.
    saveButton = (ImageButton) getContainingActivity().getSupportActionBar().getCustomView().findViewById(R.id.right_button);
    saveButton.setImageResource(R.drawable.check_white);
    saveButton.setBackgroundResource(R.drawable.selectable_background_green);
    saveButton.setVisibility(View.VISIBLE);

    // The fields are filled before the text watcher is attached below, so these initial setText
    // calls do not trigger updateName while the card views are still unassigned.
    initFields();

    departmentButton.setOnClickListener(departmentListener);
    roleButton.setOnClickListener(roleListener);
    saveButton.setOnClickListener(saveListener);

    profilePictureButton.setOnClickListener(new ProfilePictureUploadListener(getContainingActivity()));

    departmentList.setOnItemClickListener(departmentSelectListener);
    roleList.setOnItemClickListener(roleSelectListener);

    RoleDepartmentDisplayUtils.refreshDepartmentAndRoles(getContainingActivity());

    cardNameField = (TextView) view.findViewById(R.id.name_field);
    cardDepartmentField = (TextView) view.findViewById(R.id.department_field);
    cardRoleField = (TextView) view.findViewById(R.id.role_field);
    // Must follow the three card lookups above, because each update method writes into one of
    // those card views.
    updateCard();

    // One watcher is shared by both name fields, so an edit to either one rebuilds the whole card
    // name.
    TextWatcher tw = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        updateName();
      }
    };
    firstNameField.addTextChangedListener(tw);
    lastNameField.addTextChangedListener(tw);
  }

  private void updateCard() {
    updateName();
    updateDepartment();
    updateRole();
  }

  /**
   * Trims both names and joins the non-blank ones. For example, "Ann" and "Lee" give "Ann, Lee",
   * "Ann" and "  " give "Ann", and two blanks give "No Name".
   */
  private void updateName() {
    String firstName = firstNameField.getText().toString().trim();
    String lastName = lastNameField.getText().toString().trim();
    // empty parts are skipped so no dangling separator is shown
    String name = Joiner.on(", ").skipNulls().join(Strings.emptyToNull(firstName), Strings.emptyToNull(lastName));
    cardNameField.setText(Strings.isNullOrEmpty(name) ? "No Name" : name);
  }

  private void updateDepartment() {
    // Copies whatever the department button currently shows, so the card stays in step with both
    // initFields and list selections.
    cardDepartmentField.setText(departmentButton.getText());
  }

  private void updateRole() {
    cardRoleField.setText(roleButton.getText());
  }

  private void initFields() {
    MGProfile profile = MGDataManager.getProfile().get();

    firstNameField.setText(profile.getFirstName());
    lastNameField.setText(profile.getLastName());

    // A blank department leaves the button's layout text in place instead of replacing it with an
    // empty label; the role below is handled the same way.
    String departmentStr = profile.getDepartment().trim();
    if (departmentStr.length() > 0) {
      departmentButton.setText(departmentStr);
    }

    String roleStr = profile.getRole().trim();
    if (roleStr.length() > 0) {
      roleButton.setText(roleStr);
    }

    refresh(profile.getProfilePicture());
  }

  @NotNull
  private MGEditProfileActivity getContainingActivity() {
    return (MGEditProfileActivity) getActivity();
  }

  @NotNull
  private View.OnClickListener departmentListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      getContainingActivity().hideKeyboard();
      if (departmentList.isShown()) {
        departmentList.setVisibility(View.GONE);
      } else {
        departmentList.setVisibility(View.VISIBLE);
        if (roleList.isShown()) {
          roleList.setVisibility(View.GONE);
        }
      }
    }
  };

  @NotNull
  private View.OnClickListener roleListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      getContainingActivity().hideKeyboard();
      if (roleList.isShown()) {
        roleList.setVisibility(View.GONE);
      } else {
        roleList.setVisibility(View.VISIBLE);
        if (departmentList.isShown()) {
          departmentList.setVisibility(View.GONE);
        }
      }
    }
  };

  @NotNull
  private View.OnClickListener saveListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {

      MGEditProfileActivity context = getContainingActivity();
      String newFirstName = firstNameField.getText().toString().trim();
      String newLastName;
      String newMessagingId;
      String newPhone;

      if (newFirstName.isEmpty()) {
        new AlertDialog.Builder(context).setMessage("First name cannot be blank.").setPositiveButton(getResources().getString(R.string.close), null).show();
      } else {

        newLastName = lastNameField.getText().toString().trim();

        if (newLastName.isEmpty()) {
          new AlertDialog.Builder(context).setMessage("Last name cannot be blank.").setPositiveButton(getResources().getString(R.string.close), null).show();
        } else {
        // This screen does not edit the messaging id or phone, so both are passed as null.
        newMessagingId = null;
        newPhone = null;
          context.save(newFirstName, newLastName, newMessagingId, newPhone);
        }
      }
    }
  };

  @NotNull
  private AdapterView.OnItemClickListener departmentSelectListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      departmentList.setVisibility(View.GONE);

      Department selectedDepartment = (Department) departmentList.getAdapter().getItem(position);
      departmentButton.setText(selectedDepartment.name);
      updateDepartment();

      getContainingActivity().setDepartment(selectedDepartment.name);
    }
  };

  @NotNull
  private AdapterView.OnItemClickListener roleSelectListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      roleList.setVisibility(View.GONE);

      Role selectedRole = (Role) roleList.getAdapter().getItem(position);
      roleButton.setText(selectedRole.name);
      updateRole();

      getContainingActivity().setRole(selectedRole.name);
    }
  };

  @Override
  public void refresh() {
    MGProfile profile = MGDataManager.getProfile().get();
    refresh(profile.getProfilePicture());
  }

  /**
   * A null or empty picture path leaves both images and the change label as they were. Otherwise
   * the same MINI bitmap is loaded into the picture button and into the card.
   */
  private void refresh(@Nullable String profilePic) {
    if (!Strings.isNullOrEmpty(profilePic)) {
      changeButton.setVisibility(View.VISIBLE);
      MGImageManager.loadBitmap(profilePic, profilePictureButton, MGImageManager.TYPE.MINI);
      MGImageManager.loadBitmap(profilePic, profilePictureCard, MGImageManager.TYPE.MINI);
    }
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
