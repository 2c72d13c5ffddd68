package com.unity3d.player;

/**
 * Stand-in for Unity's UnityPlayerNativeActivity: behaves as UnityPlayerActivity does.
 */
public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
