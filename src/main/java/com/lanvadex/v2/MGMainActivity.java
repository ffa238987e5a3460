/*
 * Hosts the logged-in main screen: a chat list and a people directory, shown as fragments in
 * separate containers and swapped by two bottom tab buttons, plus a left sliding menu for
 * availability, profile, PIN change and logout. onCreate loads the stored user and conversation
 * ids, starts a background conversation fetch and shows the chat list. onStart registers on the
 * Otto bus and binds the XMPP service, and onResume refetches the directory. Background results
 * come back through the RefreshConversations bus event and through finishSearch, which refills the
 * shared userIds list returned by getUserIds. The sliding menu is only built at the end of
 * onCreate, and later lifecycle methods dereference it.
 */
package com.lanvadex.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanvadex.v2.network.MGHttpClient;
import com.lanvadex.v2.network.MGXmppManager;
import com.lanvadex.v2.network.RestClient;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.pin.MGPinActivity;
import com.lanvadex.v2.task.network.ChangeAvailabilityTask;
import com.lanvadex.v2.task.network.FetchDirectoryTask;
import com.lanvadex.v2.task.network.LeaveConversationTask;
import com.lanvadex.v2.task.view.SearchDirectoryTask;
import com.lanvadex.v2.util.MGAsyncTask;
import com.lanvadex.v2.util.MGViewUtils;
import com.lanvadex.v2.view.MGBaseFragment;
import com.lanvadex.v2.view.MGChatlistFragment;
import com.lanvadex.v2.view.MGDirectoryFragment;
import com.lanvadex.v2.view.holder.UserHolder;
import com.lanvadex.v2.xmpp.smack.XMPPConnection;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.inject.Inject;

