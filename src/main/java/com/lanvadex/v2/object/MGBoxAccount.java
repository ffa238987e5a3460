/*
 * Stores one account row through ORMLite, keyed by an int id supplied by the caller rather than
 * generated. It keeps an alias, an access token, a refresh token and a last-updated time, each
 * read and written through plain getters and setters. compareTo returns 0 for every pair, so all
 * accounts compare as equal.
 */
package com.lanvadex.v2.object;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.jetbrains.annotations.Nullable;

@DatabaseTable
public class MGBoxAccount implements Comparable<MGBoxAccount> {
    /**
     * The primary key is not generated; an account made with the no-argument constructor keeps id
     * 0 until ORMLite loads a stored value.
     */
    @DatabaseField(id = true, generatedId = false)
    private int id;

    @DatabaseField
    private String alias;

    @DatabaseField
    private String accessToken;

    @DatabaseField
    private String refreshToken;

    @DatabaseField
    private long lastUpdated;

    public MGBoxAccount() {
        // Used by ORMLite
    }

    /**
     * Sets the primary key; the other fields stay null or 0 until their setters are called.
     */
    public MGBoxAccount(final int id) {
        this.id = id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAlias() {
        return alias;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getRefreshToken() {
        return refreshToken;
    }



    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public void setLastUpdated(final long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setRefreshToken(final String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public int compareTo(@Nullable final MGBoxAccount mgBoxAccount) {
        // Returns 0 regardless of the argument, even when it is null.
        return 0;
    }
}
