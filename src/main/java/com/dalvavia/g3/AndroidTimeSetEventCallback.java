/*
 * Callback interface with one no-argument, no-result method for implementers.
 */
package com.dalvavia.g3;

public interface AndroidTimeSetEventCallback {
    void timeSetEvent();
}