import net.minidev.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGMainActivity extends MGBaseActivity implements MGDirectoryInterface {
	/**
	 * Also serves as the label returned by getLabel and as the Crashlytics log tag.
	 */
	private static final String TAG = "MGMainActivity";
    @NotNull
	private final List<String>          userIds = new ArrayList<String>();
    @NotNull
	public  List<String>						channels = new ArrayList<String>();

    @Inject
    protected RestCompatibility         rest;
    @Inject
    protected RestClient                restClient;
    @Inject
    protected Bus                       bus;

    /**
     * Created in setUpSlidingMenu at the end of onCreate; onResume and onBackPressed call it
     * without a null check.
     */
    public SlidingMenu                  menu;
    /**
     * Found inside the sliding menu layout, so it stays null until setUpSlidingMenu runs; hence
     * the null checks in setUIAccordingToAvailability.
     */
    private RelativeLayout              availabilityButton;

    @Nullable
    private MGAsyncTask<String, Void, List<String>> searchTask;

	private enum TAB{CHATS, DIRECTORY}
	/**
	 * Set by switchFragment. onBackPressed reads it to choose between leaving the activity and
	 * returning to the chat list.
	 */
	private TAB                         tabSelected;

	private ImageButton                 chatlistButton;
	private ImageButton                 directoryButton;
	private TextView                    actionBarTitle;

	/**
	 * Guards switchFragment against re-entry: set while a fragment transaction is being built and
	 * cleared after commit.
	 */
	private boolean                     switching;

    public MGMainActivity() {
        super();
        switching = false;
    }

    @NotNull
    private TextWatcher                 searchListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(@NotNull Editable e) {
            final String term = e.toString().toLowerCase(Locale.getDefault()).trim();
            refreshDirectoryView(term);
        }
    };

	@NotNull
    private View.OnClickListener        availabilityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!MGDataManager.isLoggedIn()) {
				return;
			}
            MGProfile profile = MGDataManager.getProfile().get();
			boolean available = profile.isAvailable();
			if (available) {
				String[] options = {"For 1 hour", "For 8 hours", "For 24 hours", "For 1 week", "Cancel"};
				new AlertDialog.Builder(MGMainActivity.this).setTitle("Mute notifications...").setItems(options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface ignore, int which) {
						long awayDiffMs;
						// which is the index into options; "Cancel" is index 4, so it falls to
						// default and returns without starting a task.
						switch (which) {
                            case 0:
                                awayDiffMs = 3600000;
                                break;   //1 hour
                            case 1:
                                awayDiffMs = 28800000;
                                break;  //8 hours
                            case 2:
                                awayDiffMs = 86400000;
                                break;  //24 hours
                            case 3:
                                awayDiffMs = 604800000;
                                break; //1 week
                            default:
                                return;
                        }
                        changeAvailability(awayDiffMs);
					}
				}).show();
			} else {
				// The away case passes a fixed negative offset instead of a chosen duration.
				long awayDiffMs = -86400000;
                changeAvailability(awayDiffMs);
			}
			
		}

        // Shows the loading text on the menu button immediately, then runs ChangeAvailabilityTask
        // on the shared pool. Within this class, only setUIAccordingToAvailability(boolean)
        // replaces that text again.
        private void changeAvailability(long awayDiffMs) {
            Runnable changeAvailabilityTask = new ChangeAvailabilityTask(MGMainActivity.this, awayDiffMs);
            TextView textView = (TextView) availabilityButton.findViewById(R.id.text);
            textView.setText(getResources().getString(R.string.loading));
            MGLanvadex.submitMultiThreadedTask(changeAvailabilityTask);
        }
    };

	
	@NotNull
    private View.OnClickListener        changePinListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent i = new Intent(MGMainActivity.this, MGPinActivity.class);
			// SINGLE_TOP reuses the PIN screen if it is already on top of the stack; the extra is
			// set to true.
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("extraChangePin", true);
			startActivity(i);
		}
	};

	@Override
	@NotNull
	protected String getLabel() {
		return TAG;
	}

	@Override
	protected void initActionBarView() {
		// Reuses the custom action bar view. The right button becomes compose, and the back button
		// toggles the sliding menu instead of navigating back.
		View actionBarView = getSupportActionBar().getCustomView();

		ImageButton composeOrSearchButton = (ImageButton) actionBarView.findViewById(R.id.right_button);
		composeOrSearchButton.setImageResource(R.drawable.compose);
		composeOrSearchButton.setVisibility(View.VISIBLE);
		composeOrSearchButton.setOnClickListener(this.composeListener);

		ImageButton back = (ImageButton)actionBarView.findViewById(R.id.back);
		back.setOnClickListener(menuToggleListener);
		back.setImageResource(R.drawable.cheeseburger);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
         Crashlytics.log(Log.INFO, TAG, "Creating MainActivity: after login or force close");
		setContentView(R.layout.mg_main_activity);
		// Clears the window background so that only the layout's own background is drawn.
		getWindow().setBackgroundDrawable(null);

		chatlistButton = (ImageButton) findViewById(R.id.chatlist);
		directoryButton = (ImageButton) findViewById(R.id.directory);

		// Because tabSelected is set to CHATS here, the switch below takes the CHATS branch on
		// every create.
		tabSelected = TAB.CHATS;

		actionBarTitle = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.center_text);
		actionBarTitle.setVisibility(View.VISIBLE);
		
		getUserIds();
		channels = MGDataManager.getConversationIds();
		
		// Shows the stored conversations before the server fetch returns. At this point the
		// fragment may be a fresh instance that has not yet been added.
		getChatlistFragment().notifyChannelsChanged();
		
		fetchConversationsFromServer();

		switch(tabSelected)	{
    		case CHATS:
    			switchFragment(getChatlistFragment());
    			break;
    		case DIRECTORY:
    			switchFragment(getDirectoryFragment());
    			break;
    		default:
    		    break;
		}
		
		// Runs last; it also applies the stored availability, which needs availabilityButton to
		// exist first.
		setUpSlidingMenu();
	
    }

    @Override
	public void onStart() {
		super.onStart();
		// Registration here is paired with unregister in onStop, so refreshChatlistView receives
		// events only between start and stop.
		bus.register(this);
		// Holds the application-wide connection weakly. Binding on the application context keeps
		// the binding independent of this activity's context, and onDestroy unbinds through the
		// same reference.
		serviceConnection = new WeakReference<ServiceConnection>(MGLanvadex.getServiceConnection());

		Crashlytics.log(Log.INFO, TAG, "Bind XMPP Service");
		getApplicationContext().bindService(new Intent(MGMainActivity.this, MGXmppService.class),
				serviceConnection.get(), Context.BIND_AUTO_CREATE);

		
		MGLanvadex.clearAllNotifications();
		chatlistButton.setOnClickListener(chatlistListener);
		directoryButton.setOnClickListener(directoryListener);

	}


	@Override
	protected void onStop(){
		super.onStop();
		bus.unregister(this);
    }
	
	@Override
	public void onResume(){
		super.onResume();

        // The timing covers only submitting the fetch and the logging in renewXmppConnection.
        // Integer division reports anything under a second as 0.
        long start = System.currentTimeMillis();
        fetchDirectoryFromServer();
        renewXmppConnection();
        long end = System.currentTimeMillis();
        Log.d("WTF", "Fetch directory: " + (end - start) / 1000 + " seconds");

		MGLanvadex.clearAllNotifications();

		// Closes the menu if it was left open when the user returns to this screen.
		if (menu.isMenuShowing()) {
			menu.toggle();
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// unbindService throws if the connection is no longer bound, so the exception is logged
		// instead of breaking teardown.
		if (serviceConnection != null) {
			 ServiceConnection conn = serviceConnection.get();
			 if (conn != null) {
				 try {
					 this.getApplicationContext().unbindService(conn);
				 } catch (Exception e) {
					 this.printStackTrace(e);
				 }
			 }
		 }
	}

	@Override
	public void onBackPressed() {

		// Back first closes an open menu, then returns from the directory to the chat list. Only
		// from the chat list does it leave the activity.
		if(menu.isMenuShowing()) {
			menu.toggle(true);
		} else {
			if(tabSelected == TAB.CHATS) {
				super.onBackPressed();
			} else {
				switchFragment(getChatlistFragment());
				return;
			}
		}

	}

	@NotNull
	public TextWatcher getSearchListener() {
		return searchListener;
	}


    public void leaveConversation(String channel) {
		// Runs LeaveConversationTask with the given channel as its single argument.
		LeaveConversationTask task = new LeaveConversationTask(this);
		task.customExecute(channel);
	}

    
    private void setUpSlidingMenu() {
    	menu = new SlidingMenu(this);
    	menu.setMode(SlidingMenu.LEFT);
    	menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    	// Shadow width and offset are given in dp and converted to pixels for the library.
    	menu.setShadowWidth(MGViewUtils.DipToPixels(15));
    	menu.setShadowDrawable(R.drawable.shadow_left);
    	menu.setBehindOffset(MGViewUtils.DipToPixels(60));
    	menu.setFadeEnabled(false);
    	
    	// SLIDING_WINDOW slides the whole window, action bar included, not just the content area.
    	menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
    	menu.setMenu(R.layout.mg_behind_main);
    	
    	// Menu views can only be looked up after setMenu has inflated mg_behind_main.
    	availabilityButton = (RelativeLayout)menu.findViewById(R.id.availability_button);
    	availabilityButton.setOnClickListener(availabilityListener);
    	
    	menu.findViewById(R.id.edit_profile_button).setOnClickListener(editProfileListener);
    	menu.findViewById(R.id.logout).setOnClickListener(logoutListener);

        // If the package lookup fails, the label stays "Version " with nothing appended.
        String version = "Version ";
        try {
            version = version + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            this.printStackTrace(e);
        }

        menu.findViewById(R.id.pin_button).setOnClickListener(changePinListener);
        ((TextView) menu.findViewById(R.id.version)).setText(version);
		setUIAccordingToAvailability();
    }
    
	@NotNull
    private View.OnClickListener        chatlistListener = new View.OnClickListener() {
    	@Override
		public void onClick(View v) {
			switchFragment(getChatlistFragment());
		}
	};
    
	@NotNull
    private View.OnClickListener        directoryListener = new View.OnClickListener() {
    	@Override
		public void onClick(View arg0) {
			switchFragment(getDirectoryFragment());
		}
    };
    
	@NotNull
    private View.OnClickListener        editProfileListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(MGMainActivity.this, MGEditProfileActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Sends the same extraChangePin flag as the PIN listener, here to the profile editor.
			i.putExtra("extraChangePin", true);
			startActivity(i);
		}
	};
	
	@NotNull
    private View.OnClickListener        logoutListener = new View.OnClickListener() {
    	@Override

		public void onClick(View v) {
			new AlertDialog.Builder(MGMainActivity.this).setMessage(getResources().getString(R.string.message_logout))
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
				logout();
			}}).setNegativeButton("No", null).show();
		}
    	
    	// Resets the global app state, then starts the welcome screen in a new task with
    	// ignoreRootCheck set and finishes this activity.
    	private void logout() {
    		MGLanvadex.resetState();
			Intent intent = new Intent(MGMainActivity.this, MGWelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("ignoreRootCheck", true);
			MGMainActivity.this.startActivity(intent);
			MGMainActivity.this.finish();
		}
    };
    
	@NotNull
    private View.OnClickListener        menuToggleListener = new View.OnClickListener(){
		public void onClick(View v){
			menu.toggle();
		}
	};
	
	@NotNull
    private View.OnClickListener        composeListener = new View.OnClickListener() {
       	@Override
		public void onClick(View arg0) {
       		Intent i = new Intent(MGMainActivity.this, MGComposeActivity.class);
			// CLEAR_TOP with SINGLE_TOP removes any activities above an existing compose screen
			// and hands it the intent instead of creating a new one.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}
	};

    @NotNull
    private AdapterView.OnItemClickListener userClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, @NotNull View v, int arg2, long arg3) {
			// Rows without a UserHolder tag are ignored; otherwise compose opens with the row's
			// jid.
			UserHolder userHolder = (UserHolder) v.getTag();
			if(userHolder != null){
				Intent i = new Intent(MGMainActivity.this,	MGComposeActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("jid", userHolder.jid);
				startActivity(i);
			}
		}
	};

	public void startConversationActivity(String channel) {
		Intent i = new Intent(MGMainActivity.this, MGConversationActivity.class);
		i.putExtra("channel", channel);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}
	
	public void startRosterActivity(String channel) {
		Intent i = new Intent(MGMainActivity.this, MGRosterActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("channel", channel);
		startActivity(i);
	}
	
	/**
	 * The network call runs on the shared pool. On success the chat list is notified on the UI
	 * thread before processChatList has parsed this response. The parse result then decides
	 * whether RefreshConversations is posted.
	 */
	public void fetchConversationsFromServer() {
		final Runnable fetchConversationTask = new Runnable() {
			public void run() {
				final JSONObject json = rest.fetchConversations();
				if (rest.isSuccessful(json, MGMainActivity.this)) {
					runOnUiThread(new Runnable(){
						public void run(){
							getChatlistFragment().notifyChannelsChanged();
						}
					});
					Set<String> members = MGDataManager.processChatList(json);
					// An empty member set posts nothing. The post goes through runOnUiThread
					// because Otto's default Bus requires the main thread.
					if (members.size() != 0) {
						runOnUiThread(new Runnable() {
							public void run() {
								bus.post(new Event.RefreshConversations());
							}
						});
					}
				}
			}
		};
		MGLanvadex.submitMultiThreadedTask(fetchConversationTask);
	}

    /**
     * Only logs the service and connection state; it neither connects nor reconnects.
     */
    private void renewXmppConnection() {
        final MGXmppService xmppService = MGXmppManager.getXmppService();
        final String tag = "Renew XMPP";
        if(xmppService == null) {
        	Log.d(tag, "Xmpp service is null. Not running probably");
        } else {
        	final XMPPConnection xmpp = xmppService.getXmpp();
        	if(xmpp != null) {
        		Log.d(tag, "device connected " + MGHttpClient.deviceConnected());
        		Log.d(tag, "xmpp connected " + xmpp.isConnected());
        	} else {
        		Log.d(tag, "xmpp connection is null");
        	}
        }
    }
	
	private void fetchDirectoryFromServer() {
		final Runnable fetchUserTask = new FetchDirectoryTask(this);
		MGLanvadex.submitMultiThreadedTask(fetchUserTask);
	}
	
	/**
	 * Reads availability from the stored profile; when logged out, the UI is left as it is.
	 */
	private void setUIAccordingToAvailability() {
		if (MGDataManager.isLoggedIn()) {
            MGProfile profile = MGDataManager.getProfile().get();
            boolean available = profile.isAvailable();
			setUIAccordingToAvailability(available);
		}
	}

	/**
	 * The action bar background changes in both cases, but the menu button only changes once the
	 * menu exists.
	 */
	public void setUIAccordingToAvailability(boolean available){
		View actionBarView = getSupportActionBar().getCustomView();
		if (available) {
			actionBarView.setBackgroundResource(R.drawable.ab);
			if (availabilityButton != null) {
				((TextView)availabilityButton.findViewById(R.id.text)).setText("Mute Notifications");
				((ImageView)availabilityButton.findViewById(R.id.image)).setImageResource(R.drawable.alert_off);
			}
		} else {
			actionBarView.setBackgroundResource(R.drawable.ab_away);
			if (availabilityButton != null) {
				((TextView)availabilityButton.findViewById(R.id.text)).setText("Become Available");
				((ImageView)availabilityButton.findViewById(R.id.image)).setImageResource(R.drawable.alert_on);
			}
		}
	}

	@Override
	public List<String> getUserIds() {
        List<String> storedUserIds = MGDataManager.getUserIds();
		if (storedUserIds.size() > 0) {
			userIds.clear();
			userIds.addAll(storedUserIds);
		}
		return userIds;
	}

	@Subscribe
	public void refreshChatlistView(Event.RefreshConversations event) {
        // Looks up whatever sits in fragment_container and casts it to MGChatlistFragment; if none
        // is attached, nothing happens.
        MGChatlistFragment frag = (MGChatlistFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (frag != null) {
            frag.refresh();
        }
	}

    public void refreshDirectoryView(String term) {
        // Cancels with interrupt so that only the newest term's search can call finishSearch; each
        // term gets its own task instance.
        if(searchTask != null && (!searchTask.isCancelled())) {
            searchTask.cancel(true);
        }
        searchTask = new SearchDirectoryTask(this);
        searchTask.customExecute(term);
    }

    @NotNull
    private MGChatlistFragment getChatlistFragment() {
        // Returns the attached fragment, or a new instance that switchFragment adds on its first
        // switch.
        MGChatlistFragment chatlistFragment = (MGChatlistFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(chatlistFragment == null) {
            chatlistFragment = (MGChatlistFragment) MGChatlistFragment.instantiate(this, MGChatlistFragment.class.getName());
        }
        return chatlistFragment;
    }

    @NotNull
    private MGDirectoryFragment getDirectoryFragment() {
        // Same lookup pattern as getChatlistFragment, but keyed on directory_fragment_container.
        MGDirectoryFragment directoryFragment = (MGDirectoryFragment) getSupportFragmentManager().findFragmentById(R.id.directory_fragment_container);
        if(directoryFragment == null) {
            directoryFragment = (MGDirectoryFragment) MGDirectoryFragment.instantiate(this, MGDirectoryFragment.class.getName());
        }
        return directoryFragment;
    }

	private void switchFragment(MGBaseFragment targetFragment) {
		// Checks the flag once, then again under the lock, so a concurrent caller returns without
		// doing anything. The tab visuals update first; then one transaction shows the target in
		// its container and hides whatever occupies the other two containers.
		if (!switching) {
			synchronized(this) {
				if (!switching) {
					switching = true;
				} else {
					return;
				}
			}
			hideKeyboard();

			updateTab(targetFragment);
			final FragmentManager fragmentManager = getSupportFragmentManager();
			final FragmentTransaction ft = fragmentManager.beginTransaction();
            View actionBarView = this.getSupportActionBar().getCustomView();
            ImageButton composeButton = (ImageButton) actionBarView.findViewById(R.id.right_button);

            if (targetFragment instanceof MGChatlistFragment) {
				tabSelected = TAB.CHATS;

				composeButton.setOnClickListener(composeListener);

				// The first switch adds the fragment; later switches only show it, so the existing
				// instance and its state are kept.
				if (!targetFragment.isAdded()) {
					ft.add(R.id.fragment_container, targetFragment);
				} else {
					ft.show(targetFragment);
				}

				final Fragment secondaryFragment = fragmentManager.findFragmentById(R.id.directory_fragment_container);
				if (secondaryFragment != null && secondaryFragment.isAdded()) {
					ft.hide(secondaryFragment);
				}

				final Fragment thirdFragment = fragmentManager.findFragmentById(R.id.paging_fragment_container);
				if (thirdFragment != null && thirdFragment.isAdded()) {
					ft.hide(thirdFragment);
				}

			} else if (targetFragment instanceof MGDirectoryFragment) {
				tabSelected = TAB.DIRECTORY;

				composeButton.setOnClickListener(composeListener);

				if (!targetFragment.isAdded()) {
					ft.add(R.id.directory_fragment_container, targetFragment);
				} else {
					ft.show(targetFragment);
				}

				final Fragment firstFragment = fragmentManager.findFragmentById(R.id.fragment_container);
				if (firstFragment != null && firstFragment.isAdded()) {
					ft.hide(firstFragment);
				}

				final Fragment thirdFragment = fragmentManager.findFragmentById(R.id.paging_fragment_container);
				if (thirdFragment != null && thirdFragment.isAdded()) {
					ft.hide(thirdFragment);
				}

			} else {
                // An unknown fragment type is only logged, and the transaction below commits with
                // no operations.
                Crashlytics.log(Log.INFO, TAG, "Unknown element of class " + targetFragment.getClass().getName());
			}
			// commit only schedules the transaction, so the flag is cleared before the fragments
			// have actually changed.
			ft.commit();
			switching = false;
		}
	}
	
	private void updateTab(@Nullable MGBaseFragment fragment) {
		// A null fragment leaves both tab buttons and the title unchanged.
		if(fragment != null)	{
			if (fragment instanceof MGChatlistFragment) {
				updateTabToChatlist();
			} else if (fragment instanceof MGDirectoryFragment) {
				updateTabToDirectory();
			} else {
                Crashlytics.log(Log.INFO, TAG, "updateTab: unknown element of class " + fragment.getClass().getName());
			}
		}
	}
	
	private void updateTabToChatlist() {
		actionBarTitle.setText(getResources().getString(R.string.conversations));
		chatlistButton.setImageResource(R.drawable.chatlist_pressed);
		chatlistButton.setBackgroundResource(R.drawable.bottom_pressed_background);

		directoryButton.setImageResource(R.drawable.directory_unpressed);
		directoryButton.setBackgroundResource(R.color.bottom_bar_grey);
	}

	private void updateTabToDirectory() {
		actionBarTitle.setText(getResources().getString(R.string.people));
		chatlistButton.setImageResource(R.drawable.chatlist_unpressed);
		chatlistButton.setBackgroundResource(R.color.bottom_bar_grey);

		directoryButton.setImageResource(R.drawable.directory_pressed);
		directoryButton.setBackgroundResource(R.drawable.bottom_pressed_background);
	}
	
	@Nullable
	protected MGBaseFragment getMainFragment() {
		// Always null here; the visible fragments are managed by switchFragment instead.
		return null;
	}

	@Override
	@Nullable
	public AdapterView.OnItemClickListener getRowClickListener() {
		// Click handler for directory rows; see userClickListener.
		return userClickListener;
	}

    public void finishSearch(List<String> searchResultUserIds) {
        // If the directory fragment is not attached, the results are dropped and searchTask keeps
        // its value.
        MGDirectoryFragment directoryFragment = (MGDirectoryFragment) getSupportFragmentManager()
                                .findFragmentById(R.id.directory_fragment_container);
        if(directoryFragment != null) {
            // Clearing, refilling and refreshing happen under the list's lock, so the refresh sees
            // the complete result set.
            synchronized (userIds) {
                userIds.clear();
                userIds.addAll(searchResultUserIds);
                directoryFragment.refresh();
            }
            searchTask = null;
        }
    }
	
}
