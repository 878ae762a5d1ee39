package app.webview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Keeps the root above the soft keyboard. Unity's activity runs full screen, where the window is
 * not resized for the keyboard, so on each layout the root is cut to the part of the window that
 * is still visible, and given its recorded height again once the keyboard is gone.
 */
public class ResizeHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View root;
    // The height that setBounds gave the root; until then it fills its parent.
    private int height = ViewGroup.LayoutParams.MATCH_PARENT;

    private ResizeHelper(View root) {
        this.root = root;
    }

    public static ResizeHelper create(View root, Activity activity) {
        ResizeHelper helper = new ResizeHelper(root);
        activity.findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(helper);
        return helper;
    }

    public void adjust(int height) {
        this.height = height;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int[] location = new int[2];
        root.getLocationOnScreen(location);
        int fullHeight = height == ViewGroup.LayoutParams.MATCH_PARENT ? ((View) root.getParent()).getHeight() : height;

        int wanted = visible.bottom < location[1] + fullHeight ? visible.bottom - location[1] : height;
        ViewGroup.LayoutParams params = root.getLayoutParams();
        if (params.height != wanted) {
            params.height = wanted;
            root.setLayoutParams(params);
        }
    }
}
