/*
 * Robolectric tests for the chrome client on the Browser in MainActivity, covering storage quota
 * growth, location and JavaScript dialogs, fullscreen video, camera permission prompts, file
 * choosers and page progress. setUp builds a fresh activity for each test and keeps its Browser
 * and that browser's chrome client. The helpers accepting, choose, answer and click drive a file
 * chooser or a dialog the way the system would. Callbacks from the client append to the shared
 * received list, and each test compares that list with the sequence it expects.
 */
package com.telvolio.webapp.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvolio.kkubogu.R;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.utils.SPUtils;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebStorage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserChromeClientTest {
    /**
     * Gives each test a fresh directory, removed after the test, for the files that chooser
     * results point to.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    private Browser browser;
    private WebChromeClient client;
    /**
     * JUnit makes a new instance for each test, so this list starts empty and holds only that
     * test's callback values, in call order.
     */
    private final List<Object> received = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        browser = (Browser) ((FrameLayout) activity.findViewById(R.id.browser_layout)).getChildAt(0);
        client = browser.getWebChromeClient();
    }

    /**
     * Params in open mode with exactly one accept type and no capture, title, hint or intent, so
     * the client must build its chooser intent from the accept type alone.
     */
    private static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** Opens the file chooser for the accept type and returns the intent that it started for a result. */
    private Intent choose(String type) {
        // The callback stores only the first URI, or null when the client passes null, so each
        // chooser run adds exactly one entry; true means the client took over the request.
        assertTrue(client.onShowFileChooser(browser, uris -> received.add(uris == null ? null : uris[0]), accepting(type)));
        // Taking the intent off the shadow's queue means the next call sees the next request
        // started for a result.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void answer(Intent started, int resultCode, Uri data) {
        // A null URI sends a null result intent, which is how a cancel or a camera capture without
        // returned data arrives.
        shadowOf(activity).receiveResult(started, resultCode, data == null ? null : new Intent().setData(data));
    }

    /** Clicks the dialog's button; the dialog hands the click on through the main looper. */
    private static void click(Dialog dialog, int button) {
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button)).performClick();
        // Idling runs the queued click message, so the dialog's listener has fired before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storageOverItsQuotaGetsTwiceTheSize() {
        // The updater records each new quota that the client asks for.
        WebStorage.QuotaUpdater updater = quota -> received.add(quota);
        client.onExceededDatabaseQuota("http://localhost/", "db", 100, 300, 400, updater);
        client.onReachedMaxAppCacheSize(500, 100, updater);
        // The database case doubles the estimated size of 300 to 600, and the app cache case
        // doubles the required storage of 500 to 1000; the quota of 100 is not what gets doubled
        // in either case.
        assertEquals(List.of(600L, 1000L), received);
    }

    @Test
    public void locationIsAskedFor() {
        // One prompt per pass: allow on the first pass, deny on the second.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            client.onGeolocationPermissionsShowPrompt("http://localhost", (origin, allow, retain) ->
                    received.add(origin + " " + allow + " " + retain));
            // The location prompt is a framework AlertDialog, so ShadowAlertDialog can return it
            // as the latest one shown.
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("允许访问位置信息吗?", shadowOf(dialog).getMessage().toString());
            click(dialog, button);
        }
        // Allow passes true for both allow and retain, deny passes false for both, and each answer
        // carries the origin that was asked about.
        assertEquals(List.of("http://localhost true true", "http://localhost false false"), received);
    }

    @Test
    public void videoShowsFullscreenAndBack() {
        FrameLayout container = activity.findViewById(R.id.video_fullView);
        // The browser's parent is the page view that must hide while a video fills the screen.
        View page = (View) browser.getParent();
        View video = new View(activity);
        // The first view goes into the video_fullView container; its callback is expected to run
        // only when that view is hidden later.
        client.onShowCustomView(video, () -> received.add("first hidden"));
        assertEquals(video, container.getChildAt(0));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // While one view is showing, a second request is refused at once: its callback runs
        // immediately and the first view stays in place.
        client.onShowCustomView(new View(activity), () -> received.add("second refused"));
        assertEquals(List.of("second refused"), received);

        // Hiding removes the view, hides the container, shows the page again, returns to portrait,
        // clears the fullscreen flag and runs the first view's callback.
        client.onHideCustomView();
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(List.of("second refused", "first hidden"), received);
    }

    @Test
    public void alertAndConfirmShowTheMessage() {
        // Records whether the client confirms or cancels each JavaScript dialog.
        JsResult result = new JsResult() {
            public void confirm() { received.add("confirm"); }
            public void cancel() { received.add("cancel"); }
        };
        // True means the client shows its own dialog for the alert.
        assertTrue(client.onJsAlert(browser, "http://localhost", "hello", result));
        // ShadowDialog returns the latest Dialog of any kind, so it also finds these dialogs
        // whether they are framework or support-library AlertDialogs.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("hello", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(client.onJsConfirm(browser, "http://localhost", "sure?", result));
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        client.onJsAlert(browser, "http://localhost", "hello", result);
        // Cancelling the dialog, as back or a tap outside would, must call cancel on the result
        // just as the negative button does.
        ShadowDialog.getLatestDialog().cancel();
        client.onJsConfirm(browser, "http://localhost", "sure?", result);
        ShadowDialog.getLatestDialog().cancel();
        // The cancel listeners run through the main looper, so they must be idled before the list
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("back or a tap outside cancels", List.of("confirm", "cancel", "cancel", "cancel"), received);
    }

    @Test
    public void fileUploadAsksForTheCamera() {
        ShadowActivity shadow = shadowOf(activity);
        // Without the camera permission an image chooser is not shown: the client returns false,
        // asks for the permission with request code 111 and stores "1" under
        // permission_camera_key.
        assertFalse(client.onShowFileChooser(browser, uris -> { }, accepting("image/*")));
        assertEquals(111, shadow.getLastRequestedPermission().requestCode);
        assertEquals("1", SPUtils.get(activity, "permission_camera_key", ""));

        // Once the system says a rationale should be shown, the next request shows an explanation
        // dialog instead of asking again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        client.onShowFileChooser(browser, uris -> { }, accepting("image/*"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("需要您开启相机权限!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        // The positive button opens this app's details page in the system settings, with request
        // code 1101.
        assertEquals(1101, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.telvolio.kkubogu"), settings.intent.getData());
    }

    @Test
    public void fileChooserForEachAcceptType() {
        // With the camera allowed, the client adds capture intents beside the file picker.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String[][] expected = {
                {"image/*", "image/*", MediaStore.ACTION_IMAGE_CAPTURE},
                {"video/*", "video/*", MediaStore.ACTION_VIDEO_CAPTURE},
                {"audio/*", "audio/*", MediaStore.Audio.Media.RECORD_SOUND_ACTION},
                {".pdf", "*/*", MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.Audio.Media.RECORD_SOUND_ACTION}};
        for (String[] row : expected) {
            Intent chooser = choose(row[0]);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(row[1], ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
            List<String> initial = new ArrayList<>();
            for (android.os.Parcelable intent : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
                initial.add(((Intent) intent).getAction());
            }
            // Dropping the first two entries of the row leaves the capture actions that are
            // expected.
            assertEquals(List.of(row).subList(2, row.length), initial);
            // Cancelling each chooser adds one null to received.
            answer(chooser, Activity.RESULT_CANCELED, null);
        }
        // Four cancelled choosers must give four nulls, which is what an empty Object[4] holds.
        assertArrayEquals(new Object[4], received.toArray());
    }

    @Test
    public void chosenFileReachesThePage() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A real 40 by 30 PNG and a small text file give the results something on disk to read.
        File picture = folder.newFile("picture.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        File text = folder.newFile("notes.txt");
        Files.writeString(text.toPath(), "notes");

        // The picked image must come back as a URI under the "media" authority rather than as the
        // file URI it was picked as.
        answer(choose("image/*"), Activity.RESULT_OK, Uri.fromFile(picture));
        answer(choose("*/*"), Activity.RESULT_OK, Uri.fromFile(text));
        // A file that does not exist must give null.
        answer(choose("*/*"), Activity.RESULT_OK, Uri.fromFile(new File(folder.getRoot(), "gone.txt")));
        Intent chooser = choose("image/*");
        // The first extra intent is the photo capture, and its EXTRA_OUTPUT is the file where the
        // client expects the photo.
        Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing to the output file and then answering OK with no data, as a camera does, must
        // return that output URI.
        Files.writeString(new File(photo.getPath()).toPath(), "photo");
        answer(chooser, Activity.RESULT_OK, null);
        // The earlier photo's output must not be sent again after a cancelled video chooser.
        answer(choose("video/*"), Activity.RESULT_CANCELED, null);

        Uri inserted = (Uri) received.get(0);
        assertEquals("media", inserted.getAuthority());
        assertEquals(Uri.fromFile(text), received.get(1));
        assertNull(received.get(2));
        assertEquals(photo, received.get(3));
        assertNull("the earlier photo is not sent again", received.get(4));
        // The pending upload callback must be cleared once the last answer has been handled.
        assertNull(browser.mUploadCallback);
    }

    @Test
    public void olderWebViewsChooseThroughOpenFileChooser() throws Exception {
        // A callback for a single URI, the form that openFileChooser takes.
        ValueCallback<Uri> page = uri -> received.add(uri);
        ((BrowserChromeClient) client).openFileChooser(page);
        // The one-argument form opens a picker for any type.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        answer(chooser, Activity.RESULT_OK, Uri.parse("file:///sdcard/a.txt"));

        ((BrowserChromeClient) client).openFileChooser(page, "video/*");
        // The two-argument form uses the accept type that it is given.
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        answer(chooser, Activity.RESULT_CANCELED, null);

        // With an image type and "camera" as capture, the camera starts directly instead of a
        // chooser.
        client.openFileChooser(page, "image/*", "camera");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.writeString(new File(photo.getPath()).toPath(), "photo");
        answer(camera, Activity.RESULT_OK, null);

        // The picked file, then null for the cancel, then the photo's output URI.
        assertEquals(Arrays.asList(Uri.parse("file:///sdcard/a.txt"), null, photo), received);
    }

    @Test
    public void progressReachesTheBrowser() {
        // Each progress listener gets the context, the browser and the progress value, and 60 must
        // reach it unchanged.
        browser.pageProgressListeners.add((context, b, progress) -> received.add(progress));
        client.onProgressChanged(browser, 60);
        assertEquals(List.of(60), received);
    }
}
