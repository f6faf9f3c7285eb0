/*
 * Maps each server call the app makes to its HTTP verb, a host-type code, a path and a Gson
 * TypeToken describing the expected reply. A caller picks a constant, then asks getUrl() for the
 * full address, getMethod() for the verb and getTypeToken() for the type to parse the reply into.
 * getUrl() puts a host in front of the path, and it reads that host from static fields on App at
 * the moment of the call. The constants therefore hold only host-relative paths, except for
 * entries whose whole address is stored directly. The constants are built once when the enum loads
 * and carry no mutable state.
 */
package com.brasavel.capsule.http;

import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.AlarmId;
import com.brasavel.capsule.bean.AlarmInfoBean;
import com.brasavel.capsule.bean.Baby2MainData;
import com.brasavel.capsule.bean.BabyCenterTopBean;
import com.brasavel.capsule.bean.BabyPictureBean;
import com.brasavel.capsule.bean.BabyZonePictureBean;
import com.brasavel.capsule.bean.CandyBindBean;
import com.brasavel.capsule.bean.CareLogBean;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.CheckUpdateBean;
import com.brasavel.capsule.bean.Curriculum;
import com.brasavel.capsule.bean.DiscoverItem;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.HolderMembersDto;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.HolderSetting;
import com.brasavel.capsule.bean.LoginBean;
import com.brasavel.capsule.bean.NotifyDetail;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.PaiPaiShowTopBean;
import com.brasavel.capsule.bean.PaipaiPictureBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.QRCodeInfo;
import com.brasavel.capsule.bean.RecommendInfo;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SMSBean;
import com.brasavel.capsule.bean.SOSNumberBean;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.capsule.bean.SportDataBean;
import com.brasavel.capsule.bean.StepCount;
import com.brasavel.capsule.bean.TimeRangeSetting;
import com.brasavel.capsule.bean.TimeZone;
import com.brasavel.capsule.bean.UrlBean;
import com.brasavel.capsule.bean.VolumeInfoBean;
import com.brasavel.capsule.bean.WatchFriendBean;
import com.brasavel.capsule.bean.WiFiInfo;

import java.util.List;

/**
 * Each constant passes an anonymous TypeToken subclass (the trailing braces) because Gson reads
 * the full generic type, such as ReturnBean<List<HolderBean>>, from that subclass's superclass
 * signature; a plain instance would lose the type arguments to erasure.
 */
