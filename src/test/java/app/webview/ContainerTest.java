/*
 * Checks WebViewContainer using the activity, container, web view, Unity recorder and idle helper
 * that WebViewTestBase provides. Each test drives the main looper by hand, so layouts, animations
 * and posted work only run inside idle. Calls to Unity are recorded as strings such as
 * "OnCallbackActionFinished [show, , 0]", and the list is cleared before each step whose report is
 * checked. The tests cover how the root is opened, pull-to-refresh, the keyboard cut made by
 * ResizeHelper, and the end state and single report of every show and hide move.
 */
package app.webview;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 4: open the web view, place and size it, show and hide it with an animation. */
public class ContainerTest extends WebViewTestBase {

    @Test
    public void opensHiddenInAFullSizeLayoutOverTheGameWithTheBarsHidden() {
        FrameLayout root = container.rootLayout;
        // The root is attached to the activity's content view, over whatever Unity draws there.
        assertSame(activity.findViewById(android.R.id.content), root.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().height);
        assertSame(root, webView.getParent());
        assertEquals(View.INVISIBLE, root.getVisibility());
        // The requested visible types must hold neither bar: masking with both types and getting 0
        // means both were hidden.
        int shown = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        assertEquals(0, shown & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
    }

    @Test
    public void pullToRefreshWrapsTheViewAndASwipeReloadsIt() {
        // With pull-to-refresh the tree becomes root, then SwipeRefreshLayout, then the web view,
        // instead of root holding the web view directly.
        WebViewContainer pulling = newContainer(true);
        SwipeRefreshLayout swipe = pulling.swipeRefreshLayout;
        assertSame(swipe, pulling.webView.getParent());
        assertSame(pulling.rootLayout, swipe.getParent());

        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it through
        // reflection plays a finished swipe without any touch events.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(1, shadowOf(pulling.webView).getReloadInvocations());
    }

    @Test
    public void setBoundsPlacesTheRootAndTheKeyboardShrinksIt() {
        // The same LayoutParams object is read after every layout, because ResizeHelper changes
        // its height in place and sets it back on the root.
        ViewGroup.LayoutParams params = container.rootLayout.getLayoutParams();
        visibleFrameEndsAt(900); // the keyboard covers the screen below 900
        assertEquals(900, params.height); // no bounds yet: what is visible of the parent
        visibleFrameEndsAt(1920);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);

        // The arguments are x 0, y 100, width 1080 and height 1500; ResizeHelper records 1500 and
        // y 100 as the resting place.
        container.setBounds(0, 100, 1080, 1500);
        visibleFrameEndsAt(1920);
        assertEquals(100f, container.rootLayout.getY(), 0);
        assertEquals(1500, container.rootLayout.getHeight());
        visibleFrameEndsAt(900);
        // The visible bottom of 900 is above the resting bottom of 100 + 1500 = 1600, so the root
        // is cut to 900 − 100 = 800 with the parent at the screen's top.
        assertEquals(800, container.rootLayout.getHeight());
        visibleFrameEndsAt(1920);
        // Once the frame reaches 1920 again, 1920 is not below 1600, so the recorded 1500 comes
        // back.
        assertEquals(1500, container.rootLayout.getHeight());

        container.hideWithAnimation(false, 0.3f, AnimationType.SLIDE_OUT_TO_BOTTOM, "hide");
        // A second of looper time lets the slide reach its end below the screen.
        idle(1000);
        visibleFrameEndsAt(900); // the keyboard comes and goes while the root is parked
        visibleFrameEndsAt(1920);
        assertEquals(1500, params.height); // measured from the resting place, not from y = 1920
        container.showWithAnimation(false, 0.3f, AnimationType.SLIDE_IN_FROM_BOTTOM, "show");
        idle(1000);
        // Showing again brings the root back at its full recorded height, not at a cut one.
        assertEquals(1500, container.rootLayout.getHeight());
    }

    /** Robolectric's visible frame is the display: its height plays the keyboard's top. */
    private void visibleFrameEndsAt(int bottom) {
        // Changing the display height is what moves the visible frame's bottom in this setup.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(bottom);
        // A layout request makes the next pass fire the global layout listener, so ResizeHelper
        // recomputes the height.
        container.rootLayout.requestLayout();
        idle(10);
    }

    @Test
    public void showEndsAtTheRestingPlaceAndReportsOnce() {
        // x 40 and y 100 are the resting place that every show below must end on.
        container.setBounds(40, 100, 800, 1200);
        for (AnimationType type : AnimationType.values()) {
            // Only NO_MOVEMENT and the four SLIDE_IN moves are enter moves.
            if (type.ordinal() > 4) continue;
            for (boolean fade : new boolean[]{false, true}) {
                unity.clear();
                // Moving the root far off first proves that each show, even a vertical slide or
                // NO_MOVEMENT, puts x back at the resting 40.
                container.rootLayout.setX(-5000);
                container.showWithAnimation(fade, 0.3f, type, "show");
                idle(1000);
                String what = type + " fade " + fade;
                // Exactly one report arrives per show: callback id "show", an empty result and
                // status 0, with or without a fade.
                assertEquals(what, Collections.singletonList("OnCallbackActionFinished [show, , 0]"), unity);
                assertEquals(what, View.VISIBLE, container.rootLayout.getVisibility());
                assertEquals(what, 40f, container.rootLayout.getX(), 0);
                assertEquals(what, 100f, container.rootLayout.getY(), 0);
            }
        }
    }

    @Test
    public void hideLeavesTheScreenOrHidesAndReportsOnce() {
        container.setBounds(40, 100, 800, 1200);
        for (AnimationType type : AnimationType.values()) {
            // Keeps NO_MOVEMENT and the four SLIDE_OUT moves, ordinals 5 to 8.
            if (type.ordinal() > 0 && type.ordinal() < 5) continue;
            for (boolean fade : new boolean[]{false, true}) {
                // An instant show without a fade before each hide makes every hide start from
                // visible at the resting place.
                container.showWithAnimation(false, 0, AnimationType.NO_MOVEMENT, "show");
                idle(1000);
                assertNull(type + " fade " + fade, container.rootLayout.getAnimation()); // no fade-out left
                unity.clear();
                container.hideWithAnimation(fade, 0.3f, type, "hide");
                idle(1000);
                String what = type + " fade " + fade;
                assertEquals(what, Collections.singletonList("OnCallbackActionFinished [hide, , 0]"), unity);
                FrameLayout root = container.rootLayout;
                // Off screen means wholly past an edge of the 1080 by 1920 screen that the test
                // measures against.
                boolean offScreen = root.getY() >= 1920 || root.getY() + root.getHeight() <= 0
                        || root.getX() >= 1080 || root.getX() + root.getWidth() <= 0;
                assertTrue(what, offScreen || root.getVisibility() == View.INVISIBLE);
                // The root ends invisible exactly when there is a fade or no movement; a plain
                // slide leaves it visible but off screen, and the fade's end listener is what sets
                // INVISIBLE.
                assertEquals(what, fade || type == AnimationType.NO_MOVEMENT, root.getVisibility() == View.INVISIBLE);
            }
        }
    }
}
