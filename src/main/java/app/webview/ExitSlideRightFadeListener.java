package app.webview;

/**
 * Hides the container when the fade that goes with the slide out to the right ends.
 */
public class ExitSlideRightFadeListener extends ExitSlideDownFadeListener {

    public ExitSlideRightFadeListener(ExitAnimationRunnable runnable) {
        super(runnable);
    }
}
