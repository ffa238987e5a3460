/*
 * Holds a user's names, role, department, picture, jid, away state and institutions as public
 * fields; the MGUser constructor copies some of them into its stored row.
 */
package com.lanvadex.v2.object;

import java.util.List;

@SuppressWarnings({"CanBeFinal", "unused", "NullableProblems"})
public class User {

    public static class Institution {
        public String name;
        public String uri;
    }

    // A boxed Boolean, so it can be null; the MGUser constructor unboxes it.
    public Boolean isAway;
    public String firstName;
    public String lastName;
    public String revName;
    public String role;
    public String department;
    public String profilePicture;
    public String jid;
    public String uri;
    public String name;
    public String availableAfter;
    public List<Institution> institutions;
}
