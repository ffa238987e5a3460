/*
 * Loads the list of institutions for the welcome screen in the background and hands it to the
 * activity. Once the list is non-empty, it starts the activity's search. A failed request is
 * logged, and a network failure also shows a toast. In either failure case an empty list is
 * stored, so later code sees an empty list rather than a missing one.
 */
package com.lanvadex.v2.task.network;

import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.MGWelcomeActivity;
import com.lanvadex.v2.network.RestClient;
import com.lanvadex.v2.object.Institution;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

import retrofit.RetrofitError;

public class FetchInstitutionsTask extends NetworkTask<Void, Void, Void> {

    private static final String TAG = "FetchInstitutionsTask";

    private MGWelcomeActivity activity;

    @Inject protected RestClient rest;

    public FetchInstitutionsTask(MGWelcomeActivity activity) {
        this.activity = activity;
        ((MGLanvadex) activity.getApplication()).inject(this);
    }

    @Override
    @Nullable
    protected Void doInBackground(Void... ignore) {
        try {
            List<Institution> institutions = rest.institutions();
            activity.setInstitutionList(institutions);
        } catch (RetrofitError e) {
            if (e.isNetworkError()) {
                MGLanvadex.printStackTrace(e, TAG);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Network connectivity error. Functionality may be affected.", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                MGLanvadex.printStackTrace(e, TAG);
            }
            // Storing an empty list on failure makes onPostExecute take its no-institutions branch
            // instead of calling search.
            activity.setInstitutionList(new ArrayList<Institution>());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void ignore) {
        // Both a null list and an empty list skip search and only write an info log line.
        if (activity.getInstitutionList() == null || activity.getInstitutionList().size() == 0) {
            Crashlytics.log(Log.INFO, TAG, "No institutions found. Haven't handled this case yet");
        } else {
            activity.search();
        }
    }
}
