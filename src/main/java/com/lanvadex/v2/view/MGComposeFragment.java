/*
 * Runs the compose screen: a search field that filters users, a list to pick recipients from,
 * recipient tokens, a subject, a message body with an importance toggle, and a send button. Views
 * and handlers are bound by ButterKnife in onCreateView, and the list adapter is attached in
 * onActivityCreated. Edits to the search field go through a TextWatcher that asks the host to
 * refresh matches or, for a blank term, leaves search mode via toggleUI; refresh enters it.
 * Selection, removal, counts and sending all go through MGComposeActivity, which must be the host
 * activity.
 */
package com.lanvadex.v2.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;
import butterknife.OnTouch;

import com.google.common.base.Strings;
import com.lanvadex.v2.MGComposeActivity;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.util.MGStringUtils;
import com.lanvadex.v2.util.MGViewUtils;
import com.lanvadex.v2.view.adapter.UsersAdapter3;
import com.lanvadex.v2.view.holder.UserHolder;

import org.jetbrains.annotations.NotNull;

public class MGComposeFragment extends MGBaseFragment {
    private static final String TAG = "MGComposeFragment";

    @InjectView(R.id.list) ListView list;
    @InjectView(R.id.topic) MGEditText topicField;

    /**
     * The EditText that is at the top of the screen, on which the user types his search terms.
     */
    @InjectView(R.id.search) EditText searchField;
    @InjectView(R.id.message) EditText contentField;
    @InjectView(R.id.auto_complete) RelativeLayout autoCompleteView;
    @InjectView(R.id.recipients) LinearLayout recipients;
    @InjectView(R.id.top_header) TextView recipientsHeader;
    @InjectView(R.id.second_header) TextView secondHeader;
    @InjectView(R.id.send_button) Button sendButton;
    private Toast toast;

    /**
     * The 'X' image that is drawn at the right side of the search EditText, when it contains text.
     */
    private Drawable x;

    /**
     * The diameter of one of the sides of the 'X'
     */
    private int xDiameter;

    /**
     * Whether the message is sent as important; flipped by taps on the body field's right-hand
     * icon and passed to compose on send.
     */
    private boolean importance;

    @Override
    @NotNull
    public String getLabel() {
        return TAG;
    }

    @SuppressWarnings("unused")
    @OnTouch(R.id.search)
    boolean onTouchSearch(View v, @NotNull MotionEvent event) {
        // Acts only on finger lift, and only in the strip of width getXDiameter() just inside the
        // right padding where the clear icon sits; e.g. width 400, right padding 10 and diameter
        // 50 give a threshold of 340, so x = 360 counts and x = 300 does not.
        if (event.getAction() == MotionEvent.ACTION_UP)
            if (event.getX() > (searchField.getWidth() - searchField.getPaddingRight() - getXDiameter())) {
                if (searchField.getText().length() > 0) {
                    // Clearing the text fires searchListener, which removes the icon and leaves
                    // search mode.
                    searchField.setText("");
                } else {
                    Log.d(TAG, "TODO start using picker");
                }
            }
        // Returning false lets the EditText still process the touch, so focus and cursor placement
        // work as usual.
        return false;
    }

    @SuppressWarnings("unused")
    @OnTouch(R.id.message)
    boolean onTouch(View view, @NotNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP)
            if (event.getX() > (contentField.getWidth() - contentField.getPaddingRight() - MGViewUtils.DipToPixels(25))) {
                importance = !importance;
                setImportantButton();
                // One Toast is kept and its text replaced, so rapid taps update a single message
                // instead of queuing one toast per tap.
                if (toast == null) {
                    toast = Toast.makeText(getContainingActivity(), "Important message " + MGStringUtils.importanceText(importance),
                            Toast.LENGTH_SHORT);
                }
                else {
                    toast.setText("Important message " + MGStringUtils.importanceText(importance));
                }
                toast.show();
            }

