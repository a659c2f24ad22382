/*
 * start reads the JSON state with dates in the form yyyy-MM-dd HH:mm, the constructor gives each
 * topic without a last post its posting date so the newest-first sort has a date to compare, and
 * every XML-RPC method name is routed to the synchronized execute, so calls run one at a time over
 * the shared maps and lists. execute copies the parameters, looks up the caller in the session map
 * by the first one and switches on the method name, handing off to helpers that filter and page
 * topics, forums and conversations and build the reply maps. Refusals mostly come back as success
 * and message maps, while an unknown method, an unknown user in the started and replied topic
 * lists, and get_user without a session throw XmlRpcException.
 */
package com.appyet.stub;

import com.google.gson.GsonBuilder;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Stand-in forum server: an XML-RPC server (Apache XML-RPC) on this machine that answers the
 * app's ForumService from state held in memory, loaded from stubs/data/forum.json: the config
 * flags, the forum tree, the topics, and the users with their passwords, subscriptions, read
 * topics and replies. Every call's first parameter is the session token that login hands out
 * ("" for a guest). Names, titles and texts travel as base64; pages are 0-based. Posting a topic
 * adds it, subscribing changes the user's subscriptions and registering adds a user; statistics
 * and the members online are counted from this state. Nothing is written back to the file.
 * It also holds the conversations between users and each user's inbox; starting a conversation
 * adds one.
 */
public class ForumServer {
    static class Data {
        Map<String, Object> config = new HashMap<>();
        List<Forum> forums = new ArrayList<>();
        List<Topic> topics = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<Conversation> conversations = new ArrayList<>();
    }

    static class Forum {
        String id;
        String parent;
        String name;
    }

    static class Topic {
        String id;
        String forum;
        /** "" normal, "TOP" sticky, "ANN" announcement. */
        String type = "";
        String title;
        String author;
        String content;
        Date posted;
        Date lastPost;
        int replies;
        int views;
        boolean closed;
    }

    static class User {
        String id;
        String name;
        String password;
        String email;
        String avatar = "";
        Set<String> subscribedForums = new HashSet<>();
        Set<String> subscribedTopics = new HashSet<>();
        Set<String> readTopics = new HashSet<>();
        Set<String> repliedTopics = new HashSet<>();
        List<Message> inbox = new ArrayList<>();
    }

    /** A conversation between users, by name; its first message's author started it. */
    static class Conversation {
        String id;
        String title;
        List<String> participants = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
    }

    static class Message {
        String author;
        Date date;
        String text;
    }

    final Data data;
    private final Map<String, User> sessions = new HashMap<>();
    private WebServer webServer;

    private ForumServer(Data data) {
        this.data = data;
        for (Topic topic : data.topics) {
            if (topic.lastPost == null)
                topic.lastPost = topic.posted;
        }
    }

    /**
     * Starts a server on 127.0.0.1 with the state of stubs/data/forum.json; port 0 picks a free
     * port.
     */
    public static ForumServer start(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/forum.json"), StandardCharsets.UTF_8)) {
            ForumServer server = new ForumServer(new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(reader, Data.class));
            server.webServer = new WebServer(port, InetAddress.getLoopbackAddress());
            server.webServer.getXmlRpcServer().setHandlerMapping(method -> request -> server.execute(method, request));
            server.webServer.start();
            return server;
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + webServer.getPort() + "/mobiquo";
    }

    public void stop() {
        webServer.shutdown();
    }

