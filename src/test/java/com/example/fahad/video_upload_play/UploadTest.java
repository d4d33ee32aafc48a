/*
 * Uploads a temp file of random bytes through each upload screen, then downloads it from the host
 * to check that the exact bytes arrived. The Upload tab test follows the full route: the fragment
 * sends the file under a progress notification, then starts MyService, which registers the video
 * and reports in a second notification. pick and uploadTabWithVideoPicked reproduce a user
 * reaching a picked file, and the file field links the temp file that video writes to the result
 * that pick returns. The tests wait on static flags in UploadVideoFragment and StringUTIL, which
 * hold the upload state shared by the fragment and the service.
 */
package com.example.fahad.video_upload_play;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.example.fahad.video_upload_play.fragment.UploadVideoFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = UploadTest.TargetSdkContext.class)
public class UploadTest extends AppTest {

    /**
     * Android checks a service intent as the app's target SDK asks: at 19 (this app's) an implicit
     * one, as MyService stops itself with, is allowed. Robolectric refuses every implicit one.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class TargetSdkContext extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            // Below 21 the check is skipped, so any service intent passes; from 21 on,
            // Robolectric's own check applies.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
                super.validateServiceIntent(service);
            }
        }
    }

    /**
     * Set by video and read by pick and by the deletion check, so video must run before any pick.
     */
    private File file;

