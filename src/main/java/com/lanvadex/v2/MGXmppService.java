/*
 * Runs a bound Android service that keeps one XMPP session open for the logged-in profile and
 * moves chat data between that session and the local data store. After injection in onCreate, a
 * background loop checks the session every 10 seconds, or every 500 ms after a failed check. Each
 * check connects, logs in with the profile's jid and token, and pings to detect a dead link; each
 * pass also refreshes GCM registration. History requests, messages and read receipts are built as
 * custom Message packets and go through sendPacket, which writes them only while the device is
 * online and the session is authenticated. Every incoming packet reaches one listener, which
 * records the arrival time, flags ping replies, and dispatches by type string to batch, content or
 * read-receipt handlers; these save data, update conversation summaries and post refresh events.
 */
package com.lanvadex.v2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import com.google.common.base.Strings;
import com.lanvadex.v2.network.MGHttpClient;
import com.lanvadex.v2.network.MGMessageProvider;
import com.lanvadex.v2.network.MGPacketExtension;
import com.lanvadex.v2.network.MGRestCallManager;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.object.MGConversation;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.object.MGReadReceipt;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.util.MGTreeNode;
import com.lanvadex.v2.util.MGXmlUtil;
import com.lanvadex.v2.xmpp.smack.ConnectionConfiguration;
import com.lanvadex.v2.xmpp.smack.PacketListener;
import com.lanvadex.v2.xmpp.smack.SASLAuthentication;
import com.lanvadex.v2.xmpp.smack.XMPPConnection;
import com.lanvadex.v2.xmpp.smack.packet.IQ;
import com.lanvadex.v2.xmpp.smack.packet.Message;
import com.lanvadex.v2.xmpp.smack.packet.Packet;
import com.lanvadex.v2.xmpp.smack.packet.PacketExtension;
import com.lanvadex.v2.xmpp.smack.provider.ProviderManager;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import net.minidev.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGXmppService extends Service {
	private final static String TAG = "MGXmppService";
	private MGBinder binder;
	private XMPPConnection xmpp;
	/**
	 * Set by the packet listener on every incoming packet; checkReconnection skips its ping when a
	 * packet arrived less than 4000 ms ago.
	 */
	private long lastPacketTime = 0;
    /**
     * Written on the listener's thread and read then reset on the sync thread after its 4-second
     * wait, hence volatile.
     */
    private volatile boolean heartBeatReceived = false;

    /**
     * Static and shared by the static packet handlers: it holds the channel of the most recent
     * conversation change, and sendReadReceipt clears all notifications when a receipt targets
     * this channel.
     */
    private static String newestChangedConversationCid;

    /**
     * The loop in SyncThread runs only while this field still points at that same thread, so
     * setting it to null or replacing it stops the old loop after its current sleep.
     */
    @Nullable
    private SyncThread syncThread;

	/**
	 * Filled by the generated inject adapter when onCreate calls inject; bus carries the
	 * TokenExpired event posted on a failed login.
	 */
	@Inject protected RestCompatibility rest;
	@Inject protected Bus bus;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Created lazily, once per service instance; the binder holds the service only through a
		// weak reference.
		if (binder == null) {
			binder = new MGBinder(this);
		}
		return binder;
	}

	/**
	 * Runs on every pass of the sync loop. When no registration id is stored it asks GCM to
	 * register; otherwise it passes the existing id on for server registration. An
	 * UnsupportedOperationException from the device or manifest check is only logged, so the loop
	 * keeps running.
	 */
	private void registerDeviceWithGCM() {
	    try {
	        // Make sure the device has the proper dependencies.
	        Context context = getApplicationContext();
	        GCMRegistrar.checkDevice(context);
	        GCMRegistrar.checkManifest(context);
	        final String regId = GCMRegistrar.getRegistrationId(context);
	        if (Strings.isNullOrEmpty(regId)) {
	            GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
	        } else {
	            // Device is already registered on GCM, check server.
	            GCMIntentService.registerPushTokenWithLanvadexServer(regId);
	        }
	    } catch (UnsupportedOperationException e) {
	        // Probably because you're running in the emulator.
	        Log.w(TAG, "Unsupported operation. Probably because you're running in the emulator");
	    }
	}

	@Override
	public void onCreate() {
		super.onCreate();
        ((MGLanvadex) getApplication()).inject(this);
		syncThread = new SyncThread();
		syncThread.start();
	}

	private class SyncThread extends Thread {
		@Override
		public void run() {
			// Interruptions do not end the loop; only onDestroy clearing the field, or the field
			// pointing to another thread, does.
			while (syncThread == this) {
                Crashlytics.log(Log.INFO, TAG, "Checking xmpp connection");
                // Example: a healthy check gives a 10000 ms sleep, while a failed connect or login
                // gives a 500 ms sleep before the retry.
                long sleepTime = 10000;
				if (!checkXMPPConnection()) {
					sleepTime = 500;
				}

				registerDeviceWithGCM();
				
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
                    printStackTrace(e);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cleared before the connection is killed, so the loop sees the null field and exits once
		// its current sleep ends.
		syncThread = null;
		killXMPPConnection();
		super.onDestroy();
	}

	/**
	 * Synchronized because the sync thread and outside callers can both reach it, and it blocks
	 * for up to 4 seconds inside checkReconnection. It returns true when there is nothing to
	 * connect: no profile, no jid, no token, or the device offline. It returns false only when
	 * connect or login throws, or when the session is down after the checks.
	 */
	public synchronized boolean checkXMPPConnection() {
        boolean isConnected = true;
		MGProfile profile = MGDBController.getProfile();
		if (profile != null) {
			String jid = profile.getJid();
			if (!Strings.isNullOrEmpty(jid)) {
				// Only the local part is used as the login name, e.g. "user@host" becomes "user".
				jid = jid.split("@")[0];
				String token = profile.getToken();
				if (!Strings.isNullOrEmpty(token) && MGHttpClient.deviceConnected()) {
					XMPPConnection xmpp = getXmpp();
					boolean newConnection = false;
					// On a connect failure the connection is disconnected and false is returned,
					// so the loop retries after 500 ms with the same connection object.
					if (!xmpp.isConnected()) {
						newConnection = true;
						try {
                            Crashlytics.log(Log.INFO, TAG, "Connecting to XMPP host:" + xmpp.getServiceName());
							xmpp.connect();
                            Crashlytics.log(Log.INFO, TAG, "Connected to XMPP host: " + xmpp.getServiceName());
							xmpp.addPacketListener(packetListener, null);
						} catch (Exception e) {
                            Crashlytics.log(Log.INFO, TAG, "Disconnecting from XMPP host: " + xmpp.getServiceName());
							xmpp.disconnect();
							printStackTrace(e);
							return false;
						}
					}

					// An authenticated session is probed with a ping; an unauthenticated one is
					// logged in, which also counts as a new connection.
					if (xmpp.isAuthenticated()) {
						checkReconnection(xmpp);
					} else {
						newConnection = true;
						try {
							// PLAIN is registered with preference 0 before login, so the login
							// uses that mechanism.
							SASLAuthentication.supportSASLMechanism("PLAIN", 0);
							Crashlytics.log(Log.INFO, TAG, String.format("Logging in with jid: %s", jid));
                            // The token serves as the password, and the application id is passed
                            // as the third argument.
                            xmpp.login(jid, token, MGLanvadex.getId());
						} catch (Exception e) {
                            Crashlytics.log(Log.INFO, TAG, "Login failed. Printing cause:");
                            Crashlytics.log(Log.INFO, TAG, "Disconnecting");
                            xmpp.disconnect();
                            // Any login failure is reported as an expired token, tagged "XMPP",
                            // and the connection is closed so the next pass starts over.
                            bus.post(new Event.TokenExpired(token, "XMPP"));
							printStackTrace(e);
							Crashlytics.logException(e);
                            return false;
						}
					}

					// After a fresh connect or login, the open conversation screen, if any, is
					// asked to fetch history again so it picks up messages missed while
					// disconnected.
					if (newConnection) {
						MGConversationActivity activity = MGLanvadex.getConversationActivity();
						if (activity != null) {
							activity.requestHistoryOnReconnect();
						}
					}

                    // Read after checkReconnection, which may have just disconnected a silent
                    // session; that gives false and a 500 ms retry.
                    isConnected = xmpp.isConnected() && xmpp.isAuthenticated();
				}
			}
		}

        return isConnected;
    }

	/**
	 * Returns early when the device is offline, a packet arrived within the last 4000 ms, or no
	 * user is logged in. Example: a last packet 3 s ago skips the ping, while one 10 s ago sends
	 * it. Otherwise it sends an XMPP ping IQ and blocks the calling thread for 4 seconds. If no IQ
	 * arrived in that time, it disconnects.
	 */
	private void checkReconnection(@NotNull XMPPConnection xmpp) {
		if (!MGHttpClient.deviceConnected()
				|| ((System.currentTimeMillis() - lastPacketTime) < 4000)
				|| !MGDataManager.isLoggedIn()) {
			return;
		}

		IQ iq = new IQ() {
			@NotNull
			public String getChildElementXML() {
				return "<ping xmlns='urn:xmpp:ping'/>";
			}
		};
		iq.setType(IQ.Type.GET);

        xmpp.sendPacket(iq);

		try {
            Crashlytics.log(Log.INFO, TAG, "Reconnection timeout: wait for 4 sec");
			Thread.sleep(4000);
		} catch (InterruptedException e) {
			printStackTrace(e);
        } finally {
            // Runs in finally so the flag is checked and reset even when the sleep is interrupted.
            // The reset means each ping needs its own fresh reply.
            if (!heartBeatReceived) {
                Crashlytics.log(Log.INFO, TAG, "Heartbeat not received. Will disconnect then reconnect.");
                xmpp.disconnect();
            }

            heartBeatReceived = false;
        }
	}

	/**
	 * Every outgoing Message built in this class is addressed to this host.
	 */
	private static String getXmppHost() {
		return "pubsub2.chatservice.example";
	}

	/**
	 * With no connection it builds a configuration requiring TLS with certificate chain, root,
	 * expiry and domain checks, self-signed certificates off and SASL on. It then registers the
	 * packet listener and the extension providers. With a connected one it tears it down and
	 * recurses, which takes the first branch. A disconnected but existing connection is left as
	 * is, so checkXMPPConnection reconnects that same object.
	 */
	public void renewXmpp() {
		if (xmpp == null) {
			ConnectionConfiguration config = new ConnectionConfiguration("xmpp.chatservice.example");
			config.setExpiredCertificatesCheckEnabled(true);
			config.setNotMatchingDomainCheckEnabled(true);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
			config.setVerifyChainEnabled(true);
			config.setVerifyRootCAEnabled(true);
			config.setSASLAuthenticationEnabled(true);
			config.setSelfSignedCertificateEnabled(false);
			xmpp = new XMPPConnection(config);
			xmpp.addPacketListener(packetListener, null);
			configureXMPP();
		} else if (xmpp.isConnected()) {
			try {
				killXMPPConnection();
				renewXmpp();
			} catch (Exception e) {
                printStackTrace(e);
            }
		}
	}
	
	/**
	 * After this the field is null, so the next getXmpp builds a completely new connection.
	 */
	public void killXMPPConnection() {
		if (xmpp != null) {
			xmpp.disconnect();
		}
		xmpp = null;
	}
	
	/**
	 * The cid is a random UUID with a suffix, so every request is distinct; num_items carries the
	 * requested count. The listener handles "mg_chat_history_result" packets as history batches.
	 */
	public void sendHistoryRequest(String channel, int size) {
		Message msg = new Message(getXmppHost());
		msg.setTypeString("mg_chat_history");
		msg.setCid(UUID.randomUUID() + ":channel_history_android");
		msg.setChannel(channel);
		msg.addExtension(new MGPacketExtension("num_items", Integer.toString(size), null));
        try {
            sendPacket(msg);
        } catch (Exception e) {
            Crashlytics.log(Log.INFO, TAG, "Failed to send history request");
            printStackTrace(e);
        }
    }
	/**
	 * Republishes a stored message only when it has no sid stored; messages with a sid, missing
	 * messages, a missing jid or no login all make this a no-op. The messageId is reused as the
	 * cid, so the resend carries the same id as the first send.
	 */
	public void resendMessage(String channel, String messageId) {
		if (MGDataManager.isLoggedIn()) {
			MGProfile profile = MGDataManager.getProfile().get();
			String jid = profile.getJid();
			if (!Strings.isNullOrEmpty(jid)) {
				MGMessage message = MGDataManager.getMessage(messageId);
				if (message != null) {
					if (Strings.isNullOrEmpty(message.getSid())) {
						Message msg = new Message(getXmppHost());
						msg.setTypeString("mg_chat_publish");
						msg.setCid(messageId);
						msg.setChannel(channel);

						msg.addExtension(new MGPacketExtension("payload", message.getContent(), null));
						msg.addExtension(new MGPacketExtension("importance", Integer.toString(message.getImportance()), null));
						msg.addExtension(new MGPacketExtension("subtype", message.getSubtype(), null));
						// The sender jid goes out with the fixed "/Android" resource appended.
						msg.addExtension(new MGPacketExtension("jid", jid + "/Android", null));
                        try {
                            sendPacket(msg);
                        } catch (Exception e) {
                            printStackTrace(e);
                        }
                    }
				}
			}
		}
	}

	/**
	 * Returns true only when sendPacket did not throw. sendPacket returns quietly when the device
	 * is offline or the session is missing or unauthenticated, so true does not show the packet
	 * was written.
	 */
	public boolean sendMessage(String channel, String text, String importance, String subtype, String cid) {
        boolean success = false;
		if (MGDataManager.isLoggedIn()) {
			MGProfile profile = MGDataManager.getProfile().get();
			String jid = profile.getJid();
			if (!Strings.isNullOrEmpty(jid)) {
				Message msg = new Message(getXmppHost());
				msg.setTypeString("mg_chat_publish");
				msg.setCid(cid);
				msg.setChannel(channel);
				
				msg.addExtension(new MGPacketExtension("payload", text, null));
				msg.addExtension(new MGPacketExtension("importance", importance, null));
				msg.addExtension(new MGPacketExtension("subtype", subtype, null));
				msg.addExtension(new MGPacketExtension("jid", jid + "/Android", null));
				
				try {
					sendPacket(msg);
                    success = true;
                } catch (Exception e) {
					printStackTrace(e);
				}
			}
		}

        return success;
    }

	public void sendReadReceipt(String channel, String startSid, String endSid) {
		// A receipt for the most recently changed conversation clears every notification the app
		// shows.
		if (channel.equals(newestChangedConversationCid)) {
			MGLanvadex.clearAllNotifications();
		}
		
		Message msg = new Message(getXmppHost());
		msg.setTypeString("mg_read_receipt");
		msg.setChannel(channel);

		// The start and end markers are attribute-only extensions with no text, each holding its
		// sid in a "sid" attribute.
		Map<String, String> startAttributes = new HashMap<String, String>();
		startAttributes.put("sid", startSid);
		msg.addExtension(new MGPacketExtension("start_id", null, startAttributes));
		
		Map<String, String> endAttributes = new HashMap<String, String>();
		endAttributes.put("sid", endSid);
		msg.addExtension(new MGPacketExtension("end_id", null, endAttributes));
		
		try {
			sendPacket(msg);
		} catch (Exception e) {
            Crashlytics.log(Log.INFO, TAG, "Sending read receipt failed. Printing exception...");
            printStackTrace(e);
		}
	}
	
    /**
     * Drops the packet without error when the device is offline or the session is missing or
     * unauthenticated. A write failure disconnects the session, so the next sync pass reconnects
     * it.
     */
    private void sendPacket(@NotNull Packet packet) {
		if (MGHttpClient.deviceConnected()) {
			XMPPConnection xmpp = getXmpp();
			if (xmpp != null && xmpp.isAuthenticated()) {
				try {
                    xmpp.sendPacket(packet);
                    Crashlytics.log(Log.INFO, TAG, "SENDING PACKET From: " + packet.getFrom() + ", To: " + packet.getTo() + ", PacketID: " + packet.getPacketID() + ", Packet Error Status: " + packet.getError());
                    logPacketExtensions(packet);
                } catch (Exception e) {
					printStackTrace(e);
                    xmpp.disconnect();
                }
			}
		}
	}

    /**
     * Each extension is turned back into XML, parsed, and logged; extensions that fail to parse
     * are skipped, and an end marker closes the entry.
     */
    private static void logPacketExtensions(@NotNull Packet packet) {
        for (final PacketExtension pe : packet.getExtensions()) {
            MGTreeNode node = MGXmlUtil.parseXML(pe.toXML(), true);
            if (node != null) {
                Crashlytics.log(Log.INFO, TAG, node.toString());
            }
        }

        Crashlytics.log(Log.INFO, TAG, "END PACKET");
    }

	/**
	 * Creates the connection lazily through renewXmpp; it does not connect or log in.
	 */
	public XMPPConnection getXmpp() {
		if (xmpp == null) {
			renewXmpp();
		}
		return xmpp;
	}

	/**
	 * Each extension holds one message node. Messages are grouped by channel, and each channel
	 * tracks its non-info message with the highest lastUpdated. Read receipts are collected by
	 * message sid. Then all messages and receipts are saved, the screen is refreshed, and
	 * conversations whose stored time is older than their newest batch message are updated.
	 * Example: channel A messages at 100 and 300 and a channel B message at 200 give A→300 and
	 * B→200, and A becomes the newest changed conversation. Returns the number of extensions.
	 */
	private static int processBatchNodes(@NotNull Message packet, boolean history) {
		int numItems = 0;
		Map<String, List<MGReadReceipt>> sidToReadReceipts = new HashMap<String, List<MGReadReceipt>>();
		Map<String, List<MGMessage>> channelToMessages = new HashMap<String, List<MGMessage>>();
		Map<String, MGMessage> channelToLastMessageMap = new HashMap<String, MGMessage>();
		// This variable is reused: after both loops it holds the cid assigned last, and that value
		// is what the history refresh receives.
		String channel = null;
		for (PacketExtension pe : packet.getExtensions()) {
			numItems++;
			MGTreeNode node = MGXmlUtil.parseXML(pe.toXML(), false);
			channel = node.get("channel");
			MGMessage message = node.toMessage();
			
			List<MGMessage> channelMessages = null;
            if (channelToMessages.containsKey(channel)) {
                channelMessages = channelToMessages.get(channel);
            } else {
                channelMessages = new ArrayList<MGMessage>();
                channelToMessages.put(channel, channelMessages);
            }
			channelMessages.add(message);

			// Info messages are stored with the others but affect neither the last-message choice
			// nor receipt collection.
			if (!message.getSubtype().equals("mg_msg_info")) {
				long curr = message.getLastUpdated();
				if (channelToLastMessageMap.containsKey(channel)) {
					long prevMax = channelToLastMessageMap.get(channel).getLastUpdated();
					// The comparison is strict, so on equal timestamps the message seen first
					// stays.
					if (curr > prevMax) {
						channelToLastMessageMap.put(channel, message);
					}
				} else {
					channelToLastMessageMap.put(channel, message);
				}

				// Receipts are read from the receipt children of the first receipts child.
				List<MGTreeNode> receiptNodes = node.getChild("receipts").get(0).getChild("receipt");
				if (receiptNodes != null && receiptNodes.size() > 0) {
					String sid = message.getSid();

					List<MGReadReceipt> readReceipts = null;
                    if (sidToReadReceipts.containsKey(sid)) {
                        readReceipts = sidToReadReceipts.get(sid);
                    } else {
                        readReceipts = new ArrayList<MGReadReceipt>();
                        sidToReadReceipts.put(sid, readReceipts);
                    }

					for (MGTreeNode receiptNode : receiptNodes) {
						readReceipts.add(receiptNode.toReadReceipt());
					}
				}
			}
		}

		Map<MGConversation, MGMessage> conversationToLastMessageMap = new HashMap<MGConversation, MGMessage>();
		try {
            // This is the key-set view, so removing a channel below also drops it from
            // channelToLastMessageMap. The keys left afterwards are channels with no stored
            // conversation.
            Set<String> unprocessedChannels = channelToLastMessageMap.keySet();
            if (unprocessedChannels.size() > 0) {
                List<MGConversation> conversations = MGDataManager.getConversations(unprocessedChannels);
                // Starting at -1 means the first message with a non-negative timestamp always
                // becomes the newest.
                long newestUpdated = -1;
                String newestConversationCid = null;
                for (MGConversation conversation : conversations) {
                    channel = conversation.getCid();
                    MGMessage message = channelToLastMessageMap.get(channel);
                    long oldLastUpdated = conversation.getLastUpdated();
                    long newLastUpdated = message.getLastUpdated();
                    // A conversation is queued for update only when the batch holds a newer
                    // message than its stored lastUpdated.
                    if (newLastUpdated > oldLastUpdated) {
                        conversationToLastMessageMap.put(conversation, message);
                    }

                    if (newLastUpdated > newestUpdated) {
                        newestUpdated = newLastUpdated;
                        newestConversationCid = conversation.getCid();
                    }

                    unprocessedChannels.remove(channel);
                }

                // Channels with no stored conversation get a fresh MGConversation with only the
                // cid set, and then go through the same comparisons.
                for (String unprocessedChannel : unprocessedChannels) {
                    MGConversation conversation = new MGConversation();
                    conversation.setCid(unprocessedChannel);
                    MGMessage message = channelToLastMessageMap.get(unprocessedChannel);
                    long oldLastUpdated = conversation.getLastUpdated();
                    long newLastUpdated = message.getLastUpdated();
                    if (newLastUpdated > oldLastUpdated) {
                        conversationToLastMessageMap.put(conversation, message);
                    }

                    if (newLastUpdated > newestUpdated) {
                        newestUpdated = newLastUpdated;
                        newestConversationCid = conversation.getCid();
                    }
                }

                // Updated only when the batch held at least one non-info message; otherwise the
                // previous value stays.
                newestChangedConversationCid = newestConversationCid;
            }

			MGDataManager.saveMessages(channelToMessages);
			MGDataManager.saveReadReceipts(sidToReadReceipts);

            if (history) {
                MGLanvadex.refreshConversationActivityOnHistoryFetch(channel);
            } else {
                MGLanvadex.refreshConversationActivityOnBatch();
            }

			updateConversations(conversationToLastMessageMap);

		} catch (Exception e) {
			printStackTrace(e);
		}
        return numItems;
	}

    /**
     * Your own messages are always saved, since the server echoes them back. Other messages are
     * saved only when their cid is not stored yet, so repeated deliveries are ignored. An unknown
     * channel gets a new conversation, and the full chat list is then fetched over REST on the
     * calling thread.
     */
    private static void processContentPacket(@NotNull Message packet) {
		if (MGDataManager.isLoggedIn()) {
			MGProfile profile = MGDataManager.getProfile().get();
			String myJid = profile.getJid();

			MGMessage message = new MGMessage(packet);

			String cid = message.getCid();
			String jid = message.getUserId();
			String channel = packet.getChannel();
			
			boolean isMyMessage = jid.equals(profile.getJid());

			if (isMyMessage || MGDataManager.getMessage(cid) == null) {
				MGDataManager.saveMessage(channel, message);

				MGConversation conversation = MGDataManager.getConversation(channel);
                boolean fetchChats = false;
				if (conversation == null) {
                    fetchChats = true;
					conversation = new MGConversation();
					conversation.setCid(channel);
				}

				newestChangedConversationCid = conversation.getCid();

                updateConversation(conversation, message, isMyMessage);
                MGLanvadex.refreshConversationActivityOnMessageReceived(channel);

				if (isMyMessage) {
					// Your own echoed message stops the timer keyed by its cid.
					MGLanvadex.stopTimer(cid);
                } else if (!MGLanvadex.isAppBackgrounded()) {
                    MGConversationActivity activity = MGLanvadex.getConversationActivity();
                    // Vibrates for 500 ms only while the app is in the foreground and the open
                    // conversation screen shows this channel.
                    if (!jid.equals(myJid) && activity != null && channel.equals(activity.getChannel())) {
                        Vibrator vibrator = (Vibrator) activity.getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(500);
                    }
                }

                if (fetchChats) {
                    JSONObject chatlist = MGRestCallManager.getInstance().fetchConversations();
                    if (chatlist != null) {
                        MGDataManager.processChatList(chatlist);
                        // The chat list is processed here, but the refresh event is posted from
                        // the main thread.
                        MGLanvadex.submitTaskToMainThread(new Runnable() {
                            public void run() {
                                Event.bus().post(new Event.RefreshConversations());
                            }
                        });
                    }
				}
			}
		}
	}

    /**
     * Discards the receipt when it has no sid, when its message is unknown, when the reader is the
     * sender, or when the same jid already has a stored receipt for that message. Otherwise it
     * links the receipt to the message, saves it, and refreshes the screen without reinitialising
     * it.
     */
    private static void processReadReceiptPacket(@NotNull Message packet) {
        MGReadReceipt readReceipt = new MGReadReceipt(packet);
        String sid = readReceipt.getMessageSid();
        if (!Strings.isNullOrEmpty(sid)) {
            MGMessage message = MGDataManager.getMessageBySid(sid);
            if (message != null) {
                String senderJid = message.getUserId();

                String jid = readReceipt.getJid();

                if (jid != null && !jid.equals(senderJid)) {
                    List<MGReadReceipt> oldReceipts = MGDBController
                            .getReadReceipts(message.getCid());
                    for (MGReadReceipt receipt : oldReceipts) {
                        if (receipt.getJid().equals(jid)) {
                            return;
                        }
                    }
                    readReceipt.setMessage(message);
                    MGDBController.saveReadReceipt(readReceipt);
                    MGLanvadex.refreshConversationActivityWithoutReinitialization(packet.getChannel());
                }
            }
        }
    }

	/**
	 * The conversation is saved, and a refresh posted, only when the summary actually changed.
	 */
	private static void updateConversation(@NotNull MGConversation conversation, @NotNull MGMessage message, boolean isMyMessage) {
		boolean chatlistNeedsUpdate = updateConversationWithMessage(conversation, message, isMyMessage);
		
		if (chatlistNeedsUpdate) {
			MGDataManager.saveConversation(conversation);
			Event.bus().post(new Event.RefreshConversations());
		}
	}

	/**
	 * Always saves and posts a refresh, even for an empty map. Passing false leaves lastRead
	 * untouched for batch updates.
	 */
	private static void updateConversations(@NotNull Map<MGConversation, MGMessage> conversationToLastMessageMap) {
		List<MGConversation> conversations = new ArrayList<MGConversation>();

		for (Map.Entry<MGConversation, MGMessage> entry : conversationToLastMessageMap.entrySet()) {
			MGConversation conversation = entry.getKey();
			MGMessage message = entry.getValue();
			updateConversationWithMessage(conversation, message, false);
			conversations.add(conversation);
		}

		MGDataManager.saveConversations(conversations);
		Event.bus().post(new Event.RefreshConversations());
	}

	/**
	 * Info messages return false at once. For other messages, lastUpdated advances only to a newer
	 * send time, and your own messages also move lastRead. The summary uses the user's display
	 * name, or "Unknown User" when the user is unknown. Example: lastUpdated 100 and your own text
	 * "hi" at 150 set lastUpdated and lastRead to 150, the last message to "Name: hi", and return
	 * true. Other subtypes leave the last message alone but still return true when the time
	 * advanced.
	 */
	private static boolean updateConversationWithMessage(@NotNull MGConversation conversation, @NotNull MGMessage message, boolean isMyMessage) {
		boolean chatlistNeedsUpdate = false;
		String subType = message.getSubtype();
		if ("mg_msg_info".equals(subType)) {
			chatlistNeedsUpdate = false;
		} else {
			String cid = message.getCid();
			String jid = message.getUserId();
			long messageSent = message.getLastUpdated();

			if (messageSent > conversation.getLastUpdated()) {
				conversation.setLastUpdated(messageSent);
				if (isMyMessage) {
					conversation.setLastRead(messageSent);
				}
				chatlistNeedsUpdate = true;
			}

			String name;

			MGUser user = MGDataManager.getUser(jid);
			if (user == null) {
				name = "Unknown User";
			} else {
				name = user.displayName();
				String thumbUrl = user.getProfilePicture();
				conversation.setThumbUrl(thumbUrl);
			}

			String messageStr = null;
			switch (subType) {
				case "mg_msg_text":
					messageStr = name + ": " + message.getContent();
					break;

				case "mg_msg_pic":
					messageStr = name + " has sent an image";
                    // For images the content is the URL: the cached bytes are moved from the cid
                    // key to that URL, then the disk copy under the cid is deleted.
                    MGDataManager.transferByteArrayFromCidToUrl(cid, message.getContent());
					try {
						MGDataManager.deleteByteArrayFromDisk(cid);
					} catch (IOException e) {
						printStackTrace(e);
					}
					break;

				case "mg_msg_info":
					messageStr = name + " " + message.getContent();
					break;
			}

			if (messageStr != null) {
				conversation.setLastMessage(messageStr);
				chatlistNeedsUpdate = true;
			}
		}

		return chatlistNeedsUpdate;
	}

	/**
	 * Registers MGMessageProvider for ten custom element names in the jabber:client namespace on
	 * the global ProviderManager, so incoming extensions with these names are parsed by it. It
	 * runs each time a new connection is built.
	 */
	private static void configureXMPP() {
		ProviderManager pm = ProviderManager.getInstance();
		
		pm.addExtensionProvider("importance", "jabber:client", new MGMessageProvider());
		pm.addExtensionProvider("jid", "jabber:client", new MGMessageProvider());
		pm.addExtensionProvider("message_id", "jabber:client", new MGMessageProvider());
		pm.addExtensionProvider("msg", "jabber:client", new MGMessageProvider());
		pm.addExtensionProvider("num_items", "jabber:client", new MGMessageProvider());
		pm.addExtensionProvider("payload", "jabber:client", new MGMessageProvider());
		pm.addExtensionProvider("receipt", "jabber:client", new MGMessageProvider());
		pm.addExtensionProvider("receipts", "jabber:client", new MGMessageProvider());
		pm.addExtensionProvider("subtype", "jabber:client", new MGMessageProvider());
		pm.addExtensionProvider("time", "jabber:client", new MGMessageProvider());
	}

	private static void printStackTrace(Exception e) {
        MGLanvadex.printStackTrace(e, TAG);
    }

    @NotNull
    private PacketListener packetListener = new PacketListener() {
		public void processPacket(@NotNull Packet packet) {
			lastPacketTime = System.currentTimeMillis();
			if (packet instanceof IQ) {
                if (MGDataManager.isLoggedIn()) {
                    heartBeatReceived = true;
                }
            } else if (packet instanceof Message) {
                Message message = (Message)packet;
                String type = message.getTypeString();

                if ("mg_chat_history_result".equals(type)
                        && Integer.parseInt(message.getNumItems()) > 0) {
                    processBatchNodes(message, true);
                } else if ("mg_batch_s2c".equals(type)
                        && Integer.parseInt(message.getNumItems()) > 0) {
                    processBatchNodes(message, false);
                } else if ("mg_chat_content".equals(type)) {
                    processContentPacket(message);
                } else if ("mg_read_receipt".equals(type)) {
                    processReadReceiptPacket(message);
                }
            }

            Crashlytics.log(Log.INFO, TAG, "PROCESSING PACKET From: " + packet.getFrom() + ", To: " + packet.getTo() + ", PacketID: " + packet.getPacketID() + ", Packet Error Status: " + packet.getError());
            logPacketExtensions(packet);
        }
	};

	/**
	 * Holds the service weakly, so getService returns null once the service has been garbage
	 * collected.
	 */
	public class MGBinder extends Binder {
        private WeakReference<MGXmppService> mService;
		public MGBinder(MGXmppService service) {
            mService = new WeakReference<MGXmppService>(service);
		}
		public MGXmppService getService() {
			return mService.get();
		}
	}
}
