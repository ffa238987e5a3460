/*
 * Wraps one ORMLite helper behind static methods that read and write profiles, box accounts,
 * users, conversations, messages and read receipts. init must run first: it stores the controller
 * in a static field, and every method reaches the database through instance.helper. The
 * conversation, message and read-receipt methods return empty results or do nothing before init,
 * while the profile, box-account and user methods use instance directly. Most failures are logged
 * through printStackTrace and turned into null, absent or empty results. getUsers and
 * markAllDisabled log and rethrow as RuntimeException, and getReadReceipts rethrows without
 * logging.
 */
package com.lanvadex.v2;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.lanvadex.v2.object.MGBoxAccount;
import com.lanvadex.v2.object.MGConversation;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.object.MGReadReceipt;
import com.lanvadex.v2.object.MGUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGDBController {
    private static final String TAG = "DBController";
    /**
     * Set only by init and replaced on every init call, including the one made by the helper's
     * version-3 upgrade step.
     */
    private static MGDBController instance;
    private MGDBHelper helper;

    /**
     * Each call builds a fresh helper, so DAOs cached by an earlier helper are no longer reached
     * through this class.
     */
    public static void init(Context context) {
        instance = new MGDBController(context);
    }

    @SuppressWarnings("WeakerAccess")
    public static MGDBController getInstance() {
        // Returns null until init has run.
        return instance;
    }

    private MGDBController(Context context) {
        helper = new MGDBHelper(context);
    }

    /**
     * Does nothing before init. The helper drops its cached DAOs and deletes the database file,
     * and then it is closed; instance keeps pointing at that same helper afterwards.
     */
    public static void clearDatabase() {
        if (instance != null && instance.helper != null) {
            instance.helper.clearDatabase();
            instance.helper.close();
        }
    }

    /**
     * Only one stored profile is expected; if several exist, a message is logged and the
     * last one with a valid email is returned.
     */
    @Nullable
    public synchronized static MGProfile getProfile() {
        MGProfile profile = null;

        try {
            List<MGProfile> profiles = instance.helper.getProfileDao().queryForAll();
            for (MGProfile profileInDB : profiles) {
                if (profile != null) {
                    Crashlytics.log(Log.INFO, TAG, "WTF. Multiple profiles. This is asking for bugs");
                }
                // Profiles without a valid email are skipped, so the result is null when none
                // qualify, even if rows exist.
                if(profileInDB.hasValidEmail()) {
                    profile = profileInDB;
                }
            }
        } catch (Exception e) {
            // Any exception is logged here, including the NullPointerException from a call made
            // before init. The method then returns null or the profile chosen so far.
            printStackTrace(e);
        }

        return profile;
    }

    /**
     * createOrUpdate inserts when no row has the profile's id and updates the existing row
     * otherwise.
     */
    public static synchronized void setProfile(MGProfile profile) {
        try {
            instance.helper.getProfileDao().createOrUpdate(profile);
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    public static List<MGBoxAccount> getBoxAccounts() {
        List<MGBoxAccount> accounts;
        try {
            Dao<MGBoxAccount, Integer> boxAccountDao = instance.helper.getBoxAccountDao();
            accounts = boxAccountDao.queryForAll();
        } catch (SQLException e) {
            printStackTrace(e);
            accounts = new ArrayList<>();
        }
        return accounts;
    }

    public static void setBoxAccount(MGBoxAccount boxAccount) {
        try {
            Dao<MGBoxAccount, Integer> boxAccountDao = instance.helper.getBoxAccountDao();
            boxAccountDao.createOrUpdate(boxAccount);
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * Gets a user for a jid from the database
     */
    public static Optional<MGUser> getUser(String userJid) {
        try {
            // queryForId gives null when no row has this jid, and fromNullable turns that into
            // absent.
            return Optional.fromNullable(instance.helper.getUserDao().queryForId(userJid));
        } catch (Exception e) {
            printStackTrace(e);
        }

        return Optional.absent();
    }

    public static @NotNull List<MGUser> getUsers() {
        try {
            // Returns only rows whose disabled column is false, so users flagged by
            // markAllDisabled are left out.
            return instance.helper.getUserDao().queryForEq("disabled", false);
        }
        catch (Exception e) {
            printStackTrace(e);
            // Failure is logged and then rethrown instead of returning an empty list, so the
            // @NotNull result is never a silent empty list after an error.
            throw new RuntimeException(e);
        }
    }

    public static void saveUser(MGUser user) {
        try {
            instance.helper.getUserDao().createOrUpdate(user);
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    public static void saveUsers(@NotNull final List<MGUser> users) {
        try {
            final Dao<MGUser, String> dao = instance.helper.getUserDao();
            // callBatchTasks runs the whole loop as one batch, so the createOrUpdate calls are
            // committed together rather than one at a time.
            dao.callBatchTasks(new Callable<Void>() {
                @Nullable
                @Override
                public Void call() throws Exception {
                    for (MGUser user : users) {
                        dao.createOrUpdate(user);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    public static void deleteConversation(final String chatId) {
        if (instance == null) {
            return;
        }
        try {
            // The chat id is used as the conversation's primary key.
            instance.helper.getConversationDao().deleteById(chatId);
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    public static void deleteConversations(Set<String> chatIDs) {
        if (instance == null) {
            return;
        }
        try {
            // Removes every row whose id is in the set in a single delete.
            instance.helper.getConversationDao().deleteIds(chatIDs);
        } catch (Exception e) {
            printStackTrace(e);
        }
    }


    public static Optional<MGConversation> getConversation(final String channel) {
        if (instance == null) {
            return Optional.absent();
        }
        try {
            return Optional.fromNullable(instance.helper.getConversationDao().queryForId(channel));
        } catch (Exception e) {
            printStackTrace(e);
        }
        return Optional.absent();
    }

    @SuppressWarnings("ConstantConditions")
    @NotNull
    public static List<MGConversation> getConversations() {
        if (instance == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<MGConversation, String> builder = instance.helper.getConversationDao().queryBuilder();
            // Descending order on last_updated puts the most recently updated conversations first.
            builder.orderBy("last_updated", false);
            Where<MGConversation, String> where = builder.where();
            where.isNotNull("channel");
            return builder.query();
        } catch (SQLException e) {
            printStackTrace(e);
        }
        return new ArrayList<>();
    }

    @NotNull
    public static List<MGConversation> getConversations(Set<String> chatIds) {

        if (instance == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<MGConversation, String> builder = instance.helper.getConversationDao().queryBuilder();
            builder.orderBy("last_updated", false);
            // Keeps the same newest-first ordering and narrows it to channels in chatIds. query
            // runs the where clause attached to builder, so the local variable is never read.
            Where<MGConversation, String> where = builder.where().isNotNull("channel").and().in("channel", chatIds);
            return builder.query();
        } catch (Exception e) {
            printStackTrace(e);
        }
        return new ArrayList<>();
    }

    public static void saveConversation(final @NotNull MGConversation conversation) {
        if (instance != null) {
            // A cid equal to the literal text "null" is skipped, so such conversations are never
            // stored. A Java null cid does not match and still reaches createOrUpdate.
            if ("null".equals(conversation.getCid())) {
                return;
            }
            try {
                instance.helper.getConversationDao().createOrUpdate(conversation);
            } catch (Exception e) {
                printStackTrace(e);
            }
        }
    }

    public static void saveConversations(@NotNull final List<MGConversation> conversations) {
        if (instance != null) {
            try {
                final Dao<MGConversation, String> dao = instance.helper.getConversationDao();
                dao.callBatchTasks(new Callable<Void>() {
                    @Nullable
                    @Override
                    public Void call() throws Exception {
                        for (MGConversation conversation : conversations) {
                            dao.createOrUpdate(conversation);
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                printStackTrace(e);
            }
        }
    }

    public static void deleteMessage(String cid) {
        if (instance != null) {
            try {
                // cid is passed as the message's primary key.
                instance.helper.getMessageDao().deleteById(cid);
            } catch (Exception e) {
                printStackTrace(e);
            }
        }
    }

    public static void deleteMessages(Collection<MGMessage> messages) {
        if (instance != null) {
            try {
                // Rows are matched by each message's id field.
                instance.helper.getMessageDao().delete(messages);
            } catch (Exception e) {
                printStackTrace(e);
            }
        }
    }

    @NotNull
    public static Optional<MGMessage> getMessage(String fingerprint) {
        if (instance == null) {
            return Optional.absent();
        }
        try {
            // The fingerprint is the message key; a missing row or a failure gives absent.
            return Optional.fromNullable(instance.helper.getMessageDao().queryForId(fingerprint));
        } catch (Exception e) {
            printStackTrace(e);
        }
        return Optional.absent();
    }

    @Nullable
    public static MGMessage getMessageBySid(@NotNull String sid) {
        MGMessage message = null;
        if (instance != null) {
            try {
                Dao<MGMessage, String> dao = instance.helper.getMessageDao();
                QueryBuilder<MGMessage, String> queryBuilder = dao.queryBuilder();
                Where<MGMessage, String> where = queryBuilder.where();

                //noinspection ConstantConditions
                message = where.eq("sid", sid.trim()).queryForFirst();
            } catch (Exception e) {
                printStackTrace(e);
            }
        }
        return message;
    }

    @NotNull
    public static List<MGMessage> getMessages(Collection<String> messageIds) {
        if (instance == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<MGMessage, String> builder = instance.helper.getMessageDao().queryBuilder();
            Where<MGMessage, String> where = builder.where();
            where.isNotNull("message_id");
            where.and().in("message_id", messageIds);
            // The conditions reach the query through builder: rows with a null message_id are
            // excluded, and only ids in messageIds remain.
            return builder.query();
        } catch (Exception e) {
            printStackTrace(e);
        }
        return new ArrayList<>();
    }

    public static void saveMessage(MGMessage message) {
        if (instance != null) {
            try {
                instance.helper.getMessageDao().createOrUpdate(message);
            } catch (Exception e) {
                printStackTrace(e);
            }
        }
    }

    public static void saveMessages(@NotNull final List<MGMessage> messages) {
        if (instance != null) {
            try {
                final Dao<MGMessage, String> dao = instance.helper.getMessageDao();
                dao.callBatchTasks(new Callable<Void>() {
                    @Nullable
                    @Override
                    public Void call() throws Exception {
                        for (MGMessage message : messages) {
                            dao.createOrUpdate(message);
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                printStackTrace(e);
            }
        }
    }

    public static void deleteReadReceipts(Collection<MGReadReceipt> readReceipts) {
        if (instance != null) {
            try {
                instance.helper.getReadReceiptDao().delete(readReceipts);
            } catch (Exception e) {
                printStackTrace(e);
            }
        }
    }

    @NotNull
    public static List<MGReadReceipt> getReadReceipts(String messageId) {
        if (instance == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<MGReadReceipt, String> builder = instance.helper.getReadReceiptDao().queryBuilder();
            Where<MGReadReceipt, String> where = builder.where();
            where.eq("message_id", messageId);
            return builder.query();
        } catch (SQLException e) {
            // Rethrown without logging, unlike the other getters in this class.
            throw new RuntimeException(e);
        }
    }

    public static void saveReadReceipt(MGReadReceipt readReceipt) {
        if (instance != null) {
            try {
                instance.helper.getReadReceiptDao().createOrUpdate(readReceipt);
            } catch (Exception e) {
                printStackTrace(e);
            }
        }
    }

    public static void saveReadReceipts(@NotNull final List<MGReadReceipt> readReceipts) {
        if (instance != null) {
            try {
                final Dao<MGReadReceipt, String> dao = instance.helper.getReadReceiptDao();
                dao.callBatchTasks(new Callable<Void>() {
                    @Nullable
                    @Override
                    public Void call() throws Exception {
                        for (MGReadReceipt readReceipt : readReceipts) {
                            dao.createOrUpdate(readReceipt);
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                printStackTrace(e);
            }
        }
    }

    /**
     * A single UPDATE sets disabled to true on every enabled user. After it runs, getUsers returns
     * an empty list until users are stored again with disabled false.
     */
    public static void markAllDisabled() {

        try {
            Dao<MGUser, String> dao = instance.helper.getUserDao();
            UpdateBuilder<MGUser, String> updateBuilder = dao.updateBuilder();
            updateBuilder.updateColumnValue("disabled", true);
            updateBuilder.where().eq("disabled", false);
            updateBuilder.update();
        } catch (Exception e) {
            printStackTrace(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes the exception to the app-wide handler under this class's tag.
     */
    private static void printStackTrace(Exception e) {
        MGLanvadex.printStackTrace(e, TAG);
    }

}
