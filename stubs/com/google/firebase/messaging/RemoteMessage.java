package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Firebase messaging's RemoteMessage: who sent it and its data. */
public final class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;

    private RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = data;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public static class Builder {
        private final String mFrom;
        private final Map<String, String> mData = new HashMap<>();

        public Builder(String from) {
            // The argument becomes getFrom here, unlike Firebase, where the Builder's argument is
            // the message's destination, not its sender.
            mFrom = from;
        }

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            mData.clear();
            mData.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(mFrom, new HashMap<>(mData));
        }
    }
}
