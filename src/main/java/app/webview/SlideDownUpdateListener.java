package app.webview;

/**
 * Moves the root down from above the screen to its resting y.
 */
public class SlideDownUpdateListener extends SlideUpUpdateListener {

    public SlideDownUpdateListener(EnterAnimationRunnable runnable) {
        super(runnable);
    }
}
