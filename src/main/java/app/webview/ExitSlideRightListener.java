package app.webview;

/**
 * Moves the root right from its resting x to past the right edge.
 */
public class ExitSlideRightListener extends ExitSlideLeftListener {

    public ExitSlideRightListener(ExitAnimationRunnable runnable) {
        super(runnable);
    }
}
