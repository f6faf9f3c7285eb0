package io.agora.rtc;

/** Stand-in for Agora's rtc Constants: the values the app compares with. */
public class Constants {

    public static final int ERR_OK = 0;
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
}
