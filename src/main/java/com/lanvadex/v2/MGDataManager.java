package com.lanvadex.v2;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Ordering;
import com.lanvadex.v2.object.DirectoryResult;
import com.lanvadex.v2.object.MGConversation;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.object.MGReadReceipt;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.object.User;
import com.lanvadex.v2.util.MGDateUtils;
import com.lanvadex.v2.util.MGLinkedListSet;
import com.lanvadex.v2.util.MGStringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGDataManager
{
  private static final String TAG = "MGDataManager";

  private static volatile MGDataManager _dataManager;
  private @Nullable MGProfile profile;
  private LruCache<String, byte[]> bitmapCache;
  private @NotNull MGLinkedListSet<String> conversationIds = new MGLinkedListSet<>();
  private @NotNull Map<String, Set<String>> conversationIdToUserIds = new ConcurrentHashMap<>();
  private @NotNull LoadingCache<String, Optional<MGMessage>> messageCache = CacheBuilder.newBuilder().maximumSize(2000).build(
    new CacheLoader<String, Optional<MGMessage>>()
    {
      public Optional<MGMessage> load(String messageId)
      {
        return MGDBController.getMessage(messageId);
      }
    });
  private @NotNull LoadingCache<String, Optional<MGUser>> userCache = CacheBuilder.newBuilder().maximumSize(1000).build(
    new CacheLoader<String, Optional<MGUser>>()
    {
      public Optional<MGUser> load(String jid)
      {
        return MGDBController.getUser(jid);
      }
    });
  private @NotNull LoadingCache<String, Optional<MGConversation>> conversationCache = CacheBuilder.newBuilder().maximumSize(1000).build(
    new CacheLoader<String, Optional<MGConversation>>()
    {
      public Optional<MGConversation> load(String channel)
      {
        return MGDBController.getConversation(channel);
      }
    });

  private MGDataManager()
  {
    initMemCache();
  }

  public static MGDataManager getInstance()
  {
    if (_dataManager == null)
    {
      synchronized (MGDataManager.class)
      {
        if (_dataManager == null) _dataManager = new MGDataManager();
      }
    }

    return _dataManager;
  }

  //*****************************************************************************************************************
  // Initializers and Clearers

  private void initMemCache()
  {
    //-------------------------------------------------
    // When initializing Mem-Cache
    //   a. Clear cache if it already existed
    //   b. Check how much memory is allotted for this application
    //   c. Use 1/8th of that re-allocated memory for the bitmap mem-cache
    //-------------------------------------------------
    if (bitmapCache != null)
    {
      bitmapCache.evictAll();
    }

    int memClass = ((ActivityManager) MGLanvadex.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    final int cacheSize = 1024 * 1024 * memClass / 8; // 1/8th of your available memory

    bitmapCache = new LruCache<String, byte[]>(cacheSize)
    {
      @Override
      protected int sizeOf(String key, @NotNull byte[] bitmap)
      {
        return bitmap.length;
      }
    };
  }

  public static void clearCache()
  {
    synchronized (_dataManager)
    {
      _dataManager.bitmapCache.evictAll();
      _dataManager.conversationCache.invalidateAll();
      _dataManager.conversationIdToUserIds.clear();
      _dataManager.conversationIds.clear();
      _dataManager.messageCache.invalidateAll();
      _dataManager.profile = null;
      _dataManager.userCache.invalidateAll();
    }
  }

  //*****************************************************************************************************************
  // Mem-Cache Management Methods

  public static void addByteArrayToCache(@Nullable String key, @Nullable byte[] ba, boolean disk) throws IOException
  {
    //-------------------------------------------------
    // When adding a bitmap to the cache
    //   a. Check if the bitmap and the String key is valid
    //   b. Add the bitmap to the cache
    //-------------------------------------------------
    if (ba == null) return;
    if (key == null || key.length() == 0) return;

    _dataManager.bitmapCache.put(key, ba);

    if (disk) addByteArrayToDisk(key, ba);
  }

  private static void addByteArrayToDisk(String key, byte[] ba) throws IOException
  {
    //-------------------------------------------------
    // When adding a bitmap to disk
    //   a. Convert the String so it is only alphanumerical and can be used for a filename
    //   b. Check if this file has already been saved, if so break
    //   c. Encrypt the byte array and save it to the disk
    //-------------------------------------------------
    String s = MGStringUtils.urlToAlphaNumeric(key);
    File file = new File(MGLanvadex.getDiskCachePath(), s);
    if (!file.exists())
    {
      FileOutputStream fos = new FileOutputStream(file);
      fos.write(MGEncryptionManager.encrypt(ba));
      fos.close();
    }
  }

  public static void deleteByteArrayFromDisk(String key) throws IOException
  {
    //-------------------------------------------------
    // When deleting a bitmap from disk
    //   a. Convert the String so it is only alphanumerical and can be used for a filename
    //   b. Check if this file has not been saved before, if so break
    //   c. Delete the given file
    //-------------------------------------------------
    String s = MGStringUtils.urlToAlphaNumeric(key);
    String path = MGLanvadex.getDiskCachePath() + s;
    File file = new File(path);
    if (!file.exists()) return;

    if (!file.delete()) throw new IOException();
  }

  @Nullable
  public static byte[] getByteArrayFromMem(@Nullable String key) throws IOException
  {
    //-------------------------------------------------
    // When fetching a bitmap from the cache
    //   a. If the key is valid, return the bitmap associated with the key
    //   b. If the key is invalid, return null
    //-------------------------------------------------
    if (Strings.isNullOrEmpty(key)) return null;

    return _dataManager.bitmapCache.get(key);
  }

  @Nullable
  public static byte[] getByteArrayFromDisk(@Nullable String key) throws IOException
  {
    //-------------------------------------------------
    // When fetching a bitmap from the cache
    //   a. If the key is valid, return the bitmap associated with the key
    //   b. Else attempt to retrieve a bitmap from the disk
    //      i.  Convert the String so it is only alphanumerical and can be used for a filename
    //      ii. Check if the file exists (if not break)
    //      iii. Read in the contents of the file and save them to a byte array
    //      iv. Decrypt the byte array from the disk
    //-------------------------------------------------
    if (Strings.isNullOrEmpty(key)) return null;

    byte[] ba = _dataManager.bitmapCache.get(key);
    if (ba == null)
    {
      String s = MGStringUtils.urlToAlphaNumeric(key);
      File file = new File(MGLanvadex.getDiskCachePath(), s);
      if (!file.exists()) return null;

      FileInputStream in = new FileInputStream(file);
      byte[] fileBytes = new byte[(int) file.length()];
      in.read(fileBytes);
      in.close();

      if (fileBytes.length == 0) return null;

      ba = MGEncryptionManager.decrypt(fileBytes);
    }

    return ba;
  }

  public static void transferByteArrayFromCidToUrl(@NotNull String cid, String url)
  {
    //-------------------------------------------------
    // When transferring a message bitmap from using the cid to using the url
    //   a. Load the bitmap attached to the cid
    //   b. Delete that mapping from the cache
    //   c. Readd the bitmap to the cache, this time using the url as the hash
    //   d. If it exists, rename the cid file to the url file
    //-------------------------------------------------
    byte[] ba = _dataManager.bitmapCache.get(cid);
    if (ba != null && ba.length > 0)
    {
      _dataManager.bitmapCache.remove(cid);
      _dataManager.bitmapCache.put(url, ba);
    }

    String path = MGLanvadex.getDiskCachePath();
    File file = new File(path, cid);
    if (file.exists())
    {
      File to = new File(path, MGStringUtils.urlToAlphaNumeric(url));
      boolean rename = file.renameTo(to);
      if (!rename) Crashlytics.log(Log.INFO, TAG, "Failed to rename " + file.getPath());
    }
  }

  //*****************************************************************************************************************
  // Profile Management Methods

  public static Optional<MGProfile> getProfile()
  {
    //-------------------------------------------------
    // When fetching the application's profile from the cache
    //   a. If not already loaded from disk, fetch it from the database
    //      i.  MGProfile can be null
    //   b. If the dataManager is null, return absent
    //   c. Else, return the profile, wrapped as an Optional
    //-------------------------------------------------
    if (_dataManager == null) return Optional.absent();
    if (_dataManager.profile == null)
    {
      // Synchronized in case DataManager is trying to grab it while it is being fetched
      synchronized (_dataManager)
      {
        if (_dataManager.profile == null) _dataManager.profile = MGDBController.getProfile();
      }
    }

    return Optional.fromNullable(_dataManager.profile);
  }

  public static boolean isLoggedIn()
  {
    return getProfile().isPresent();
  }

  public static void updateProfile(@NotNull MGProfile profile)
  {
    //-------------------------------------------------
    // When updating the application's profile in the cache
    //   a. If the profile is the same user as is in the cache, update that cache version of the user as well
    //   b. Replace the MGProfile in the cache and in the DB
    //-------------------------------------------------
    MGUser user = getUser(profile.getJid());
    if (user != null)
    {
      user.setDepartment(profile.getDepartment());
      user.setRole(profile.getRole());
      user.setFirstName(profile.getFirstName());
      user.setLastName(profile.getLastName());
      user.setProfilePicture(profile.getProfilePicture());
      saveUser(user);
    }

    _dataManager.profile = profile;
    MGDBController.setProfile(profile);
  }

  public static void setPin(String pin)
  {
    //-------------------------------------------------
    // When setting the application's pin in the profile
    //   a. If the user is logged in, update the profile to only that value
    //-------------------------------------------------
    if (isLoggedIn())
    {
      MGProfile profile = getProfile().get();
      profile.setPin(pin);
      updateProfile(profile);
    }
  }

  public static void setAvailableAfter(long millis)
  {
    //-------------------------------------------------
    // When setting the application's available after attribute in the profile
    //   a. If the user is logged in, update the profile to only that value
    //-------------------------------------------------
    if (isLoggedIn())
    {
      MGProfile profile = getProfile().get();
      profile.setAvailableAfter(millis);
      updateProfile(profile);
    }
  }

  //*****************************************************************************************************************
  // User Management Methods

  @Nullable
  public static MGUser getUser(@NotNull String jid)
  {
    //-------------------------------------------------
    // When fetching a MGUser from the cache
    //   a. Use the cache's unchecked method to automatically invoke MGDBController if it is not already cached
    //   b. MGUser can be null
    //-------------------------------------------------
    return _dataManager.userCache.getUnchecked(jid).orNull();
  }

  @NotNull
  public static List<MGUser> getUsers(@NotNull Collection<String> jids)
  {
    //-------------------------------------------------
    // When fetching a list of MGUsers from the cache
    //   a. Access the cache's all method to fetch the values from the cache; if any are not present, invoke the cacheloader to fetch from disk
    //   b. If the Optional resolves to valid values, add them to the list and return that list
    //-------------------------------------------------
    try
    {
      List<MGUser> users = new ArrayList<>();
      for (Optional<MGUser> user : _dataManager.userCache.getAll(jids).values())
      {
        if (user.isPresent()) users.add(user.get());
      }

      return users;
    }
    catch (ExecutionException e)
    {
      throw new RuntimeException(e);
    }
  }

  @NotNull
  public static List<String> getUserIds()
  {
    //-------------------------------------------------
    // When fetching a list of all userIds
    //   a. Fetch all the MGUsers from disk
    //   b. Sort them according to their natural ordering
    //   c. Return those userIds
    //-------------------------------------------------
    Collection<MGUser> users = MGDBController.getUsers();
    users = Ordering.natural().sortedCopy(users);

    List<String> jids = new ArrayList<>();
    for (MGUser user : users)
    {
      jids.add(user.getJid());
    }

    return jids;
  }

  private static void saveUser(@NotNull MGUser user)
  {
    //-------------------------------------------------
    // When saving a given user
    //   a. Ensure that the provided user is not null and has a valid jid
    //   b. Save the user in the DB
    //   c. Invalidate the user so that the cache gets updated
    //-------------------------------------------------
    Preconditions.checkNotNull(user);
    Preconditions.checkArgument(user.hasValidJid());

    MGDBController.saveUser(user);
    _dataManager.userCache.invalidate(user.getJid());
  }

  public static void saveUsers(@NotNull Collection<MGUser> users)
  {
    //-------------------------------------------------
    // When saving a list of given users
    //   a. Invalidate all the MGUsers so that the cache gets updated
    //   b. Update all the provided users in the database
    //-------------------------------------------------
    List<MGUser> userList = new ArrayList<>();
    for (MGUser user : users)
    {
      _dataManager.userCache.invalidate(user.getJid());
      userList.add(user);
    }
    MGDBController.saveUsers(userList);
  }

  public static void updateDirectory(@NotNull Collection<MGUser> users)
  {
    //-------------------------------------------------
    // When updating the directory
    //   a. Mark all the existing MGUsers in the DB as disabled
    //   b. Save all the provided users
    //-------------------------------------------------
    MGDBController.markAllDisabled();
    saveUsers(users);
  }

  private static void sortJidList(@NotNull List<String> jids)
  {
    //-------------------------------------------------
    // When sorting a list of jids
    //   a. If there are less than two items to sort, break
    //   b. Fetch MGUsers from disk for all the provided userIds
    //   c. Sort the list using the natural ordering
    //   d. Clear the list of jids and then populate with the newly sorted list of users
    //-------------------------------------------------
    if (jids.size() < 2) return;

    List<MGUser> users = getUsers(jids);
    Collections.sort(users);

    jids.clear();
    for (MGUser user : users)
    {
      jids.add(user.getJid());
    }
  }

  @NotNull
  public static List<String> searchUserIdsForName(@NotNull String terms)
  {
    //-------------------------------------------------
    // When searching for jids based on terms without an exclude list
    //   a. Pass the key to a method with a temporary exclude list
    //-------------------------------------------------
    return searchUserIdsForName(terms, new HashSet<String>());
  }

  @NotNull
  public static List<String> searchUserIdsForName(@NotNull String terms, @NotNull Set<String> excludeList)
  {
    //-------------------------------------------------
    // When searching for jids based on search terms with an exclude list
    //   a. Create a list which will hold the userIds, and access all the MGUsers in the database
    //   b. If the list is empty, return the empty list
    //   c. Split the terms array by space, so each search term is separate
    //   d. Iterate over all the users, checking also that the user is not in the exclude list
    //   e. Obtain the MGUser's properties and check if the search terms are included in that field
    //   f. If neither role, department, firstName, or lastName match a search term, skip the user
    //   g. Otherwise, add the user to list of userIds
    //   h. Sort the userIds and return them
    //-------------------------------------------------
    List<String> userIds = new ArrayList<>();
    Collection<MGUser> users = MGDBController.getUsers();
    if (users.isEmpty()) return userIds;

    String[] termsArray = terms.split(" ");
    userLoop:
    for (MGUser user : users)
    {
      String jid = user.getJid();
      if (excludeList.contains(jid)) continue;

      // Fields are lowercased lazily, only when a term needs them
      String[] searchFields = new String[]{null, null, null, null};
      for (String term : termsArray)
      {
        if (searchFields[0] == null) searchFields[0] = Strings.nullToEmpty(user.getRole()).toLowerCase().trim();
        if (searchFields[0].contains(term)) continue;

        if (searchFields[1] == null) searchFields[1] = Strings.nullToEmpty(user.getDepartment()).toLowerCase().trim();
        if (searchFields[1].contains(term)) continue;

        if (searchFields[2] == null) searchFields[2] = Strings.nullToEmpty(user.getFirstName()).toLowerCase().trim();
        if (searchFields[2].contains(term)) continue;

        if (searchFields[3] == null) searchFields[3] = Strings.nullToEmpty(user.getLastName()).toLowerCase().trim();
        if (searchFields[3].contains(term)) continue;

        continue userLoop;
      }

      userIds.add(jid);
    }

    sortJidList(userIds);

    return userIds;
  }

  //*****************************************************************************************************************
  // Message Management Methods

  @NotNull
  public static List<MGMessage> getMessages(Collection<String> messageIds)
  {
    //-------------------------------------------------
    // When fetching multiple Messages given the appropriate keys
    //   a. Fetch the messages from the DB
    //   b. Return the messages
    //-------------------------------------------------
    return MGDBController.getMessages(messageIds);
  }

  @Nullable
  public static MGMessage getMessage(String messageId)
  {
    //-------------------------------------------------
    // When fetching a MGMessage from the cache
    //   a. Use the cache's unchecked method to automatically invoke MGDBController if it is not already cached
    //   b. MGMessage can be null
    //-------------------------------------------------
    return _dataManager.messageCache.getUnchecked(messageId).orNull();
  }

  public static MGMessage getMessageBySid(String sid)
  {
    //-------------------------------------------------
    // When fetching a MGMessage based on its sid
    //   a. Ask the DB for a MGMessage with that sid
    //-------------------------------------------------
    return MGDBController.getMessageBySid(sid);
  }

  @NotNull
  public static List<String> getMessageIds(String channel)
  {
    //-------------------------------------------------
    // When fetching all the message ids for a given channel
    //   a. Check to see if there is an conversation with that id
    //      i.  If not, log the error to Crashlytics and return an empty list
    //   b. Obtain the conversation, ask for all its messages, and sort them according
    //      to their natural ordering
    //   c. Return the ids of those sorted messages
    //-------------------------------------------------
    Optional<MGConversation> conversationOptional = MGDBController.getConversation(channel);
    if (!conversationOptional.isPresent())
    {
      Crashlytics.log(Log.INFO, TAG, "Conversation is null for channel " + channel);
      return new ArrayList<>();
    }
    else
    {
      List<String> messageIds = new ArrayList<>();
      MGConversation conversation = conversationOptional.get();
      List<MGMessage> messages = conversation.getMessages();
      Collections.sort(messages);
      for (MGMessage message : messages)
      {
        messageIds.add(message.getCid());
      }
      return messageIds;
    }
  }

  public static void saveMessages(@NotNull Map<String, List<MGMessage>> channelToMessages)
  {
    //-------------------------------------------------
    // When saving multiple messages
    //   a. For every channel, check if a conversation exists
    //      i. If not, create one, save it to cache and add it to a list (to be persisted later)
    //   b. Attach every message of that channel to the conversation, add it to the list to be
    //      persisted later and put it in the cache (a read already loading it keeps no old copy)
    //   c. Persist the conversations and messages now
    //-------------------------------------------------
    List<MGConversation> newConversations = new ArrayList<>();
    List<MGMessage> newMessages = new ArrayList<>();

    for (String channel : channelToMessages.keySet())
    {
      MGConversation conversation = getConversation(channel);
      if (conversation == null)
      {
        conversation = new MGConversation();
        conversation.setCid(channel);
        saveConversationToCache(conversation);
        newConversations.add(conversation);
      }

      List<MGMessage> messages = channelToMessages.get(channel);
      for (MGMessage message : messages)
      {
        message.setConversation(conversation);
        newMessages.add(message);
        _dataManager.messageCache.put(message.getCid(), Optional.of(message));
      }
    }

    MGDBController.saveConversations(newConversations);
    MGDBController.saveMessages(newMessages);
  }

  public static void saveMessage(String channel, @NotNull MGMessage message)
  {
    MGConversation conversation = getConversation(channel);
    if (conversation == null)
    {
      conversation = new MGConversation();
      conversation.setCid(channel);
      saveConversation(conversation);
    }

    message.setConversation(conversation);

    MGDBController.saveMessage(message);
    _dataManager.messageCache.put(message.getCid(), Optional.of(message));
  }

  public static void deleteMessage(String messageId)
  {
    //-------------------------------------------------
    // When deleting a message
    //   a. Ask the DB to delete the message
    //   b. Remove the message from the cache
    //-------------------------------------------------
    MGDBController.deleteMessage(messageId);
    _dataManager.messageCache.invalidate(messageId);
  }

  //*****************************************************************************************************************
  // ReadReceipt Management Methods

  @NotNull
  public static Collection<MGReadReceipt> getReadReceipts(String messageId)
  {
    //-------------------------------------------------
    // When fetching read receipts for a given message
    //   a. Ask the DB for all the read receipts for the specified message
    //   b. Return the list of read receipts
    //-------------------------------------------------
    return MGDBController.getReadReceipts(messageId);
  }

  public static void saveReadReceipts(@NotNull Map<String, List<MGReadReceipt>> messageSidToReadReceipts)
  {
    //-------------------------------------------------
    // When saving new read receipts
    //   a. Iterate over every key in the map (associating list of read receipts with their sid)
    //   b. Ask for a MGMessage with that sid, skipping the sid if there is none
    //   c. Iterate over all the attached read receipts and add their messages, persisting them to disk
    //-------------------------------------------------
    List<MGReadReceipt> newReadReceipts = new ArrayList<>();

    for (String sid : messageSidToReadReceipts.keySet())
    {
      MGMessage message = getMessageBySid(sid);
      if (message == null) continue;

      List<MGReadReceipt> readReceipts = messageSidToReadReceipts.get(sid);
      for (MGReadReceipt readReceipt : readReceipts)
      {
        readReceipt.setMessage(message);
        newReadReceipts.add(readReceipt);
      }
    }

    MGDBController.saveReadReceipts(newReadReceipts);
  }

  //*****************************************************************************************************************
  // Conversation Management Methods

  public static void deleteUserFromRoster(String channel, String jid)
  {
    //-------------------------------------------------
    // When remove a given jid from the roster of a given channel
    //   a. If the userId is present in the userId set for the given channel, remove it
    //-------------------------------------------------
    if (_dataManager.conversationIdToUserIds.containsKey(channel))
    {
      _dataManager.conversationIdToUserIds.get(channel).remove(jid);
    }
  }

  public @NotNull
  static List<String> getRoster(String channel)
  {
    //-------------------------------------------------
    // When fetching the members of a given channel
    //   a. Create a list which will store the userIds
    //   b. If the cache contains the channel key, add all its userIds to the list
    //   c. Return the list of userIds (empty if no userIds are listed in the cache at that key)
    //-------------------------------------------------
    List<String> userIds = new ArrayList<>();
    if (_dataManager.conversationIdToUserIds.containsKey(channel))
    {
      userIds.addAll(_dataManager.conversationIdToUserIds.get(channel));
    }

    return userIds;
  }

  public static void saveRoster(String channel, @NotNull List<MGUser> users)
  {
    //-------------------------------------------------
    // When saving the members of a given channel
    //   a. Sort the users
    //   b. Create a set to store the userIds (or reuse existing one)
    //   c. Then iterate over the list of users and add them into the set
    //   d. Save the users in the database
    //-------------------------------------------------
    Collections.sort(users);

    Set<String> memUserIds;
    if (!_dataManager.conversationIdToUserIds.containsKey(channel))
    {
      memUserIds = new HashSet<>();
      _dataManager.conversationIdToUserIds.put(channel, memUserIds);
    }
    else
    {
      memUserIds = _dataManager.conversationIdToUserIds.get(channel);
      memUserIds.clear();
    }

    for (MGUser user : users)
    {
      String jid = user.getJid();
      memUserIds.add(jid);
    }

    saveUsers(users);
  }

  @NotNull
  public static List<MGConversation> getConversations(Set<String> chatIds)
  {
    //-------------------------------------------------
    // When fetching multiple MGConversations
    //   a. Query the database and return a list of them; do not handle invalid keys
    //-------------------------------------------------
    return MGDBController.getConversations(chatIds);
  }

  @NotNull
  public static List<String> getConversationIds()
  {
    //-------------------------------------------------
    // When fetching a list of all conversationIds
    //   a. Return the internal data structure of all the conversationIds
    //      i.   This data structure is managed through the caching layer
    //      ii.  Therefore, do not edit what is returned here
    //-------------------------------------------------
    return _dataManager.conversationIds;
  }

  @Nullable
  public static MGConversation getConversation(@NotNull String chatId)
  {
    //-------------------------------------------------
    // When fetching a MGConversation from the cache
    //   a. Use the cache's unchecked method to automatically invoke MGDBController if it is not already cached
    //   b. MGConversation can be null
    //-------------------------------------------------
    return _dataManager.conversationCache.getUnchecked(chatId).orNull();
  }

  public static void deleteMessagesAndReadReceipts(@NotNull String channel) throws IOException
  {
    //-------------------------------------------------
    // When deleting a channel's read receipts and messages
    //   a. Check that the channel is not null
    //   b. Collect the channel's messages and, for every message, its read receipts; invalidate the message in the cache
    //   c. Remove the channel from the roster, the conversation cache and the conversationIds
    //   d. Finally delete the collected read receipts and messages in the DB
    //-------------------------------------------------
    Preconditions.checkNotNull(channel);

    List<MGReadReceipt> readReceiptsDB = new ArrayList<>();
    List<MGMessage> messagesDB = new ArrayList<>();

    List<String> messageIds = getMessageIds(channel);
    if (messageIds.size() > 0)
    {
      List<MGMessage> messages = MGDataManager.getMessages(messageIds);
      messagesDB.addAll(messages);

      for (MGMessage message : messages)
      {
        String messageId = message.getCid();

        List<MGReadReceipt> readReceipts = MGDBController.getReadReceipts(messageId);
        readReceiptsDB.addAll(readReceipts);

        _dataManager.messageCache.invalidate(messageId);
      }
    }

    if (_dataManager.conversationIdToUserIds.containsKey(channel)) _dataManager.conversationIdToUserIds.remove(channel);

    _dataManager.conversationCache.invalidate(channel);
    if (_dataManager.conversationIds.contains(channel)) _dataManager.conversationIds.remove(channel);

    if (readReceiptsDB.size() > 0) MGDBController.deleteReadReceipts(readReceiptsDB);
    if (messagesDB.size() > 0) MGDBController.deleteMessages(messagesDB);
  }

  public static void deleteSingleConversation(String channel)
  {
    try
    {
      MGDataManager.deleteMessagesAndReadReceipts(channel);
    }
    catch (IOException e)
    {
      MGLanvadex.printStackTrace(e, MGDataManager.TAG);
    }

    MGDBController.deleteConversation(channel);
  }

  public static void reinitConversationsCache()
  {
    //-------------------------------------------------
    // When reinitializing the conversation cache
    //   a. Ask the DB for all Conversations
    //   b. If there are no conversations, do nothing
    //   c. Create a list of all the conversationIds
    //   d. Clear the previous conversationIds and add in the new ones
    //-------------------------------------------------
    Collection<MGConversation> conversationsFromDB = MGDBController.getConversations();
    if (conversationsFromDB.size() == 0) return;

    List<String> channels = new ArrayList<>();
    for (MGConversation conversation : conversationsFromDB)
    {
      channels.add(conversation.getCid());
    }

    synchronized (_dataManager.conversationIds)
    {
      _dataManager.conversationIds.clear();
      _dataManager.conversationIds.addAll(channels);
    }
  }

  public static void saveConversation(@NotNull final MGConversation conversation)
  {
    //-------------------------------------------------
    // When saving a conversation
    //   a. Do not save if the chatId is the string "null"
    //   b. Save the conversation in the DB
    //   c. Then, on the main thread, add the conversationId to the conversationIds and invalidate the conversationCache at that conversationId
    //-------------------------------------------------
    if ("null".equals(conversation.getCid())) return;

    MGDBController.saveConversation(conversation);

    MGLanvadex.submitTaskToMainThread(new Runnable()
    {
      @Override
      public void run()
      {
        saveConversationToCache(conversation);
      }
    });
  }

  public static void saveConversations(List<MGConversation> conversations)
  {
    MGDBController.saveConversations(conversations);
    saveConversationsToCache(conversations);
  }

  private static void saveConversationToCache(@NotNull MGConversation conversation)
  {
    //-------------------------------------------------
    // When saving a given conversation
    //   a. Extract the chatId
    //   b. If it is invalid, push the message to Crashlytics as a log, and do not save this conversation
    //   c. Else add the id to the internal data structure and invalidate the cache at that key
    //-------------------------------------------------
    String chatId = conversation.getCid();
    if (chatId == null)
    {
      //noinspection ConstantConditions
      Crashlytics.log(Log.INFO, TAG, "Conversation with null chatId: " + conversation.toString());
    }
    else
    {
      _dataManager.conversationIds.add(chatId);
      _dataManager.conversationCache.invalidate(chatId);
    }
  }

  public static void saveConversationsToCache(@Nullable List<MGConversation> conversations)
  {
    //-------------------------------------------------
    // When saving a list of conversation
    //   a. Verify that the list is not null, if so do nothing
    //   b. Iterate over the list, marking all chats for saving
    //-------------------------------------------------
    if (conversations != null)
    {
      for (MGConversation conversation : conversations)
      {
        saveConversationToCache(conversation);
      }
    }
  }

  //*****************************************************************************************************************
  // JSON parsing convenience methods

  public static void processDirectory(DirectoryResult directoryResult)
  {
    List<MGUser> users = new ArrayList<>();
    for (User user : directoryResult.getUsers())
    {
      users.add(new MGUser(user));
    }

    if (users.size() > 0)
    {
      updateDirectory(users);
    }
  }

  /**
   * @param response The response returned by the server for the channel's roster
   * @return The jids of the users in the roster
   */
  @NotNull
  public static List<String> processRoster(String channel, @Nullable JSONObject response)
  {
    //-------------------------------------------------
    // When processing the response returned by the server when requesting a channel's user roster
    //   a. Verify that the response is not null
    //   b. Extract the results array and prepare a solution array
    //   c. Iterate over that array, inserting each entry as a User object at the front of the list
    //   d. When all the iteration is complete, add the users to the database
    //   e. Return the list of userIds that represents the current roster
    //-------------------------------------------------
    List<String> jids;
    if (response != null && response.containsKey("user_list"))
    {
      JSONArray userList = (JSONArray) response.get("user_list");
      List<MGUser> users = new ArrayList<>();
      jids = new ArrayList<>();

      if (userList != null)
      {
        for (Object o : userList)
        {
          if (o instanceof JSONObject)
          {
            MGUser user = new MGUser((JSONObject) o);
            users.add(0, user);
            jids.add(user.getJid());
          }
        }

        if (users.size() > 0)
        {
          MGDataManager.saveRoster(channel, users);
        }
      }
    }
    else
    {
      jids = new ArrayList<>();
    }

    return jids;
  }

  /**
   * @param response The response returned by the server for the list of conversations
   * @return The channels that were processed
   */
  @NotNull
  public static Set<String> processChatList(@Nullable JSONObject response)
  {
    //-------------------------------------------------
    // When processing the response returned by the server on success when requesting a list of conversations
    //   a. Create sets to hold the channels that might be deleted on the device, and those that were processed this time
    //   b. Since we are updating conversations, create a channel to conversation mapping
    //   c. Verify that the response is not null, return an empty set if that is really the case
    //   d. Fetch the array of channels from the response, so they can be processed individually
    //   e. For each channel entry, obtain its json attributes
    //   f. If a conversation has already been created for this channel, fetch it and reuse it; skip it if its name and last update are unchanged
    //   g. Otherwise create a new conversation, marking it as read if there are no unread messages
    //   h. Then add it to the list of conversations that will be persisted
    //   i. Save all conversations
    //   j. Then take all the conversations not processed this time and delete them from the database
    //   k. Return the list of channels that were processed
    //-------------------------------------------------
    Set<String> remainingChannels = new HashSet<>();
    Set<String> totalChannelsProcessed = new HashSet<>();
    Map<String, MGConversation> channelToConversationMap = new HashMap<>();
    if (response != null && response.containsKey("conversations"))
    {
      Collection<MGConversation> originalConversations = MGDBController.getConversations();
      for (MGConversation originalConversation : originalConversations)
      {
        String channel = originalConversation.getCid();

        remainingChannels.add(channel);
        channelToConversationMap.put(channel, originalConversation);
      }

      JSONArray objs = (JSONArray) response.get("conversations");
      LinkedList<MGConversation> chats = new LinkedList<>();

      for (Object item : objs)
      {
        JSONObject object = (JSONObject) item;
        String lastUpdated = (String) object.get("last_modified");
        long lastUpdatedMillis = MGDateUtils.erlangStringToMillis(lastUpdated);
        String channel = (String) object.get("channel");
        String title = (String) object.get("name");

        totalChannelsProcessed.add(channel);

        MGConversation chat;
        if (channelToConversationMap.containsKey(channel))
        {
          remainingChannels.remove(channel);
          chat = channelToConversationMap.get(channel);
          if (chat.getLastUpdated() == lastUpdatedMillis && title.equals(chat.getName())) continue;
        }
        else
        {
          chat = new MGConversation();
          chat.setCid(channel);

          // If the new conversation has the unread field and no unread count, mark it as read up to its last update
          if (object.containsKey("unread"))
          {
            int unreadCount = (Integer) object.get("unread");
            if (unreadCount == 0)
            {
              chat.setLastRead(lastUpdatedMillis);
            }
          }
        }

        chat.setName(title);
        chat.setLastMessage((String) object.get("last_message"));
        chat.setLastUpdated(lastUpdatedMillis);
        chat.setThumbUrl((String) object.get("thumbnail_url"));
        chats.add(chat);
      }

      MGDataManager.saveConversations(chats);

      if (remainingChannels.size() > 0)
      {
        for (String channel : remainingChannels)
        {
          try
          {
            MGDataManager.deleteMessagesAndReadReceipts(channel);
          }
          catch (Exception e)
          {
            MGLanvadex.printStackTrace(e, MGDataManager.TAG);
          }
        }

        MGDBController.deleteConversations(remainingChannels);
      }
    }

    return totalChannelsProcessed;
  }
}