    /** A "video" of random bytes in a temp file. */
    private byte[] video() throws Exception {
        // 100000 random bytes make each run's content unique, so a match with the served file
        // cannot come from an earlier upload.
        byte[] bytes = new byte[100000];
        new Random().nextBytes(bytes);
        file = File.createTempFile("clip", ".mp4");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** Picks the temp file in the picker the activity started with that request code. */
    private void pick(Activity activity, int requestCode) {
        // Takes the next activity started for a result, so it must come right after the browse
        // action.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // The result carries a file address, from which the screen recovers the temp file's path.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /** What the host serves at that address. */
    private static byte[] served(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    /** The Upload tab with the temp file picked through the note dialog, as a user gets there. */
    private MainActivity uploadTabWithVideoPicked() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Idling completes the tab switch, so the upload fragment's views exist before browse is
        // clicked.
        main.findViewById(R.id.tab_upload).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.browse).performClick();
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Pausing before the result and resuming after mirrors the activity being covered by the
        // picker, as on a device.
        controller.pause();
        // The Upload tab asks with request code 2; the standalone screens tested below use 1.
        pick(main, 2);
        controller.resume();
        assertEquals(file.getPath(), text(main, R.id.video_path));
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void describe(Activity activity, String title, String desc) {
        ((EditText) activity.findViewById(R.id.video_title)).setText(title);
        ((EditText) activity.findViewById(R.id.video_decs)).setText(desc);
    }

    private static String shownText(ShadowNotificationManager notifications, int id) {
        return notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static JsonObject find(JsonArray videos, String id) {
        for (JsonElement v : videos) {
            if (id.equals(v.getAsJsonObject().get("video_url").getAsString())) {
                return v.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void uploadTabPostsTheVideoAndTheServiceRegistersIt() throws Exception {
        signedIn("Ann", "Lee");
        byte[] bytes = video();
        MainActivity main = uploadTabWithVideoPicked();
        describe(main, "Alps", "A ridge walk");
        main.findViewById(R.id.upload_video).performClick();
        // Notification 1 is the upload's progress; notification 2, checked later, carries the
        // service's final message.
        assertEquals("Video is uploading", ShadowToast.getTextOfLatestToast());
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                main.getSystemService(Context.NOTIFICATION_SERVICE));
        assertNotNull("progress shown", notifications.getNotification(1));

        // Android creates the service the fragment started right away.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records a started service without creating it, so the test builds MyService
        // from that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        assertEquals("Alps", started.getStringExtra("title"));
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, started)
                .create().startCommand(0, 1);

        // The host's answer and the service's first tick may come in either order, as on a device.
        waitFor(() -> UploadVideoFragment.video_id != null);
        String id = UploadVideoFragment.video_id;
        // The id the host returned is made only of lower-case letters and digits.
        assertTrue(id, id.matches("[a-z0-9]+"));
        // The progress notification is removed once the fragment has the id.
        assertNull("progress dropped", notifications.getNotification(1));
        assertArrayEquals(bytes, served("http://sendvid.com/" + id + ".mp4"));

        // Advancing the main clock ten seconds runs the ticks the service posted.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        waitFor(() -> !StringUTIL.isvideoAlreayUploading);
        // Once the service finishes, the sent flag is false again, the service has stopped itself
        // and notification 2 reports success.
        assertFalse(UploadVideoFragment.isVideoUploadedtoSendVID);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Your video has been uploaded successfully", shownText(notifications, 2));

        // This getString takes a key, so it is MainActivity's own lookup of the signed-in ids, not
        // a resource lookup.
        String user = main.getString("user_id"), session = main.getString("session_id");
        JsonObject mine = find(api("/getmy_video.php", "user_id", user, "session_id", session)
                .getAsJsonArray("video"), id);
        assertEquals("Alps", mine.get("video_title").getAsString());
        assertEquals("A ridge walk", mine.get("video_desc").getAsString());
        // The video's image field holds the same id as its file.
        assertEquals(id, mine.get("video_image").getAsString());
        assertNotNull("in the feed", find(api("/get_filter_video.php", "user_id", user,
                "session_id", session, "filter_type", "timestamp").getAsJsonArray("video"), id));

        // An answer whose id closes the video object gives the id alone.
        ((UploadVideoFragment) main.getSupportFragmentManager().findFragmentById(R.id.container))
                .onTaskComplete(ID_LAST, "fileupload");
        assertEquals("x9", UploadVideoFragment.video_id);
    }

    /**
     * Here the id value is followed at once by two closing braces. Three tests pass this answer to
     * onTaskComplete with the "fileupload" tag.
     */
    private static final String ID_LAST = "{\"status\":\"ok\",\"video\":{\"id\":\"x9\"}}";

    @Test
    public void uploadTabRefusesWhatItCannotSend() throws Exception {
        signedIn("Ann", "Lee");
        video();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_upload).performClick();
        ShadowLooper.idleMainLooper();
        describe(main, "Alps", "");
        main.findViewById(R.id.upload_video).performClick();
        // Title and description are checked before the file, so a missing description is reported
        // even with no video picked.
        assertEquals("Please enter title & description", ShadowToast.getTextOfLatestToast());
        describe(main, "Alps", "A ridge walk");
        main.findViewById(R.id.upload_video).performClick();
        assertEquals("Please select a 360 video", ShadowToast.getTextOfLatestToast());
        // Neither refusal starts the service.
        assertNull(shadowOf(app).getNextStartedService());

        main = uploadTabWithVideoPicked();
        describe(main, "Alps", "A ridge walk");
        main.findViewById(R.id.upload_video).performClick();
        assertNotNull(shadowOf(app).getNextStartedService());
        describe(main, "Alps again", "Twice");
        main.findViewById(R.id.upload_video).performClick();
        // A second upload while the first is still running is refused with a toast and starts
        // nothing.
        assertEquals("Be patient already a video is uploading", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        // The test waits until the first upload has been sent before starting the service by hand.
        waitFor(() -> UploadVideoFragment.isVideoUploadedtoSendVID);

        // The service's registration refused: its notification says the video was not uploaded.
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                main.getSystemService(Context.NOTIFICATION_SERVICE));
        // The service is started here with an empty intent, without any of the extras the fragment
        // sends.
        Robolectric.buildService(MyService.class, new Intent()).create().startCommand(0, 1);
        waitFor(() -> !StringUTIL.isvideoAlreayUploading);
        assertEquals("Your video could not be uploaded", shownText(notifications, 2));
        // The service stops itself through an implicit intent with its MY_SERVICE action, which
        // the shadow above lets through.
        assertEquals(MyService.MY_SERVICE, shadowOf(app).getNextStoppedService().getAction());

        // The picked video gone before it is sent: the progress goes and another upload may start.
        UploadVideoFragment.isVideoUploadedtoSendVID = false;
        main = uploadTabWithVideoPicked();
        // Deleting the file after the pick leaves the shown path pointing at nothing, so the send
        // itself fails.
        assertTrue(file.delete());
        describe(main, "Alps", "A ridge walk");
        main.findViewById(R.id.upload_video).performClick();
        // The busy flag is raised at once on click, before the failure comes back.
        assertTrue(StringUTIL.isvideoAlreayUploading);
        // The failure arrives in the background as a connection error toast.
        waitFor(() -> "Error in connection".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(notifications.getNotification(1));
        assertFalse(StringUTIL.isvideoAlreayUploading);
        // This stop names MyService by class, unlike the action-only stop the service issued
        // itself.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void uploadVideoScreenShowsProgressAndKeepsTheId() throws Exception {
        byte[] bytes = video();
        // No one is signed in for this test; the upload is checked only through the served file.
        Upload_Video screen = Robolectric.buildActivity(Upload_Video.class).setup().get();
        screen.findViewById(R.id.upload_video).performClick();
        assertEquals("Please select a 360 video", ShadowToast.getTextOfLatestToast());
        // An upload refused for lack of a file leaves the progress dialog hidden.
        assertFalse(screen.dialog.isShowing());
        screen.findViewById(R.id.browse).performClick();
        // Here browse starts the picker directly, with request code 1 and no note dialog.
        pick(screen, 1);
        screen.findViewById(R.id.upload_video).performClick();
        assertTrue(screen.dialog.isShowing());
        waitFor(() -> !screen.dialog.isShowing());
        // The dialog closes when the send ends, and its text is left at the full count out of 100.
        assertEquals("100/100", screen.dialog_progress_text.getText().toString());
        // The id the screen kept serves back the same bytes.
        assertArrayEquals(bytes, served("http://sendvid.com/" + screen.video_id + ".mp4"));
        screen.onTaskComplete(ID_LAST, "fileupload");
        assertEquals("x9", screen.video_id);
    }

    @Test
    public void mainActivity2UploadsThenPlaysFromTheHost() throws Exception {
        byte[] bytes = video();
        MainActivity2 screen = Robolectric.buildActivity(MainActivity2.class).setup().get();
        screen.findViewById(R.id.gallery).performClick();
        // MainActivity2 starts its picker from the gallery button, also with request code 1.
        pick(screen, 1);
        screen.findViewById(R.id.upload).performClick();
        // video_id is set only when the host answers, so waiting on it waits for the upload to
        // finish.
        waitFor(() -> screen.video_id != null);
        screen.findViewById(R.id.play).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(SimplePlayerActivity.class.getName(), play.getComponent().getClassName());
        String link = play.getStringExtra("videolink");
        // The play link is built from the kept id on the host's www address with the .mp4 ending.
        assertEquals("http://www.sendvid.com/" + screen.video_id + ".mp4", link);
        // Downloading through the exact link the player receives returns the uploaded bytes.
        assertArrayEquals(bytes, served(link));
        screen.onTaskComplete(ID_LAST, "fileupload");
        assertEquals("x9", screen.video_id);
    }
}
