// Stand-in for Unity's player class, which the Unity engine supplies on a device. It holds only
// the member the plug-in reads: the activity Unity runs in, found by LogWritter through reflection.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
