package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 login behaviours. The stand-in has one login screen, so the
 * behaviour changes nothing.
 */
public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
