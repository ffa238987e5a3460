package com.lanvadex.v2.preferences;

import com.google.common.base.Optional;

/**
 * Per-user settings store. The app gets its single instance through PreferencesModule.
 */
public interface PreferencesAccess {
    /**
     * Updates the last access time
     */
    void updateLastActivity();

    /**
     * Checks if the last activity is expired
     *
     * @return true if the activity is expired, false otherwise
     */
    boolean isLastActivityExpired();

    /**
     * Stores a message that getAndResetReminderToast returns once. Passing null clears it.
     */
    void setReminderToast(String message);

    /**
     * Returns the stored toast message and sets it to null immediately after retrieval
     *
     * @return the stored reminder toast. Returns absent if there is no stored value
     */
    Optional<String> getAndResetReminderToast();

    /**
     * @return true if it has passed a minimum wait time for directory fetch.
     */
    boolean isDirectoryExpired();

    /**
     * Bookkeeping for when the directory fetch was last done
     */
    void updateDirectoryFetched();

    /**
     * Clears all user-specific settings.
     */
    void clearAllSettings();

    /**
     * @return a possibly-absent string. Does not return the empty string.
     */
    Optional<String> getPushToken();

    /**
     * Stores the given push token.
     *
     * @param pushToken a non-null, non-empty string
     * @throws IllegalArgumentException if pushToken is empty or null
     */
    void setPushToken(String pushToken);

    /**
     * Records the email of the latest successful login. The shared-preferences implementation
     * rejects null or empty values.
     */
    void setLastLoginEmail(String email);

    /**
     * @return the email with which the user last logged in, if known.
     */
    Optional<String> getLastLoginEmail();
}
