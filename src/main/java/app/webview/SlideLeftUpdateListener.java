package app.webview;

/**
 * Moves the root left from past the right edge to its resting x.
 */
public class SlideLeftUpdateListener extends SlideRightUpdateListener {

    public SlideLeftUpdateListener(EnterAnimationRunnable runnable) {
        super(runnable);
    }
}
