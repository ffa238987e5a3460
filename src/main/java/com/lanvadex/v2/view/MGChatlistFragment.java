/*
 * Shows the conversation list with a search box header. A tap opens a conversation, and a long
 * press offers chat information or leaving the conversation. The adapter reads the containing
 * MGMainActivity's channels, and every completed refresh empties the public per-channel maps
 * before notifying the adapter. Refreshes run on the main thread through a cancellable task, so a
 * newer refresh keeps an older pending one from touching the list. Typing in the search box starts
 * a ConversationSearchTask over the channels, and focusing the box loads the conversations that
 * getSearchConversations returns.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.common.base.Optional;
import com.lanvadex.v2.MGDBController;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGMainActivity;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.MGConversation;
import com.lanvadex.v2.task.ConversationSearchTask;
import com.lanvadex.v2.util.MGViewUtils;
import com.lanvadex.v2.view.adapter.ChatlistAdapter;
import com.lanvadex.v2.view.holder.ChatrowHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGChatlistFragment extends MGBaseFragment {

	private ListView listView;
	private ProgressBar pb;

	@Nullable
	private MGChatlistFragment.CancellableRefreshTask refreshTask;
	
	@NotNull
	public Map<String, String> channelToLastMessageMap = new HashMap<String, String>();
	
	@NotNull
	public Map<String, String> channelToNameMap = new HashMap<String, String>();
	
    @NotNull
    public Map<String, Boolean> channelToUnreadMap = new HashMap<String, Boolean>();
    
    @NotNull
	public Map<String, Boolean> channelToUnsentMap = new HashMap<String, Boolean>();
    
    private Drawable unsentDrawable;
    
    private EditText searchBoxHeader;
    /**
     * Holds the conversations loaded from MGDBController when the search box last gained focus,
     * and stays null until then.
     */
    private List<MGConversation> searchConversations;

	public static final String TAG = "MGChatlistFragment";

	@Override
	@NotNull
	public String getLabel() {
		return TAG;
	}

	@NotNull
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, @NotNull View v, int position, long id) {
			// Rows without a ChatrowHolder tag are ignored.
			final ChatrowHolder holder = (ChatrowHolder) v.getTag();
			if (holder != null) {
				final MGMainActivity context = getContainingActivity();
				context.startConversationActivity(holder.chatId);
			}
		}
	};

	@NotNull
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, @NotNull View v,
									   int position, long id) {
			// Returning true consumes the long press. Returning false for untagged rows lets the
			// list handle the press normally.
			final ChatrowHolder holder = (ChatrowHolder) v.getTag();
			if (holder != null) {
				final MGMainActivity context = getContainingActivity();
				String[] choices = {"Chat Information", "Leave Conversation"};
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setItems(choices, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface ignore, int which) {
								switch (which) {
									case 0:
										context.startRosterActivity(holder.chatId);
										break;
									case 1:
										// Leaving needs a second confirmation. Only "Yes" calls
										// leaveConversation, and "No" has a null listener, so it
										// just closes the dialog.
										AlertDialog.Builder builder = new AlertDialog.Builder(context)
												.setMessage(getResources().getString(R.string.warning_leave_conversation))
												.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
													        @Override
										                public void onClick(DialogInterface dialog, int which) {
													            	context.leaveConversation(holder.chatId);
													        }
												})
												.setNegativeButton("No", null);
										builder.show();
										break;
								}
							}
						});
				builder.show();
				return true;
			} else {
				return false;
			}
		}
	};
	
	private TextWatcher conversationSearchListener = new TextWatcher() {
		private ConversationSearchTask searchTask;
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Terms are lowercased with the default locale and trimmed, so "  Lab Results "
			// searches for "lab results".
			final String terms = editable.toString().toLowerCase(Locale.getDefault()).trim();
			// A still-running earlier search is cancelled before a new one starts, so each edit
			// leaves at most one live search from this listener.
			if (searchTask != null && !searchTask.isCancelled()) {
				searchTask.cancel(true);
			}

			searchTask = new ConversationSearchTask(getContainingActivity().channels, MGChatlistFragment.this);
			searchTask.customExecute(new String[] { terms });
		}
	};

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Reloading on each focus gain keeps the search list in step with the database at that
			// moment.
			if(hasFocus)
				searchConversations = MGDBController.getConversations();
			
		}
    };

    public void notifyChannelsChanged() {
		// Does nothing before onCreateView has built the list.
		if (listView != null) {
			Optional<ChatlistAdapter> adapter = MGViewUtils.getWrappedAdapter(listView, ChatlistAdapter.class);
			if (adapter.isPresent()) {
				adapter.get().notifyDataSetChanged();
			}
		}
	}

    @NotNull
	public List<MGConversation> getSearchConversations(){
    	return searchConversations;
    }
	
	public void setSearchBoxColor(int color){
		searchBoxHeader.setTextColor(color);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		MGMainActivity context = (MGMainActivity)getActivity();
		
		listView = new ListView(context);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		pb = new ProgressBar(context);
		// The bar is 50 sp on each side, so it scales with the user's font size as well as with
		// screen density.
		int progressBarSizePixels = MGViewUtils.SpToPixels(50);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(progressBarSizePixels, progressBarSizePixels); 
		params.addRule(RelativeLayout.CENTER_IN_PARENT); 
		pb.setLayoutParams(params); 

		searchBoxHeader = (EditText)context.getLayoutInflater().inflate(R.layout.mg_search_header, null);
        searchBoxHeader.setHint("Type subject...");
        searchBoxHeader.addTextChangedListener(conversationSearchListener);
        searchBoxHeader.setOnFocusChangeListener(focusChangeListener);
        // The header must be added before setAdapter so that the ListView wraps the adapter in a
        // HeaderViewListAdapter, which getWrappedAdapter casts to.
        listView.addHeaderView(searchBoxHeader);

		// The progress bar appears in place of the list while the adapter reports itself empty.
		listView.setEmptyView(pb);
		listView.setOnItemClickListener(clickListener);
		listView.setOnItemLongClickListener(longClickListener);
		listView.setAdapter(new ChatlistAdapter(this, getContainingActivity().channels));
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void refresh() {
		// Each call replaces the pending task, so when several refreshes come in quickly only the
		// newest updates the list.
		if (refreshTask != null) {
			refreshTask.cancel();
		}
		
		refreshTask = new CancellableRefreshTask();
		// The task is posted to the main thread, so everything in run happens there, including the
		// cache reload.
		MGLanvadex.submitTaskToMainThread(refreshTask);
	}

	private class CancellableRefreshTask implements Runnable {
		@NotNull
		private Boolean isCancelled = false;

		public void cancel() {
			isCancelled = true;
		}

		@Override
		public void run() {
			// The cache reload runs even for a cancelled task, because the flag is checked only
			// afterwards. A cancelled task skips clearing the maps and notifying the adapter.
			MGDataManager.reinitConversationsCache();
			if (!isCancelled) {
				channelToLastMessageMap.clear();
				channelToNameMap.clear();
				channelToUnreadMap.clear();
				channelToUnsentMap.clear();
				Optional<ChatlistAdapter> adapter = MGViewUtils.getWrappedAdapter(listView, ChatlistAdapter.class);
				if (adapter.isPresent()) {
					adapter.get().notifyDataSetChanged();
				} else {
					Log.e("WTF", "adapter for listView is null");
				}
				// The field is cleared only on a completed run. A cancelled task leaves the field
				// pointing at its replacement.
				refreshTask = null;
			}
		}
	}

	@SuppressWarnings("deprecation")
	public Drawable getUnsentDrawable(){
		// Loaded once and reused. Its bounds are set to a 25 sp square, since a Drawable draws
		// within its bounds rather than at its intrinsic size.
		if(unsentDrawable==null){
			unsentDrawable = getResources().getDrawable(R.drawable.unsent);
			unsentDrawable.setBounds(0, 0, MGViewUtils.SpToPixels(25), MGViewUtils.SpToPixels(25));
		}
		return unsentDrawable;
	}

    @NotNull
    private MGMainActivity getContainingActivity() {
		return (MGMainActivity)getActivity();
	}

}
