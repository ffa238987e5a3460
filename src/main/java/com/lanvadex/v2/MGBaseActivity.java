/*
 * Shared base for the signed-in screens. onCreate injects dependencies and installs the custom
 * action bar with back wired to onBackPressed, then lets the subclass fill in the bar. It then
 * builds a full-screen container and adds the subclass's main fragment. onResume and onPause keep
 * the app-wide backgrounded flag and the last-activity time current. onResume also opens the PIN
 * screen when a profile exists and either has no PIN or has passed the inactivity timeout.
 * Subclasses supply the label, the action bar setup and the main fragment.
 */
package com.lanvadex.v2;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.common.base.Optional;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.pin.MGPinActivity;
import com.lanvadex.v2.preferences.PreferencesAccess;
import com.lanvadex.v2.view.MGBaseFragment;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the signed-in screens: injects the activity, sets up the custom action bar (back,
 * center_text, right_button), hosts the main fragment in fragment_container, tracks whether the app
 * is in the background and guards the screen with the PIN.
 */
public abstract class MGBaseActivity extends SherlockFragmentActivity {
    @Inject protected PreferencesAccess preferences;

    @Nullable protected WeakReference<ServiceConnection> serviceConnection;

    protected View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Tag passed along with exceptions in printStackTrace.
     */
    protected abstract String getLabel();

    /**
     * Called from onCreate after the custom view is installed, so implementations can look up
     * center_text or right_button through getSupportActionBar().getCustomView().
     */
    protected abstract void initActionBarView();

    /**
     * Called on every onCreate, including recreation, but its result is added only on a fresh
     * start; null means no fragment is added.
     */
    @Nullable
    protected abstract MGBaseFragment getMainFragment();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Injection comes first so that preferences is set before onResume or onPause read it.
        super.onCreate(savedInstanceState);
        ((MGLanvadex) getApplication()).inject(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.mg_action_bar);
        actionBar.getCustomView().findViewById(R.id.back).setOnClickListener(backListener);
        initActionBarView();

        // Built in code with the id fragment_container, so subclasses need no layout, and
        // findFragmentById can find the fragment again after recreation.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(container);

        MGBaseFragment fragment = getMainFragment();
        // On recreation the fragment manager restores the previous fragment into the container
        // itself, so adding it again would show two.
        if (savedInstanceState == null && fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, fragment);
            ft.commit();
            // Forces the add to happen now, so findFragmentById returns the fragment to code
            // running right after onCreate.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set false here and true in onPause. When moving between screens the next screen's
        // onResume runs after this one's onPause, so the flag ends false while the user stays in
        // the app.
        MGLanvadex.setAppBackgrounded(false);

        // The reminder text is cleared as it is read, so it appears in exactly one toast.
        Optional<String> toast = preferences.getAndResetReminderToast();
        if (toast.isPresent()) {
            Toast.makeText(this, toast.get(), Toast.LENGTH_LONG).show();
        }

        Optional<MGProfile> profile = MGDataManager.getProfile();
        // No profile means no PIN check. With a profile, a missing PIN forces setting one, and an
        // expired last-activity time forces an unlock.
        if (profile.isPresent()
                && (!profile.get().hasPin() || preferences.isLastActivityExpired())) {
            Intent intent = new Intent(this, MGPinActivity.class);
            // SINGLE_TOP avoids stacking a second PIN screen; MGPinActivity extends
            // SherlockFragmentActivity, not this class, so its own resume does not trigger this
            // check.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MGLanvadex.setAppBackgrounded(true);
        // Records the time that isLastActivityExpired measures against on the next resume.
        preferences.updateLastActivity();
    }

    public void printStackTrace(Exception e) {
        MGLanvadex.printStackTrace(e, getLabel());
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();

        // imm or the focused view may be null, for example when no view has focus, and then
        // nothing is hidden.
        if (imm != null && imm.isActive() && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
