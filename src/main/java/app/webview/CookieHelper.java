/*
 * Wraps the WebView CookieManager singleton; every write is flushed at once so the change is
 * persisted, and each method is skipped, or returns null, when no manager instance is returned.
 */
package app.webview;

import android.webkit.CookieManager;

public class CookieHelper {

    public static void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        }
    }

    public static void setCookie(String url, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            cookieManager.setCookie(url, cookie);
            cookieManager.flush();
        }
    }

    public static String getCookie(String url, String name) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            String cookie = cookieManager.getCookie(url);
            String value = "";

            if (cookie != null) {
                String cookies[] = cookie.split(";");

                for (int i = 0; i < cookies.length; i++) {
                    // The limit of 2 keeps any '=' inside the value, e.g. ' a=b=c' gives the name
                    // 'a' after trim and the value 'b=c'; a later pair with the same name
                    // overwrites an earlier one, and a name that is not found leaves the empty
                    // string.
                    String nameValue[] = cookies[i].split("=", 2);
                    if (nameValue.length >= 2 && nameValue[0].trim().equals(name)) {
                        value = nameValue[1];
                    }
                }
            }
            return value;
        }
        return null;
    }

    public static void flushCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            cookieManager.flush();
        }
    }
}
