/*
 * Refreshes the cached user directory from the server, but only when preferences report it as
 * expired. It then updates the main activity's user ids, records the fetch time and redraws the
 * directory view on the UI thread. When the directory is not expired, it does nothing.
 */
package com.lanvadex.v2.task.network;

import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGMainActivity;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.network.RestClient;
import com.lanvadex.v2.object.DirectoryResult;
import com.lanvadex.v2.preferences.PreferencesAccess;

import javax.inject.Inject;

public class FetchDirectoryTask implements Runnable {

    private MGMainActivity mgMainActivity;
    @Inject protected RestClient rest;
    @Inject protected PreferencesAccess preferences;

    public FetchDirectoryTask(MGMainActivity mgMainActivity) {
        this.mgMainActivity = mgMainActivity;
        ((MGLanvadex) mgMainActivity.getApplication()).inject(this);
    }

    @Override
    public void run() {
        if (preferences.isDirectoryExpired()) {
            DirectoryResult directoryResult = rest.directory();
            MGDataManager.processDirectory(directoryResult);

            mgMainActivity.getUserIds();

            // Will not update unless API request successful (otherwise will timeout soon enough)
            preferences.updateDirectoryFetched();
            // View changes go through runOnUiThread, so this runnable can be run from any thread.
            mgMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mgMainActivity.refreshDirectoryView(null);
                }
            });
        }
    }
}
