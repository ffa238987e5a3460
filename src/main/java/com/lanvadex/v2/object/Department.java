/*
 * Holds a department id and name; toString returns only the name.
 */
package com.lanvadex.v2.object;

public class Department {
    public String id;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
