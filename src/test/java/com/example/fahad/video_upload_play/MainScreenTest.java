/*
 * Drives MainActivity's list screens (home feed, filters, my videos, bookmarks, share, download,
 * detail, logout, cache and error cases) against the API server that StandIns starts. Each test
 * first stores a fresh login with signedIn, because the helpers as, video, feed and idOf send the
 * stored user_id and session_id with every call. Titles carry random tags so that tests sharing
 * the server tell their own videos apart. Expected orders are read straight from the server with
 * feed and then compared with the titles in the ListView adapters. The loop continues with waitFor
 * until the callbacks have refilled the list.
 */
package com.example.fahad.video_upload_play;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.example.fahad.video_upload_play.fragment.HomeFragment;
import com.example.fahad.video_upload_play.model.Home_Model;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import standin.StandIns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    @Test
    public void homeShowsTheStoredListAtOnceThenTheApiFeed() throws Exception {
        signedIn("Ann", "Lee");
        // Registers a before b, so b is the newer one in timestamp order.
        String a = video("Ha" + tag(), "ha"), b = video("Hb" + tag(), "hb");
        // Stores a one-item list titled "Old", which must show before the server answers.
        store().saveHomeList(old());
        List<String> feed = feed("timestamp");
        final MainActivity main;
        // The stand-in answers under its own lock: holding it keeps the refresh back.
        synchronized (StandIns.api != null ? StandIns.api : new Object()) {
            // The lock object is the server itself, so this setup runs while the feed request
            // waits; if no server object exists, a new Object locks nothing.
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(Collections.singletonList("Old"), titles(list(main)));
        }
        // Once the lock is released, the feed replaces the stored list.
        waitFor(() -> titles(list(main)).equals(feed));
        assertTrue(feed.indexOf(b) < feed.indexOf(a));
        View row = row(list(main), feed.indexOf(a));
        assertEquals(a, text(row, R.id.title));
        assertEquals("Ann Lee", text(row, R.id.username));
        // "01:00" is the duration that video() registers.
        assertEquals("01:00", text(row, R.id.duration));
        // The loaded feed is also written back to storage.
        assertEquals(feed, titles(store().getHomeList()));
    }

    @Test
    public void filterReordersTheFeed() throws Exception {
        signedIn("Fil", "Ter");
        String a = video("Fa" + tag(), "fa"), b = video("Fb" + tag(), "fb");
        // A rating of 5 moves a above b in avr_rating order, while b stays first by timestamp.
        as("/rate_video.php", "video_id", idOf(a), "rating", "5");
        List<String> top = feed("avr_rating"), newest = feed("timestamp");
        // The two orders must differ, or the filter could not be told apart from the default.
        assertTrue(top.indexOf(a) < top.indexOf(b) && newest.indexOf(b) < newest.indexOf(a));

        MainActivity main = main();
        // Dialog position 1 selects "avr_rating" and position 0 selects "timestamp", as the stored
        // filter_type shows.
        pickFilter(main, 1);
        waitFor(() -> titles(list(main)).equals(top));
        assertEquals("avr_rating", main.getString("filter_type"));
        // Next start: the stored filter's order, then back to newest.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> titles(list(again)).equals(top));
        pickFilter(again, 0);
        waitFor(() -> titles(list(again)).equals(newest));
        assertEquals("timestamp", again.getString("filter_type"));
    }

    @Test
    public void myVideosListsOnlyTheUsersOwn() throws Exception {
        signedIn("Al", "One");
        video("Other" + tag(), "o");
        // Signing in again replaces the stored login, so the video below and the tab belong to the
        // second user only.
        signedIn("Bo", "Two");
        String mine = video("Mine" + tag(), "m");
        MainActivity main = main();
        main.findViewById(R.id.tab_myvideos).performClick();
        waitFor(() -> titles(list(main)).equals(Collections.singletonList(mine)));
    }

    @Test
    public void bookmarksFromHomeRowsAndFromTheBookmarksTab() throws Exception {
        signedIn("Bea", "Mark");
        String a = video("Ba" + tag(), "ba"), b = video("Bb" + tag(), "bb");
        // A stored list shorter than the feed: the home adapter is refilled in place.
        store().saveHomeList(old());
        List<String> feed = feed("timestamp");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> titles(list(main)).equals(feed));
        ListView home = list(main);
        // Taps a once and b three times. Each tap waits for isfav to flip before the next, so both
        // end bookmarked, a first.
        for (String t : new String[]{a, b, b, b}) {
            Home_Model item = (Home_Model) home.getAdapter().getItem(feed.indexOf(t));
            boolean was = item.getIsfav();
            ((CheckBox) row(home, feed.indexOf(t)).findViewById(R.id.like_list)).performClick();
            waitFor(() -> item.getIsfav() != was);
        }
        assertEquals(Arrays.asList(a, b), titles(as("/getbookmark.php")));

        // A stored list shorter than the bookmarks: that adapter is refilled in place too.
        store().saveBookmarkvideoList(old());
        main.findViewById(R.id.tab_bookmarks).performClick();
        waitFor(() -> titles(list(main)).equals(Arrays.asList(a, b)));
        ListView marks = list(main);
        // A video the host does not have: the download says it failed and leaves no file.
        assertEquals("download failed", download(main, row(marks, 0), a));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "360Videos/" + a + ".mp4").exists());
        ((CheckBox) row(marks, 1).findViewById(R.id.like_list)).performClick();
        waitFor(() -> titles(list(main)).equals(Collections.singletonList(a)));
        ((CheckBox) row(marks, 0).findViewById(R.id.like_list)).performClick();
        waitFor(() -> "No Bookmarks".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, marks.getVisibility());
        // The server agrees that no bookmarks remain.
        assertEquals("false", as("/getbookmark.php").get("status").getAsString());
    }

    @Test
    public void shareSendsTheVideoLink() throws Exception {
        signedIn("Sha", "Re");
        String url = "sh" + tag(), t = video("Share" + url, url);
        MainActivity main = main();
        row(list(main), titles(list(main)).indexOf(t)).findViewById(R.id.share_list).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the host's base address followed by the video's URL field.
        assertEquals("http://sendvid.com/" + url, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadWritesTheVideoThenPlaysTheLocalCopy() throws Exception {
        signedIn("Dow", "N");
        // 5000 bytes of value 7 let the saved file be compared byte for byte.
        byte[] bytes = new byte[5000];
        Arrays.fill(bytes, (byte) 7);
        // The id returned by the upload becomes the video URL, so the download fetches these
        // bytes.
        String t = video("Dl" + tag(), hostFile(bytes));
        MainActivity main = main();
        View row = row(list(main), titles(list(main)).indexOf(t));
        assertEquals("downloaded", download(main, row, t));
        File file = new File(Environment.getExternalStorageDirectory(), "360Videos/" + t + ".mp4");
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

        // With the file on disk, the same button plays the local copy instead of downloading
        // again.
        row.findViewById(R.id.download_btn).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(SimplePlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(file.getPath(), play.getStringExtra("videolink"));
    }

    @Test
    public void aRowOpensVideoDetailWithItsFields() throws Exception {
        signedIn("Det", "Ail");
        String t = video("Detail" + tag(), "du");
        MainActivity main = main();
        ListView list = list(main);
        int i = titles(list).indexOf(t);
        // Passes i both as the position and as the row id.
        list.performItemClick(row(list, i), i, i);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoDetail.class.getName(), open.getComponent().getClassName());
        Bundle b = open.getExtras();
        assertEquals(idOf(t), b.getString("video_id"));
        assertEquals(t, b.getString("video_title"));
        // The description comes from video(), which registers "about " plus the title.
        assertEquals("about " + t, b.getString("video_desc"));
        assertEquals("du", b.getString("video_url"));
        assertEquals("01:00", b.getString("video_duration"));
        assertEquals("Det Ail", b.getString("username"));
        assertTrue(b.getBoolean("fromlastscreen"));
    }

    @Test
    public void logoutEndsTheSessionAndOpensLogin() throws Exception {
        signedIn("Lo", "Gout");
        String user = store().getString("user_id"), session = store().getString("session_id");
        video("Lo" + tag(), "lo");
        MainActivity main = main();
        // Menu item 3 logs out; the activity finishes only after the server call returns.
        shadowOf(main).clickMenuItem(3);
        waitFor(main::isFinishing);
        assertEquals("", main.getString("session_id"));
        assertFalse(main.getBoolean("logged_in"));
        next(main, Login.class);
        // The old user and session pair is no longer a live session on the server.
        assertEquals("false", api("/getmy_video.php", "user_id", user, "session_id", session)
                .get("session_status").getAsString());
    }

    @Test
    public void cacheGivesItemsBackInStoredOrder() throws Exception {
        signedIn("Ca", "Che");
        video("Ca" + tag(), "ca");
        HomeFragment home = (HomeFragment) main().getSupportFragmentManager().findFragmentById(R.id.container);
        // Calls inits() on the fragment before its cache methods are used.
        home.inits();
        home.addCacheContact(model("1", "one"));
        home.addCacheContact(model("2", "two"));
        // Re-adding id "1" replaces its title but keeps its place before id "2".
        home.addCacheContact(model("1", "one again"));
        home.getCacheContact();
        // The fragment's arrayList is private, so it is read by reflection.
        Field f = HomeFragment.class.getDeclaredField("arrayList");
        f.setAccessible(true);
        assertEquals(Arrays.asList("one again", "two"), titles((List<Home_Model>) f.get(home)));
        // A key goes alone with its separator: not inside others, nor read as a pattern.
        store().putKeyList("chat", new ArrayList<>(Arrays.asList("cachekey1", "cachekey12", "cachekey1.5")));
        // Deleting "cachekey1" must keep "cachekey12", and deleting "cachekey1.5" must not treat
        // "." as any character.
        store().deleteKey("chat", "cachekey1");
        store().deleteKey("chat", "cachekey1.5");
        assertEquals(Collections.singletonList("cachekey12"), store().getKeysList("chat"));
    }

    @Test
    public void errorPaths() throws Exception {
        signedIn("Err", "Or");
        String bad = tag();
        // The title starts with "../", and 100 bytes are hosted so that the download itself would
        // succeed.
        video("../x" + bad, hostFile(new byte[100]));
        // API down: the stored list stays, with a toast.
        store().saveHomeList(old());
        String api = SignUp.API;
        // Binding to port 0 picks a free port; closing the socket leaves that port with no
        // listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            SignUp.API = "http://127.0.0.1:" + closed.getLocalPort();
        }
        MainActivity none;
        try {
            MainActivity down = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> "Error in Connecion".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(Collections.singletonList("Old"), titles(list(down)));
            // Another user's stored videos and bookmarks are not shown, as at start-up.
            ArrayList<Home_Model> others = new ArrayList<>(Collections.singletonList(
                    new Home_Model("someone else", "9", "Theirs", "", "", "", "", "", "", true, "0")));
            store().saveMyvideoList(others);
            store().saveBookmarkvideoList(others);
            for (int tab : new int[]{R.id.tab_myvideos, R.id.tab_bookmarks}) {
                int toasts = ShadowToast.shownToastCount();
                down.findViewById(tab).performClick();
                // Waits for each tab's toast, then checks that the other user's items were
                // filtered out.
                waitFor(() -> ShadowToast.shownToastCount() > toasts);
                assertEquals(Collections.emptyList(), titles(list(down)));
            }
            // Nothing stored: the list stays as it is, and a later load fills it.
            store().saveHomeList(null);
            int toasts = ShadowToast.shownToastCount();
            // With no list stored and the API down, this activity only shows the error toast.
            none = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
        } finally {
            SignUp.API = api;
        }
        ((HomeFragment) none.getSupportFragmentManager().findFragmentById(R.id.container)).hitGetAllVideos_Webservice(true);
        List<String> feed = feed("timestamp");
        waitFor(() -> titles(list(none)).equals(feed));

        // A title that leaves the download folder (there from an earlier download): nothing is written.
        new File(Environment.getExternalStorageDirectory(), "360Videos").mkdirs();
        store().saveHomeList(null);
        MainActivity main = main();
        String t = "../x" + bad;
        assertEquals("download failed", download(main, row(list(main), titles(list(main)).indexOf(t)), t));
        // "../x" from 360Videos would land at the storage root, and nothing must be written there.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "x" + bad + ".mp4").exists());

        // An ended session: the login is cleared and Login opens.
        store().putString("session_id", "ended");
        MainActivity ended = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home load learns that the session has ended, clears the login and finishes.
        waitFor(ended::isFinishing);
        assertEquals(Login.expired_msg, ShadowToast.getTextOfLatestToast());
        assertFalse(ended.getBoolean("logged_in"));
        assertEquals("", ended.getString("user_id"));
        next(ended, Login.class);

        // Tabs left before their answers come: only the tab still shown acts on its answer.
        MainActivity left;
        // The stored session is still the ended one. Holding the server lock keeps the answers
        // back while both tabs replace each other.
        synchronized (StandIns.api != null ? StandIns.api : new Object()) {
            left = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int tab : new int[]{R.id.tab_bookmarks, R.id.tab_myvideos}) {
                left.findViewById(tab).performClick();
                left.getSupportFragmentManager().executePendingTransactions();
            }
        }
        waitFor(left::isFinishing);
        // Sleeps and idles once more so that the late answers reach tabs that are no longer shown;
        // the test passes if delivering them throws nothing.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
    }

    // ---- helpers

    static String tag() {
        return UUID.randomUUID().toString().substring(0, 6);
    }

    static StorageUtils store() {
        return StorageUtils.makeInstance(RuntimeEnvironment.getApplication());
    }

    /** An API call in the stored session. */
    static JsonObject as(String path, String... more) throws Exception {
        // Prepends the stored user_id and session_id to the given query pairs.
        List<String> q = new ArrayList<>(Arrays.asList("user_id", store().getString("user_id"),
                "session_id", store().getString("session_id")));
        q.addAll(Arrays.asList(more));
        return api(path, q.toArray(new String[0]));
    }

    /** Registers a video for the stored login; gives its title. */
    static String video(String title, String url) throws Exception {
        // The same value serves as image and URL; the description is "about " plus the title, and
        // the duration is always "01:00".
        as("/video_upload.php", "video_title", title, "video_desc", "about " + title, "video_image", url,
                "video_url", url, "video_duration", "01:00", "device_type", "android");
        return title;
    }

    static List<String> feed(String filter) throws Exception {
        // Asks the server for its current order under the given filter, giving the titles.
        return titles(as("/get_filter_video.php", "filter_type", filter, "device_type", "android"));
    }

    static String idOf(String title) throws Exception {
        // Searches the timestamp feed and fails with an AssertionError if no video has the title.
        for (JsonElement v : as("/get_filter_video.php", "filter_type", "timestamp").getAsJsonArray("video")) {
            if (title.equals(v.getAsJsonObject().get("video_title").getAsString())) {
                return v.getAsJsonObject().get("video_id").getAsString();
            }
        }
        throw new AssertionError("no video " + title);
    }

    static List<String> titles(JsonObject answer) {
        List<String> titles = new ArrayList<>();
        // Answers without a "video" array, such as a "false" status, give an empty list.
        JsonArray videos = answer.has("video") ? answer.getAsJsonArray("video") : new JsonArray();
        for (JsonElement v : videos) {
            titles.add(v.getAsJsonObject().get("video_title").getAsString());
        }
        return titles;
    }

    static List<String> titles(List<Home_Model> items) {
        List<String> titles = new ArrayList<>();
        // A null list gives an empty result.
        for (int i = 0; items != null && i < items.size(); i++) {
            titles.add(items.get(i).getVideo_title());
        }
        return titles;
    }

    /** The titles of the rows the list holds. */
    static List<String> titles(ListView list) {
        List<Home_Model> items = new ArrayList<>();
        // A missing list or adapter also gives an empty result.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            items.add((Home_Model) list.getAdapter().getItem(i));
        }
        return titles(items);
    }

    static Home_Model model(String id, String title) {
        // Builds a model owned by the stored user, with isfav false and the given id and title.
        return new Home_Model(store().getString("user_id"), id, title, "", "", "", "", "", "", false, "0");
    }

    static ArrayList<Home_Model> old() {
        return new ArrayList<>(Collections.singletonList(model("0", "Old")));
    }

    /** MainActivity with the home feed loaded in the default order. */
    static MainActivity main() throws Exception {
        List<String> feed = feed("timestamp");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> titles(list(main)).equals(feed));
        return main;
    }

    static ListView list(MainActivity main) {
        return main.findViewById(R.id.postList);
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row that reflects the current item
        // state.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void pickFilter(MainActivity main, int which) {
        // Menu item 1 opens the filter dialog; the click is made on its list at the given
        // position.
        shadowOf(main).clickMenuItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
    }

    /** Taps the row's download, answers "Yes" and waits for the finished download's notification; gives how it ended. */
    static String download(MainActivity main, View row, String title) throws Exception {
        row.findViewById(R.id.download_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        String[] text = new String[1];
        waitFor(() -> {
            // The download posts notification 1. For title "Dl1a2b3c", the text "'Dl1a2b3c' 360
            // video downloaded" gives "downloaded".
            Notification n = shadowOf(manager).getNotification(1);
            text[0] = n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            return text[0].startsWith("'" + title + "' 360 video download");
        });
        // Only the part after "'<title>' 360 video " is returned, such as "downloaded" or
        // "download failed".
        return text[0].substring(("'" + title + "' 360 video ").length());
    }

    /** Puts the bytes on the video host as an upload would; gives their id. */
    static String hostFile(byte[] bytes) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://sendvid.com/api/v1/videos").openConnection();
        c.setDoOutput(true);
        // Sends one multipart part named "video" with the boundary "b0undary", framed as a real
        // upload request.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"video\"; filename=\"v.mp4\"\r\n"
                    + "Content-Type: video/mp4\r\n\r\n").getBytes("UTF-8"));
            out.write(bytes);
            out.write("\r\n--b0undary--\r\n".getBytes("UTF-8"));
        }
        String body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The host answers with JSON whose video.id is the new file's id.
        return new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("video").get("id").getAsString();
    }
}