    private synchronized Object execute(String method, XmlRpcRequest request) throws XmlRpcException {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++)
            p[i] = request.getParameter(i);
        User user = sessions.get(p[0]);
        switch (method) {
            case "get_config":
                return data.config;
            case "login":
                return login(text(p[1]), text(p[2]));
            case "get_user":
                if (user == null)
                    throw new XmlRpcException("Not signed in.");
                Map<String, Object> values = new HashMap<>();
                values.put("user_id", user.id);
                values.put("user_name", bytes(user.name));
                values.put("avatar_url", user.avatar);
                return values;
            case "logout":
                return sessions.remove(p[0]) != null;
            case "register":
                return register(text(p[1]), text(p[2]), text(p[3]));
            case "get_online_users":
                return members(new HashSet<>(sessions.values()));
            case "get_statistics":
                return statistics();
            case "get_forums":
                return forums(forum -> true, user);
            case "get_subscribed_forums":
                return forums(forum -> user != null && user.subscribedForums.contains(forum.id), user);
            case "get_topics":
                return page(topic -> topic.forum.equals(p[1]) && topic.type.equals(p[4]), p[2], p[3], user);
            case "get_subscribed_topics":
                return page(topic -> user != null && user.subscribedTopics.contains(topic.id), p[1], p[2], user);
            case "get_unread_topics":
                return page(topic -> user != null && !user.readTopics.contains(topic.id), p[1], p[2], user);
            case "get_latest_topics":
                return page(topic -> true, p[1], p[2], user);
            case "get_participated_topics": {
                User who = text(p[3]).isEmpty() && p[4].equals("") ? user : findUser(text(p[3]), (String) p[4]);
                return page(topic -> who != null && (topic.author.equals(who.name) || who.repliedTopics.contains(topic.id)), p[1], p[2], user);
            }
            case "get_started_topics": {
                User who = requireUser(text(p[1]), (String) p[2]);
                return page(topic -> topic.author.equals(who.name), 0, Integer.MAX_VALUE, user);
            }
            case "get_replied_topics": {
                User who = requireUser(text(p[1]), (String) p[2]);
                return page(topic -> who.repliedTopics.contains(topic.id), 0, Integer.MAX_VALUE, user);
            }
            case "search_topics": {
                String query = text(p[3]).toLowerCase(Locale.ROOT);
                return page(topic -> (topic.title + "\n" + topic.content).toLowerCase(Locale.ROOT).contains(query), p[1], p[2], user);
            }
            case "subscribe_topic":
            case "unsubscribe_topic":
                if (user == null)
                    return result(false, "Please sign in to subscribe.");
                if (method.equals("subscribe_topic"))
                    user.subscribedTopics.add((String) p[1]);
                else
                    user.subscribedTopics.remove(p[1]);
                return result(true, "");
            case "new_topic":
                return newTopic(user, (String) p[1], text(p[2]).trim(), text(p[3]));
            case "get_conversations":
                return user == null ? signInFirst() : conversations(user, (Integer) p[1], (Integer) p[2]);
            case "new_conversation":
                return user == null ? signInFirst() : newConversation(user, (Object[]) p[1], text(p[2]).trim(), text(p[3]));
            case "get_conversation":
                return user == null ? signInFirst() : conversationMessages(user, (String) p[1]);
            case "get_inbox":
                return user == null ? signInFirst() : messages(user.inbox);
            default:
                throw new XmlRpcException("No such method: " + method);
        }
    }

    private Map<String, Object> login(String userName, String password) {
        User user = findUser(userName, "");
        if (user == null || !user.password.equals(password))
            return result(false, "Wrong user name or password.");
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        Map<String, Object> result = result(true, "");
        result.put("token", token);
        return result;
    }

    private Map<String, Object> register(String userName, String email, String password) {
        if (userName.trim().isEmpty() || password.isEmpty())
            return result(false, "Please enter a user name and a password.");
        if (findUser(userName, "") != null)
            return result(false, "The user name " + userName + " is taken.");
        User user = new User();
        user.id = String.valueOf(data.users.stream().mapToInt(u -> Integer.parseInt(u.id)).max().orElse(0) + 1);
        user.name = userName;
        user.email = email;
        user.password = password;
        data.users.add(user);
        return result(true, "");
    }

    private List<Map<String, Object>> members(Set<User> users) {
        List<Map<String, Object>> members = new ArrayList<>();
        for (User user : users) {
            Map<String, Object> values = new HashMap<>();
            values.put("user_id", user.id);
            values.put("user_name", bytes(user.name));
            values.put("avatar_url", user.avatar);
            members.add(values);
        }
        return members;
    }

    /**
     * Counted from the state: topics, posts (a topic and its replies), members, the members who
     * started or replied to a topic, and the members signed in. Guests are not kept, so they are
     * left out.
     */
    private Map<String, Object> statistics() {
        Map<String, Object> values = new HashMap<>();
        values.put("total_threads", data.topics.size());
        values.put("total_posts", data.topics.stream().mapToInt(topic -> 1 + topic.replies).sum());
        values.put("total_members", data.users.size());
        values.put("active_members", (int) data.users.stream().filter(user -> !user.repliedTopics.isEmpty()
                || data.topics.stream().anyMatch(topic -> topic.author.equals(user.name))).count());
        values.put("total_online", new HashSet<>(sessions.values()).size());
        return values;
    }

    private Map<String, Object> newTopic(User user, String forumId, String title, String content) {
        if (user == null)
            return result(false, "Please sign in to post.");
        if (title.isEmpty())
            return result(false, "A topic needs a title.");
        if (data.forums.stream().noneMatch(forum -> forum.id.equals(forumId)))
            return result(false, "Please choose a forum to post in.");
        Topic topic = new Topic();
        topic.id = String.valueOf(data.topics.stream().mapToInt(t -> Integer.parseInt(t.id)).max().orElse(0) + 1);
        topic.forum = forumId;
        topic.title = title;
        topic.author = user.name;
        topic.content = content;
        topic.posted = topic.lastPost = new Date();
        data.topics.add(topic);
        Map<String, Object> result = result(true, "");
        result.put("topic_id", topic.id);
        return result;
    }

    private static Map<String, Object> signInFirst() {
        return result(false, "Please sign in to see your conversations and messages.");
    }

    /**
     * The user's conversations, the latest message first: page number page of pageSize, each
     * with its participants by user id.
     */
    private Map<String, Object> conversations(User user, int page, int pageSize) {
        List<Map<String, Object>> conversations = new ArrayList<>();
        data.conversations.stream().filter(c -> c.participants.contains(user.name))
                .sorted((a, b) -> last(b).date.compareTo(last(a).date))
                .skip((long) page * pageSize).limit(pageSize).forEach(conversation -> {
                    Map<String, Object> participants = new HashMap<>();
                    for (String name : conversation.participants) {
                        User participant = findUser(name, "");
                        Map<String, Object> values = new HashMap<>();
                        values.put("username", bytes(participant.name));
                        values.put("icon_url", participant.avatar);
                        participants.put(participant.id, values);
                    }
                    Map<String, Object> values = new HashMap<>();
                    values.put("conv_id", conversation.id);
                    values.put("title", bytes(conversation.title));
                    values.put("author_id", findUser(conversation.messages.get(0).author, "").id);
                    values.put("last_time", last(conversation).date);
                    values.put("participants", participants);
                    conversations.add(values);
                });
        Map<String, Object> result = result(true, "");
        result.put("conversations", conversations);
        return result;
    }

    private Map<String, Object> newConversation(User user, Object[] recipients, String title, String text) {
        Conversation conversation = new Conversation();
        conversation.participants.add(user.name);
        for (Object name : recipients) {
            User recipient = findUser(text(name), "");
            if (recipient == null)
                return result(false, "No such user: " + text(name));
            if (!conversation.participants.contains(recipient.name))
                conversation.participants.add(recipient.name);
        }
        if (conversation.participants.size() < 2)
            return result(false, "Please name someone to write to.");
        conversation.id = String.valueOf(data.conversations.stream().mapToInt(c -> Integer.parseInt(c.id)).max().orElse(0) + 1);
        conversation.title = title;
        Message message = new Message();
        message.author = user.name;
        message.date = new Date();
        message.text = text;
        conversation.messages.add(message);
        data.conversations.add(conversation);
        Map<String, Object> result = result(true, "");
        result.put("conv_id", conversation.id);
        return result;
    }

    private Map<String, Object> conversationMessages(User user, String conversationId) {
        for (Conversation conversation : data.conversations) {
            if (conversation.id.equals(conversationId) && conversation.participants.contains(user.name))
                return messages(conversation.messages);
        }
        return result(false, "No such conversation.");
    }

    private static Message last(Conversation conversation) {
        return conversation.messages.get(conversation.messages.size() - 1);
    }

    private static Map<String, Object> messages(List<Message> messages) {
        List<Map<String, Object>> values = new ArrayList<>();
        for (Message message : messages) {
            Map<String, Object> value = new HashMap<>();
            value.put("author", bytes(message.author));
            value.put("post_time", message.date);
            value.put("text", bytes(message.text));
            values.add(value);
        }
        Map<String, Object> result = result(true, "");
        result.put("messages", values);
        return result;
    }

    private User findUser(String name, String id) {
        for (User user : data.users) {
            if (user.name.equals(name) || user.id.equals(id))
                return user;
        }
        return null;
    }

    private User requireUser(String name, String id) throws XmlRpcException {
        User user = findUser(name, id);
        if (user == null)
            throw new XmlRpcException("No such user.");
        return user;
    }

    private List<Map<String, Object>> forums(Predicate<Forum> filter, User user) {
        List<Map<String, Object>> forums = new ArrayList<>();
        for (Forum forum : data.forums) {
            if (!filter.test(forum))
                continue;
            Map<String, Object> values = new HashMap<>();
            values.put("forum_id", forum.id);
            values.put("parent_id", forum.parent);
            values.put("forum_name", bytes(forum.name));
            values.put("has_children", data.forums.stream().anyMatch(child -> child.parent.equals(forum.id)));
            values.put("is_read", user == null || data.topics.stream().allMatch(topic -> !topic.forum.equals(forum.id) || user.readTopics.contains(topic.id)));
            forums.add(values);
        }
        return forums;
    }

    /**
     * The topics that pass the filter, latest post first: page number page of pageSize.
     */
    private List<Map<String, Object>> page(Predicate<Topic> filter, Object page, Object pageSize, User user) {
        List<Topic> topics = new ArrayList<>();
        for (Topic topic : data.topics) {
            if (filter.test(topic))
                topics.add(topic);
        }
        topics.sort((a, b) -> b.lastPost.compareTo(a.lastPost));
        long from = (long) (Integer) page * (Integer) pageSize;
        List<Map<String, Object>> result = new ArrayList<>();
        for (long i = from; i < Math.min(topics.size(), from + (Integer) pageSize); i++) {
            Topic topic = topics.get((int) i);
            User author = findUser(topic.author, "");
            Map<String, Object> values = new HashMap<>();
            values.put("topic_id", topic.id);
            values.put("forum_id", topic.forum);
            values.put("forum_name", bytes(data.forums.stream().filter(forum -> forum.id.equals(topic.forum)).findFirst().get().name));
            values.put("title", bytes(topic.title));
            values.put("author_name", bytes(topic.author));
            values.put("avatar_url", author == null ? "" : author.avatar);
            values.put("short_content", bytes(topic.content.length() > 100 ? topic.content.substring(0, 100) : topic.content));
            values.put("post_time", topic.posted);
            values.put("last_post_time", topic.lastPost);
            values.put("reply_count", topic.replies);
            values.put("view_count", topic.views);
            values.put("is_closed", topic.closed);
            values.put("is_read", user == null || user.readTopics.contains(topic.id));
            values.put("is_subscribed", user != null && user.subscribedTopics.contains(topic.id));
            result.add(values);
        }
        return result;
    }

    private static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    private static String text(Object value) {
        return new String((byte[]) value, StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
