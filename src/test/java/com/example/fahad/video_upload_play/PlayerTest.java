/*
 * Tests the video detail screen and the 360 player under Robolectric. The detail screen is started
 * from the same string extras a feed row sends, and the test reads back its texts, star images and
 * the intents it starts. fromRow builds those extras, open runs the activity through setup, and
 * stars and assertShows turn view state into strings that can be compared. The rating test uploads
 * a real entry through the api helper and finds its id in the feed by a title made unique per run.
 * The player test adds fake sensors and a fake media duration before it builds the activity,
 * because the checks right after setup already depend on them.
 */
package com.example.fahad.video_upload_play;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTest {

    /** The extras a feed row puts for VideoDetail. */
    private static Intent fromRow(String id, String title, String desc, String rating) {
        Bundle b = new Bundle();
        // Keys and values alternate in one array, so the loop steps by two. Duration, time, image,
        // url and username are fixed, which is why assertShows checks them without arguments.
        String[] kv = {"video_id", id, "video_title", title, "video_desc", desc, "video_rating", rating,
                "video_duration", "02:30", "video_time", "2026-12-17 10:00:00", "video_image", "img1",
                "video_url", "abc123", "username", "Ann Lee"};
        for (int i = 0; i < kv.length; i += 2) {
            b.putString(kv[i], kv[i + 1]);
        }
        b.putBoolean("fromlastscreen", true);
        // The extras go on an explicit intent, so the activity is reached by class, unlike the
        // shared link, which must resolve through the manifest.
        return new Intent(RuntimeEnvironment.getApplication(), VideoDetail.class).putExtras(b);
    }

    private static VideoDetail open(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the returned activity has
        // its views inflated and bound to the extras.
        return Robolectric.buildActivity(VideoDetail.class, intent).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Checked stars, left to right, as "11100". */
    private static String stars(VideoDetail d) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5}) {
            // Robolectric's drawable shadow records the resource a drawable was created from,
            // which is how a star's state is read without comparing bitmaps.
            int res = shadowOf(((ImageView) d.findViewById(id)).getDrawable()).getCreatedFromResId();
            // Any other drawable shows as '?', so an unexpected image fails the comparison instead
            // of passing as unchecked.
            s.append(res == R.drawable.star_checked ? '1' : res == R.drawable.star_unchecked ? '0' : '?');
        }
        return s.toString();
    }

    private static void assertShows(VideoDetail d, String title, String desc) {
        assertEquals(title, text(d, R.id.video_title));
        assertEquals(desc, text(d, R.id.video_decs));
        assertEquals("Ann Lee", text(d, R.id.username));
        assertEquals("02:30", text(d, R.id.duration));
        // The stored timestamp must come back as day, short month name, comma and year, with the
        // time of day dropped.
        assertEquals("17 Dec, 2026", text(d, R.id.date));
        // The rating "3.5" from fromRow must give three checked stars, so a half star is not
        // rounded up: "11100", not "11110".
        assertEquals("11100", stars(d));
    }

    private static JsonObject feedItem(String title) throws Exception {
        StorageUtils s = StorageUtils.makeInstance(RuntimeEnvironment.getApplication());
        // The feed is read with the signed-in user's stored ids and ordered by timestamp.
        for (JsonElement e : api("/get_filter_video.php", "user_id", s.getString("user_id"), "session_id",
                s.getString("session_id"), "filter_type", "timestamp").getAsJsonArray("video")) {
            if (e.getAsJsonObject().get("video_title").getAsString().equals(title)) {
                return e.getAsJsonObject();
            }
        }
        // Failing here, rather than returning null, names the missing title in the test output.
        throw new AssertionError("not in the feed: " + title);
    }

    @Test
    public void detailShowsTheRowRatesAndCloses() throws Exception {
        signedIn("Ann", "Lee");
        StorageUtils s = StorageUtils.makeInstance(RuntimeEnvironment.getApplication());
        // nanoTime makes the title unique, so feedItem cannot match an entry left by an earlier
        // run.
        String title = "Alps " + System.nanoTime();
        api("/video_upload.php", "user_id", s.getString("user_id"), "session_id", s.getString("session_id"),
                "video_title", title, "video_desc", "Snow", "video_image", "img1", "video_url", "abc123",
                "video_duration", "02:30", "device_type", "android");
        // The id comes from the feed because the upload call's own answer is not read.
        String id = feedItem(title).get("video_id").getAsString();

        final VideoDetail detail = open(fromRow(id, title, "Snow", "3.5"));
        assertShows(detail, title, "Snow");

        detail.findViewById(R.id.star4).performClick();
        // The rating is saved in the background, so the test waits for the toast instead of
        // checking at once.
        waitFor(() -> "Rating saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("11110", stars(detail));
        // This new video has received only this one rating, so its average is 4 and the feed
        // reports "4.0".
        assertEquals("4.0", feedItem(title).get("avr_rating").getAsString());

        detail.findViewById(R.id.back).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void playOpensTheLocalCopyElseTheHostsFile() throws Exception {
        // No local file for this title exists yet, so playing must use the host's copy.
        VideoDetail detail = open(fromRow("7", "Alps", "Snow", "3.5"));
        detail.findViewById(R.id.playVideo).performClick();
        SimplePlayerActivity player = next(detail, SimplePlayerActivity.class);
        // The host address is formed from video_url with the .mp4 extension.
        assertEquals("http://sendvid.com/abc123.mp4", player.source);
        player.onBackPressed();
        // Idling lets the player finish before the detail screen is clicked again.
        ShadowLooper.idleMainLooper();

        // A local copy is looked up as 360Videos/<title>.mp4 under external storage. An empty file
        // there is enough to change the choice.
        File local = new File(Environment.getExternalStorageDirectory(), "360Videos/Alps.mp4");
        local.getParentFile().mkdirs();
        assertTrue(local.createNewFile());
        detail.findViewById(R.id.playVideo).performClick();
        // Only the started intent is checked here: its videolink extra must now be the local path
        // instead of the host address.
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(SimplePlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(local.getPath(), started.getStringExtra("videolink"));
    }

    @Test
    public void shareSendsTheLinkThatOpensTheSameVideo() {
        // The title and description hold &, comma, %, + and colon, so the link must encode them
        // and decode them back unchanged.
        VideoDetail detail = open(fromRow("7", "Alps & co, 100% +1", "Snow: fresh", "3.5"));
        detail.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("360://360videos/360videos/"));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving through the package manager checks that the manifest routes such a view intent
        // to VideoDetail, as tapping the link on a device would.
        assertEquals(VideoDetail.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        VideoDetail opened = open(view);
        // The opened activity gets no row extras, and assertShows also checks uploader, duration,
        // date and stars, so the link must carry all of these.
        assertShows(opened, "Alps & co, 100% +1", "Snow: fresh");
        assertEquals("7", opened.video_id);
        assertEquals("abc123", opened.video_url);
        // Shared again from there, the same link goes out.
        opened.findViewById(R.id.share).performClick();
        Intent again = shadowOf(opened).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Getting the identical link back shows that decoding and encoding again lose nothing.
        assertEquals(link, again.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playerPlaysPausesStopsSwitchesModeSeeksAndReleases() {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        // Both sensors are added before the player is built. In motion mode it then holds exactly
        // one listener, the count checked below.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        String path = new File(Environment.getExternalStorageDirectory(), "360Videos/Alps.mp4").getPath();
        // The duration is in milliseconds: 60000 becomes a scrubber maximum of 60, one step per
        // second.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");

        SimplePlayerActivity player = Robolectric.buildActivity(SimplePlayerActivity.class,
                new Intent().putExtra("videolink", path)).setup().get();
        Button play = player.findViewById(R.id.playbutton);
        Button touch = player.findViewById(R.id.touchbutton);
        SeekBar scrubber = player.findViewById(R.id.scrubber);
        // Idling runs what the player posted during setup. Playback has then started, so the
        // button offers pause.
        ShadowLooper.idleMainLooper();
        assertEquals("pause", play.getText().toString());
        assertTrue(scrubber.isEnabled());
        assertEquals(60, scrubber.getMax());
        assertEquals(1, sensors.getListeners().size());

        // Each click toggles between playing and paused, and the label names the action the next
        // click will take.
        play.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("play", play.getText().toString());
        play.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("pause", play.getText().toString());

        // Touch mode drops the sensor listener and motion mode registers it again, so the listener
        // count follows the label.
        touch.performClick();
        assertEquals("touch", touch.getText().toString());
        assertTrue(sensors.getListeners().isEmpty());
        touch.performClick();
        assertEquals("motion", touch.getText().toString());
        assertEquals(1, sensors.getListeners().size());

        // The seek takes effect when tracking stops. Progress 30, at one second per step, means 30
        // seconds of playback.
        player.onStartTrackingTouch(scrubber);
        scrubber.setProgress(30);
        player.onStopTrackingTouch(scrubber);
        assertEquals(30f, player._pfasset.getPlaybackTime(), 0.5f);

        player.findViewById(R.id.stopbutton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("play", play.getText().toString());
        assertFalse(scrubber.isEnabled());
        assertTrue(sensors.getListeners().isEmpty());
        // Stop resets the label, disables the scrubber and drops the listener. The frame container
        // is then expected to hold two children.
        assertEquals(2, ((android.view.ViewGroup) player.findViewById(R.id.framecontainer)).getChildCount());

        play.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("pause", play.getText().toString());
        // Playing after a stop starts again from 0, not from the 30 seconds sought before.
        assertEquals(0f, player._pfasset.getPlaybackTime(), 0.5f);

        player.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(player.isFinishing());
        assertTrue(sensors.getListeners().isEmpty());
        assertFalse(scrubber.isEnabled());

        // Opened with a content address whose provider has no file path column: the address plays.
        Uri content = Uri.parse("content://media.example/video/1");
        // The cursor has only an _id column, so no file path can be read from it.
        RoboCursor rows = new RoboCursor();
        rows.setColumnNames(Collections.singletonList("_id"));
        rows.setResults(new Object[][]{{1}});
        ActivityController<SimplePlayerActivity> byUri = Robolectric.buildActivity(SimplePlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, content));
        // The cursor is set on the activity's content resolver before setup, because get() returns
        // the instance before onCreate has run.
        shadowOf(byUri.get().getContentResolver()).setCursor(content, rows);
        // With no path column, the player keeps the content address itself as its source.
        assertEquals(content.toString(), byUri.setup().get().source);
    }
}
