/*
 * Talks to each forum module's XML-RPC server and turns the replies into the app's forum data
 * objects. Every public method resolves its module through getForumModule, which caches one
 * ForumModule per id and also makes it current, so signIn and hasSession act on whichever module
 * was resolved last and need one resolved first. Requests go through call, and the private mappers
 * topics, forums, messages and user convert the returned arrays and maps. The forum tree is cached
 * on the module and subscribed forums per id, until reset or clearSubscriptions drops them. Only
 * fetchStatistics, userTopics and signOut catch call's IllegalStateException; every other method
 * lets it reach the caller.
 */
package app.core.service;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleForum;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumMessage;
import app.core.data.forum.TopicItem;
import app.core.util.ErrorLogger;
import app.data.model.ForumModule;
import app.forum.data.model.StatisticsPayload;

/**
 * The forum modules' client: calls each module's forum server (its Url in the metadata) over
 * XML-RPC and keeps the module's state in its ForumModule. Every call sends the session token
 * first ("" for a guest); names and titles travel as base64 and are decoded here. Pages are
 * 0-based. Lists are never null; a failed call throws IllegalStateException with the server's
 * message, except where an ApiResult carries that message.
 */
@SuppressWarnings("unchecked")
public class ForumService {
    /**
     * getChildForums swaps a null parent for this id, so only forums whose parent_id equals it
     * exactly count as root forums.
     */
    public static final String ROOT_FORUM_ID = "-1";

    /**
     * A call's outcome: whether it succeeded, its data, and the server's message.
     */
    public static class ApiResult<T> {
        public boolean success;
        public T data;
        public String message;

        public ApiResult(boolean success, T data, String message) {
            this.success = success;
            this.data = data;
            this.message = message;
        }
    }

    private final ApplicationContext appContext;
    /**
     * A plain HashMap, touched only inside the synchronized getForumModule and in reset.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /** The subscribed forums fetched per module, kept until clearSubscriptions. */
    private final Map<Long, List<ForumItem>> subscribedForums = new ConcurrentHashMap<>();
    /** The module last asked for; signIn and hasSession act on it. */
    private ForumModule current;

