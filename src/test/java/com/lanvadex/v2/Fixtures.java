package com.lanvadex.v2;

import com.lanvadex.v2.object.MGProfile;

/** Shared test set-up: each test starts from a fresh application, but MGDataManager's caches are static. */
final class Fixtures {
    private Fixtures() {
    }

    static void reset() {
        MGDataManager.clearCache();
        MGDataManager.getConversationIds().clear();
    }

    /** Stores a signed-in profile, as LoginTask does. */
    static MGProfile signIn(String email, String jid, String token) {
        reset();
        MGProfile profile = new MGProfile(email);
        profile.setJid(jid);
        profile.setToken(token);
        MGDataManager.updateProfile(profile);
        return profile;
    }
}