        return false;
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.send_button)
    void tryCompose(View view) {
        // Both checks use trimmed text, so whitespace-only input counts as blank: a blank subject
        // is replaced by one the activity builds from the participants, while a blank body stops
        // the send with a dialog.
        String topic = topicField.getText().toString().trim();
        if (topic.length() == 0) {
            topic = getContainingActivity().generateSubjectFromParticipants();
        }
        String message = contentField.getText().toString().trim();
        if (message.length() == 0) {
            new AlertDialog.Builder(getContainingActivity())
                    .setMessage("Message cannot be empty.")
                    .setPositiveButton(getResources().getString(R.string.close), null)
                    .show();
            return;
        }
        // The trimmed topic and message go to the activity together with the current importance
        // flag.
        getContainingActivity().compose(topic, message, importance);
    }

    @SuppressWarnings("unused")
    @OnItemClick(R.id.list)
    void onSelect(AdapterView<?> parent, @NotNull View v, int position, long id) {
        // Row views carry a UserHolder in their tag; rows without one, or with a null or empty
        // jid, are ignored.
        UserHolder holder = (UserHolder) v.getTag();
        if (holder != null && !Strings.isNullOrEmpty(holder.jid)) {
            // Clearing the search first makes searchListener leave search mode before the activity
            // records the selection.
            searchField.setText("");
            getContainingActivity().select(holder.jid);
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.mg_compose, container, false);
        // The bound fields are usable only after this injection, so every step below that touches
        // them must follow it.
        ButterKnife.inject(this, view);

        // The screen starts outside search mode, with the suggestion area hidden.
        autoCompleteView.setVisibility(View.GONE);
        list.setEmptyView(view.findViewById(R.id.empty));
        topicField.setSingleLine(true);
        topicField.setHint("Type Subject");

        /* Add a listener that listens for changes in the text of the search EditText */
        searchField.addTextChangedListener(searchListener);

        // Draws the icon for the starting state, where importance is false.
        setImportantButton();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter receives the fragment itself and is set here, after the view has been
        // created.
        list.setAdapter(new UsersAdapter3(this));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Shows the clear icon only if the field already holds text, matching what searchListener
        // does on each edit.
        if (searchField.getText().length() > 0) {
            searchField.setCompoundDrawables(null, null, getX(), null);
        } else {
            searchField.setCompoundDrawables(null, null, null, null);
        }

        // Recomputes the header count each time the fragment starts.
        updateSelectedCount();
    }

    @Override
    public void refresh() {
        // The cast expects the UsersAdapter3 set in onActivityCreated to still be the list's
        // adapter.
        if (list != null)
            ((UsersAdapter3) list.getAdapter()).notifyDataSetChanged();

        // A nonblank term puts the screen into search mode; a blank one leaves visibility as it
        // is.
        if (searchField.getText().toString().trim().length() > 0) {
            toggleUI(true);
        }
    }

    private void setImportantButton() {
        int IMPORTANCE_BUTTON_DIAMETER = MGViewUtils.DipToPixels(20);
        if (importance) {
            Drawable importantEnabled = getResources().getDrawable(R.drawable.important_enabled);
            // Bounds are set explicitly because setCompoundDrawables draws a drawable at the
            // bounds it already has.
            importantEnabled.setBounds(0, 0, IMPORTANCE_BUTTON_DIAMETER, IMPORTANCE_BUTTON_DIAMETER);
            contentField.setCompoundDrawables(null, null, importantEnabled, null);
        } else {
            Drawable importantDisabled = getResources().getDrawable(R.drawable.important_disabled);
            importantDisabled.setBounds(0, 0, IMPORTANCE_BUTTON_DIAMETER, IMPORTANCE_BUTTON_DIAMETER);
            contentField.setCompoundDrawables(null, null, importantDisabled, null);
        }
    }

    public void updateSelectedCount() {
        // Builds the header as the recipients string plus, e.g. for three selections, " (3 "
        // followed by the selected string and ")"; with zero selections only the plain title is
        // shown.
        String title = getResources().getString(R.string.recipients);
        int count = getContainingActivity().getSelectedUserCount();
        if (count > 0) {
            title += " (" + count + " " + getResources().getString(R.string.selected) + ")";
        }
        recipientsHeader.setText(title);
    }

    public void addUser(String jid) {
        MGUser user = MGDataManager.getUser(jid);
        // The display name is the stored user's first and last name joined by one space.
        String name = user.getFirstName() + " " + user.getLastName();
        // Each recipient is a token layout whose first child is a Button; the button's tag holds
        // the jid and its click asks for confirmation before removal.
        FrameLayout fl = (FrameLayout) getContainingActivity().getLayoutInflater().inflate(R.layout.mg_compose_user_token, null);
        Button button = (Button)fl.getChildAt(0);
        button.setOnClickListener(removeListener);
        button.setTag(jid);
        button.setText(name);
        // Index 0 puts the newest recipient at the front of the row.
        recipients.addView(fl, 0);
        updateSelectedCount();
    }

    @NotNull
    private View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Button button = (Button) v;
            // Removal needs a Yes in the dialog; the tapped button itself is handed to the
            // activity's removeUser.
            new AlertDialog.Builder(getContainingActivity())
                    .setMessage("Remove " + button.getText() + "?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getContainingActivity().removeUser(v);
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    };

    public void removeUser(@NotNull View v) {
        // Removes the parent of the given view, which for a token button is its FrameLayout
        // wrapper, so the whole token disappears.
        recipients.removeView((View) v.getParent());
        updateSelectedCount();
    }

    public String getTopic() {
        // These getters return raw, untrimmed text, unlike tryCompose, which trims.
        return topicField.getText().toString();
    }

    public String getSearchTerm() {
        return searchField.getText().toString();
    }

    public String getMessage() {
        return contentField.getText().toString();
    }

    /**
     * Provide the watcher that checks for changes to the search field, and toggles
     * the autocomplete view to be visible or invisible as appropriate.
     */
    @NotNull
    private TextWatcher searchListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Shows the clear 'X' while the search field has text, and either asks the
         * activity to refresh the matching users or hides the search views when
         * the trimmed search term is empty.
         */
        @Override
        public void afterTextChanged(@NotNull Editable editable) {
            // The clear icon follows the raw length, so spaces alone still show it, while the
            // search decision below uses the trimmed term.
            if (editable.length() == 0) {
                searchField.setCompoundDrawables(null, null, null, null);
            }
            else {
                searchField.setCompoundDrawables(null, null, getX(), null);
            }

            String term = editable.toString().trim();
            if (term.length() == 0) {
        /* Update the UI, so that all views that are dependent on a search are hidden */
                toggleUI(false);
            } else {
                // A nonblank term goes to the activity trimmed, e.g. "  ann " is sent as "ann".
                getContainingActivity().refreshView(term);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    private int getXDiameter() {
        // Zero marks the size as not yet computed, so DipToPixels runs only on first use.
        if (xDiameter == 0)
            xDiameter = MGViewUtils.DipToPixels(25);
        return xDiameter;
    }
    private Drawable getX() {
        // Loaded once and reused; the same size sets its bounds and feeds the touch test in
        // onTouchSearch.
        if (x == null) {
            x = getResources().getDrawable(R.drawable.x_grey);
            x.setBounds(0, 0, getXDiameter(), getXDiameter());
        }
        return x;
    }

    @NotNull
    public MGComposeActivity getContainingActivity() {
        // Casts the host activity, so any other host type fails here with a ClassCastException.
        return (MGComposeActivity) getActivity();
    }

    /**
     * If a search is currently taking place, show the associated views;
     * if not, show the rest of the views.
     * @param searchMode whether a search is currently taking place
     */
    private void toggleUI(boolean searchMode) {
        // Search mode shows only the suggestion area and hides the subject, body, second header
        // and send button; leaving it reverses each of these, while the recipients row and its
        // header are never changed here.
        if (searchMode) {
            autoCompleteView.setVisibility(View.VISIBLE);
            contentField.setVisibility(View.GONE);
            secondHeader.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            topicField.setVisibility(View.GONE);
        }
        else {
            autoCompleteView.setVisibility(View.GONE);
            contentField.setVisibility(View.VISIBLE);
            secondHeader.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            topicField.setVisibility(View.VISIBLE);
        }
    }

}
