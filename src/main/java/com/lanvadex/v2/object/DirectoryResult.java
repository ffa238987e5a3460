/*
 * Holds a directory lookup result whose users are grouped by institution.
 */
package com.lanvadex.v2.object;

import java.util.List;

public class DirectoryResult {
    public List<Institution> userList;
    public boolean success;

    public static class Institution {
        public String name;
        public String uri;
        List<User> users;
    }

    public List<User> getUsers() {
        // Reads only the first institution's users; a null userList throws NullPointerException
        // and an empty one throws IndexOutOfBoundsException.
        return userList.get(0).users;
    }


}
