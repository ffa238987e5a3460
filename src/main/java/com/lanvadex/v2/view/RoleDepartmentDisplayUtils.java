/*
 * Fills the two picker ListViews of a RoleDepartmentView with the departments and roles a
 * RoleDepartmentActivity has fetched, each row showing the item's name through a NameAdapter. The
 * screen holds the data and the view holds the lists, so refreshDepartmentAndRoles can be called
 * again whenever either becomes ready.
 */
package com.lanvadex.v2.view;

import android.content.Context;
import android.widget.ListView;

import com.google.common.base.Function;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.Department;
import com.lanvadex.v2.object.Role;
import com.lanvadex.v2.view.adapter.NameAdapter;

import java.util.ArrayList;

/**
 * Fills the department and role pickers of the welcome and edit-profile screens.
 */
public class RoleDepartmentDisplayUtils {

    /** A screen that holds the fetched roles and departments. */
    public interface RoleDepartmentActivity {
        ArrayList<Department> getDepartments();

        ArrayList<Role> getRoles();

        /**
         * The view whose lists get filled; either list may still be null.
         */
        RoleDepartmentView getView();

        /**
         * The context NameAdapter inflates its rows with.
         */
        Context context();
    }

    /** The view with the two picker lists. */
    public interface RoleDepartmentView {
        ListView getDepartmentList();

        ListView getRoleList();
    }

    public static void refreshDepartmentAndRoles(RoleDepartmentActivity activity) {
        RoleDepartmentView view = activity.getView();
        ListView departmentList = view.getDepartmentList();
        // Each list is filled on its own and is skipped while it is not built or its data is not
        // fetched; a later call fills it.
        if (departmentList != null && activity.getDepartments() != null) {
            // A new adapter replaces any earlier one, so a repeat call shows the latest data.
            departmentList.setAdapter(new NameAdapter<Department>(activity.context(), R.layout.mg_department_role_row,
                    activity.getDepartments(), new Function<Department, String>() {
                @Override
                public String apply(Department department) {
                    // The name is the text shown in the row.
                    return department.name;
                }
            }));
        }
        ListView roleList = view.getRoleList();
        if (roleList != null && activity.getRoles() != null) {
            roleList.setAdapter(new NameAdapter<Role>(activity.context(), R.layout.mg_department_role_row,
                    activity.getRoles(), new Function<Role, String>() {
                @Override
                public String apply(Role role) {
                    return role.name;
                }
            }));
        }
    }
}