    public ForumService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Builds a ForumModule at most once per id and caches it; every method given a moduleId comes
     * through here.
     */
    public synchronized ForumModule getForumModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            // The module id leads to a guid in the database, and the metadata forum with that Guid
            // gives the server address; the loop doesn't stop at a match, so the last one wins.
            String guid = appContext.database.getModule(moduleId).getGuid();
            for (MetadataModuleForum forum : appContext.metadata.MetadataModuleForums) {
                if (forum.Guid.equals(guid))
                    module = new ForumModule(moduleId, forum.Url);
            }
            modules.put(moduleId, module);
        }
        // Set on every lookup, cached or new, which is how current follows the last module any
        // method touched.
        current = module;
        return module;
    }

    public void loadConfig(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        // Replaces config as a whole with the get_config map; ForumModule's feature checks read
        // it, so they answer false until this has succeeded once. A failed call throws before the
        // assignment and keeps the old map.
        module.config = (Map<String, Object>) call(module, "get_config");
    }

    public boolean hasSession() {
        // A local check only: it looks at the token held and never asks the server whether the
        // session is still live.
        return current != null && current.isSignedIn();
    }

    /**
     * Signs in to the current module. Without a user name the user stays a guest, with no error.
     */
    public ApiResult<Void> signIn(String userName, String password) {
        if (TextUtils.isEmpty(userName))
            return new ApiResult<>(false, null, null);
        // The token slot that call fills in is empty unless the module already holds a session;
        // name and password go as UTF-8 bytes.
        Map<String, Object> result = (Map<String, Object>) call(current, "login", bytes(userName), bytes(password));
        // The token is stored only on success; a refused login leaves any earlier token as it was
        // and hands back the server's message.
        if (Boolean.TRUE.equals(result.get("success")))
            current.sessionToken = (String) result.get("token");
        return result(result, null);
    }

    /**
     * Loads the signed-in user into the module; a guest has none.
     */
    public void loadUser(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        if (!module.isSignedIn())
            return;
        // A fresh User replaces the old one each time; a failed call throws and keeps the old one.
        module.user = user(call(module, "get_user"));
    }

    /**
     * Ends the module's session on the server and locally; true when the server had the session.
     * A server that can't be reached had none found; the local session ends all the same.
     */
    public boolean signOut(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        boolean sessionFound = false;
        try {
            sessionFound = (Boolean) call(module, "logout");
        } catch (IllegalStateException ex) {
            ErrorLogger.log(ex);
        }
        // Cleared whatever the server said, so isSignedIn turns false and later calls send an
        // empty token.
        module.sessionToken = null;
        module.user = null;
        return sessionFound;
    }

    /**
     * Drops what is kept of the module last asked for; the next getForumModule starts it afresh.
     */
    public void reset() {
        // Acts on current, not on a given module id, so it drops whichever module any method
        // resolved last; its token, config, user and forum tree go with it, and the next
        // getForumModule builds an empty one.
        modules.remove(current.moduleId);
        subscribedForums.remove(current.moduleId);
    }

    /**
     * Registers a new user; a refusal (a taken name) carries the server's message.
     */
    public ApiResult<Void> signUp(long moduleId, String userName, String email, String password) {
        // Each field goes as UTF-8 bytes, and a null field as zero bytes.
        return result((Map<String, Object>) call(getForumModule(moduleId), "register", bytes(userName), bytes(email), bytes(password)), null);
    }

    /**
     * The members signed in to the forum now.
     */
    public List<ForumModule.User> getOnlineUsers(long moduleId) {
        List<ForumModule.User> users = new ArrayList<>();
        // The reply is an array of user maps, each turned into a User by user().
        for (Object value : (Object[]) call(getForumModule(moduleId), "get_online_users"))
            users.add(user(value));
        return users;
    }

    /**
     * Keeps the forum's statistics in the module's statisticsData.
     */
    public void loadStatistics(long moduleId) {
        // A failed fetch has null data, so statisticsData becomes null rather than keeping earlier
        // numbers.
        getForumModule(moduleId).statisticsData = fetchStatistics(moduleId).data;
    }

    /**
     * The forum's statistics as the server counts them now.
     */
    public ApiResult<StatisticsPayload> fetchStatistics(long moduleId) {
        try {
            Map<String, Object> values = (Map<String, Object>) call(getForumModule(moduleId), "get_statistics");
            StatisticsPayload statistics = new StatisticsPayload();
            // Each count stays whatever Number type the reply holds; a missing key leaves the
            // field null.
            statistics.totalThreads = (Number) values.get("total_threads");
            statistics.totalPosts = (Number) values.get("total_posts");
            statistics.totalMembers = (Number) values.get("total_members");
            statistics.activeMembers = (Number) values.get("active_members");
            statistics.totalOnline = (Number) values.get("total_online");
            statistics.guestOnline = (Number) values.get("guest_online");
            return new ApiResult<>(true, statistics, null);
        } catch (IllegalStateException ex) {
            return new ApiResult<>(false, null, ex.getMessage());
        }
    }

    public ForumItem getForum(long moduleId, String forumId) {
        // A linear search of the cached tree, loading it on first use; with no forum of that id,
        // including a null id, the result is null.
        for (ForumItem forum : getForums(moduleId)) {
            if (forum.forumId.equals(forumId))
                return forum;
        }
        return null;
    }

    /**
     * The forums under parentForumId, or the root forums when it is null.
     */
    public List<ForumItem> getChildForums(long moduleId, String parentForumId) {
        List<ForumItem> children = new ArrayList<>();
        for (ForumItem forum : getForums(moduleId)) {
            // Example: with forums whose parents are "-1", "-1" and "7", a null or "-1" parent
            // gives the first two and "7" gives the third, in the tree's order.
            if (forum.parentForumId.equals(parentForumId == null ? ROOT_FORUM_ID : parentForumId))
                children.add(forum);
        }
        return children;
    }

    private List<ForumItem> getForums(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        // get_forums is called once per module; the tree then stays on the module until reset, so
        // forums added on the server later don't show up here.
        if (module.forums == null)
            module.forums = forums(call(module, "get_forums"));
        return module.forums;
    }

    /**
     * type: "" normal topics, "TOP" sticky ones, "ANN" announcements.
     */
    public List<TopicItem> getTopics(long moduleId, String forumId, int page, int pageSize, String type) {
        // Sent as token, forumId, page, pageSize, type; type goes as a plain string, not as bytes.
        return topics(moduleId, "get_topics", forumId, page, pageSize, type);
    }

    public List<TopicItem> getSubscribedTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "get_subscribed_topics", page, pageSize);
    }

    public List<ForumItem> getSubscribedForums(long moduleId) {
        // Fetched once per module and kept until clearSubscriptions or reset; a failed call throws
        // before the put, so the next call tries again.
        List<ForumItem> forums = subscribedForums.get(moduleId);
        if (forums == null) {
            forums = forums(call(getForumModule(moduleId), "get_subscribed_forums"));
            subscribedForums.put(moduleId, forums);
        }
        // A tap on a subscribed forum looks it up in the forum tree, so the tree is loaded here.
        getForums(moduleId);
        return forums;
    }

    public void clearSubscriptions(long moduleId) {
        // The next getSubscribedForums then asks the server again.
        subscribedForums.remove(moduleId);
    }

    /**
     * The topics the user started or replied to; without a user name, the signed-in user's.
     */
    public List<TopicItem> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) {
        // A null userName goes as zero bytes and a null userId as an empty string, so the server
        // always gets the same parameters.
        return topics(moduleId, "get_participated_topics", page, pageSize, bytes(userName), orEmpty(userId));
    }

    public List<TopicItem> getUnreadTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "get_unread_topics", page, pageSize);
    }

    /**
     * All topics, the latest post first.
     */
    public List<TopicItem> getTimelineTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "get_latest_topics", page, pageSize);
    }

    public ApiResult<List<TopicItem>> getStartedByTopics(long moduleId, String userName, String userId) {
        return userTopics(moduleId, "get_started_topics", userName, userId);
    }

    public ApiResult<List<TopicItem>> getRepliedByTopics(long moduleId, String userName, String userId) {
        return userTopics(moduleId, "get_replied_topics", userName, userId);
    }

    /**
     * Topics whose title or content holds the query.
     */
    public List<TopicItem> searchTopics(long moduleId, int page, int pageSize, String query) {
        // A null query goes as zero bytes, not as a missing parameter.
        return topics(moduleId, "search_topics", page, pageSize, bytes(query));
    }

    public ApiResult<Void> subscribeTopic(long moduleId, String topicId) {
        // The topic id goes as a plain string; the subscribed-forum cache is left as it is.
        return result((Map<String, Object>) call(getForumModule(moduleId), "subscribe_topic", topicId), null);
    }

    public ApiResult<Void> unsubscribeTopic(long moduleId, String topicId) {
        return result((Map<String, Object>) call(getForumModule(moduleId), "unsubscribe_topic", topicId), null);
    }

    /**
     * Posts a new topic; its data is the new topic's id.
     */
    public ApiResult<String> newTopic(long moduleId, String forumId, String title, String content) {
        Map<String, Object> result = (Map<String, Object>) call(getForumModule(moduleId), "new_topic",
                orEmpty(forumId), bytes(title), bytes(content));
        // On a refusal data is whatever topic_id the reply holds, null when it has none.
        return result(result, (String) result.get("topic_id"));
    }

    /**
     * A page of the signed-in user's conversations, the latest first; a guest gets the server's
     * refusal.
     */
    public ApiResult<ConversationPage> getConversationPage(long moduleId, int page, int pageSize) {
        Map<String, Object> result = (Map<String, Object>) call(getForumModule(moduleId), "get_conversations", page, pageSize);
        // A refusal returns at once with null data and the server's message, so conversations is
        // read only from a successful reply.
        if (!Boolean.TRUE.equals(result.get("success")))
            return result(result, null);
        ConversationPage conversationPage = new ConversationPage();
        conversationPage.conversations = new ArrayList<>();
        for (Object value : (Object[]) result.get("conversations")) {
            Map<String, Object> values = (Map<String, Object>) value;
            ForumConversation conversation = new ForumConversation();
            conversation.id = (String) values.get("conv_id");
            conversation.author = (String) values.get("author_id");
            conversation.date = (Date) values.get("last_time");
            conversation.title = text(values, "title");
            // participants is kept as the raw map, its usernames still bytes for the caller to
            // decode.
            conversation.extras = (Map<String, Object>) values.get("participants");
            conversationPage.conversations.add(conversation);
        }
        return result(result, conversationPage);
    }

    /**
     * Starts a conversation with the users named; its data is the new conversation's id.
     */
    public ApiResult<String> newConversation(long moduleId, List<String> recipients, String title, String message) {
        Object[] names = new Object[recipients.size()];
        // Each recipient becomes its own UTF-8 byte array, so the server gets an array of names
        // rather than one joined string.
        for (int i = 0; i < names.length; i++)
            names[i] = bytes(recipients.get(i));
        Map<String, Object> result = (Map<String, Object>) call(getForumModule(moduleId), "new_conversation",
                names, bytes(title), bytes(message));
        return result(result, (String) result.get("conv_id"));
    }

    public ApiResult<List<ForumMessage>> getConversationMessages(long moduleId, String conversationId) {
        // Both message calls share messages(), so a refusal gives an empty list, not null,
        // alongside the server's message.
        return messages((Map<String, Object>) call(getForumModule(moduleId), "get_conversation", conversationId));
    }

    public ApiResult<List<ForumMessage>> getInboxMessages(long moduleId) {
        return messages((Map<String, Object>) call(getForumModule(moduleId), "get_inbox"));
    }

    /**
     * The topic's page on the forum's web site.
     */
    public static String buildTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
        // The site is module.url cut at its last '/', which drops the endpoint's own name from the
        // address.
        String site = module.url.substring(0, module.url.lastIndexOf('/'));
        // Example: the title "Hello, World!" lowercases to "hello, world!" and each run of other
        // characters becomes one '-', giving "hello-world-"; non-ASCII letters turn into '-' as
        // well, and a null title gives an empty slug.
        String slug = title == null ? "" : title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        // Announcements use /announcement/ with no forum id; other topics nest under /forum/, the
        // forum id and /topic/, then the topic id and slug.
        return site + (isAnnouncement ? "/announcement/" : "/forum/" + forumId + "/topic/") + topicId + "/" + slug;
    }

    /**
     * Views the topic's page (buildTopicUrl) in a browser.
     */
    public Intent buildTopicIntent(long moduleId, ForumListItem item) {
        // Resolving the module here also makes it current.
        String url = buildTopicUrl(getForumModule(moduleId), item.topicId, item.title, item.forumId, item.isAnnouncement);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * A new client and config are built for every call from module.url, so nothing is shared
     * between calls.
     */
    private Object call(ForumModule module, String method, Object... params) {
        Object[] all = new Object[params.length + 1];
        // The token always takes slot 0, and the caller's parameters follow it, shifted one place.
        all[0] = orEmpty(module.sessionToken);
        System.arraycopy(params, 0, all, 1, params.length);
        try {
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(module.url));
            XmlRpcClient client = new XmlRpcClient();
            client.setConfig(config);
            return client.execute(method, all);
        } catch (XmlRpcException | MalformedURLException ex) {
            // A malformed address and a server fault both come out as IllegalStateException
            // carrying the cause's message, which the ApiResult methods that catch it pass on.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /**
     * Unlike the paged lists, a failure here comes back as success false with an empty list and
     * the error message instead of an exception.
     */
    private ApiResult<List<TopicItem>> userTopics(long moduleId, String method, String userName, String userId) {
        try {
            return new ApiResult<>(true, topics(moduleId, method, bytes(userName), orEmpty(userId)), null);
        } catch (IllegalStateException ex) {
            return new ApiResult<>(false, new ArrayList<>(), ex.getMessage());
        }
    }

    private List<TopicItem> topics(long moduleId, String method, Object... params) {
        List<TopicItem> topics = new ArrayList<>();
        // Each reply entry is a map: text fields are decoded from bytes, ids and avatar_url are
        // read as strings, and fields the reply lacks, such as likeCount or isSticky, keep their
        // defaults.
        for (Object value : (Object[]) call(getForumModule(moduleId), method, params)) {
            Map<String, Object> values = (Map<String, Object>) value;
            TopicItem topic = new TopicItem();
            topic.topicId = (String) values.get("topic_id");
            topic.forumId = (String) values.get("forum_id");
            topic.topicForumName = text(values, "forum_name");
            topic.title = text(values, "title");
            topic.authorName = text(values, "author_name");
            topic.avatarUrl = (String) values.get("avatar_url");
            topic.shortContent = text(values, "short_content");
            topic.date = (Date) values.get("last_post_time");
            topic.fallbackDate = (Date) values.get("post_time");
            topic.replyCount = (Integer) values.get("reply_count");
            topic.viewCount = (Integer) values.get("view_count");
            topic.isClosed = (Boolean) values.get("is_closed");
            topic.isRead = (Boolean) values.get("is_read");
            topic.isSubscribed = (Boolean) values.get("is_subscribed");
            topics.add(topic);
        }
        return topics;
    }

    private static ApiResult<List<ForumMessage>> messages(Map<String, Object> result) {
        List<ForumMessage> messages = new ArrayList<>();
        if (Boolean.TRUE.equals(result.get("success"))) {
            for (Object value : (Object[]) result.get("messages")) {
                Map<String, Object> values = (Map<String, Object>) value;
                ForumMessage message = new ForumMessage();
                message.author = text(values, "author");
                message.date = (Date) values.get("post_time");
                message.text = text(values, "text");
                messages.add(message);
            }
        }
        return result(result, messages);
    }

    /**
     * Only user_name is decoded from bytes; user_id and avatar_url are read as strings.
     */
    private static ForumModule.User user(Object value) {
        Map<String, Object> values = (Map<String, Object>) value;
        ForumModule.User user = new ForumModule.User();
        user.userId = (String) values.get("user_id");
        user.userName = text(values, "user_name");
        user.avatarUrl = (String) values.get("avatar_url");
        return user;
    }

    /**
     * Keeps the reply's order; description and lastPostTitle are not read and stay null.
     */
    private static List<ForumItem> forums(Object array) {
        List<ForumItem> forums = new ArrayList<>();
        for (Object value : (Object[]) array) {
            Map<String, Object> values = (Map<String, Object>) value;
            ForumItem forum = new ForumItem();
            forum.forumId = (String) values.get("forum_id");
            forum.parentForumId = (String) values.get("parent_id");
            forum.name = text(values, "forum_name");
            forum.hasChildren = (Boolean) values.get("has_children");
            forum.isRead = (Boolean) values.get("is_read");
            forums.add(forum);
        }
        return forums;
    }

    private static <T> ApiResult<T> result(Map<String, Object> values, T data) {
        // success counts as true only for a Boolean true; a missing or other value reads as
        // failure.
        return new ApiResult<>(Boolean.TRUE.equals(values.get("success")), data, (String) values.get("message"));
    }

    private static String text(Map<String, Object> values, String key) {
        // XML-RPC base64 values arrive as byte[] and are read as UTF-8; a missing key gives null,
        // not an empty string.
        byte[] bytes = (byte[]) values.get(key);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String text) {
        // null becomes zero bytes, so no optional text parameter is ever sent as null.
        return orEmpty(text).getBytes(StandardCharsets.UTF_8);
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }
}