public enum ApiEnum {
    /**
     * UPLOAD_FILE uses host type 1 with an empty path, so getUrl() returns the file host exactly
     * as App holds it, with nothing appended.
     */
    UPLOAD_FILE(HttpRequest.HttpMethod.POST, 1, "", new TypeToken<ReturnBean<String>>() {
    }),
    /**
     * DOWNLOAD_FILE is declared exactly like UPLOAD_FILE, POST verb included, so the two differ
     * only in the constant name a caller passes around.
     */
    DOWNLOAD_FILE(HttpRequest.HttpMethod.POST, 1, "", new TypeToken<ReturnBean<String>>() {
    }),
    /**
     * Paths have no leading slash, and getUrl() joins host and path by plain concatenation. With a
     * host value of "h/" this entry resolves to "h/oauth2/createUserAndToken", while a host
     * without the trailing slash would run the two together.
     */
    OAUTH2_LOGIN(HttpRequest.HttpMethod.POST, 0, "oauth2/createUserAndToken", new TypeToken<ReturnBean<Oauth2LoginBean>>() {
    }),
    REGISTER(HttpRequest.HttpMethod.POST, 0, "member/regist.json", new TypeToken<ReturnBean<LoginBean>>() {
    }),
    /**
     * GET_USERINFO reuses the Oauth2LoginBean payload type from OAUTH2_LOGIN, so both replies are
     * parsed into the same bean shape.
     */
    GET_USERINFO(HttpRequest.HttpMethod.GET, 0, "member/get", new TypeToken<ReturnBean<Oauth2LoginBean>>() {
    }),
    UPDATE_USERINFO(HttpRequest.HttpMethod.POST, 0, "member/update", new TypeToken<ReturnBean<Object>>() {
    }),
    GET_CHECK_CODE(HttpRequest.HttpMethod.GET, 0, "common/msg.json", new TypeToken<ReturnBean<String>>() {
    }),
    GET_GOOGLECHECK_CODE(HttpRequest.HttpMethod.GET, 0, "common/email.json", new TypeToken<ReturnBean<String>>() {
    }),
    /**
     * The path already ends in "?", so a caller appends query text straight after it, as in
     * "server/get.json?a=1"; starting that text with another "?" would double it.
     */
    GET_URL(HttpRequest.HttpMethod.GET, 0, "server/get.json?", new TypeToken<ReturnBean<UrlBean>>() {
    }),
    MODIFY_PASSWORD(HttpRequest.HttpMethod.POST, 0, "member/upass.json", new TypeToken<ReturnBean<String>>() {
    }),
    /**
     * List payloads are declared as ReturnBean<List<X>>, so Gson builds a List of X beans from the
     * data array. This entry and its _FOR_BABY2 counterpart hit different paths and parse into
     * different element types.
     */
    GET_FOLLOW_MEMBER(HttpRequest.HttpMethod.GET, 0, "monitor/list.json", new TypeToken<ReturnBean<List<HolderMembersDto>>>() {
    }),
    GET_FOLLOW_MEMBER_FOR_BABY2(HttpRequest.HttpMethod.GET, 0, "familyNumber/v2/list", new TypeToken<ReturnBean<List<HolderMembersForBaby2>>>() {
    }),
    ADD_FOLLOW_MEMBER_FOR_BABY2(HttpRequest.HttpMethod.POST, 0, "familyNumber/v2/add", new TypeToken<ReturnBean<Object>>() {
    }),
    DELETE_FOLLOW_MEMBER_FOR_BABY2(HttpRequest.HttpMethod.POST, 0, "familyNumber/v2/delete", new TypeToken<ReturnBean<Object>>() {
    }),
    UPDATE_FOLLOW_MEMBER_FOR_BABY2(HttpRequest.HttpMethod.POST, 0, "familyNumber/v2/update", new TypeToken<ReturnBean<Object>>() {
    }),
    BOUND_DEVICE(HttpRequest.HttpMethod.POST, 0, "holder/bind.json", new TypeToken<ReturnBean<String>>() {
    }),
    GET_SECURITY_ZONE(HttpRequest.HttpMethod.GET, 0, "barrier/list.json", new TypeToken<ReturnBean<List<SecurityZoneBean>>>() {
    }),
    SOS_SET(HttpRequest.HttpMethod.POST, 0, "holder/sos.json", new TypeToken<ReturnBean<String>>() {
    }),
    SET_SECURITY_ZONE(HttpRequest.HttpMethod.POST, 0, "barrier/set.json", new TypeToken<ReturnBean<String>>() {
    }),
    EDITOR_SECURITY_ZONE(HttpRequest.HttpMethod.POST, 0, "barrier/update.json", new TypeToken<ReturnBean<String>>() {
    }),
    GET_HOLDER_LIST(HttpRequest.HttpMethod.GET, 0, "holder/list.json", new TypeToken<ReturnBean<List<HolderBean>>>() {
    }),
    GET_HOLDER_DETAIL(HttpRequest.HttpMethod.GET, 0, "holder/detail.json", new TypeToken<ReturnBean<HolderDetailBean>>() {
    }),
    ADD_HOLDER_INFO(HttpRequest.HttpMethod.POST, 0, "holder/improve.json", new TypeToken<ReturnBean<String>>() {
    }),
    UPDATE_HOLDER_INFO(HttpRequest.HttpMethod.POST, 0, "holder/v2/update.json", new TypeToken<ReturnBean<String>>() {
    }),
    GET_HOLDER_POSITION(HttpRequest.HttpMethod.GET, 0, "position/list.json", new TypeToken<ReturnBean<List<HolderPositionDto>>>() {
    }),
    CHECK_UPDATE(HttpRequest.HttpMethod.GET, 0, "common/checkUpdate", new TypeToken<ReturnBean<CheckUpdateBean>>() {
    }),
    LOCATION_FREQ(HttpRequest.HttpMethod.POST, 0, "holder/frequency.json", new TypeToken<ReturnBean<String>>() {
    }),
    HAS_ADMIN(HttpRequest.HttpMethod.POST, 0, "monitor/is_admin.json", new TypeToken<ReturnBean<String>>() {
    }),
    APPLY_FOLLOW(HttpRequest.HttpMethod.POST, 0, "monitor/apply.json", new TypeToken<ReturnBean<String>>() {
    }),
    AGREE_APPLY(HttpRequest.HttpMethod.POST, 0, "monitor/accept.json", new TypeToken<ReturnBean<String>>() {
    }),
    PASS_APPLY(HttpRequest.HttpMethod.POST, 0, "monitor/pass.json", new TypeToken<ReturnBean<String>>() {
    }),
    SOS_LIST(HttpRequest.HttpMethod.GET, 0, "holder/sos_list.json", new TypeToken<ReturnBean<String>>() {
    }),
    OPERATE_SECURITY_ZONE(HttpRequest.HttpMethod.POST, 0, "barrier/operate.json", new TypeToken<ReturnBean<String>>() {
    }),
    DELETE_SECURITY_ZONE(HttpRequest.HttpMethod.POST, 0, "barrier/delete.json", new TypeToken<ReturnBean<String>>() {
    }),
    CANCEL_FOLLOW(HttpRequest.HttpMethod.POST, 0, "monitor/cancelAttention.json", new TypeToken<ReturnBean<String>>() {
    }),
    AGREE_REFUSE(HttpRequest.HttpMethod.POST, 0, "monitor/refuse.json", new TypeToken<ReturnBean<String>>() {
    }),
    INVITE_FOLLOW(HttpRequest.HttpMethod.POST, 0, "monitor/invitation.json", new TypeToken<ReturnBean<String>>() {
    }),
    GET_LOCATION_CODE(HttpRequest.HttpMethod.GET, 0, "member/genLocationCode.json", new TypeToken<ReturnBean<String>>() {
    }),
    GET_REGIST_CODE(HttpRequest.HttpMethod.GET, 0, "holder/genRegistCode.json", new TypeToken<ReturnBean<String>>() {
    }),
    UNBOUND_DEVICE(HttpRequest.HttpMethod.POST, 0, "holder/unbound.json", new TypeToken<ReturnBean<String>>() {
    }),
    INIT_TOKEN(HttpRequest.HttpMethod.POST, 0, "member/iosInit.json", new TypeToken<ReturnBean<String>>() {
    }),
    /**
     * HOLDERALARM_CREATE and HOLDERALARM_UPDATE both parse an AlarmId payload, while the delete
     * and status entries below declare Object and leave the payload untyped.
     */
    HOLDERALARM_CREATE(HttpRequest.HttpMethod.POST, 0, "holderAlarm/create", new TypeToken<ReturnBean<AlarmId>>() {
    }),
    HOLDERALARM_UPDATE(HttpRequest.HttpMethod.POST, 0, "holderAlarm/update", new TypeToken<ReturnBean<AlarmId>>() {
    }),
    /**
     * With ReturnBean<Object>, Gson fills the payload with its generic forms (maps, lists,
     * strings, numbers as Double, or null) instead of a bean, so code reading it has to inspect
     * those types itself.
     */
    HOLDERALARM_DELETE(HttpRequest.HttpMethod.POST, 0, "holderAlarm/delete", new TypeToken<ReturnBean<Object>>() {
    }),
    HOLDERALARM_UPDATESTATUS(HttpRequest.HttpMethod.POST, 0, "holderAlarm/updateStatus", new TypeToken<ReturnBean<Object>>() {
    }),
    HOLDERALARM_GET(HttpRequest.HttpMethod.GET, 0, "holderAlarm/list", new TypeToken<ReturnBean<List<AlarmInfoBean>>>() {
    }),
    SEND_CHAT_MSG(HttpRequest.HttpMethod.POST, 0, "im/message/send", new TypeToken<ReturnBean<ChatMsgBean>>() {
    }),
    GET_CHAT_LIST(HttpRequest.HttpMethod.GET, 0, "im/message/list", new TypeToken<ReturnBean<List<ChatMsgBean>>>() {
    }),
    /**
     * SEND_CHAT_MSG2 and GET_CHAT_LIST2 target the chat/ paths but share ChatMsgBean with the
     * im/message/ pair above, so one bean class has to fit both servers' replies.
     */
    SEND_CHAT_MSG2(HttpRequest.HttpMethod.POST, 0, "chat/sendInfo", new TypeToken<ReturnBean<ChatMsgBean>>() {
    }),
    GET_CHAT_LIST2(HttpRequest.HttpMethod.GET, 0, "chat/getInfo", new TypeToken<ReturnBean<List<ChatMsgBean>>>() {
    }),
    /**
     * Like GET_URL, this entry keeps a trailing "?" in its path, as do GET_PUSH_MESSAGE and
     * GET_PUSH_MESSAGE_NEW, so query text is appended directly after it.
     */
    GET_CARE_LOG(HttpRequest.HttpMethod.GET, 0, "record/list.json?", new TypeToken<ReturnBean<List<CareLogBean>>>() {
    }),
    GET_ALERT_MSG(HttpRequest.HttpMethod.GET, 0, "message/list.json", new TypeToken<ReturnBean<List<PushMessageData>>>() {
    }),
    DELETE_RECORD(HttpRequest.HttpMethod.POST, 0, "record/delete.json", new TypeToken<ReturnBean<String>>() {
    }),
    DEL_SYSMSG(HttpRequest.HttpMethod.POST, 0, "message/delete.json", new TypeToken<ReturnBean<String>>() {
    }),
    FEEDBACK(HttpRequest.HttpMethod.POST, 0, "suggestion/addsuggest.json", new TypeToken<ReturnBean<String>>() {
    }),
    DEL_ATTENTION(HttpRequest.HttpMethod.POST, 0, "monitor/admincancelAttention.json", new TypeToken<ReturnBean<String>>() {
    }),
    ADD_SOSNUMBER(HttpRequest.HttpMethod.POST, 0, "family_number/add.json", new TypeToken<ReturnBean<String>>() {
    }),
    DEL_SOSNUMBER(HttpRequest.HttpMethod.POST, 0, "family_number/delete.json", new TypeToken<ReturnBean<String>>() {
    }),
    SET_SOSNUMBERINDEX(HttpRequest.HttpMethod.POST, 0, "family_number/set_sort.json", new TypeToken<ReturnBean<String>>() {
    }),
    GET_SOSNUMBERLIST(HttpRequest.HttpMethod.GET, 0, "family_number/list.json", new TypeToken<ReturnBean<List<SOSNumberBean>>>() {
    }),
    GET_PUSH_MESSAGE(HttpRequest.HttpMethod.GET, 0, "log_message/list.json?", new TypeToken<ReturnBean<List<PushMessageData>>>() {
    }),
    DEL_PUSH_MESSAGE(HttpRequest.HttpMethod.POST, 0, "log_message/delete.json", new TypeToken<ReturnBean<String>>() {
    }),
    SET_MOVE_REMIND(HttpRequest.HttpMethod.POST, 0, "holder/set_move.json", new TypeToken<ReturnBean<String>>() {
    }),
    SET_STATIC_OPEN(HttpRequest.HttpMethod.POST, 0, "holder/set_static.json", new TypeToken<ReturnBean<String>>() {
    }),
    SET_AUDIO_TYPE(HttpRequest.HttpMethod.POST, 0, "holder/setAudioTypes", new TypeToken<ReturnBean<String>>() {
    }),
    EDITOR_SOS_ADMIN(HttpRequest.HttpMethod.POST, 0, "family_number/edit_admin.json", new TypeToken<ReturnBean<String>>() {
    }),
    SET_TIME_ZONE(HttpRequest.HttpMethod.POST, 0, "holder/setTimeZone.json", new TypeToken<ReturnBean<String>>() {
    }),
    GET_DISCOVER_LIST(HttpRequest.HttpMethod.GET, 0, "content/list.json", new TypeToken<ReturnBean<List<DiscoverItem>>>() {
    }),
    /**
     * Type 2 resolves against App.GEOCODE_HOST. It is a String.format template with
     * three %s slots (latitude, longitude, language) that the caller must fill before sending. The
     * response is parsed as a plain String, not a ReturnBean, so callers must not read ReturnBean
     * fields from it.
     */
    QUERY_LOCATION_FROM_GOOGLE(HttpRequest.HttpMethod.GET, 2, "maps/api/geocode/json?latlng=%s,%s&sensor=true&language=%s&key=YOUR_GOOGLE_MAPS_API_KEY", new TypeToken<String>() {
    }),
    /**
     * BIND_BABYWEI2 posts to a second bind path. Unlike BOUND_DEVICE, which expects a String, it
     * parses a CandyBindBean payload.
     */
    BIND_BABYWEI2(HttpRequest.HttpMethod.POST, 0, "holder/bind2.json", new TypeToken<ReturnBean<CandyBindBean>>() {
    }),
    UPDATE_SIM(HttpRequest.HttpMethod.POST, 0, "holder/updateSim.json", new TypeToken<ReturnBean<String>>() {
    }),
    GET_QR_CODE_2(HttpRequest.HttpMethod.GET, 0, "holder/getQrCode.json", new TypeToken<ReturnBean<QRCodeInfo>>() {
    }),
    // WiFi列表
    GET_HOLDER_WIFI_LIST(HttpRequest.HttpMethod.GET, 0, "holderWifi/list", new TypeToken<ReturnBean<List<WiFiInfo>>>() {
    }),
    /**
     * ADD_HOLDER_WIFI and UPDATE_HOLDER_WIFI parse the payload as a Long, so a numeric data field
     * such as 42 arrives boxed as 42L. A null data field gives a null Long, which throws if
     * unboxed.
     */
    ADD_HOLDER_WIFI(HttpRequest.HttpMethod.POST, 0, "holderWifi/add", new TypeToken<ReturnBean<Long>>() {
    }),
    UPDATE_HOLDER_WIFI(HttpRequest.HttpMethod.POST, 0, "holderWifi/update", new TypeToken<ReturnBean<Long>>() {
    }),
    /**
     * DELETE_HOLDER_WIFI expects a list of WiFiInfo back rather than a Long, so its reply is
     * parsed the same way as GET_HOLDER_WIFI_LIST's.
     */
    DELETE_HOLDER_WIFI(HttpRequest.HttpMethod.POST, 0, "holderWifi/delete", new TypeToken<ReturnBean<List<WiFiInfo>>>() {
    }),
    GET_CURRICULUM(HttpRequest.HttpMethod.GET, 0, "holderClassSchedule/list", new TypeToken<ReturnBean<Curriculum>>() {
    }),
    SET_CURRICULUM(HttpRequest.HttpMethod.POST, 0, "holderClassSchedule/set", new TypeToken<ReturnBean<Object>>() {
    }),
    /**
     * Most cmd/ entries post a command and declare an untyped Object payload. BABY2_GET_LAST_LOC
     * further down is the exception: a GET on cmd/getLocation parsed as a String.
     */
    CMD_RMON(HttpRequest.HttpMethod.POST, 0, "cmd/callPhone", new TypeToken<ReturnBean<Object>>() {
    }),
    CMD_TAKE_PIC(HttpRequest.HttpMethod.POST, 0, "cmd/takePhoto", new TypeToken<ReturnBean<Object>>() {
    }),
    /**
     * The care-time and class-time pairs share one shape. The setter posts and expects a String,
     * and the getter reads a TimeRangeSetting, so both ranges are parsed by the same bean.
     */
    SET_CARE_TIME_RANGE(HttpRequest.HttpMethod.POST, 0, "holderSchedule/setConcernTime", new TypeToken<ReturnBean<String>>() {}),
    GET_CARE_TIME_RANGE(HttpRequest.HttpMethod.GET, 0, "holderSchedule/getConcernTime", new TypeToken<ReturnBean<TimeRangeSetting>>() {}),
    SET_DISABLE_IN_CLASS(HttpRequest.HttpMethod.POST, 0, "holderSchedule/setClassTime", new TypeToken<ReturnBean<String>>() {}),
    GET_DISABLE_IN_CLASS(HttpRequest.HttpMethod.GET, 0, "holderSchedule/getClassTime", new TypeToken<ReturnBean<TimeRangeSetting>>() {}),
    /**
     * GET_DEVICE_PARAMS reads a HolderSetting through holderSet/get, and SET_DEVICE_PARAM writes
     * through holderSet/update. GET_TIMEZONE_LIST on the same prefix returns a list of the app's
     * own TimeZone bean, not java.util.TimeZone.
     */
    GET_DEVICE_PARAMS(HttpRequest.HttpMethod.GET, 0, "holderSet/get", new TypeToken<ReturnBean<HolderSetting>>() {}),
    SET_DEVICE_PARAM(HttpRequest.HttpMethod.POST, 0, "holderSet/update", new TypeToken<ReturnBean<String>>() {}),
    GET_TIMEZONE_LIST(HttpRequest.HttpMethod.GET, 0, "holderSet/listTimeZone", new TypeToken<ReturnBean<List<TimeZone>>>() {}),
    BABY2_GET_MAIN(HttpRequest.HttpMethod.GET, 0, "home/get", new TypeToken<ReturnBean<Baby2MainData>>() {}),
    BABY2_GET_LAST_LOC(HttpRequest.HttpMethod.GET, 0, "cmd/getLocation", new TypeToken<ReturnBean<String>>() {}),
    GET_WATCH_FRIEND_LIST(HttpRequest.HttpMethod.GET, 0, "im/friend/list", new TypeToken<ReturnBean<List<WatchFriendBean>>>() {}),
    UPDATE_WATCH_FRIEND(HttpRequest.HttpMethod.POST, 0, "im/friend/update", new TypeToken<ReturnBean<Object>>() {}),
    DETELE_WATCH_FRIEND(HttpRequest.HttpMethod.POST, 0, "im/friend/delete", new TypeToken<ReturnBean<Object>>() {}),
    /**
     * SEND_CHAT_FILE uses type -1, so getUrl() returns the stored string as the whole address with
     * no App host in front. Its reply is parsed as an Oauth2LoginBean payload.
     */
    SEND_CHAT_FILE(HttpRequest.HttpMethod.POST, -1, "http://203.0.113.10:7878", new TypeToken<ReturnBean<Oauth2LoginBean>>() {}),
    GET_QINIU_TOKEN(HttpRequest.HttpMethod.GET, 0, "qiniu/getUpToken", new TypeToken<ReturnBean<String>>() {
    }),
    GET_BABY_PICTURE_LIST(HttpRequest.HttpMethod.GET, 0, "holderAlbum/set/list", new TypeToken<ReturnBean<List<BabyPictureBean>>>() {
    }),
    GET_BABY_DAY_MORE_PICTURE(HttpRequest.HttpMethod.GET, 0, "holderAlbum/day/list", new TypeToken<ReturnBean<BabyPictureBean>>() {
    }),
    GET_RECOMMEND(HttpRequest.HttpMethod.GET, 0, "holderAlbum/recommend", new TypeToken<ReturnBean<RecommendInfo>>() {
    }),
    /**
     * GET_PAIPAI_LIST, GET_BABY_ZONE_LIST and GET_PAIPAI_SHOW_TOP_LIST each read a list under
     * paipai/ into their own bean type, while BABY_CENTER_TOP reads a single BabyCenterTopBean.
     */
    GET_PAIPAI_LIST(HttpRequest.HttpMethod.GET, 0, "paipai/list", new TypeToken<ReturnBean<List<PaipaiPictureBean>>>() {}),
    GET_BABY_ZONE_LIST(HttpRequest.HttpMethod.GET, 0, "paipai/space/list", new TypeToken<ReturnBean<List<BabyZonePictureBean>>>() {}),
    GET_PAIPAI_SHOW_TOP_LIST(HttpRequest.HttpMethod.GET, 0, "paipai/top", new TypeToken<ReturnBean<List<PaiPaiShowTopBean>>>() {
    }),
    SHARE_TO_PAIPAI(HttpRequest.HttpMethod.POST, 0, "holderAlbum/shareToPaipai", new TypeToken<ReturnBean<Object>>() {}),
    FAVOR_DAY_PICTURE(HttpRequest.HttpMethod.POST, 0, "holderAlbum/day/upvote", new TypeToken<ReturnBean<Object>>() {}),
    DELETE_BABY_PICTURE(HttpRequest.HttpMethod.POST, 0, "holderAlbum/delete", new TypeToken<ReturnBean<Object>>() {}),
    VIEW_SINGLE_PICTURE(HttpRequest.HttpMethod.POST, 0, "paipai/view", new TypeToken<ReturnBean<Object>>() {}),
    FAVOR_SHOW_PICTURE(HttpRequest.HttpMethod.POST, 0, "paipai/zan", new TypeToken<ReturnBean<Object>>() {}),
    BABY_CENTER_TOP(HttpRequest.HttpMethod.GET, 0, "paipai/space/top", new TypeToken<ReturnBean<BabyCenterTopBean>>() {}),
    DELETE_PAIPAI_PICTURE(HttpRequest.HttpMethod.POST, 0, "paipai/delete", new TypeToken<ReturnBean<Object>>(){}),
    SEND_VIDEO_RECORD(HttpRequest.HttpMethod.POST, 0, "callRecords/add", new TypeToken<ReturnBean<Object>>() {
    }),
    GET_SPORT_DATA(HttpRequest.HttpMethod.GET, 0, "sport/info", new TypeToken<ReturnBean<SportDataBean>>() {
    }),
    /**
     * GET_HIS_SPORT_DATA and GET_SPORT_GOAL reuse SportDataBean from GET_SPORT_DATA, so one bean
     * class has to carry the fields of all three replies.
     */
    GET_HIS_SPORT_DATA(HttpRequest.HttpMethod.GET, 0, "sport/getHisStep", new TypeToken<ReturnBean<SportDataBean>>() {
    }),
    GET_SPORT_GOAL(HttpRequest.HttpMethod.GET, 0, "sport/getGoal", new TypeToken<ReturnBean<SportDataBean>>() {
    }),
    UPDATE_SPORT_GOAL(HttpRequest.HttpMethod.POST, 0, "sport/updateGoal", new TypeToken<ReturnBean<String>>() {
    }),
    /**
     * SPORT_COUNT is a POST whose reply is parsed into a StepCount bean rather than the
     * SportDataBean used by the other sport/ reads.
     */
    SPORT_COUNT(HttpRequest.HttpMethod.POST, 0, "sport/step/count", new TypeToken<ReturnBean<StepCount>>() {}),
    GET_PUSH_MESSAGE_NEW(HttpRequest.HttpMethod.GET, 0, "log_message/get?", new TypeToken<ReturnBean<List<PushMessageData>>>(){}),
    /**
     * The volume entries follow one list-and-edit pattern. GET_VOLUME_LIST reads VolumeInfoBean
     * items, and the add, update, status and delete posts leave the payload untyped.
     */
    GET_VOLUME_LIST(HttpRequest.HttpMethod.GET, 0, "holderSchedule/volume/list", new TypeToken<ReturnBean<List<VolumeInfoBean>>>(){}),
    ADD_VOLUME(HttpRequest.HttpMethod.POST, 0, "holderSchedule/volume/add", new TypeToken<ReturnBean<Object>>(){}),
    UPDATE_VOLUME(HttpRequest.HttpMethod.POST, 0, "holderSchedule/volume/update", new TypeToken<ReturnBean<Object>>(){}),
    CLOSE_VOLUME(HttpRequest.HttpMethod.POST, 0, "holderSchedule/volume/status", new TypeToken<ReturnBean<Object>>(){}),
    DELETE_VOLUME(HttpRequest.HttpMethod.POST, 0, "holderSchedule/volume/delete", new TypeToken<ReturnBean<Object>>(){}),
    SEND_VIDEO_REQUEST(HttpRequest.HttpMethod.POST, 0, "video/notifyJoinChannel", new TypeToken<ReturnBean<Object>>() {
    }),
    INVITE_JOIN_VOICECHANNLE(HttpRequest.HttpMethod.POST, 0, "video/notifyJoinVoiceChannel", new TypeToken<ReturnBean<Object>>() {
    }),
    REMOTE_SHUTDOWN(HttpRequest.HttpMethod.POST, 0, "cmd/remoteShutdown", new TypeToken<ReturnBean<Object>>() {}),
    GET_UNDELETE_MESSAGE(HttpRequest.HttpMethod.GET, 0, "notification/list", new TypeToken<ReturnBean<List<NotifyDetail>>>(){}),
    DELETE_USER_MESSAGE(HttpRequest.HttpMethod.POST, 0, "notification/delete", new TypeToken<ReturnBean<String>>(){}),
    POST_fCM_REGISTID(HttpRequest.HttpMethod.POST, 0, "fcm/regId", new TypeToken<ReturnBean<String>>(){}),
    /**
     * getMethod() reports POST for GET_PUSH_SMS_NEW even though it reads a list of SMSBean, and
     * DELETE_SMS_MESSAGE declares the same list reply type.
     */
    GET_PUSH_SMS_NEW(HttpRequest.HttpMethod.POST, 0, "sms/get", new TypeToken<ReturnBean<List<SMSBean>>>(){}),
    /**
     * The semicolon after this constant closes the constant list. A new entry goes before it,
     * separated by a comma, and must supply all four constructor arguments.
     */
    DELETE_SMS_MESSAGE(HttpRequest.HttpMethod.POST, 0, "sms/delete", new TypeToken<ReturnBean<List<SMSBean>>>(){});

