/*
 * A small state machine over Step drives one prompt and one input field. show sets the step,
 * changes the prompt and clears the field, and each press of done feeds the typed text to next.
 * The unlock and old-PIN steps compare against the stored profile's PIN. The new and confirm steps
 * collect a non-empty PIN twice before saving it with MGDataManager.setPin. A successful unlock or
 * save records activity time and finishes; with no profile the screen closes at once.
 */
package com.lanvadex.v2.pin;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.preferences.PreferencesAccess;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

/**
 * The PIN screen. With no PIN stored it sets one (entered twice); with "extraChangePin" it asks for
 * the old PIN, then the new one twice; otherwise it unlocks the app after the inactivity timeout.
 */
public class MGPinActivity extends SherlockFragmentActivity {
    /**
     * OLD checks the current PIN before a change, NEW takes the first entry of a new PIN, CONFIRM
     * the second, and UNLOCK checks the PIN after the timeout.
     */
    private enum Step { OLD, NEW, CONFIRM, UNLOCK }

    @Inject protected PreferencesAccess preferences;

    private Step step;
    /**
     * First entry of the new PIN, held between NEW and CONFIRM.
     */
    private String newPin;
    private TextView prompt;
    private EditText pinField;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MGLanvadex) getApplication()).inject(this);
        setContentView(R.layout.mg_pin);

        prompt = (TextView) findViewById(R.id.prompt);
        pinField = (EditText) findViewById(R.id.pin);
        Button done = (Button) findViewById(R.id.pin_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next(pinField.getText().toString());
            }
        });

        // Order of checks: with no profile the screen finishes; with no PIN, setting one wins even
        // when extraChangePin was asked for; then change; otherwise unlock.
        MGProfile profile = MGDataManager.getProfile().orNull();
        if (profile == null) {
            finish();
        } else if (!profile.hasPin()) {
            show(Step.NEW, R.string.pin_new);
        } else if (getIntent().getBooleanExtra("extraChangePin", false)) {
            show(Step.OLD, R.string.pin_old);
        } else {
            show(Step.UNLOCK, R.string.pin_enter);
        }
    }

    private void show(Step step, int text) {
        this.step = step;
        prompt.setText(text);
        // Clearing the field means each step, including a retry, starts with empty input.
        pinField.setText("");
    }

    private void next(String pin) {
        switch (step) {
            case OLD:
            case UNLOCK:
                // OLD and UNLOCK share this comparison; a wrong PIN keeps the same step and shows
                // pin_wrong.
                if (!pin.equals(MGDataManager.getProfile().get().getPin())) {
                    show(step, R.string.pin_wrong);
                } else if (step == Step.OLD) {
                    show(Step.NEW, R.string.pin_new);
                } else {
                    // The time is updated before finishing, so MGBaseActivity's onResume does not
                    // find it expired and reopen this screen.
                    preferences.updateLastActivity();
                    finish();
                }
                break;
            case NEW:
                // An empty entry re-prompts NEW and is never stored.
                if (pin.isEmpty()) {
                    show(Step.NEW, R.string.pin_new);
                } else {
                    newPin = pin;
                    show(Step.CONFIRM, R.string.pin_confirm);
                }
                break;
            case CONFIRM:
                if (pin.equals(newPin)) {
                    MGDataManager.setPin(pin);
                    preferences.updateLastActivity();
                    finish();
                } else {
                    // A mismatch, such as 1234 then 1243, returns to NEW, so both entries must be
                    // typed again.
                    show(Step.NEW, R.string.pin_mismatch);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Changing the PIN may be abandoned; setting or unlocking may not reveal the app behind.
        if (getIntent().getBooleanExtra("extraChangePin", false) && MGDataManager.getProfile().get().hasPin()) {
            super.onBackPressed();
        } else {
            // Sends the whole task to the background instead of finishing, so this screen is still
            // on top when the user returns.
            moveTaskToBack(true);
        }
    }
}
