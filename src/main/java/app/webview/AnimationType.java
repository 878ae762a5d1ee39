/*
 * Tests pick moves by ordinal (0 to 4 enter, 0 and 5 to 8 exit), so keep this order.
 */
package app.webview;

/**
 * The enter and exit animations.
 */
public enum AnimationType {
    NO_MOVEMENT,
    SLIDE_IN_FROM_BOTTOM,
    SLIDE_IN_FROM_TOP,
    SLIDE_IN_FROM_LEFT,
    SLIDE_IN_FROM_RIGHT,
    SLIDE_OUT_TO_BOTTOM,
    SLIDE_OUT_TO_TOP,
    SLIDE_OUT_TO_LEFT,
    SLIDE_OUT_TO_RIGHT
}