    /**
     * Holds the host-relative path for types 0, 1 and 2, or the complete address for any other
     * type. It may contain String.format slots, and getUrl() leaves those unfilled.
     */
    private final String url;
    private final HttpRequest.HttpMethod method;
    /**
     * 0 resolves against the API host, 1 against the file host, 2 against the geocoding host, and
     * any other value is used as an absolute URL. Only the values 0, 1, 2 and -1 occur above.
     */
    private final int type;//0-api  1-file  2-geocode  other-absolute url

    /**
     * Stored as a raw TypeToken, so the compiler does not check that the type a caller expects
     * matches the one declared on the constant. A mismatch only shows up when Gson parses the
     * reply.
     */
    private final TypeToken typeToken;

    /**
     * Enum constructors run once per constant during class initialization, so these four fields
     * stay fixed for the life of the process.
     */
    ApiEnum(HttpRequest.HttpMethod method, int type, String url, TypeToken typeToken) {
        this.url = url;
        this.method = method;
        this.type = type;
        this.typeToken = typeToken;
    }

    /**
     * Returns the raw host-type code that getUrl() branches on; the field's comment gives the
     * values and their meaning.
     */
    public int getType() {
        return type;
    }

    /**
     * Builds the address at call time from App's static host fields rather than at construction,
     * so a host changed on App applies to every later call. For example, with App.REAL_API_HOST
     * set to "h/", GET_HOLDER_DETAIL resolves to "h/holder/detail.json", and UPLOAD_FILE, whose
     * path is empty, resolves to the file host alone.
     */
    public String getUrl() {
        if (this.type == 0) {
            return App.REAL_API_HOST + url;
        } else if (this.type == 1) {
            // Logs the file host at error level on every type-1 lookup, which covers UPLOAD_FILE
            // and DOWNLOAD_FILE.
            LogUtils.e("getUrl== " + App.REAL_FILE_HOST);
            return App.REAL_FILE_HOST + url;
        } else if (this.type == 2) {
            return App.GEOCODE_HOST + url;
        } else {
            // Reached for type -1 (SEND_CHAT_FILE), where url already
            // holds scheme and host. Any placeholders in it are left for the caller.
            return url;
        }
    }

    /**
     * Returns the verb declared on the constant. Nothing here derives it from the request, so
     * changing how an endpoint is called means editing the first constructor argument of its
     * entry.
     */
    public HttpRequest.HttpMethod getMethod() {
        return method;
    }

    /**
     * A Gson parse with getTypeToken().getType() yields a ReturnBean envelope for every entry
     * except QUERY_LOCATION_FROM_GOOGLE, whose token is a plain String; the envelope's payload has
     * the type declared on the constant.
     */
    public TypeToken getTypeToken() {
        return typeToken;
    }
}
