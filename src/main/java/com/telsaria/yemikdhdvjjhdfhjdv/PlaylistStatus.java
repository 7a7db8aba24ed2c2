/*
 * States of a playlist's load, expansion and save, each with running, success, failure and
 * cancellation values, plus UNKNOWN.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

/**
 * The playlist managers' state, kept by name in their preferences and sent in their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
