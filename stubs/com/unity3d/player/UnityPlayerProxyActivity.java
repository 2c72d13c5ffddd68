package com.unity3d.player;

/**
 * Stand-in for Unity's UnityPlayerProxyActivity: behaves as UnityPlayerActivity does.
 */
public class UnityPlayerProxyActivity extends UnityPlayerActivity {
}
