/*
 * Sets three cookies for one url through CookieHelper, flushes them, reads each back by name, then
 * clears them all.
 */
package app.webview;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 16: cookies. */
public class CookieHelperTest extends WebViewTestBase {

    @Test
    public void cookiesAreSetReadBackByNameAndCleared() {
        String url = "https://game.example/";
        CookieHelper.setCookie(url, "id=7");
        CookieHelper.setCookie(url, "userid=5");
        CookieHelper.setCookie(url, "token=a=b");
        CookieHelper.flushCookies();
        // "id" must give 7, not the 5 of "userid", so names are matched whole.
        assertEquals("7", CookieHelper.getCookie(url, "id"));
        assertEquals("5", CookieHelper.getCookie(url, "userid"));
        // A value that holds "=" comes back whole.
        assertEquals("a=b", CookieHelper.getCookie(url, "token"));
        // A name that was never set reads as "".
        assertEquals("", CookieHelper.getCookie(url, "lang"));

        CookieHelper.clearCookies();
        assertEquals("", CookieHelper.getCookie(url, "id"));
    }
}
