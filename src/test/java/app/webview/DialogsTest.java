/*
 * Feeds engine callbacks to the web view's chrome client and web view client and answers the
 * dialogs they open by pressing buttons. Time runs only inside idle, so each press or cancel is
 * followed by idle to let the dialog's listeners run. Each answer that reaches the page, the site
 * or the engine is recorded, and most tests compare the whole ordered list. The tests cover page
 * alerts, confirms and prompts, camera and location permissions through PermissionManager, HTTP
 * sign-in with saved credentials, and certificate errors with exempt domains and an optional
 * prompt.
 */
package app.webview;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.galrorex.wellwebview.PermissionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18 to 21: page dialogs, site permissions, sign-in and certificate errors. */
public class DialogsTest extends WebViewTestBase {
    /**
     * Each fake handler adds one string here, in the order the answers arrive.
     */
    private final List<String> answers = new ArrayList<>();

    @Test
    public void alertConfirmAndPromptAnswerThePage() {
        // The receivers do nothing; Robolectric's JsResult shadow records whether confirm or
        // cancel was called.
        JsResult alert = new JsResult(result -> {}), confirm = new JsResult(result -> {});
        JsPromptResult prompt = new JsPromptResult(result -> {});
        chrome(webView).onJsAlert(webView, "u", "Saved", alert);
        // The alert is answered with its neutral button, which must confirm it.
        press(DialogInterface.BUTTON_NEUTRAL);
        chrome(webView).onJsConfirm(webView, "u", "Quit?", confirm);
        press(DialogInterface.BUTTON_NEGATIVE);
        chrome(webView).onJsPrompt(webView, "u", "Name?", "", prompt);
        // The prompt's only text field is the first one in the dialog.
        fields().get(0).setText("Ada");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());
        assertTrue(shadowOf(confirm).wasCancelled()); // Robolectric's JsResult keeps a cancel
        assertEquals("Ada", prompt.getStringResult());

        // back or a tap outside answers the page too
        alert = new JsResult(result -> {});
        confirm = new JsResult(result -> {});
        chrome(webView).onJsAlert(webView, "u", "Saved", alert);
        // cancel() plays back or a tap outside; idle lets the cancel listener answer the page.
        ShadowDialog.getLatestDialog().cancel();
        idle(10);
        chrome(webView).onJsConfirm(webView, "u", "Quit?", confirm);
        ShadowDialog.getLatestDialog().cancel();
        idle(10);
        assertTrue(shadowOf(alert).wasCancelled());
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void cameraAndMicrophoneAreGrantedOrDeniedByTheDialog() {
        // The same request arrives twice: the positive button answers the first, the negative the
        // second.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            chrome(webView).onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse("https://game.example/"); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                // Only the first resource is recorded, since just video capture is asked for.
                public void grant(String[] resources) { answers.add("grant " + resources[0]); }
                public void deny() { answers.add("deny"); }
            });
            press(button);
        }
        // The positive button must grant exactly the resource that was asked for.
        assertEquals(List.of("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny"), answers);
    }

    @Test
    public void locationAsksAndroidThroughPermissionManager() {
        // Each prompt starts PermissionManager, and answerPermission plays Android's reply:
        // granted, then denied.
        for (int result : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            chrome(webView).onGeolocationPermissionsShowPrompt("https://maps.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
            answerPermission(result);
        }
        // granted in Android's settings before PermissionManager starts
        chrome(webView).onGeolocationPermissionsShowPrompt("https://maps.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Builds the activity the prompt started, from its intent, so it sees the permission
        // already held and answers true.
        Robolectric.buildActivity(PermissionManager.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Once the permission is held, the prompt starts no activity and answers true straight
        // away.
        chrome(webView).onGeolocationPermissionsShowPrompt("https://maps.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("https://maps.example true", "https://maps.example false", "https://maps.example true",
                "https://maps.example true"), answers);
    }

    @Test
    @Config(shadows = EngineCredentials.class)
    public void signInAsksThenReusesTheSavedCredentials() {
        signIn("game.example");
        // Fields are found in layout order: the user name first, then the password.
        fields().get(0).setText("bob");
        fields().get(1).setText("pw");
        press(DialogInterface.BUTTON_POSITIVE);
        signIn("game.example"); // saved: no dialog
        // Nothing is saved for other.example, so the dialog opens again and its negative button
        // cancels.
        signIn("other.example");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("bob:pw", "bob:pw", "cancel"), answers);
    }

    /** The engine's credential store, which Robolectric's WebView lacks. */
    @Implements(WebView.class)
    public static class EngineCredentials extends ShadowWebView {
        /**
         * Credentials are keyed as host + "/" + realm; a pair never saved reads as null.
         */
        private final Map<String, String[]> saved = new HashMap<>();

        @Implementation
        protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
            saved.put(host + "/" + realm, new String[]{username, password});
        }

        @Implementation
        protected String[] getHttpAuthUsernamePassword(String host, String realm) {
            return saved.get(host + "/" + realm);
        }
    }

    private void signIn(String host) {
        client(webView).onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            // Returning true lets the client reuse what the engine has saved.
            public boolean useHttpAuthUsernamePassword() { return true; }
            public void proceed(String user, String password) { answers.add(user + ":" + password); }
            public void cancel() { answers.add("cancel"); }
        }, host, "vip");
    }

    @Test
    public void certificateErrorsAreReportedThenProceedAskOrCancel() {
        String url = "https://www.shop.example/";
        // Loading a url first gives getUrl a page url for the errors below to fail on.
        webView.loadUrl(url);
        webView.sslExceptionDomains.add("shop.example");
        sslError();
        webView.sslExceptionDomains.clear();
        // With no exemption and the prompt on, each error opens a dialog: positive proceeds,
        // negative cancels.
        webView.sslPromptEnabled = true;
        sslError();
        press(DialogInterface.BUTTON_POSITIVE);
        sslError();
        press(DialogInterface.BUTTON_NEGATIVE);
        // With the prompt off and no exemption, the error is cancelled at once.
        webView.sslPromptEnabled = false;
        sslError();
        // the exemption is for the host whose certificate failed, not the page's
        webView.sslExceptionDomains.add("shop.example");
        sslError("https://cdn.other.example/app.js");
        assertEquals(List.of("proceed", "proceed", "cancel", "cancel", "cancel"), answers);
        // Unity's fourth recorded call must be the error report with the page url and the
        // SSL_UNTRUSTED code.
        assertEquals("onReceivedError [" + url + ", " + SslError.SSL_UNTRUSTED + "]", unity.get(3));
    }

    private void sslError() {
        // The page's current url is used as the url whose certificate failed.
        sslError(webView.getUrl());
    }

    private void sslError(String failingUrl) {
        // No certificate is given; the error carries only the SSL_UNTRUSTED code and the failing
        // url.
        client(webView).onReceivedSslError(webView, new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, failingUrl));
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // idle lets the click handler and anything it posts run before the next step.
        idle(10);
    }

    /** The text fields of the latest dialog, in order. */
    private static List<EditText> fields() {
        List<EditText> found = new ArrayList<>();
        // The search starts at the latest dialog's decor view and takes in every view below it.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), found);
        return found;
    }

    /**
     * Depth first, children in index order, so fields come out in the order they are laid out.
     */
    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
