/*
 * Stores one directory user row through ORMLite, keyed by jid, built either from a parsed JSON
 * object or from a User object. First name, last name and profile picture pass through
 * MGEncryptionManager: setters store the encrypted form and getters decrypt it, so both
 * constructors call those setters instead of assigning the fields. Users sort by last name, then
 * by first name, with empty names first. The display helpers join the decrypted names, and the
 * subtitle helpers join department and role through MGStringUtils.
 */
package com.lanvadex.v2.object;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanvadex.v2.MGEncryptionManager;
import com.lanvadex.v2.util.MGStringUtils;

import net.minidev.json.JSONObject;

import org.jetbrains.annotations.NotNull;

@DatabaseTable
@SuppressWarnings({"unused", "WeakerAccess", "PointlessBooleanExpression"})
public class MGUser implements Comparable<MGUser> {
    @DatabaseField(id = true, generatedId = false)
    private String jid;

    @DatabaseField
    private String institution;

    @DatabaseField (defaultValue = "FALSE")
    private boolean deleted;

    @DatabaseField (defaultValue = "FALSE")
    private boolean away;

    @DatabaseField
    private String email;

    @DatabaseField
    private String firstName;

    @DatabaseField
    private String lastName;

    // Uses the column name defined in MGConversation, but here the value is a String, not a long.
    @DatabaseField (columnName = MGConversation.LAST_UPDATED)
    private String lastUpdated;

    @DatabaseField
    private String profilePicture;

    @DatabaseField
    private String status;

    @DatabaseField
    private String department;

    @DatabaseField
    private String phone;

    @DatabaseField
    private String role;

    // The column default is TRUE; the User constructor sets it to false explicitly.
    @DatabaseField (defaultValue = "TRUE")
    private boolean disabled;

    public MGUser() {
    }

    public MGUser(@NotNull final JSONObject object) {
        // Without a jid key every field stays null or false, including the primary key.
        if (object.containsKey("jid")) { // Jid is the only required field.
            jid = (String) object.get("jid");

            if (object.containsKey("email")) {
                email = (String) object.get("email");
            }
            if (object.containsKey("is_away")) {
                // Casts to Boolean and unboxes, so a JSON null throws NullPointerException and a
                // non-boolean throws ClassCastException.
                away = (Boolean) object.get("is_away");
            }
            if (object.containsKey("department")) {
                department = (String) object.get("department");
            }
            if (object.containsKey("first_name")) {
                // Names and picture go through setters so they are stored encrypted; the other
                // keys are assigned as plain text.
                setFirstName((String)object.get("first_name"));
            }
            if (object.containsKey("last_name")) {
                setLastName((String) object.get("last_name"));
            }
            if (object.containsKey("phone_number")) {
                phone = (String) object.get("phone_number");
            }
            if (object.containsKey("profile_picture")) {
                setProfilePicture((String) object.get("profile_picture"));
            }
            if (object.containsKey("role")) {
                role = (String) object.get("role");
            }
            if (object.containsKey("status")) {
                status = (String) object.get("status");
            }
        }
    }

    public MGUser(@NotNull final User user) {
        setFirstName(user.firstName);
        setLastName(user.lastName);
        // Unboxes the Boolean, so a null isAway throws NullPointerException.
        away = user.isAway;
        role = user.role;
        department = user.department;
        jid = user.jid;
        setProfilePicture(user.profilePicture);
        disabled = false;
    }

    public String getDepartment() {
        return department;
    }

    public String getFirstName() {
        return MGEncryptionManager.decrypt(firstName);
    }

    public String getLastName() {
        return MGEncryptionManager.decrypt(lastName);
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getProfilePicture() {
        return MGEncryptionManager.decrypt(profilePicture);
    }

    public String getRole() {
        return role;
    }

    public String getJid() {
        return jid;
    }

    public boolean isAway() {
        return away;
    }

    public void setDepartment(final String department) {
        this.department = department;
    }

    public void setFirstName(final String firstName) {
        this.firstName = MGEncryptionManager.encrypt(firstName);
    }

    public void setLastName(final String lastName) {
        this.lastName = MGEncryptionManager.encrypt(lastName);
    }

    public void setProfilePicture(final String profilePicture) {
        this.profilePicture = MGEncryptionManager.encrypt(profilePicture);
    }

    public void setRole(final String role) {
        this.role = role;
    }

    public boolean hasValidJid() {
        // Compares with the literal text "null", so a null jid returns true.
        return !"null".equals(jid);
    }

    @Override
    public int compareTo(@NotNull final MGUser that) {
        // Both names are decrypted before comparing, so the order follows the plain text.
        final String thisLastName = this.getLastName();
        final String thatLastName = that.getLastName();
        int comparison;
        if (Strings.isNullOrEmpty(thisLastName)) {
            // Null or empty sorts first: "" against "Smith" gives -1, "Smith" against null gives
            // 1, two empties give 0.
            comparison = Strings.isNullOrEmpty(thatLastName) ? 0 : -1;
        } else if (Strings.isNullOrEmpty(thatLastName)) {
            comparison = 1;
        } else {
            // String.compareTo is case-sensitive, so "adams" sorts after "Zhang".
            comparison = thisLastName.compareTo(thatLastName);
            // Ties on last name fall back to the first name with the same empty-first rule.
            if (comparison == 0) {
                final String thisFirstName = this.getFirstName();
                final String thatFirstName = that.getFirstName();
                if (Strings.isNullOrEmpty(thisFirstName)) {
                    comparison = Strings.isNullOrEmpty(thatFirstName) ? 0 : -1;
                } else if (Strings.isNullOrEmpty(thatFirstName)) {
                    comparison = 1;
                } else {
                    comparison = thisFirstName.compareTo(thatFirstName);
                }
            }
        }
        return comparison;
    }

    @NotNull
    public String displayNameAway() {
        // Example: an away user named Alex Smith gives "Alex Smith (Away)".
        return displayName() + (isAway() ? " (Away)" : "");
    }

    @NotNull
    public String displayName() {
        // skipNulls drops a null name, so a null first name gives just the last name, while an
        // empty first name still leaves a leading space.
        return Joiner.on(" ").skipNulls().join(getFirstName(), getLastName());
    }

    /**
     * Display name with last name first, ie Smith, Alex
     */
    @NotNull
    public String getDisplayNameLastNameFirst() {
        // Example: a null first name gives just the last name with no comma.
        return Joiner.on(", ").skipNulls().join(getLastName(), getFirstName());
    }

    public String departmentSubtitle(String noUserInformation) {
        // Passes department before role, with a space separator and the given fallback text, to
        // MGStringUtils.join; roleSubtitle passes them in the other order.
        return MGStringUtils.join(noUserInformation, " ", Lists.newArrayList(department, role));
    }

    public String roleSubtitle(String noUserInformation) {
        return MGStringUtils.join(noUserInformation, " ", Lists.newArrayList(role, department));
    }

    public boolean hasDepartment() {
        // Null or empty counts as no department; hasRole applies the same rule to role.
        return !Strings.isNullOrEmpty(getDepartment());
    }

    public boolean hasRole() {
        return !Strings.isNullOrEmpty(getRole());
    }
}
