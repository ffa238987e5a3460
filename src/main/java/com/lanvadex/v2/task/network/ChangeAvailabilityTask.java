/*
 * Sends a new quiet time to the server and updates the main screen to match. The network call runs
 * in run(), and UI work is posted back with runOnUiThread. The single offset decides both the time
 * sent and the availability shown.
 */
package com.lanvadex.v2.task.network;

import android.app.AlertDialog;

import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGMainActivity;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.R;
import com.lanvadex.v2.network.RestCompatibility;

import javax.inject.Inject;

import net.minidev.json.JSONObject;

public class ChangeAvailabilityTask implements Runnable {

    private MGMainActivity mgMainActivity;
    private final long awayDiffMs;

    @Inject protected RestCompatibility rest;

    public ChangeAvailabilityTask(MGMainActivity mgMainActivity, long awayDiffMs) {
        this.mgMainActivity = mgMainActivity;
        this.awayDiffMs = awayDiffMs;
        ((MGLanvadex) mgMainActivity.getApplication()).inject(this);
    }

    @Override
    public void run() {
        // A negative offset means available now. With -1000, isAvailable is true and the time sent
        // is one second in the past; with 3600000, the user is away and the time is one hour
        // ahead.
        final boolean isAvailable = awayDiffMs < 0;
        final long time = System.currentTimeMillis() + awayDiffMs;
        JSONObject result = rest.setQuietTime(time);
        if (!rest.isSuccessful(result, mgMainActivity)) {
            mgMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(mgMainActivity)
                            .setTitle("")
                            .setMessage(mgMainActivity.getString(R.string.error_default))
                            .setPositiveButton(
                                    mgMainActivity.getString(R.string.close),
                                    null
                            ).show();
                    // On failure the UI is set to the opposite of the requested state, and the
                    // stored available-after time is left unchanged.
                    mgMainActivity.setUIAccordingToAvailability(!isAvailable);
                }
            });
        } else {
            MGDataManager.setAvailableAfter(time);
            mgMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mgMainActivity.menu.isMenuShowing()) {
                        mgMainActivity.menu.toggle();
                    }
                    mgMainActivity.setUIAccordingToAvailability(isAvailable);
                }
            });
        }
    }

}
