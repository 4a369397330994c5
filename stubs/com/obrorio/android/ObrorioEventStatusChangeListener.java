/*
 * Stand-in for the offer SDK's facade (status listener; the SDK's servers can't be had here).
 */
package com.obrorio.android;

public interface ObrorioEventStatusChangeListener {
    void statusChanged(ObrorioEvent event, TPEventStatus status);
}
