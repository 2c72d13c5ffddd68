package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 logging behaviours.
 */
public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
