package app.webview;

import android.net.Uri;

import java.util.List;

/**
 * Reads a message link for Unity, {@code <scheme>://<gameObject>/<method>?<message>}. The parts of
 * the last link that isUnityUrl accepted are kept for the getters.
 */
public class UnityUrlUtil {

    private static String gameObject;
    private static String method;
    private static String parameter;

    /**
     * False when the game object or the method is missing. The message is the decoded query, ""
     * when there is none.
     */
    public static boolean isUnityUrl(String url) {
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        if (uri.getHost() == null || uri.getHost().isEmpty() || segments.isEmpty()) {
            return false;
        }
        gameObject = uri.getHost();
        method = segments.get(0);
        parameter = uri.getQuery() == null ? "" : uri.getQuery();
        return true;
    }

    public static String getGameObject() {
        return gameObject;
    }

    public static String getMethod() {
        return method;
    }

    public static String getParameter() {
        return parameter;
    }
}
