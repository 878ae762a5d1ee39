// Stand-in for Unity's player class, which the Unity host supplies at run time: not Unity itself.
// Unity sets currentActivity to its activity; here the example and the tests set it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
