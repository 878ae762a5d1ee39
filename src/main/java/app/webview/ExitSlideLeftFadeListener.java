package app.webview;

/**
 * Hides the container when the fade that goes with the slide out to the left ends.
 */
public class ExitSlideLeftFadeListener extends ExitSlideDownFadeListener {

    public ExitSlideLeftFadeListener(ExitAnimationRunnable runnable) {
        super(runnable);
    }
}
