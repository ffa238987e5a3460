/*
 * Holds an institution's id, name, location, nicknames and email domains, filled in through one
 * constructor.
 */
package com.lanvadex.v2.object;

import java.util.List;

public class Institution {
    public int id;
    public String name;
    public String location;
    public List<String> nicknames;
    public List<String> emailDomains;

    public Institution(int id, String name, String address, List<String> nicknames, List<String> emailDomains) {
        this.id = id;
        this.name = name;
        // The address argument is stored in the location field.
        this.location = address;
        this.nicknames = nicknames;
        this.emailDomains = emailDomains;
    }
}
