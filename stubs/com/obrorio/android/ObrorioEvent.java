/*
 * Stand-in for the offer SDK's facade (an event: its offers and status; fired, it opens its offer; the SDK's servers can't be had here).
 */
package com.obrorio.android;

public class ObrorioEvent {

    private final String mName;
    private ObrorioEventStatusChangeListener mListener;
    private TPEventStatus mStatus = TPEventStatus.NO_OFFERS;
    private TouchpointInfo mInfo;

    ObrorioEvent(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setOnStatusChange(ObrorioEventStatusChangeListener listener) {
        mListener = listener;
    }

    /** What the SDK's server answers for this event. */
    public void setStatus(TPEventStatus status, TouchpointInfo info) {
        mStatus = status;
        mInfo = info;
        if (mListener != null) {
            mListener.statusChanged(this, status);
        }
    }

    public int getOfferCount() {
        return mStatus == TPEventStatus.HAS_OFFERS && mInfo != null ? 1 : 0;
    }

    public TouchpointInfo getTouchpointInfo() {
        return mInfo;
    }

    public void fire() {
        Obrorio.EventListener listener = Obrorio.sEventListener;
        if (listener == null) {
            return;
        }
        if (getOfferCount() == 0) {
            listener.onUnavailable(this);
        } else if (listener.shouldOpen(this)) {
            listener.openFlow(this, "offer");
            listener.onClosed(this);
        }
    }
}
