package com.lanvadex.v2.preferences;

import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lanvadex.v2.MGLanvadex;

/**
 * Implementation of preferences backed by Android's shared preferences, for the Lanvadex client.
 * <p>
 * All functions must be safe to be called on background threads.
 */
public class SharedPreferencesAccess implements PreferencesAccess {
    /**
     * These are keys in the app's shared preferences. Renaming one orphans any value already
     * stored under the old key.
     */
    private static final String LAST_ACTIVITY = "last_activity";
    private static final String TOAST = "toast";
    private static final String LAST_DIRECTORY_FETCH = "last_directory_fetch";
    private static final String LAST_LOGIN_EMAIL = "last_login_email";

    /**
     * Updates the last access time
     */
    @Override
    public void updateLastActivity() {
        SharedPreferences.Editor editor = MGLanvadex.getSharedPreferences().edit();
        editor.putLong(LAST_ACTIVITY, System.currentTimeMillis());
        // apply() writes to disk asynchronously, so callers on any thread return without waiting.
        editor.apply();
    }

    /**
     * Checks if the last activity is expired
     *
     * @return true if the activity is expired, false otherwise
     */
    @Override
    public boolean isLastActivityExpired() {
        // The timeout comes from the "ptm" entry and defaults to 14400000 ms, which is 4 hours.
        // With no stored activity, lastActivity is 0, so the session always counts as expired.
        int timeoutMs = MGLanvadex.getSharedPreferences().getInt("ptm", 14400000);
        long lastActivity = MGLanvadex.getSharedPreferences().getLong(LAST_ACTIVITY, 0);
        return System.currentTimeMillis() - lastActivity > timeoutMs;
    }

    @Override
    public void setReminderToast(String message) {
        MGLanvadex.getSharedPreferences().edit().putString(TOAST, message).apply();
    }

    /**
     * Returns the stored toast message and sets it to null immediately after retrieval
     *
     * @return the stored reminder toast. Returns absent if there is no stored value
     */
    @Override
    public Optional<String> getAndResetReminderToast() {
        String toastMessage = MGLanvadex.getSharedPreferences().getString(TOAST, null);
        // The message is cleared before returning, so it is handed out at most once. A stored
        // empty string is reported as absent, the same as a missing one.
        setReminderToast(null);
        return Strings.isNullOrEmpty(toastMessage) ?
                Optional.<String>absent() :
                Optional.of(toastMessage);
    }

    @Override
    public boolean isDirectoryExpired() {
        long lastDirectoryFetch = MGLanvadex.getSharedPreferences().getLong(LAST_DIRECTORY_FETCH, 0);
        // The directory counts as stale 15 seconds after the last fetch. A fetch time of 0 (never
        // fetched or cleared) is always stale.
        return System.currentTimeMillis() - lastDirectoryFetch > 15000L;
    }

    @Override
    public void updateDirectoryFetched() {
        MGLanvadex.getSharedPreferences().edit().putLong(LAST_DIRECTORY_FETCH,
                System.currentTimeMillis()).apply();
    }

    /**
     * Clears all user-specific settings.
     */
    @Override
    public void clearAllSettings() {
        SharedPreferences.Editor editor = MGLanvadex.getSharedPreferences().edit();
        // A null put removes the key, so getPushToken then reports absent. Resetting the fetch
        // time to 0 makes the next isDirectoryExpired return true. The login email and activity
        // time stay in place.
        editor.putString("device_token", null);
        editor.putLong(LAST_DIRECTORY_FETCH, 0L).apply();
    }

    /**
     * @return a possibly-absent string. Does not return the empty string.
     */
    @Override
    public Optional<String> getPushToken() {
        String pushToken = MGLanvadex.getSharedPreferences().getString("device_token", null);
        return Optional.fromNullable(pushToken);
    }

    /**
     * Stores the given push token.
     *
     * @param pushToken a non-null, non-empty string
     * @throws IllegalArgumentException if pushToken is empty or null
     */
    @Override
    public void setPushToken(String pushToken) {
        // Rejecting empty values keeps stored tokens non-empty.
        if (Strings.isNullOrEmpty(pushToken)) {
            throw new IllegalArgumentException("Cannot set push token to null or the empty string");
        }
        SharedPreferences prefs = MGLanvadex.getSharedPreferences();
        prefs.edit().putString("device_token", pushToken).apply();
    }

    /**
     * Updates the last (successful) login e-mail.
     *
     * @param email the e-mail with which the user just logged in.
     */
    @Override
    public void setLastLoginEmail(String email) {
        // checkArgument throws IllegalArgumentException on null or empty input, the same contract
        // as setPushToken.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(email));
        MGLanvadex.getSharedPreferences().edit().putString(LAST_LOGIN_EMAIL, email).apply();
    }

    /**
     * @return the email with which the user last logged in, if known.
     */
    @Override
    public Optional<String> getLastLoginEmail() {
        String lastLoginEmail = MGLanvadex.getSharedPreferences().getString(LAST_LOGIN_EMAIL, null);
        return Optional.fromNullable(lastLoginEmail);
    }
}
