/*
 * Robolectric tests for file upload, downloads and printing, run through the web view's chrome
 * client, download listener and context menu that WebViewTestBase exposes. The upload test
 * registers a document picker, opens WellWebViewFileChooser from the intent the chrome client
 * starts, then feeds it picker results. A cancel delivers null to the page's callback, and an OK
 * result copies the picked bytes into temp_files and delivers a provider URI. The page list gains
 * one entry per chooser, so its indexes follow the order of the openChooser calls. The download
 * test keeps one DownloadManager whose request count grows across its steps.
 */
package app.webview;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.galrorex.wellwebview.WellWebViewFileChooser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22 to 24: file upload, downloads and print. */
public class FilesTest extends WebViewTestBase {

    @Test
    public void uploadCopiesThePickedFileAndHandsThePageItsProviderUri() throws Exception {
        // Gathers what each chooser hands the page's file callback, one entry per chooser, in
        // order.
        List<Uri[]> page = new ArrayList<>();
        // A picker that answers GET_CONTENT for openable files of any type, so the chooser has an
        // app to offer.
        ComponentName picker = new ComponentName("com.files", "com.files.Pick");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(picker, filter);

        // camera and storage refused: the pickers are offered all the same; the pick is cancelled
        WellWebViewFileChooser chooser = openChooser(page);
        // The chooser asks for its permissions when it starts, and the test answers that request
        // directly.
        ShadowActivity.PermissionsRequest asked = shadowOf(chooser).getLastRequestedPermission();
        // -1 equals PackageManager.PERMISSION_DENIED, given here for each entry.
        chooser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1, -1});
        shadowOf(chooser).receiveResult(pickerRequest(chooser), Activity.RESULT_CANCELED, null);
        // The WebView file-chooser contract needs the callback called even on cancel, so the page
        // still gets one entry, and it is null.
        assertEquals(1, page.size());
        assertNull(page.get(0));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permissions granted before this chooser starts, this pass goes straight to the
        // picker result.
        chooser = openChooser(page);
        Uri picked = Uri.parse("content://com.files/docs/hero.png");
        // The shadow resolver serves these three bytes for the picked URI, and the copy must hold
        // exactly them.
        shadowOf(chooser.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(chooser).receiveResult(pickerRequest(chooser), Activity.RESULT_OK, new Intent().setData(picked));

        // Copies land in a temp_files folder under the app's external Pictures directory.
        File tempFiles = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp_files");
        // Taking entry 0 relies on this copy being the only file in temp_files at this point.
        File copy = tempFiles.listFiles()[0];
        assertTrue(copy.getName().endsWith(".png"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        // The page gets a content URI under the plug-in's FileProvider authority with the path
        // temp_files/ plus the copy's name, not the picker's own URI.
        assertEquals("content://com.elridex.FantasticPower.wellwebview.FileProvider/temp_files/" + copy.getName(),
                page.get(1)[0].toString());
        // The chooser finishes itself once it has answered the page.
        assertTrue(chooser.isFinishing());

        // a dot in a folder's name but none in the file's
        chooser = openChooser(page);
        // The last path segment is 42, so the dot in Camera.Roll must not be taken as the file's
        // extension.
        picked = Uri.parse("content://com.files/Camera.Roll/42");
        shadowOf(chooser.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{4}));
        shadowOf(chooser).receiveResult(pickerRequest(chooser), Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(page.get(2)[0].toString().endsWith(".unknown"));

        newContainer(false); // a new web view clears temp_files
        // The folder itself remains, since list() on a missing directory would give null.
        assertEquals(0, tempFiles.list().length);
    }

    /**
     * Fires the chrome client's file-chooser callback with page::add as the value callback, then
     * builds the chooser activity from the very intent that call started.
     */
    private WellWebViewFileChooser openChooser(List<Uri[]> page) {
        chrome(webView).onShowFileChooser(webView, page::add, null);
        Intent start = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(WellWebViewFileChooser.class, start).setup().get();
    }

    /**
     * Skips any other activities the chooser started for a result until it reaches the
     * ACTION_CHOOSER intent, because receiveResult matches the result to this intent.
     */
    private static Intent pickerRequest(Activity chooser) {
        Intent started;
        do {
            started = shadowOf(chooser).getNextStartedActivityForResult().intent;
        } while (!Intent.ACTION_CHOOSER.equals(started.getAction()));
        return started;
    }

    @Test
    public void downloadLinksAndSavedImagesGoToDownloadManager() {
        // The content length here is 3 bytes. The listener queues the URL with DownloadManager and
        // shows a toast.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://game.example/map.pdf", "agent",
                "attachment; filename=map.pdf", "application/pdf", 3);
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse("https://game.example/map.pdf"), lastRequested(downloads));

        // A long-press on an image: the hit-test result supplies the URL that the menu item saves.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://game.example/hero.png"));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        webView.createContextMenu(menu);
        menu.performIdentifierAction(1, 0); // "Save Image"
        // Saving goes through a PermissionManager request. A denial shows an error toast and
        // queues nothing, so the count stays at 1.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Downloading File"));
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // A second try with the permission granted queues the image and takes the count to 2.
        menu.performIdentifierAction(1, 0);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(2, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse("https://game.example/hero.png"), lastRequested(downloads));
    }

    private static Uri lastRequested(DownloadManager downloads) {
        // ShadowDownloadManager's static queueCounter holds the id of the last enqueued request,
        // and getRequest looks that id up.
        long id = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        return shadowOf(shadowOf(downloads).getRequest(id)).getUri();
    }

    @Test
    public void printPageReachesThePrintManager() {
        ShadowLog.clear();
        webView.printPage();
        // Robolectric has no print service: PrintManager logs this instead of starting the job.
        assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").get(0).msg);
    }
}
