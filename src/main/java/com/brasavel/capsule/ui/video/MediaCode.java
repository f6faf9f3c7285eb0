/*
 * Integer event codes, grouped by the manager that reports them. The values in the two groups
 * overlap: JOIN_CHANNEL is 2 here and 1 under MediaManager. A receiver therefore has to know which
 * group a number came from.
 */
package com.brasavel.capsule.ui.video;

public class MediaCode {

    public static class SignalManager {

        public static final int LOGIN = 1;
        public static final int JOIN_CHANNEL = 2;
        public static final int PEER_ACCEPT = 3;
        public static final int PEER_REJECT = 4;
        public static final int PEER_JOIN = 5;
        public static final int PEER_LEAVE = 6;
        public static final int INVITE_END = 7;
        public static final int LOGOUT = 8;
        public static final int PEER_RECEIVED = 9;
        public static final int INVITE_FAIL = 10;
        public static final int CHANNEL_LEAVE = 11;
        public static final int USER_NUM = 12;
    }

    /**
     * These are the values MediaManager passes as the event argument of
     * MediaCallback.onMediaEvent. Each one marks which engine callback fired and, with it, the
     * layout of the accompanying objs array.
     */
    public static class MediaManager {

        public static final int JOIN_CHANNEL = 1;
        public static final int FIRST_REMOTE_VIDEO_DECODED = 2;
        public static final int FIRST_LOCAL_VIDEO = 3;
        public static final int USER_JOINED = 4;
        public static final int ERROR = 5;
        public static final int OFF_LINE = 6;
        public static final int MUTE_VIDEO = 7;
        public static final int SWITCH_CAMERA = 8;
    }


}
