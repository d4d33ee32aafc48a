/*
 * A stand-in for the app's JSON API (the twelve gitapi endpoints, as /work/shared/API.md describes
 * them), used by tests and runs on this machine. It keeps users, sessions, feedback, videos,
 * bookmarks and ratings in memory and computes every answer from the requests.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The paths that check user_id + session_id before anything else. */
    private static final List<String> WITH_SESSION = Arrays.asList("/logout.php", "/360_feedback.php",
            "/video_upload.php", "/get_filter_video.php", "/getmy_video.php", "/getbookmark.php",
            "/setbookmark.php", "/delete_bookmark.php", "/rate_video.php");

    /** Timestamp first (newest first), then the higher video id. */
    private static final Comparator<Video> NEWEST_FIRST = (a, b) -> {
        int byTime = b.timestamp.compareTo(a.timestamp);
        return byTime != 0 ? byTime : b.id - a.id;
    };

    private static class User {
        String id, firstName, lastName, email, pass;
        final List<String> feedback = new ArrayList<String>();
        final Set<String> bookmarks = new LinkedHashSet<String>();
    }

    private static class Video {
        int id;
        User owner;
        String title, desc, image, url, duration, timestamp;
        final Map<String, Integer> ratings = new HashMap<String, Integer>(); // user id -> 1..5

        double mean() {
            if (ratings.isEmpty()) {
                return 0;
            }
            double sum = 0;
            for (int rating : ratings.values()) {
                sum += rating;
            }
            return sum / ratings.size();
        }
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersByEmail = new HashMap<String, User>();
    private final Map<String, User> sessions = new HashMap<String, User>(); // session id -> user
    private final Map<String, Video> videos = new LinkedHashMap<String, Video>();
    private int nextUserId = 1;
    private int nextVideoId = 1;
    /** Every request's address, path and query as received, oldest first. */
    public final List<String> addresses = Collections.synchronizedList(new ArrayList<String>());

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public void stop() {
        server.stop(0);
        pool.shutdown();
    }

    /** The feedback texts the user with that email stored, oldest first. */
    public synchronized List<String> feedbackOf(String email) {
        User user = usersByEmail.get(email);
        return user == null ? new ArrayList<String>() : new ArrayList<String>(user.feedback);
    }

    private void handle(HttpExchange exchange) throws IOException {
        addresses.add(exchange.getRequestURI().toString());
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        // Sign-up, login and password changes post their fields as a form.
        q.putAll(query(new String(VideoHost.body(exchange), "UTF-8")));
        JsonObject answer;
        synchronized (this) {
            answer = answer(exchange.getRequestURI().getPath(), q);
        }
        int code = 200;
        if (answer == null) {
            code = 404;
            answer = reply(false, "message", "Unknown path");
        }
        byte[] body = GSON.toJson(answer).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JsonObject answer(String path, Map<String, String> q) {
        if (path.equals("/360_signup.php")) {
            return signUp(q);
        } else if (path.equals("/360_login.php")) {
            return login(q);
        } else if (path.equals("/forgot_pass.php")) {
            return forgotPass(q);
        }
        if (!WITH_SESSION.contains(path)) {
            return null;
        }
        User user = sessions.get(arg(q, "session_id"));
        if (user == null || !user.id.equals(arg(q, "user_id"))) {
            JsonObject ended = new JsonObject();
            ended.addProperty("status", "false");
            ended.addProperty("session_status", "false");
            return ended;
        }
        Video video = videos.get(arg(q, "video_id"));
        if (path.equals("/logout.php")) {
            sessions.remove(arg(q, "session_id"));
            return inSession(true, "Logged out");
        } else if (path.equals("/360_feedback.php")) {
            if (arg(q, "feedback").isEmpty()) {
                return inSession(false, "Feedback is empty");
            }
            user.feedback.add(arg(q, "feedback"));
            return inSession(true, "Thanks for your feedback");
        } else if (path.equals("/video_upload.php")) {
            return upload(user, q);
        } else if (path.equals("/get_filter_video.php")) {
            List<Video> list = new ArrayList<Video>(videos.values());
            Collections.sort(list, NEWEST_FIRST);
            if (arg(q, "filter_type").equals("avr_rating")) {
                // The sort is stable, so equal means stay newest first.
                Collections.sort(list, (a, b) -> Double.compare(b.mean(), a.mean()));
            }
            return videoList(user, list, true);
        } else if (path.equals("/getmy_video.php")) {
            List<Video> list = new ArrayList<Video>();
            for (Video v : videos.values()) {
                if (v.owner == user) {
                    list.add(v);
                }
            }
            Collections.sort(list, NEWEST_FIRST);
            return videoList(user, list, true);
        } else if (path.equals("/getbookmark.php")) {
            List<Video> list = new ArrayList<Video>();
            for (String id : user.bookmarks) {
                list.add(videos.get(id));
            }
            return videoList(user, list, !list.isEmpty());
        } else if (video == null) {
            return inSession(false, "No such video");
        } else if (path.equals("/setbookmark.php")) {
            user.bookmarks.add(arg(q, "video_id"));
            return inSession(true, "Bookmarked");
        } else if (path.equals("/delete_bookmark.php")) {
            boolean removed = user.bookmarks.remove(arg(q, "video_id"));
            return inSession(removed, removed ? "Bookmark removed" : "Not bookmarked");
        }
        return rate(user, video, arg(q, "rating"));
    }

    private JsonObject signUp(Map<String, String> q) {
        String email = arg(q, "email");
        if (email.isEmpty() || arg(q, "pass").isEmpty()) {
            return reply(false, "message", "Email and password are required");
        }
        if (usersByEmail.containsKey(email)) {
            return reply(false, "message", "Email already registered");
        }
        User user = new User();
        user.id = String.valueOf(nextUserId++);
        user.firstName = arg(q, "first_name");
        user.lastName = arg(q, "last_name");
        user.email = email;
        user.pass = arg(q, "pass");
        usersByEmail.put(email, user);
        return reply(true, "message", "Registered successfully");
    }

    private JsonObject login(Map<String, String> q) {
        User user = usersByEmail.get(arg(q, "email"));
        if (user == null || !user.pass.equals(arg(q, "pass"))) {
            return reply(false, "massage", "Invalid email or password");
        }
        String session = new BigInteger(130, random).toString(32);
        sessions.put(session, user);
        JsonObject item = new JsonObject();
        item.addProperty("user_id", user.id);
        item.addProperty("session", session);
        item.addProperty("first_name", user.firstName);
        item.addProperty("last_name", user.lastName);
        JsonArray list = new JsonArray();
        list.add(item);
        JsonObject answer = reply(true, "massage", "Login successful");
        answer.add("user", list);
        return answer;
    }

    private JsonObject forgotPass(Map<String, String> q) {
        User user = usersByEmail.get(arg(q, "email"));
        if (user == null || !user.pass.equals(arg(q, "old_password"))) {
            return reply(false, "message", "Invalid email or password");
        }
        if (arg(q, "new_password").isEmpty()) {
            return reply(false, "message", "New password is empty");
        }
        user.pass = arg(q, "new_password");
        return reply(true, "message", "Password changed");
    }

    private JsonObject upload(User user, Map<String, String> q) {
        Video video = new Video();
        video.id = nextVideoId++;
        video.owner = user;
        video.title = arg(q, "video_title");
        video.desc = arg(q, "video_desc");
        video.image = arg(q, "video_image");
        video.url = arg(q, "video_url");
        video.duration = arg(q, "video_duration");
        video.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        videos.put(String.valueOf(video.id), video);
        return inSession(true, "Video uploaded");
    }

    private JsonObject rate(User user, Video video, String rating) {
        int stars;
        try {
            stars = Integer.parseInt(rating);
        } catch (NumberFormatException e) {
            stars = 0;
        }
        if (stars < 1 || stars > 5) {
            return inSession(false, "Rating must be 1 to 5");
        }
        video.ratings.put(user.id, stars);
        return inSession(true, "Rating saved");
    }

    private JsonObject videoList(User user, List<Video> list, boolean ok) {
        JsonArray items = new JsonArray();
        for (Video v : list) {
            JsonObject item = new JsonObject();
            item.addProperty("video_id", String.valueOf(v.id));
            item.addProperty("video_title", v.title);
            item.addProperty("video_desc", v.desc);
            item.addProperty("video_duration", v.duration);
            item.addProperty("timestamp", v.timestamp);
            item.addProperty("video_url", v.url);
            item.addProperty("video_image", v.image);
            item.addProperty("first_name", v.owner.firstName);
            item.addProperty("last_name", v.owner.lastName);
            item.addProperty("is_bookmark", user.bookmarks.contains(String.valueOf(v.id)));
            item.addProperty("avr_rating", v.ratings.isEmpty() ? "0"
                    : String.format(Locale.US, "%.1f", v.mean()));
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", String.valueOf(ok));
        answer.addProperty("session_status", "true");
        answer.addProperty("user_id", user.id);
        answer.add("video", items);
        return answer;
    }

    private static JsonObject reply(boolean ok, String key, String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", String.valueOf(ok));
        answer.addProperty(key, text);
        return answer;
    }

    private static JsonObject inSession(boolean ok, String massage) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", String.valueOf(ok));
        answer.addProperty("session_status", "true");
        answer.addProperty("massage", massage);
        return answer;
    }

    private static String arg(Map<String, String> q, String name) {
        String value = q.get(name);
        return value == null ? "" : value;
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!q.containsKey(name)) {
                q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }
}
