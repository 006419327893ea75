/*
 * Defines an enum with one constant, UNAVAILABLE, and no other state.
 */
package com.ixtafen.common;

/**
 * Which follow prompt FollowDialog is asked to force next; UNAVAILABLE leaves the choice to the
 * online "follow" settings.
 */
public enum FollowType {
    UNAVAILABLE
}
