/*
 * Plain data holder for a user: type, id, name and login address.
 */
package com.lanvadex.v2.box;

public class User {

    public String type;

    public String id;

    public String name;

    public String login;

}
