package com.lanvadex.v2.view.conversation;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lanvadex.v2.MGConversationActivity;
import com.lanvadex.v2.MGDBController;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.R;
import com.lanvadex.v2.network.MGXmppManager;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGReadReceipt;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.util.MGViewUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;

/**
 * initViewElements runs inside this constructor, before any subclass constructor body. At that
 * point messageType is still null.
 */
abstract class BaseMessageHolder {
	final MGConversationFragment conversationFragment;

	String messageId;
	MessageType messageType;
	
	private boolean tapped;

	/**
	 * This semaphore has a single permit. lockUI takes it, and for important messages the
	 * read-receipt task gives it back.
	 */
	Semaphore importantUILock;

	BaseMessageHolder(@NotNull MGConversationFragment conversationFragment, String messageId, View view) {
		Preconditions.checkNotNull(conversationFragment);

		this.conversationFragment = conversationFragment;
		this.messageId = messageId;
		this.tapped = false;
		this.importantUILock = new Semaphore(1);

		initViewElements(view);
	}

	public boolean isTapped() {
		return tapped;
	}

	protected abstract void initViewElements(View view);
	protected abstract void populateData(MGMessage message, MGUser sender);

	void setChatBubbleBackground(int importance, @NotNull View readReceipt, @NotNull View bubble) {
		Drawable tabDrawable = null;

		if (importance > 0) { // Message is important

			switch (messageType) {
				case MY_TEXT:
					bubble.setBackgroundResource(R.drawable.chat_bubble_right_important);
					tabDrawable = conversationFragment.getResources().getDrawable(R.drawable.chat_tab_left_important);
					break;
				case OTHERS_TEXT:
					bubble.setBackgroundResource(R.drawable.chat_bubble_left_important);
					tabDrawable = conversationFragment.getResources().getDrawable(R.drawable.chat_tab_right_important);
					break;
				case MY_IMAGE:
					bubble.setBackgroundResource(R.drawable.chat_bubble_right_img);
					tabDrawable = conversationFragment.getResources().getDrawable(R.drawable.chat_tab_left_important);
					break;
				case OTHERS_IMAGE:
					bubble.setBackgroundResource(R.drawable.chat_bubble_left_img);
					tabDrawable = conversationFragment.getResources().getDrawable(R.drawable.chat_tab_right_important);
					break;
				default:
					break;
			}
		}
		else { // Message is not important
			switch (messageType) {
				case MY_TEXT:
					bubble.setBackgroundResource(R.drawable.chat_bubble_right);
					tabDrawable = conversationFragment.getResources().getDrawable(R.drawable.chat_tab_left);
					break;
				case OTHERS_TEXT:
					bubble.setBackgroundResource(R.drawable.chat_bubble_left);
					tabDrawable = conversationFragment.getResources().getDrawable(R.drawable.chat_tab_right);
					break;
				case MY_IMAGE:
					bubble.setBackgroundResource(R.drawable.chat_bubble_right_img);
					tabDrawable = conversationFragment.getResources().getDrawable(R.drawable.chat_tab_left);
					break;
				case OTHERS_IMAGE:
					bubble.setBackgroundResource(R.drawable.chat_bubble_left_img);
					tabDrawable = conversationFragment.getResources().getDrawable(R.drawable.chat_tab_right);
					break;
				default:
					break;
			}
		}

		// The tab is drawn at half opacity (128 of 255).
		tabDrawable.setAlpha(128);
		MGViewUtils.setBackgroundDrawable(readReceipt, tabDrawable);
	}

	/**
	 * setReadReceiptCount
	 * The following function will grab the message's sid and get the number of read receipts associated with it
	 * If it has not been marked as read, it will proceed to mark it as read
	 * @param readReceipt View showing the read receipt count
	 */
	void setReadReceiptCount(@NotNull final TextView readReceipt) {
		final MGConversationActivity	context	= conversationFragment.getContainingActivity();
		final String channel = context.getChannel();
		// Without a channel nothing is counted or sent, and the receipt view is left as it is.
		if (Strings.isNullOrEmpty(channel))
			return;
        
		// Database and network work runs off the UI thread. View changes are posted back with
		// runOnUiThread.
		MGLanvadex.submitMultiThreadedTask(new Runnable() {
			@Override
			public void run() {
				int size = 0;
				boolean userReadMessage = false;
				final MGMessage message = MGDataManager.getMessage(messageId);
				boolean isImportant = message.getImportance() > 0 ? true : false;
				String sid = message.getSid();

				// Receipts are only counted and sent for messages that have a SID. Otherwise the
				// count view is hidden.
				if (sid != null && sid.length() > 0) { // Valid SID

					String senderId = message.getUserId();
					List<MGReadReceipt> readReceipts = MGDBController.getReadReceipts(messageId);
					boolean messageIsMine = senderId.equals(conversationFragment.myJid);

					if (readReceipts.size() > 0) { // Receipts for this SID exist

						// Set to keep track of double RRs sent by the same user and count RRs of valid people
						Set<String> userIds = new HashSet<>();

						for (MGReadReceipt receipt : readReceipts) {
							String readerId = receipt.getJid();

							// Did the current logged-in user read the message?
							if (!userReadMessage && (messageIsMine || readerId.equals(conversationFragment.myJid)))
								userReadMessage = true;

							if (!senderId.equals(readerId) && !userIds.contains(readerId)) {
								// The sender's own receipts are not counted
								userIds.add(readerId);
								size++;
							}
						}
					}

					// Set the current state of read
					tapped = userReadMessage;

					// Own messages never send a receipt. A normal message sends one only if this
					// user has no receipt yet. An important one sends one only if this user
					// already has a receipt.
					boolean markAsRead = !messageIsMine && ((!isImportant && !userReadMessage) || (isImportant && tapped));

					if (markAsRead) {
						MGXmppManager.sendReadReceipt(channel, sid);
					}

					// The permit is returned whether or not a receipt was sent. The empty-SID
					// branch returns none.
					if (isImportant){
						// Free up UI Lock here
						releaseUI();
					}

					final int finalSize = size;

					// Populate read receipt status
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							readReceipt.setText(Integer.toString(finalSize));
							readReceipt.setVisibility(View.VISIBLE);
						}
					});

				} else { // Temporary SID that does not exist
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							readReceipt.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		});
	}

	/**
	 * Lock acquire wrapper
	 */
	protected void lockUI() {
		try {
			importantUILock.acquire();
		} catch (InterruptedException e) {
			// On interrupt the stack trace is printed and the method returns without holding the
			// permit.
			e.printStackTrace();
		}
	}

	/**
	 * Lock release wrapper
	 */
	protected void releaseUI() {
		importantUILock.release();
	}
}
