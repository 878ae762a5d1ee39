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
    // The y that setBounds gave the root in its parent, its resting place whatever an animation
    // has moved it to.
    private int top;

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
        this.top = (int) root.getY();
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        View parent = (View) root.getParent();
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        int restingTop = location[1] + top;
        int fullHeight = height == ViewGroup.LayoutParams.MATCH_PARENT ? parent.getHeight() : height;

        int wanted = visible.bottom < restingTop + fullHeight ? visible.bottom - restingTop : height;
        ViewGroup.LayoutParams params = root.getLayoutParams();
        if (params.height != wanted) {
            params.height = wanted;
            root.setLayoutParams(params);
        }
    }
}
