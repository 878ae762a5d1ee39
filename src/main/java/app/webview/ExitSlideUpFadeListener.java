package app.webview;

/**
 * Hides the container when the fade that goes with the slide out to the top ends.
 */
public class ExitSlideUpFadeListener extends ExitSlideDownFadeListener {

    public ExitSlideUpFadeListener(ExitAnimationRunnable runnable) {
        super(runnable);
    }
}
