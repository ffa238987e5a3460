/*
 * Opens the SQLite database through ORMLite, creates the six entity tables on first run, and
 * applies per-version schema steps when the stored version is older than DATABASE_VERSION. Each
 * entity's DAO is fetched on first request and cached in a field. clearDatabase nulls every cache
 * and deletes the database file, so the next getter call fetches a new DAO. DAO lookup failures
 * surface as RuntimeException, while table creation and schema steps log and continue.
 */
package com.lanvadex.v2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lanvadex.v2.object.MGBoxAccount;
import com.lanvadex.v2.object.MGConversation;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.object.MGReadReceipt;
import com.lanvadex.v2.object.MGUser;

import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class MGDBHelper extends OrmLiteSqliteOpenHelper {
    @SuppressWarnings("WeakerAccess")
    public static final String TAG = "MGDBHelper";

    public static final String DATABASE_NAME = "lanvadex";
    /**
     * Raising this makes onUpgrade run a step for each new number; a number with no case in
     * upgradeHelper changes nothing.
     */
    public static final int DATABASE_VERSION = 8;

	private @Nullable Dao<MGBoxAccount, Integer> boxAccountDao;
	private @Nullable Dao<MGConversation, String> conversationDao;
    private @Nullable Dao<MGMessage, String> messageDao;
    private @Nullable Dao<MGProfile, String> profileDao;
    private @Nullable Dao<MGReadReceipt, String> readReceiptDao;
    private @Nullable Dao<MGUser, String> userDao;
    
    public MGDBHelper (Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // One try covers all six tables, so a failure on one table logs the error and skips the
        // tables after it.
        try {
            TableUtils.createTable(connectionSource, MGBoxAccount.class);
            TableUtils.createTable(connectionSource, MGConversation.class);
            TableUtils.createTable(connectionSource, MGMessage.class);
            TableUtils.createTable(connectionSource, MGProfile.class);
            TableUtils.createTable(connectionSource, MGReadReceipt.class);
            TableUtils.createTable(connectionSource, MGUser.class);
        } catch (java.sql.SQLException e) {
            printStackTrace(e);
        }
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int version, int newVersion) {
        // Each step above the stored version runs in turn; for example, stored version 6 runs the
        // case 7 and case 8 steps.
        for (int step = version + 1; step <= newVersion; step++) upgradeHelper(step);
    }

    private void upgradeHelper(int newVersion) {
        // Steps 2 and 5 match no case and leave the schema as it is.
        switch (newVersion) {
            case 3:
                //  Upgrading to 3 wipes local data and reinitialises the controller
                clearDatabase();
                // Rebuilds the controller so its instance holds a new helper instead of this one,
                // whose DAO caches were just cleared.
                MGDBController.init(MGLanvadex.getContext());
                break;

            case 4:
                try {
                    // Adds the box-account table during the upgrade; an error is logged and the
                    // upgrade goes on.
                    TableUtils.createTable(getConnectionSource(), MGBoxAccount.class);
                } catch (SQLException e) {
                    printStackTrace(e);
                }
                break;

            case 6:
                try {
                    // Raw ALTER TABLE is used because TableUtils only creates whole tables; the
                    // new column is added to the existing profile table.
                    getProfileDao().executeRaw("" +
                            "ALTER TABLE `mgprofile` ADD COLUMN pager STRING;");
                } catch (SQLException e) {
                    printStackTrace(e);
                }
                break;

            case 7:
                try {
                    // DEFAULT 0 gives every existing profile row availableAfter 0 instead of null.
                    getProfileDao().executeRaw("" +
                            "ALTER TABLE `mgprofile` ADD COLUMN availableAfter LONG DEFAULT 0;");
                } catch (SQLException e) {
                    printStackTrace(e);
                }
                break;

            case 8:
                try {
                    // Existing users get disabled 0, that is false, so getUsers still returns them
                    // after the upgrade.
                    getProfileDao().executeRaw("" +
                            "ALTER TABLE `mguser` ADD COLUMN disabled BOOLEAN DEFAULT 0");
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Fetched on first use and cached. A null field means the DAO has not been fetched yet or was
     * cleared by clearDatabase.
     */
    public Dao<MGBoxAccount, Integer> getBoxAccountDao() {
        if (boxAccountDao == null) {
            boxAccountDao = getDaoOrThrow(MGBoxAccount.class);
        }
        return boxAccountDao;
    }

    public Dao<MGConversation, String> getConversationDao() {
    	if (conversationDao == null) {
			conversationDao = getDaoOrThrow(MGConversation.class);
		}
    	return conversationDao;
    }

    public Dao<MGMessage, String> getMessageDao() {
        if (messageDao == null) {
            messageDao = getDaoOrThrow(MGMessage.class);
        }
        return messageDao;
    }
    
    public Dao<MGProfile, String> getProfileDao() {
        if (profileDao == null) {
            profileDao = getDaoOrThrow(MGProfile.class);
        }
        return profileDao;
    }

    /**
     * Turns ORMLite's checked SQLException into RuntimeException so the getters need no try block.
     * Callers that catch only SQLException do not catch it.
     */
    private <D extends Dao<T, ?>, T> D getDaoOrThrow(Class<T> klass) {
        try {
            return getDao(klass);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<MGReadReceipt, String> getReadReceiptDao() {
        if (readReceiptDao == null) {
            readReceiptDao = getDaoOrThrow(MGReadReceipt.class);
        }
        return readReceiptDao;
    }

    public Dao<MGUser, String> getUserDao() {
        if (userDao == null) {
            userDao = getDaoOrThrow(MGUser.class);
        }
        return userDao;
    }


    public void clearDatabase () {
    	// Caches are nulled before the file is deleted, so DAOs bound to the old database are not
    	// handed out again.
    	boxAccountDao = null;
    	conversationDao = null;
        messageDao = null;
        profileDao = null;
        readReceiptDao = null;
        userDao = null;
        try {
            //noinspection ConstantConditions
            MGLanvadex.getContext().deleteDatabase(DATABASE_NAME);
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    private void printStackTrace(Exception e) {
        //noinspection ConstantConditions
        MGLanvadex.printStackTrace(e, TAG);
    }

}
