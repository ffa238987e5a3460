/*
 * Holds the fields returned for a signed-in user: identity, institution, role, department, contact
 * details, away state, channels, state and a token. Four fields are marked deprecated but are
 * still kept and printed. toString writes out every field by name in one line.
 */
package com.lanvadex.v2.object;

import com.google.gson.JsonObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("InspectionUsingGrayColors")
public class LoginResult {
    public String email;
    public String jid;
    public String firstName;
    public String lastName;
    public List<String> institutions;
    public String institutionId;
    public String role;
    public String roleId;
    public String department;
    public String departmentId;
    public String phoneNumber;
    public String profilePicture;
    /**
     * Kept as text here, while MGProfile stores its own availableAfter as a long.
     */
    public String availableAfter;
    public boolean isAway;
    public List<String> channels;
    public String state;

    public String token;
    @Deprecated
    public String tokenExpires;

    @Deprecated
    public JsonObject extras;
    @Deprecated
    public String xmppHost;
    @Deprecated
    public String restHost;

    @Override
    @NotNull
    public String toString() {
        // String fields are wrapped in single quotes, so a null string prints as 'null', while
        // lists, the boolean and extras print bare. The output includes the token value.
        return "LoginResult{" +
            "email='" + email + '\'' +
            ", jid='" + jid + '\'' +
            ", firstName='" + firstName + '\'' +
            ", lastName='" + lastName + '\'' +
            ", institutions=" + institutions +
            ", institutionId='" + institutionId + '\'' +
            ", role='" + role + '\'' +
            ", roleId='" + roleId + '\'' +
            ", department='" + department + '\'' +
            ", departmentId='" + departmentId + '\'' +
            ", phoneNumber='" + phoneNumber + '\'' +
            ", profilePicture='" + profilePicture + '\'' +
            ", availableAfter='" + availableAfter + '\'' +
            ", isAway=" + isAway +
            ", channels=" + channels +
            ", state='" + state + '\'' +
            ", token='" + token + '\'' +
            ", tokenExpires='" + tokenExpires + '\'' +
            ", extras=" + extras +
            ", xmppHost='" + xmppHost + '\'' +
            ", restHost='" + restHost + '\'' +
            '}';
    }

}
