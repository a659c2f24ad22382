package com.appyet.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the Twitter API (it can't be reached from here): answers the Twitter Kit
 * stand-in's timeline requests (user timeline, search, collection, list) from the tweets it
 * holds, first loaded from stubs/data/tweets.json. Binds to 127.0.0.1 only and refuses a
 * request that carries no consumer key.
 */
public class TwitterApiServer {
    public static final String DATA_FILE = "stubs/data/tweets.json";
    private static final Gson GSON = new Gson();

    /** One tweet, with the collections (ids) and lists ("owner/slug") it belongs to. */
    static class StoredTweet {
        long id;
        String screenName;
        String text;
        String createdAt;
        List<Long> collections = new ArrayList<>();
        List<String> lists = new ArrayList<>();
    }

    private final List<StoredTweet> tweets = new ArrayList<>();
    private final HttpServer server;

    private TwitterApiServer(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE))) {
            tweets.addAll(Arrays.asList(GSON.fromJson(reader, StoredTweet[].class)));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/1.1/", this::handle);
        server.start();
    }

    /** Starts the server on the port (0: any free one). */
    public static TwitterApiServer start(int port) throws IOException {
        return new TwitterApiServer(port);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addTweet(long id, String screenName, String text, String createdAt) {
        StoredTweet tweet = new StoredTweet();
        tweet.id = id;
        tweet.screenName = screenName;
        tweet.text = text;
        tweet.createdAt = createdAt;
        tweets.add(tweet);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("X-Consumer-Key");
        List<StoredTweet> answer = null;
        int status;
        try {
            // Any non-empty X-Consumer-Key header is accepted; the Twitter API instead checks
            // OAuth credentials in the Authorization header.
            if (key == null || key.isEmpty()) {
                status = 401;
            } else {
                answer = answer(exchange.getRequestURI());
                status = answer == null ? 404 : 200;
            }
        } catch (RuntimeException ex) {
            status = 400;
        }
        // Errors come back as an object with one error field holding the status; the Twitter API
        // sends an errors array of code and message objects.
        String body = status == 200 ? GSON.toJson(answer) : "{\"error\":" + status + "}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The matching tweets, newest first, or null for an unknown request. */
    private synchronized List<StoredTweet> answer(URI uri) {
        Map<String, String> query = parseQuery(uri.getRawQuery());
        Predicate<StoredTweet> match;
        long count = Long.MAX_VALUE;
        switch (uri.getPath()) {
            case "/1.1/statuses/user_timeline.json":
                String screenName = query.get("screen_name");
                match = tweet -> tweet.screenName.equalsIgnoreCase(screenName);
                // count has no cap here, and without it every match is sent; the Twitter API caps
                // it at 200.
                if (query.containsKey("count"))
                    count = Long.parseLong(query.get("count"));
                break;
            case "/1.1/search/tweets.json":
                String words = query.get("q").toLowerCase();
                // The whole query must appear as one substring; Twitter search matches its words
                // separately and returns an object with a statuses array rather than a bare array.
                match = tweet -> tweet.text.toLowerCase().contains(words);
                break;
            case "/1.1/collections/entries.json":
                long collectionId = Long.parseLong(query.get("id"));
                match = tweet -> tweet.collections.contains(collectionId);
                break;
            case "/1.1/lists/statuses.json":
                String list = query.get("owner_screen_name") + "/" + query.get("slug");
                match = tweet -> tweet.lists.contains(list);
                break;
            default:
                return null;
        }
        return tweets.stream().filter(match)
                .sorted(Comparator.comparing((StoredTweet tweet) -> tweet.createdAt).reversed())
                .limit(count).collect(Collectors.toList());
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
