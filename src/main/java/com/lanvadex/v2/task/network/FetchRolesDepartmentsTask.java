/*
 * Loads roles and departments from the REST client in the background into private staging lists.
 * On the main thread it copies them into the public lists and name-to-id maps, then asks
 * RoleDepartmentDisplayUtils to refresh the given activity. The getters return the same objects
 * for the whole life of the task, so a caller can bind adapters to them before the task finishes.
 * A network failure is only logged, leaving whatever had been fetched.
 */
package com.lanvadex.v2.task.network;

import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.network.RestClient;
import com.lanvadex.v2.object.Department;
import com.lanvadex.v2.object.Role;
import com.lanvadex.v2.view.RoleDepartmentDisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import retrofit.RetrofitError;

/**
 * Fetches the roles and departments. The lists and name-to-id maps are made at once and filled in
 * place, so callers may take them as soon as the task starts; the pickers are refreshed when done.
 */
public class FetchRolesDepartmentsTask extends NetworkTask<Void, Void, Void> {
    private static final String TAG = "FetchRolesDepartmentsTask";

    private final RestClient rest;
    private final RoleDepartmentDisplayUtils.RoleDepartmentActivity activity;
    private final ArrayList<Role> roles = new ArrayList<Role>();
    private final ArrayList<Department> departments = new ArrayList<Department>();
    private final Map<String, String> roleToIdMap = new HashMap<String, String>();
    private final Map<String, String> departmentToIdMap = new HashMap<String, String>();
    /**
     * Staging lists written only by doInBackground, kept apart so that the lists the adapters read
     * change only on the main thread.
     */
    private final ArrayList<Role> fetchedRoles = new ArrayList<Role>();
    private final ArrayList<Department> fetchedDepartments = new ArrayList<Department>();

    public FetchRolesDepartmentsTask(RestClient rest, RoleDepartmentDisplayUtils.RoleDepartmentActivity activity) {
        this.rest = rest;
        this.activity = activity;
    }

    public ArrayList<Role> getRoles() {
        return roles;
    }

    public ArrayList<Department> getDepartments() {
        return departments;
    }

    public Map<String, String> getRoleToIdMap() {
        return roleToIdMap;
    }

    public Map<String, String> getDepartmentToIdMap() {
        return departmentToIdMap;
    }

    @Nullable
    @Override
    protected Void doInBackground(Void... ignore) {
        try {
            // Roles are fetched first: if roles succeed and departments fail, the roles still show
            // and departments stay empty.
            fetchedRoles.addAll(rest.roles());
            fetchedDepartments.addAll(rest.departments());
        } catch (RetrofitError e) {
            // The error is logged, not rethrown, so onPostExecute still runs and refreshes even
            // when nothing was fetched.
            MGLanvadex.printStackTrace(e, TAG);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void ignore) {
        // The lists are filled on the main thread, where the adapters read them.
        for (Role role : fetchedRoles) {
            roles.add(role);
            // Names are the keys, so two roles with the same name leave only the later one's id in
            // the map.
            roleToIdMap.put(role.name, role.id);
        }
        for (Department department : fetchedDepartments) {
            departments.add(department);
            departmentToIdMap.put(department.name, department.id);
        }
        // Runs after both lists and maps are filled, so the pickers see complete data.
        RoleDepartmentDisplayUtils.refreshDepartmentAndRoles(activity);
    }
}
