/*
 * Holds one forum module's server address plus the state ForumService caches on it. sessionToken
 * alone decides isSignedIn, config backs every feature check, and forums keeps the tree once
 * fetched. An instance lives in ForumService's cache until reset drops it, after which a new one
 * starts with all of these null.
 */
package app.data.model;

import java.util.List;
import java.util.Map;

import app.core.data.forum.ForumItem;
import app.forum.data.model.StatisticsPayload;

/**
 * One forum module's state: its server, the session, the server's config and the signed-in user
 * (each loaded by ForumService), and its forum tree.
 */
public class ForumModule {
    public final long moduleId;
    /** The forum server's XML-RPC address. */
    public final String url;
    /** The token the server gave at sign-in, sent back with every call; null for a guest. */
    public String sessionToken;
    /** The server's config flags; null until ForumService.loadConfig. */
    public Map<String, Object> config;
    /** The signed-in user; null until ForumService.loadUser finds one. */
    public User user;
    /** Every forum of the module, with its parent; null until first needed. */
    public List<ForumItem> forums;
    /** The forum's statistics; null until ForumService.loadStatistics. */
    public StatisticsPayload statisticsData;

    /**
     * Filled by ForumService: userName is decoded from bytes, and userId and avatarUrl are kept as
     * sent.
     */
    public static class User {
        public String userId;
        public String userName;
        public String avatarUrl;
    }

    public ForumModule(long moduleId, String url) {
        this.moduleId = moduleId;
        this.url = url;
    }

    /**
     * A local check only; signOut clears the token, and reset replaces the whole module.
     */
    public boolean isSignedIn() {
        return sessionToken != null;
    }

    public boolean isGuestSearchEnabled() {
        return isEnabled("guest_search");
    }

    public boolean isReadTrackingEnabled() {
        return isEnabled("read_tracking");
    }

    public boolean isSignUpEnabled() {
        return isEnabled("sign_up");
    }

    public boolean isMessageEnabled() {
        return isEnabled("messages");
    }

    public boolean isConversationEnabled() {
        return isEnabled("conversations");
    }

    public boolean isPeopleEnabled() {
        return isEnabled("people");
    }

    public boolean isStatisticsEnabled() {
        return isEnabled("statistics");
    }

    private boolean isEnabled(String flag) {
        // A flag is on only for a Boolean true; before loadConfig, or with the flag missing or
        // sent as another type, every feature reads as off.
        return config != null && Boolean.TRUE.equals(config.get(flag));
    }
}
