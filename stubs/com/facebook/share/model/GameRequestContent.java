/*
 * Stand-in for the Facebook SDK (game request content; a sign-in service that can't be had here).
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {

    public enum ActionType { SEND, ASKFOR, TURN }

    private final String mMessage;
    private final List<String> mRecipients;
    private final ActionType mActionType;
    private final String mObjectId;

    private GameRequestContent(Builder builder) {
        mMessage = builder.mMessage;
        mRecipients = builder.mRecipients;
        mActionType = builder.mActionType;
        mObjectId = builder.mObjectId;
    }

    public List<String> getRecipients() {
        return mRecipients;
    }

    public static class Builder {
        private String mMessage;
        private List<String> mRecipients = new ArrayList<String>();
        private ActionType mActionType;
        private String mObjectId;

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            mRecipients = new ArrayList<String>(recipients);
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            mActionType = actionType;
            return this;
        }

        public Builder setObjectId(String objectId) {
            mObjectId = objectId;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
