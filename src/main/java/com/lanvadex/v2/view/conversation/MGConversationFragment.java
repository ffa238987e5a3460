/*
 * Shows a conversation inside its MGConversationActivity: a message list, a text field with an
 * importance toggle, a send button and a collapsible bar of image and web actions. onCreateView
 * inflates the layout, binds the views, adds a header button that asks the activity for older
 * history, and sets an adapter over the activity's message ids. The activity then drives redraws
 * through the refresh methods and notifyChanged, each of which posts its list work to the UI
 * thread. Sending, history loading, resend, delete and image actions are handed to the activity.
 * Taps on message rows open a resend/delete menu for unsent messages, send a read receipt for
 * important messages from others, or show who has read the message.
 */
package com.lanvadex.v2.view.conversation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lanvadex.v2.MGCameraActivity;
import com.lanvadex.v2.MGConversationActivity;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGXmppService;
import com.lanvadex.v2.R;
import com.lanvadex.v2.network.MGHttpClient;
import com.lanvadex.v2.network.MGXmppManager;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGReadReceipt;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.util.MGDateUtils;
import com.lanvadex.v2.util.MGStringUtils;
import com.lanvadex.v2.util.MGViewUtils;
import com.lanvadex.v2.view.FixedListView;
import com.lanvadex.v2.view.MGBaseFragment;
import com.lanvadex.v2.view.MGRelativeLayout;
import com.lanvadex.v2.xmpp.smack.XMPPConnection;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class MGConversationFragment extends MGBaseFragment
{
	/**
	 * True when the next sent message is flagged important; flipped by tapping the right edge of
	 * the text field and set back to false after an important message is sent.
	 */
	private boolean importance = false;

    @InjectView(R.id.list_view)
	FixedListView listView;
    @SuppressWarnings("NullableProblems")
    @InjectView(R.id.content)
    EditText contentField;
    @SuppressWarnings("NullableProblems")
    @InjectView(R.id.send)
    Button sendButton;
    @SuppressWarnings("NullableProblems")
    @InjectView(R.id.more)
    ImageButton moreButton;
    @SuppressWarnings("NullableProblems")
    @InjectView(R.id.away_list)
	TextView awayList;
    @SuppressWarnings("NullableProblems")
    @InjectView(R.id.more_bar)
    LinearLayout moreBar;
    @SuppressWarnings("NullableProblems")
    @InjectView(R.id.shadow)
    LinearLayout shadow;
    @SuppressWarnings("NullableProblems")
    @InjectView(R.id.new_image_button)
    RelativeLayout cameraButton;
    @SuppressWarnings("NullableProblems")
    @InjectView(R.id.import_image_button)
    RelativeLayout importButton;
    @SuppressWarnings("NullableProblems")
    @InjectView(R.id.box_image_button)
    RelativeLayout boxButton;
    /**
     * Kept between taps so repeated importance toggles update one toast's text instead of creating
     * a new toast each time.
     */
    private Toast toast;

	@OnClick (R.id.box_image_button)
	void onBoxClick(View v)
	{
		getContainingActivity().startWebActivity();
		// Each of the three actions in the more bar closes the bar after starting its activity.
		hideMoreBar();
	}

	@OnClick (R.id.new_image_button)
	void onCameraClick(View v)
	{
        final Intent intent = new Intent(getContainingActivity(), MGCameraActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a camera activity already on the task stack instead of
        // stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Started from the activity, not the fragment, so the result reaches the activity's
        // onActivityResult under request code 99; the import action uses 98 so the two results can
        // be told apart.
        getContainingActivity().startActivityForResult(intent, 99);
		hideMoreBar();
	}

	@OnClick (R.id.import_image_button)
	void onImportClick(View v)
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		intent.setType("image/*");

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		getContainingActivity().startActivityForResult(intent, 98);

		hideMoreBar();
	}

    @OnClick (R.id.more)
    void onToggle(View v)
    {
        toggle();
    }

    @OnClick(R.id.send)
    void onSend(View v)
	{
		// Trimming makes text of only spaces count as empty: nothing is sent and the field keeps
		// what was typed.
		String text = contentField.getText().toString().trim();

		if (text.length() > 0)
		{
			contentField.setText("");

            getContainingActivity().sendMessage(text, importance);

            // Importance applies to one message at a time: after an important message goes out the
            // flag returns to false and the field's icon switches back.
            if(importance) {
				importance = false;
				setImportantButton();
			}

			// Redraws and moves the list to the newest row after the send.
			refreshWithScroll();
		}
	}

	@Override
	public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		view = inflater.inflate(R.layout.mg_conversation, container, false);

        // Binding must come before the cast below and before listView is used; the root of
        // mg_conversation must be an MGRelativeLayout, whose onLayoutPushUp callback then
        // refreshes the list and scrolls to the bottom.
        ButterKnife.inject(this, view);

        ((MGRelativeLayout)view).setLayoutChangeListener(showKeyboardListener);

		final MGConversationActivity context = getContainingActivity();

		// The adapter reads its rows from the activity's messageIds, so the activity's data and
		// this list stay tied together.
		messagesAdapter = new MessagesAdapter(this, context.messageIds);

		// The header is added before setAdapter, since older Android versions reject ListView
		// headers added after an adapter is set; it takes list position 0, which puts every
		// message row one list position above its adapter index.
		listView.addHeaderView(createHeader());
		listView.setAdapter(messagesAdapter);

		getContainingActivity().refreshDataAndScrollToBottom();

        return view;
	}

	private Button createHeader()
	{
		final MGConversationActivity context = getContainingActivity();
		Button result = new Button(context);
        result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		result.setText("Load earlier messages");

		result.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(@NotNull View v)
			{
				// Disabling the button and showing Loading blocks repeat history requests while
				// one is pending; ScrollToPreviousTopIndex calls timer.onFinish when the new rows
				// arrive.
				v.setEnabled(false);
				((Button)v).setText("Loading...");
				timer = new HistoryCountDownTimer(MGConversationFragment.this, (Button)v);
				timer.start();

                // Asks for 30 more messages than the adapter now holds; with 45 rows shown it
                // requests 75.
                context.requestHistory(messagesAdapter.getCount() + 30);
			}
		});

		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		MGConversationActivity context = getContainingActivity();
		// Without a channel the user jid, the importance icon and the touch listener are never
		// set, so the importance toggle stays inactive.
		if(!Strings.isNullOrEmpty(context.getChannel())){
            myJid = MGDataManager.getProfile().get().getJid();
            setImportantButton();
            contentField.setOnTouchListener(importanceListener);
    }
}

	@Override
	public void onStart()
	{
		super.onStart();
		// Reloads data each time the fragment starts, and a more bar left open is closed through
		// toggle.
		getContainingActivity().refreshDataAndScrollToBottom();
        if(moreBar.isShown())
            toggle();
	}

    @NotNull
	private Optional<MessagesAdapter> getAdapter()
	{
		// Absent until onCreateView builds the adapter; the refresh methods loop over asSet, which
		// yields nothing in that case, so they do nothing before then.
		return Optional.fromNullable(messagesAdapter);
	}

    private void toggle()
    {
        // isShown also checks that every ancestor is visible, not just the bar's own visibility.
        if(moreBar.isShown())
            hideMoreBar();
        else {
            // The more button shows an x while the bar is open and a plus once hideMoreBar closes
            // it; the shadow is always shown and hidden together with the bar.
            moreButton.setImageResource(R.drawable.x_grey);
            moreBar.setVisibility(View.VISIBLE);
            shadow.setVisibility(View.VISIBLE);
        }
    }

    private void hideMoreBar() {
        moreButton.setImageResource(R.drawable.plus_grey);
        moreBar.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);
    }

    public void updateAwayList(@NotNull List<String> awayNames)
	{
		// awayList is null after onDestroyView resets the bound fields, so updates arriving then
		// are ignored.
		if (awayList != null)
		{
			if (awayNames.isEmpty())
			{
				awayList.setVisibility(View.GONE);
			}
			else
			{
				int size = awayNames.size();
				String awayListString;

				// One name A gives "A is off-shift and may not respond"; for names A, B, C all but
				// the last are joined with commas, giving "A, B, and C are off-shift and may not
				// respond", and two names give "A, and B are ...".
				if (size == 1)
				{
					awayListString = awayNames.get(0) + " is";
				}
				else
				{
					List<String> awayNamesExceptLast = awayNames.subList(0, size - 1);

					awayListString = Joiner.on(", ").join(awayNamesExceptLast) + ", and " + awayNames.get(size - 1) + " are";
				}

				awayListString += " off-shift and may not respond";

				awayList.setText(awayListString);
				awayList.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setImportantButton()
	{
		// The icon is a 20dp square on the right of the text field; setCompoundDrawables uses the
		// drawable's existing bounds, so they are set before it is attached.
		final int IMPORTANCE_BUTTON_DIAMETER = MGViewUtils.DipToPixels(20);

		if(importance)
		{
			Drawable img = getResources().getDrawable(R.drawable.important_enabled);
			img.setBounds(0, 0, IMPORTANCE_BUTTON_DIAMETER, IMPORTANCE_BUTTON_DIAMETER);
			contentField.setCompoundDrawables(null, null, img, null);
		}
		else
		{
			Drawable img = getResources().getDrawable(R.drawable.important_disabled);
			img.setBounds(0, 0, IMPORTANCE_BUTTON_DIAMETER, IMPORTANCE_BUTTON_DIAMETER);
			contentField.setCompoundDrawables(null, null, img, null);
		}
	}

	public void refreshWithoutScroll()
	{
		// asSet yields zero or one adapter, so the body runs only when the adapter exists;
		// runOnUiThread lets callers on other threads ask for a redraw.
		for (final MessagesAdapter adapter : getAdapter().asSet())
		{
			getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	public void refreshWithScroll()
	{
		for (final MessagesAdapter adapter : getAdapter().asSet())
		{
			getActivity().runOnUiThread(new ScrollTask(adapter));
		}
	}

	public void refreshWithScrollIfAtBottom(int previousSize)
	{
		for (final MessagesAdapter adapter : getAdapter().asSet())
		{
			getActivity().runOnUiThread(new ScrollIfAtBottomTask(adapter, previousSize));
		}
	}

	public void refreshWithScrollToPreviousTopIndex(int previousSize)
	{
		for (final MessagesAdapter adapter : getAdapter().asSet())
		{
			getActivity().runOnUiThread(new ScrollToPreviousTopIndex(adapter, previousSize));
		}
	}

	/**
	 * Used after older history loads: redraws, ends the loading timer, then selects the list
	 * position newCount - previousSize + 1.
	 */
	private class ScrollToPreviousTopIndex implements Runnable
	{
		private MessagesAdapter wrappedAdapter;
		private int previousSize;

		public ScrollToPreviousTopIndex(MessagesAdapter messagesAdapter, int previousSize)
		{
			Preconditions.checkNotNull(messagesAdapter);

			this.previousSize = previousSize;
			this.wrappedAdapter = messagesAdapter;
		}

		@Override
		public void run()
		{
			wrappedAdapter.notifyDataSetChanged();

			if (timer != null)
			{
				timer.onFinish();
			}

			int newCount = wrappedAdapter.getCount();
            if(newCount > previousSize){
                // The added rows number newCount - previousSize, and the +1 accounts for the
                // header at list position 0; previousSize 20 and newCount 50 gives 50 - 20 + 1 =
                // 31. When the count did not grow, the position is left alone.
                final int previousTopIndex = newCount - previousSize + 1;
                // The selection is posted so it runs after the list has processed the change; by
                // then the view may have been destroyed and listView reset to null.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listView != null)
                            listView.setSelection(previousTopIndex);
                    }
                });
            }
		}
	}

	/**
	 * Redraws, and scrolls to the end only when the end of the old data was on screen.
	 */
	private class ScrollIfAtBottomTask implements Runnable
	{
		private MessagesAdapter wrappedAdapter;
		private int previousSize;

		public ScrollIfAtBottomTask(MessagesAdapter messagesAdapter, int previousSize)
		{
			Preconditions.checkNotNull(messagesAdapter);

			this.previousSize = previousSize;
			this.wrappedAdapter = messagesAdapter;
		}
		@Override
		public void run()
		{
			// Read before notifyDataSetChanged so it reflects the rows shown before the change;
			// because of the header, the last old row sits at list position previousSize, so with
			// previousSize 10, seeing position 10 or later counts as being at the bottom.
			int lastVisibleIndex = listView.getLastVisiblePosition();

			wrappedAdapter.notifyDataSetChanged();

			if (lastVisibleIndex >= previousSize)
			{
				listView.post(new Runnable()
				{
					@Override
					public void run()
					{
                        if(listView == null)
                            Crashlytics.log(Log.INFO, TAG, "listView turned null before we could update selection");
                        else
						    listView.setSelection(wrappedAdapter.getCount() - 1);
					}
				});
			}
		}
	}

	/**
	 * Redraws and then always moves the selection to position count - 1, whether or not the user
	 * was at the bottom.
	 */
	private class ScrollTask implements Runnable
	{
		private MessagesAdapter wrappedAdapter;

		public ScrollTask(MessagesAdapter messagesAdapter)
		{
			Preconditions.checkNotNull(messagesAdapter);

			this.wrappedAdapter = messagesAdapter;
		}
		@Override
		public void run()
		{
			wrappedAdapter.notifyDataSetChanged();

            // The selection runs 200 ms after the redraw; the null check covers a view destroyed
            // within that delay.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(listView != null)
					    listView.setSelection(wrappedAdapter.getCount() - 1);
				}
			}, 200L);
		}
	}

	@NotNull
	MGConversationActivity getContainingActivity()
	{
		// The cast requires the host to be an MGConversationActivity; any other host makes it
		// throw ClassCastException.
		return (MGConversationActivity)getActivity();
	}

	public void notifyChanged(final Runnable change)
	{
		// Guava's Optional.get throws IllegalStateException when absent, so this must only be
		// called after onCreateView has built the adapter.
		final MessagesAdapter messagesAdapter = getAdapter().get();

        // change and the redraw run together in one task later on the UI thread, so the data
        // change and notifyDataSetChanged are never split.
        listView.post(new Runnable()
		{
			@Override
			public void run()
			{
                change.run();

                MGXmppService xmppService = MGXmppManager.getXmppService();
                XMPPConnection connection = null;

                if (xmppService != null)
                {
                    connection = xmppService.getXmpp();
                }

                // The empty placeholder is attached only when the device is connected and the XMPP
                // connection is up and authenticated; listView and view are checked because the
                // task may run after the view is torn down.
                if (connection != null &&
                        MGHttpClient.deviceConnected() &&
                        connection.isConnected() &&
                        connection.isAuthenticated() &&
                        listView != null &&
                        view != null)
                {
                    listView.setEmptyView(view.findViewById(R.id.empty));
                }

                messagesAdapter.notifyDataSetChanged();
			}
		});

		// Runs at once on the caller's thread, before the posted change has run.
		getContainingActivity().markUnreadIfNeeded();
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulls every bound field; tasks still queued on listView check for that before using it.
        ButterKnife.reset(this);
    }

    @Override
    public void refresh() {

    }

    @Override
    @NotNull
    public String getLabel() {
        return TAG;
    }

    private MessagesAdapter messagesAdapter;
    String myJid;
    HistoryCountDownTimer timer;
    private static final String TAG = "MGConversationFragment";
    @NotNull
    Map<Long, String> longToTimeMap = new HashMap<Long, String>();

    @NotNull
    View.OnClickListener imageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(@NotNull View v)
        {
            String path = (String) v.getTag();
            getContainingActivity().startImageViewActivity(path);
        }
    };


    @NotNull
    private MGRelativeLayout.OnLayoutChangeListener showKeyboardListener = new MGRelativeLayout.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutPushUp()
        {
            refreshWithScroll();
        }
    };

    @NotNull
    View.OnClickListener messageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(@NotNull View v)
        {
            // The row's tag holds its BaseMessageHolder; rows without one ignore taps, as do
            // messages with the mg_msg_info subtype.
            final BaseMessageHolder holder = (BaseMessageHolder) v.getTag();

            if(holder != null)
            {
                MGMessage message = MGDataManager.getMessage(holder.messageId);

                if(message != null && !"mg_msg_info".equals(message.getSubtype()))
                {
                    long timeSent = message.getLastUpdated();

                    String sid = message.getSid();

                    if(Strings.isNullOrEmpty(sid))
                    {

                        // A message without a sid gets the resend/delete menu only when it was
                        // last updated more than 40000 ms (40 s) ago; a tap at 30 s does nothing.
                        if(System.currentTimeMillis() - timeSent > 40000)
                        {

                            final String[] items = {"Resend Message", "Delete Message", "Cancel"};

                            final MGConversationActivity context = getContainingActivity();

                            AlertDialog dialog = new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the chosen item's index: 0 resends the message and
                                    // 1 deletes it.
                                    switch(which)
                                    {
                                        case 0:
                                            context.resendMessage(holder.messageId);
                                            break;

                                        case 1:
                                            context.deleteMessage(holder.messageId);
                                            break;

                                        // Cancel: nothing to do
                                    }
                                }
                            }).show();
                        }

                    }
                    else
                    {
                        String senderId = message.getUserId();

                        // A message with a sid but a blank sender id is only logged.
                        if(Strings.isNullOrEmpty(message.getUserId()))
                        {
                            Crashlytics.log(Log.INFO, TAG, "Sender id blank!");
                        }
                        else if(message.getImportance() > 0 && !holder.isTapped() && holder.messageType == MessageType.OTHERS_TEXT)
                        {
                            MGXmppManager.sendReadReceipt(getContainingActivity().getChannel(), sid);

                            holder.lockUI();
                            messagesAdapter.notifyDataSetChanged();
                            holder.releaseUI();
                        }
                        else {
                            // The receipts are matched against the channel roster, so roster
                            // members without a receipt can be listed as unread.
                            Collection<MGReadReceipt> readReceipts = MGDataManager.getReadReceipts(holder.messageId);

                            List<String> roster = MGDataManager.getRoster(getContainingActivity().getChannel());

                            String alertMessage = appendUsers(readReceipts, roster, senderId);

                            AlertDialog alert = new AlertDialog.Builder(getContainingActivity())
                                    .setTitle("Read by...")
                                    .setMessage(alertMessage)
                                    .setPositiveButton(getResources().getString(R.string.close), null)
                                    .show();
                        }
                    }
                }
            }
        }

        @NotNull
        private String appendUsers(@NotNull Collection<MGReadReceipt> readReceipts, @NotNull List<String> roster, String senderId)
        {
            StringBuilder sb = new StringBuilder();

            Set<String> jidsAlreadyAdded = new HashSet<String>();

            Set<String> unreadJids = new HashSet<String>();

            unreadJids.addAll(roster);

            for(Iterator<MGReadReceipt> it = readReceipts.iterator(); it.hasNext();)
            {
                MGReadReceipt readReceipt = it.next();

                String jid = readReceipt.getJid();

                // The sender and repeat receipts are skipped, so only the first receipt seen for
                // each jid gives a line.
                if(!jid.equals(senderId) && !jidsAlreadyAdded.contains(jid))
                {
                    jidsAlreadyAdded.add(jid);

                    MGUser user = MGDataManager.getUser(jid);

                    // A reader with no stored user adds no line and is not removed from
                    // unreadJids.
                    if(user != null)
                    {
                        if(sb.length() > 0)
                            sb.append("\n");

                        sb.append(user.getFirstName()).append(" ").append(user.getLastName()).append(": ").append(MGDateUtils.makeDetailed(readReceipt.getDate()));

                        unreadJids.remove(jid);

                    }
                }
            }

            // When every roster member has a read line, no Unread lines follow.
            if(unreadJids.size() == 0)
                return sb.toString();

            String unreadString = ": Unread";

            // Iteration is over a HashSet, so Unread lines come in no fixed order; for a roster of
            // sender s plus a and b and one receipt from a, the text is a's name with its date,
            // then b's name followed by ": Unread".
            for(Iterator<String> it = unreadJids.iterator(); it.hasNext();)
            {
                String jid = it.next();

                if(jid != null && !jid.equals(senderId))
                {
                    MGUser user = MGDataManager.getUser(jid);

                    if(user != null)
                    {
                        if(sb.length() > 0)
                            sb.append("\n");

                        sb.append(user.getFirstName()).append(" ").append(user.getLastName()).append(unreadString);
                    }
                }
            }

            return sb.toString();
        }
    };

    @NotNull
	private View.OnTouchListener importanceListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, @NotNull MotionEvent event)
		{
			// Only the finger-up event counts, so a tap toggles once rather than on both down and
			// up.
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// The hit zone runs from 25dp left of the right padding to the field's right edge;
				// with width 600 px, padding 20 px and 25dp as 50 px, any x above 530 toggles.
				if (event.getX() > contentField.getWidth() - contentField.getPaddingRight() - MGViewUtils.DipToPixels(25))
				{
					importance = !importance;
					setImportantButton();

					if (toast == null)
					{
						toast = Toast.makeText(getContainingActivity(),
								"Important message " + MGStringUtils.importanceText(importance),
								Toast.LENGTH_SHORT);
					}
					else
					{
						toast.setText("Important message " + MGStringUtils.importanceText(importance));
					}

					toast.show();
				}
			}

			// Returning false lets the EditText handle the touch as usual, so focus and cursor
			// placement still work.
			return false;
		}
	};
}
