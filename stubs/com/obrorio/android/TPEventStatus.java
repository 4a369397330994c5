/*
 * Stand-in for the offer SDK's facade (event status; the SDK's servers can't be had here).
 */
package com.obrorio.android;

public enum TPEventStatus { HAS_OFFERS, NO_OFFERS }
