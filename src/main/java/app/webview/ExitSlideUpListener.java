package app.webview;

/**
 * Moves the root up from its resting y to above the screen.
 */
public class ExitSlideUpListener extends ExitSlideDownListener {

    public ExitSlideUpListener(ExitAnimationRunnable runnable) {
        super(runnable);
    }
}
