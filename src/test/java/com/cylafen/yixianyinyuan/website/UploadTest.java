/*
 * Tests the page's file chooser. The WebChromeClient shows a dialog whose item 0 starts a gallery
 * pick and whose item 1 starts the camera. The activity's result should reach the page callback as
 * a file Uri, or as null when the choice is cancelled or the file is missing. The callback stores
 * what it got in answered and received, and MediaProvider serves the "media" authority so that
 * content Uris resolve to paths.
 */
package com.cylafen.yixianyinyuan.website;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private MainActivity activity;
    /**
     * Lets a test tell a null answer apart from no answer at all.
     */
    private boolean answered;
    private Uri[] received;

    @Before
    public void start() {
        // Registered before the activity starts, so the "media" Uris used by both the app and the
        // tests resolve through MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void pickedPictureGoesToThePage() throws IOException {
        AlertDialog dialog = openFileChooser();
        assertEquals(activity.getString(R.string.options), shadowOf(dialog).getTitle());
        assertArrayEquals(activity.getResources().getStringArray(R.array.options), shadowOf(dialog).getItems());
        IntentForResult pick = choose(dialog, 0);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // The file must exist; the missing-picture test expects null for a file that does not.
        File picture = Files.write(new File(activity.getCacheDir(), "a.jpg").toPath(), new byte[]{1}).toFile();
        // The pick returns a content Uri, so the app must resolve it to the path before it hands
        // the page a file Uri.
        Intent data = new Intent().setData(MediaProvider.add(picture.getPath()));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{Uri.fromFile(picture)}, received);
    }

    @Test
    public void takenPictureGoesToThePage() throws IOException {
        IntentForResult camera = choose(openFileChooser(), 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's output Uri is expected to be one that MediaProvider knows, with a path
        // inside ImageUtil's images folder.
        File picture = new File(MediaProvider.pathOf(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        assertEquals(ImageUtil.getDirPath(), picture.getParent());
        // The camera result carries no data, so the file is created here before that result
        // arrives.
        Files.write(picture.toPath(), new byte[]{1});

        // With null data, the path can only come from the EXTRA_OUTPUT of the intent that was
        // started.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.fromFile(picture)}, received);
    }

    @Test
    public void olderFileChooserGetsOneFileUri() throws IOException {
        Uri[] single = new Uri[1];
        // The one-Uri openFileChooser below is expected to show the same dialog and to hand a file
        // Uri over unchanged.
        WebView webView = activity.findViewById(R.id.webView);
        ((CustomWebChromeClient) shadowOf(webView).getWebChromeClient()).openFileChooser(uri -> single[0] = uri);
        IntentForResult pick = choose(ShadowAlertDialog.getLatestAlertDialog(), 0);
        File picture = Files.write(new File(activity.getCacheDir(), "b.jpg").toPath(), new byte[]{1}).toFile();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(Uri.fromFile(picture), single[0]);
    }

    @Test
    public void cancellingTheDialogHandsThePageNull() {
        // Dialog cancel listeners run through the main looper, so the looper is idled before
        // checking.
        openFileChooser().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered);
        assertNull(received);
    }

    @Test
    public void missingOrCancelledPictureHandsThePageNull() {
        IntentForResult pick = choose(openFileChooser(), 0);
        // The picked file is never written, so even a successful pick must give the page null.
        Intent data = new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "missing.jpg")));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, data);
        assertTrue(answered);
        assertNull(received);

        // Reset so that the camera half has to produce its own answer.
        answered = false;
        IntentForResult camera = choose(openFileChooser(), 1);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(received);
    }

    private AlertDialog openFileChooser() {
        WebView webView = activity.findViewById(R.id.webView);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> {
            answered = true;
            received = uris;
        }, null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private IntentForResult choose(AlertDialog dialog, int item) {
        // Clicking an item must start an activity for result; that intent is taken from the
        // activity's queue.
        shadowOf(dialog).clickOnItem(item);
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}
