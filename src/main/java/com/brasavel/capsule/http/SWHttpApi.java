/*
 * Turns app actions into HTTP requests: most public static methods copy their arguments into a new
 * HashMap of form fields and pass it to BaseApi.doRequest with an ApiEnum endpoint, the caller's
 * Callback and an optional tag. Results come back only through that Callback. Some methods also
 * return doRequest's HttpHandler so the caller can keep it. Calls that carry a picture first
 * upload the local file through FileApi.uploadFileAsync under a key from generateAvatarObjectKey,
 * then add the returned url as fullAvatar and send the request; an upload error goes to
 * callback.onFailure under the same ApiEnum. queryAddressFromGoogle sends its own GET and
 * getRecord hands off to FileApi.downloadFile, and neither of these uses doRequest.
 */
package com.brasavel.capsule.http;

import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.AlarmInfoBean;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.Curriculum;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.VolumeInfoBean;
import com.brasavel.capsule.bean.WatchFriendBean;
import com.brasavel.capsule.bean.WiFiInfo;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Has no fields and only static methods, so each call builds its own map and no state in this
 * class is shared between calls.
 */
public class SWHttpApi extends BaseApi {
	/**
	 * appId and token are sent as empty strings.
	 */
	public static void initToken(Callback callback, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// The id is sent as decimal text, so 42 becomes "42". The handle from doRequest is
		// dropped, so the answer arrives only through callback.
		param.put("memberId", String.valueOf(memberId));
		param.put("appId", "");
		param.put("token", "");
		doRequest(ApiEnum.INIT_TOKEN, param, callback, null);
	}

	/**
	 * app 注册接口
	 * @param callback
	 * @param loginId
	 * @param nickName
	 * @param mobile
	 * @param pwd
	 * @param authCode
	 */
	public static void register(Callback callback, String loginId, String nickName, String mobile, String pwd,
			String authCode) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("nickName", nickName);
		// The loginId argument is sent under "mobile" and the mobile argument under "tel", so
		// swapping the two call arguments swaps the server fields they land in.
		param.put("mobile", loginId);
		param.put("tel", mobile);
		param.put("password", pwd);
		param.put("code", authCode);
		doRequest(ApiEnum.REGISTER, param, callback, null);
	}

	public static void getUserInfo(Callback callback, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// memberId goes in as a boxed Long, unlike initToken, which sends text. doRequest receives
		// both as Object values.
		param.put("memberId", memberId);
		doRequest(ApiEnum.GET_USERINFO, param, callback, null);
	}

	public static void updateUserInfo(final Callback callback, long memberId, String nickName, String mobile,
			String avatar) {
		final Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", memberId);
		param.put("nickName", nickName);
		param.put("tel", mobile);
		// gender is the Integer 0 on every call, and the method has no parameter to change it.
		param.put("gender", 0);
		// An empty or null avatar path means there is no new picture, so the update is sent at
		// once without a fullAvatar key.
		if (StringUtil.isEmpty(avatar)) {
			doRequest(ApiEnum.UPDATE_USERINFO, param, callback, null);
		} else {
			// param is final because the anonymous callback adds fullAvatar after this method has
			// returned. The update is sent only once the upload succeeds, and no update goes out
			// if it fails.
			FileApi.uploadFileAsync(generateAvatarObjectKey(avatar), avatar, new FileApi.UploadCallback() {
				@Override
				public void onSuccess(String url, Object tag) {
					param.put("fullAvatar", url);
					doRequest(ApiEnum.UPDATE_USERINFO, param, callback, tag);
				}

				@Override
				public void onFailure(Exception e, Object tag) {
					if (callback != null) {
						// The upload error is wrapped in HttpException and reported under
						// UPDATE_USERINFO, so the caller handles a failed upload and a failed
						// request through the same onFailure path.
						callback.onFailure(new HttpException(e), ApiEnum.UPDATE_USERINFO, tag);
					}
				}
			}, null);
		}
	}

	public static void getCheckCode(Callback callback, String mobile, int type) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("mobile", mobile);
		// type is sent as text, so 1 becomes "1". getGoogleCheckCode below does the same with an
		// email in place of the mobile number.
		param.put("type", String.valueOf(type));
		doRequest(ApiEnum.GET_CHECK_CODE, param, callback, null);
	}

	/**
	 * 请求获取邮箱验证码接口
	 * @param callback
	 * @param email
	 * @param type
	 */
	public static void getGoogleCheckCode(Callback callback, String email, int type) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("email", email);
		param.put("type", String.valueOf(type));
		doRequest(ApiEnum.GET_GOOGLECHECK_CODE, param, callback, null);
	}

	public static void getHolderList(Callback callback, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// The member id is converted to text before it goes into the map.
		param.put("memberId", String.valueOf(memberId));
		doRequest(ApiEnum.GET_HOLDER_LIST, param, callback, null);
	}

	public static HttpHandler<Object> getHolderPositionList(Callback callback, String mobile, long holderId,
			String dept, String dest, Object tag) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("mobile", mobile);
		param.put("holderId", String.valueOf(holderId));
		param.put("dept", dept);
		param.put("dest", dest);
		// The handler from doRequest is returned, so the caller can keep it and cancel the
		// position query. The tag is passed through unchanged.
		return doRequest(ApiEnum.GET_HOLDER_POSITION, param, callback, tag);
	}

	public static void getUrl(Callback callback, String imei) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("imei", imei);
		doRequest(ApiEnum.GET_URL, param, callback, null);
	}

	public static void modifyPassword(Callback callback, String mobile, String newPwd, String authCode) {
		Map<String, Object> param = new HashMap<String, Object>();
		// The new password goes under "newpass" and the code under "code". No old-password field
		// is sent.
		param.put("mobile", mobile);
		param.put("newpass", newPwd);
		param.put("code", authCode);
		doRequest(ApiEnum.MODIFY_PASSWORD, param, callback, null);
	}

	public static void getFollowMember(Callback callback, String holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// holderId is a String here and is sent exactly as given, while getFollowMemberForBaby2
		// takes a long and converts it.
		param.put("holderId", holderId);
		doRequest(ApiEnum.GET_FOLLOW_MEMBER, param, callback, null);
	}

	public static void getFollowMemberForBaby2(Callback callback, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_FOLLOW_MEMBER_FOR_BABY2, param, callback, null);
	}

	/**
	 * Follows the same upload-then-request order as updateUserInfo. Without a photo, the bean
	 * itself is passed as the tag. With a photo, the tag comes from the upload, which is started
	 * with the bean as its tag, so the bean reaches the callback in both cases.
	 */
	public static void addFollowMemberForBaby2(final Callback callback, long holderId, final HolderMembersForBaby2 baby) {
		final Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		// All fields come from the bean's getters. photoFlag and type are turned into text, so 2
		// becomes "2", and mobile, name and email are sent as the bean holds them.
		param.put("mobile", baby.getMobile());
		param.put("name", baby.getName());
		param.put("photoFlag", String.valueOf(baby.getPhotoFlag()));
		param.put("type", String.valueOf(baby.getType()));
		param.put("email", baby.getEmail());
		// Only an empty photoPath decides whether to upload. photoFlag is sent in both cases,
		// whatever its value.
		if (StringUtil.isEmpty(baby.getPhotoPath())) {
			doRequest(ApiEnum.ADD_FOLLOW_MEMBER_FOR_BABY2, param, callback, baby);
		} else {
			FileApi.uploadFileAsync(generateAvatarObjectKey(baby.getPhotoPath()), baby.getPhotoPath(),
					new FileApi.UploadCallback() {
						@Override
						public void onSuccess(String url, Object tag) {
							// fullAvatar is added only after a successful upload, so the request
							// without a photo has no fullAvatar key at all.
							param.put("fullAvatar", url);
							doRequest(ApiEnum.ADD_FOLLOW_MEMBER_FOR_BABY2, param, callback, tag);
						}

						@Override
						public void onFailure(Exception e, Object tag) {
							if (callback != null) {
								// The failure is reported under ADD_FOLLOW_MEMBER_FOR_BABY2 with
								// the upload's tag, which matches the path without a photo.
								callback.onFailure(new HttpException(e), ApiEnum.ADD_FOLLOW_MEMBER_FOR_BABY2, tag);
							}
						}
					}, baby);
		}
	}

	public static void deleteFollowMemberForBaby2(Callback callback, long familyNumberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Only familyNumberId picks the entry to delete. No holder or member id is sent.
		param.put("familyNumberId", String.valueOf(familyNumberId));
		doRequest(ApiEnum.DELETE_FOLLOW_MEMBER_FOR_BABY2, param, callback, null);
	}

	/**
	 * Uses the same two paths as addFollowMemberForBaby2; the bean is the tag in both cases, as the
	 * callers put it back in their list.
	 */
	public static void updateFollowMemberForBaby2(final Callback callback, long holderId, long memberId,
			final HolderMembersForBaby2 baby) {
		final Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		// familyNumberId picks the entry to change, and holderId and memberId are sent with it.
		// Unlike the add call, email and type are not sent.
		param.put("familyNumberId", String.valueOf(baby.getFamilyNumberId()));
		param.put("name", baby.getName());
		param.put("photoFlag", String.valueOf(baby.getPhotoFlag()));
		param.put("mobile", baby.getMobile());
		if (StringUtil.isEmpty(baby.getPhotoPath())) {
			doRequest(ApiEnum.UPDATE_FOLLOW_MEMBER_FOR_BABY2, param, callback, baby);
		} else {
			FileApi.uploadFileAsync(generateAvatarObjectKey(baby.getPhotoPath()), baby.getPhotoPath(),
					new FileApi.UploadCallback() {
						@Override
						public void onSuccess(String url, Object tag) {
							// As in the add call, the uploaded url is added as fullAvatar just
							// before the request goes out.
							param.put("fullAvatar", url);
							doRequest(ApiEnum.UPDATE_FOLLOW_MEMBER_FOR_BABY2, param, callback, tag);
						}

						@Override
						public void onFailure(Exception e, Object tag) {
							if (callback != null) {
								callback.onFailure(new HttpException(e), ApiEnum.UPDATE_FOLLOW_MEMBER_FOR_BABY2, tag);
							}
						}
					}, baby);
		}
	}

	public static void getWatchFriendList(Callback callback, long holderId, long memberId, int friendType) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		// All three numbers are converted with String.valueOf, so a friendType of 1 goes out as
		// "1".
		param.put("friendType", String.valueOf(friendType));
		doRequest(ApiEnum.GET_WATCH_FRIEND_LIST, param, callback, null);
	}

	public static void updateWatchFriend(Callback callback, WatchFriendBean friend) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("imUserID", friend.getImUserID());
		param.put("imFriendID", friend.getImFriendID());
		param.put("nick", friend.getNick());
		param.put("photoFlag", String.valueOf(friend.getPhotoFlag()));
		// Only photoFlag is converted. The ids and nick go out as the bean holds them, and the
		// bean itself is the tag.
		doRequest(ApiEnum.UPDATE_WATCH_FRIEND, param, callback, friend);
	}

	public static void deleteWatchFriend(Callback callback, String imUserID, String imFriendID) {
		Map<String, Object> param = new HashMap<String, Object>();
		// The friendship is identified by the pair of ids. No holder or member id is involved.
		param.put("imUserID", imUserID);
		param.put("imFriendID", imFriendID);
		doRequest(ApiEnum.DETELE_WATCH_FRIEND, param, callback, null);
	}

	public static void sendInvite(Callback callback, String holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", holderId);
		doRequest(ApiEnum.GET_FOLLOW_MEMBER, param, callback, null);
	}

	public static void boundDevice(Callback callback, String memberId, String imei, String code, String command,
			String sim) {
		Map<String, Object> param = new HashMap<String, Object>();
		// All five values are Strings sent unchanged. memberId here is already text, unlike the
		// long that most calls in this class take.
		param.put("memberId", memberId);
		param.put("imei", imei);
		param.put("code", code);
		param.put("command", command);
		param.put("sim", sim);
		doRequest(ApiEnum.BOUND_DEVICE, param, callback, null);
	}

	public static void addHolderInfo(final Callback callback, final HolderDetailBean user, String avatarPath) {
		// A null user returns at once without touching callback, so the caller gets neither
		// success nor failure.
		if (user == null) {
			return;
		}
		final Map<String, Object> param = new HashMap<String, Object>();
		// holderId is always sent as text, even when it is 0.
		param.put("holderId", String.valueOf(user.getHolderId()));
		// name, gender, birthday, sim and relation are skipped when null, and height and weight
		// are also skipped when empty. A value the bean lacks is therefore missing from the
		// request rather than sent blank.
		if (user.getName() != null)
			param.put("name", user.getName());
		if (user.getGender() != null)
			param.put("gender", user.getGender());
		if (user.getBirthday() != null)
			param.put("birthday", user.getBirthday());
		if (user.getSim() != null)
			param.put("sim", user.getSim());
		if (!TextUtils.isEmpty(user.getHeight()))
			param.put("height", user.getHeight());
		if (!TextUtils.isEmpty(user.getWeight()))
			param.put("weight", user.getWeight());
		// grade is put with no check, so a null grade becomes a key with a null value in the
		// HashMap.
		param.put("grade", user.getGrade());
		if (user.getRelation() != null)
			param.put("relation", user.getRelation());
		if (StringUtil.isEmpty(avatarPath)) {
			doRequest(ApiEnum.ADD_HOLDER_INFO, param, callback, null);
		} else {
			// Uses the same upload-then-request order as updateUserInfo with a null upload tag.
			// The tag that reaches doRequest or onFailure is whatever the upload hands back.
			FileApi.uploadFileAsync(generateAvatarObjectKey(avatarPath), avatarPath, new FileApi.UploadCallback() {
				@Override
				public void onSuccess(String url, Object tag) {
					param.put("fullAvatar", url);
					doRequest(ApiEnum.ADD_HOLDER_INFO, param, callback, tag);
				}

				@Override
				public void onFailure(Exception e, Object tag) {
					if (callback != null) {
						callback.onFailure(new HttpException(e), ApiEnum.ADD_HOLDER_INFO, tag);
					}
				}
			}, null);
		}

	}

	public static void setSos(Callback callback, String monitorId, String memberId, String holderId, String firstPhone,
			String secondPhone, String threePhone) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("monitorId", monitorId);
		param.put("memberId", memberId);
		param.put("holderId", holderId);
		// A null first number is made empty, so the joins below never see null in first position.
		if (firstPhone == null || "".equals(firstPhone)) {
			firstPhone = "";
		}
		// The three numbers are joined into one comma list and empty ones are skipped. An empty
		// slot takes the list built so far, and a comma goes in only when both sides are
		// non-empty. For example "a", null, "c" gives "a" and then "a,c"; "", "b", "c" gives "b"
		// and then "b,c"; three empty slots give "".
		if (secondPhone == null || "".equals(secondPhone)) {
			secondPhone = firstPhone;
		} else {
			if (!"".equals(firstPhone))
				secondPhone = firstPhone + "," + secondPhone;
		}
		if (threePhone == null || "".equals(threePhone)) {
			threePhone = secondPhone;
		} else {
			if (!"".equals(secondPhone))
				threePhone = secondPhone + "," + threePhone;
		}
		// Only the final joined value is sent, as soses. monitorId, memberId and holderId go out
		// as given.
		param.put("soses", threePhone);
		doRequest(ApiEnum.SOS_SET, param, callback, null);
	}

	public static void googleSOSSet(Callback callback, String monitorId, String memberId, String holderId,
			String fistPhone, String secondPhone, String threePhone) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("monitorId", monitorId);
		param.put("memberId", memberId);
		param.put("holderId", holderId);
		// Unlike setSos, the three values are joined without skipping empty ones, so "a", "", "c"
		// gives "a,,c" and each number keeps its position. Both methods use SOS_SET.
		param.put("soses", fistPhone + "," + secondPhone + "," + threePhone);
		doRequest(ApiEnum.SOS_SET, param, callback, null);
	}

	public static void getRecordList(Callback callback, long monitorId, long holderId, String date) {
		Map<String, Object> param = new HashMap<String, Object>();
		// The monitorId argument is sent under the key memberId, and the date string is passed as
		// given.
		param.put("memberId", String.valueOf(monitorId));
		param.put("holderId", String.valueOf(holderId));
		param.put("date", date);
		doRequest(ApiEnum.GET_CARE_LOG, param, callback, null);
	}

	public static HttpHandler<File> getRecord(Callback callback, String url, String filePath) {
		// Logs the target path at error level through LogUtils, then returns FileApi's download
		// handler. No form map or ApiEnum is built here.
		LogUtils.e("getRecordFile" + filePath);
		return FileApi.downloadFile(callback, url, filePath);
	}

	public static void deleteRecord(Callback callback, int messageId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// The int is turned into text by appending an empty string and sent as recordId, so 7
		// becomes "7".
		param.put("recordId", messageId + "");
		doRequest(ApiEnum.DELETE_RECORD, param, callback, null);
	}

	public static HttpHandler getSystemMsgList(Callback callback, long memberId, long holderId, int currentDate) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		param.put("day", String.valueOf(currentDate));
		// currentDate is an int sent as "day". The holderId, boxed to a Long, is the tag, and the
		// handler is returned so the caller can cancel.
		return doRequest(ApiEnum.GET_ALERT_MSG, param, callback, holderId);
	}

	public static void delSystemMsgList(Callback callback, PushMessageData msgBean) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Only the message id is sent, and the whole bean is the tag.
		param.put("messageId", String.valueOf(msgBean.getMessageId()));
		doRequest(ApiEnum.DEL_SYSMSG, param, callback, msgBean);
	}

	public static HttpHandler getPushMessageList(Callback callback, long holderId, String dept, String dest, int first,
			int count, String imei) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("dept", dept);
		param.put("dest", dest);
		param.put("first", String.valueOf(first));
		param.put("count", String.valueOf(count));
		// The imei argument is sent under the key mobile. first and count are sent as text, so 0
		// and 20 become "0" and "20".
		param.put("mobile", imei);
		return doRequest(ApiEnum.GET_PUSH_MESSAGE, param, callback, holderId);
	}

	public static void delPushMessage(Callback callback, PushMessageData msgBean) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Same shape as delSystemMsgList but against DEL_PUSH_MESSAGE, with the id converted by
		// string append.
		param.put("messageId", msgBean.getMessageId() + "");
		doRequest(ApiEnum.DEL_PUSH_MESSAGE, param, callback, msgBean);
	}

	public static void deleteLatestMessage(Callback callback, PushMessageData msgBean, long memberId, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// memberId and holderId go in as boxed Longs, and the message id is sent as notifyId, not
		// messageId.
		param.put("memberId", memberId);
		param.put("holderId", holderId);
		param.put("notifyId", msgBean.getMessageId());
		doRequest(ApiEnum.DELETE_USER_MESSAGE, param, callback, msgBean);
	}

	public static void getSecurityZone(Callback callback, long holderId, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		doRequest(ApiEnum.GET_SECURITY_ZONE, param, callback, null);
	}

	public static void setSecurityZone(Callback callback, long holderId, long memberId, double latitude,
			double longitude, String address, double radius, String railName, String repeatTime, String startTime,
			String endTime) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Numbers become text by appending "", so a radius of 200.0 becomes "200.0". Doubles
		// follow Double.toString, so 0.0005 comes out as "5.0E-4". repeatTime is sent as weekTime,
		// and the start and end times as startHours and endHours.
		param.put("holderId", holderId + "");
		param.put("memberId", memberId + "");
		param.put("latitude", latitude + "");
		param.put("address", address);
		param.put("radius", radius + "");
		param.put("longitude", longitude + "");
		param.put("railName", railName);
		param.put("weekTime", repeatTime);
		param.put("startHours", startTime);
		param.put("endHours", endTime);

		doRequest(ApiEnum.SET_SECURITY_ZONE, param, callback, null);
	}

	public static void editorSecurityZone(Callback callback, long holderId, long memberId, double latitude,
			double longitude, String address, double radius, String railName, String repeatTime, String startTime,
			String endTime, String barrierId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// barrierId picks the zone to change. The other fields match setSecurityZone, and
		// String.valueOf gives the same text as the "" appends used there.
		param.put("barrierId", barrierId);
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		param.put("latitude", String.valueOf(latitude));
		param.put("address", address);
		param.put("radius", String.valueOf(radius));
		param.put("longitude", String.valueOf(longitude));
		param.put("railName", railName);
		param.put("weekTime", repeatTime);
		param.put("startHours", startTime);
		param.put("endHours", endTime);

		doRequest(ApiEnum.EDITOR_SECURITY_ZONE, param, callback, null);
	}

	public static void checkUpdate(Callback callback, int currentVersion) {
		Map<String, Object> param = new HashMap<String, Object>();
		// currentVersion is sent as text along with fixed client_id and type values.
		param.put("currentVersion", String.valueOf(currentVersion));
		param.put("client_id", "YOUR_CLIENT_ID");
		param.put("type", "1");
		doRequest(ApiEnum.CHECK_UPDATE, param, callback, null);
	}

	public static void setFrequency(Callback callback, String holderId, String monitorId, int locFreq) {
		Map<String, Object> param = new HashMap<String, Object>();

		param.put("holderId", holderId);
		param.put("monitorId", monitorId);
		// locFreq is sent under "frequency". holderId and monitorId are already strings and go out
		// unchanged.
		param.put("frequency", String.valueOf(locFreq));
		doRequest(ApiEnum.LOCATION_FREQ, param, callback, null);
	}

	// 查询设备是否有管理员
	public static void hasAdmin(Callback callback, String imei) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Asks about the device by IMEI alone. No member id is sent.
		param.put("imei", imei);
		doRequest(ApiEnum.HAS_ADMIN, param, callback, null);
	}

	// 申请关注
	public static void applyFollow(Callback callback, String monitorId, String holderImei) {
		Map<String, Object> param = new HashMap<String, Object>();
		// The monitorId argument is sent as memberId, and the holder's IMEI as imei.
		param.put("memberId", monitorId);
		param.put("imei", holderImei);
		doRequest(ApiEnum.APPLY_FOLLOW, param, callback, null);
	}

	// 同意关注申请
	public static void agreeApply(Callback callback, String monitorId, String holderImei, String messageId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", monitorId);
		param.put("imei", holderImei);
		// Sends the same fields as applyFollow plus messageId, all as the strings given.
		param.put("messageId", messageId);
		doRequest(ApiEnum.AGREE_APPLY, param, callback, null);
	}

	// 通过关注申请
	public static void passApply(Callback callback, PushMessageData msg) {
		Map<String, Object> param = new HashMap<String, Object>();
		// All three values come from the message bean, which is also the tag. memberId and
		// messageId are converted to text.
		param.put("memberId", String.valueOf(msg.getMemberId()));
		param.put("imei", msg.getImei());
		param.put("messageId", String.valueOf(msg.getMessageId()));
		doRequest(ApiEnum.PASS_APPLY, param, callback, msg);
	}

	public static void refuseApply(Callback callback, PushMessageData msg) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Only the message id is sent, to AGREE_REFUSE, with the bean as the tag.
		param.put("messageId", msg.getMessageId() + "");
		doRequest(ApiEnum.AGREE_REFUSE, param, callback, msg);
	}

	public static void sosList(Callback callback, String holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// holderId is a String here and is sent unchanged.
		param.put("holderId", holderId);
		doRequest(ApiEnum.SOS_LIST, param, callback, null);
	}

	public static void operateSecurityZone(Callback callback, String holderId, String barrierId, int status) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", holderId);
		param.put("barrierId", barrierId);
		// The status int is sent as text under the key open, so 1 becomes "1".
		param.put("open", String.valueOf(status));
		doRequest(ApiEnum.OPERATE_SECURITY_ZONE, param, callback, null);
	}

	public static void delSecurityZone(Callback callback, long holderId, long memberId, String barrierId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// The zone is picked by barrierId. The holder and member ids go with it as text.
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		param.put("barrierId", barrierId);
		doRequest(ApiEnum.DELETE_SECURITY_ZONE, param, callback, null);
	}

	public static void cancelFollow(Callback callback, String memberId, String holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", memberId);
		param.put("holderId", holderId);
		// holderId is sent as a field and is also passed as the tag.
		doRequest(ApiEnum.CANCEL_FOLLOW, param, callback, holderId);
	}

	public static void invitation(Callback callback, String mobile, String tudouId, String content) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("mobile", mobile);
		// The tudouId argument is sent as holderId and content as msg.
		param.put("holderId", tudouId);
		param.put("msg", content);
		doRequest(ApiEnum.INVITE_FOLLOW, param, callback, null);
	}

	public static void getLocationCode(Callback callback, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		doRequest(ApiEnum.GET_LOCATION_CODE, param, callback, null);
	}

	public static void getRegistCode(Callback callback, String imei) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("imei", imei);
		doRequest(ApiEnum.GET_REGIST_CODE, param, callback, null);
	}

	public static void unBoundDevice(Callback callback, long holderId, String imei) {
		Map<String, Object> param = new HashMap<String, Object>();
		// The holder id and the IMEI are both sent.
		param.put("holderId", String.valueOf(holderId));
		param.put("imei", imei);
		doRequest(ApiEnum.UNBOUND_DEVICE, param, callback, null);
	}

	public static void sFeedBack(Callback callback, String userWeiId, String imei, String leiXing, String content,
			String xiTong, String xiTongBanBen, String telModole) {
		Map<String, Object> param = new HashMap<String, Object>();
		// userWeiId goes out as mobile. The other arguments map one to one onto suggestType,
		// suggestContext, phoneSystem, systemVersion and phoneType.
		param.put("mobile", userWeiId);
		param.put("imei", imei);
		param.put("suggestType", leiXing);
		param.put("suggestContext", content);
		param.put("phoneSystem", xiTong);
		param.put("systemVersion", xiTongBanBen);
		param.put("phoneType", telModole);
		doRequest(ApiEnum.FEEDBACK, param, callback, null);
	}

	public static void admincancelAttention(Callback callback, long holderId, String mobile, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// mobile is sent as given, and the two ids as text.
		param.put("mobile", mobile);
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		doRequest(ApiEnum.DEL_ATTENTION, param, callback, null);
	}

	public static void addSOSNumber(Callback callback, String holderId, String name, String mobile) {
		Map<String, Object> param = new HashMap<String, Object>();
		// The new entry is described by name and mobile, both sent as given, under the holder's
		// id.
		param.put("name", name);
		param.put("holderId", holderId);
		param.put("mobile", mobile);
		doRequest(ApiEnum.ADD_SOSNUMBER, param, callback, null);
	}

	public static void deleteSOSNumber(Callback callback, String familyNumberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// familyNumberId is a String here, while setSOSNumberIndex takes a long.
		param.put("familyNumberId", familyNumberId);
		doRequest(ApiEnum.DEL_SOSNUMBER, param, callback, null);
	}

	public static void setSOSNumberIndex(Callback callback, long familyNumberId, int dataFlag, String tag) {
		Map<String, Object> param = new HashMap<String, Object>();
		// familyNumberId goes in as a boxed Long while the position is sent as text under sort, so
		// 2 becomes "2". The String tag is passed through.
		param.put("familyNumberId", familyNumberId);
		param.put("sort", dataFlag + "");
		doRequest(ApiEnum.SET_SOSNUMBERINDEX, param, callback, tag);
	}

	public static void getSOSNumberList(Callback callback, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_SOSNUMBERLIST, param, callback, null);
	}

	public static void setMoveRemind(Callback callback, long holderId, String moveRemind) {
		Map<String, Object> param = new HashMap<String, Object>();
		// holderId is converted by string append, and moveRemind is sent as given.
		param.put("holderId", holderId + "");
		param.put("moveRemind", moveRemind);
		doRequest(ApiEnum.SET_MOVE_REMIND, param, callback, null);
	}

	public static void setStaticOpen(Callback callback, long holderId, String staticOpen, String startHours,
			String endHours) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Only holderId is converted. staticOpen, startHours and endHours are sent as given.
		param.put("holderId", holderId + "");
		param.put("staticOpen", staticOpen);
		param.put("startHours", startHours);
		param.put("endHours", endHours);
		doRequest(ApiEnum.SET_STATIC_OPEN, param, callback, null);
	}

	public static void setAudioType(Callback callback, String holderId, String audioType) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", holderId);
		// The single audioType argument is sent under the plural key audioTypes.
		param.put("audioTypes", audioType);
		doRequest(ApiEnum.SET_AUDIO_TYPE, param, callback, null);
	}

	public static void editorSOSAdmin(Callback callback, String holderId, String newName, String OldTel, String newTel) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", holderId);
		// Both the old and new numbers are sent, as oldMobile and newMobile, together with the new
		// name.
		param.put("newName", newName);
		param.put("oldMobile", OldTel);
		param.put("newMobile", newTel);
		doRequest(ApiEnum.EDITOR_SOS_ADMIN, param, callback, null);
	}

	public static void setTimeZone(Callback callback, long holderId, long monitorId, String timeZone) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", holderId + "");
		param.put("monitorId", monitorId + "");
		// The timeZone string is sent unchanged, and the ids by string append.
		param.put("timeZone", timeZone);
		doRequest(ApiEnum.SET_TIME_ZONE, param, callback, null);
	}

	public static void getHolderDetail(Callback callback, long monitorId, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Both ids are sent as text.
		param.put("monitorId", String.valueOf(monitorId));
		param.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_HOLDER_DETAIL, param, callback, null);
	}

	public static void updateHolderDetail(final Callback callback, final HolderDetailBean user) {
		// Delegates with a null tag.
		updateHolderDetail(callback, user, null);
	}

	public static void updateHolderDetail(final Callback callback, final HolderDetailBean user, Object tag) {
		// Only set fields are sent. Strings go in when non-null, holderId and monitorId when
		// non-zero, and frequency when it is 0 or more. A bean with frequency -1 leaves freq out,
		// and a holderId of 0 leaves id out.
		final Map<String, Object> param = new HashMap<String, Object>();
		if (user.getBirthday() != null)
			param.put("birthday", user.getBirthday());
		if (user.getGrade() != null)
			param.put("grade", user.getGrade());
		if (user.getHeight() != null)
			param.put("height", user.getHeight());
		if (user.getWeight() != null)
			param.put("weight", user.getWeight());
		if (user.getName() != null)
			param.put("name", user.getName());
		if (user.getHolderId() != 0)
			param.put("id", String.valueOf(user.getHolderId()));
		if (user.getMonitorId() != 0)
			param.put("monitorId", String.valueOf(user.getMonitorId()));
		if (user.getGender() != null)
			param.put("gender", user.getGender());
		if (user.getRelation() != null)
			param.put("relation", user.getRelation());
		if (user.getSim() != null)
			param.put("sim", user.getSim());
		if (user.getFrequency() >= 0)
			param.put("freq", String.valueOf(user.getFrequency()));
		// avatar holds a local file path here. An empty path skips the upload and sends the update
		// at once.
		if (TextUtils.isEmpty(user.getAvatar())) {
			doRequest(ApiEnum.UPDATE_HOLDER_INFO, param, callback, tag);
		} else {
			// The caller's tag is given to the upload. The tag the upload hands back is what
			// onSuccess passes to doRequest and what onFailure passes to the callback.
			FileApi.uploadFileAsync(generateAvatarObjectKey(user.getAvatar()), user.getAvatar(),
					new FileApi.UploadCallback() {
						@Override
						public void onSuccess(String url, Object tag) {
							// After a successful upload, the local path is sent as avatar and the
							// returned url as fullAvatar.
							param.put("avatar", user.getAvatar());
							param.put("fullAvatar", url);
							doRequest(ApiEnum.UPDATE_HOLDER_INFO, param, callback, tag);
						}

						@Override
						public void onFailure(Exception e, Object tag) {
							if (callback != null) {
								// The failure is reported under UPDATE_HOLDER_INFO, the same
								// constant as the request.
								callback.onFailure(new HttpException(e), ApiEnum.UPDATE_HOLDER_INFO, tag);
							}
						}
					}, tag);
		}
	}

	public static void getDiscoverList(Callback callback, long holderId, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Both ids are sent as text.
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		doRequest(ApiEnum.GET_DISCOVER_LIST, param, callback, null);
	}

	public static void queryAddressFromGoogle(Callback callback, String toolTip, double longitude, double latitude) {
		// The ApiEnum url is a format template filled with longitude, then latitude, then toolTip.
		// Their order here must match the template's placeholders.
		String url = String.format(ApiEnum.QUERY_LOCATION_FROM_GOOGLE.getUrl(), longitude, latitude, toolTip);
		// Bypasses doRequest: sends a plain GET through BaseApi.getHttp() and wraps the callback
		// in StringCallback with the same ApiEnum. Nothing is returned to cancel with.
		BaseApi.getHttp().send(HttpRequest.HttpMethod.GET, url,
				new BaseApi.StringCallback(callback, ApiEnum.QUERY_LOCATION_FROM_GOOGLE));
	}

	public static void bindBabyW2(Callback callback, long memberId, String code) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		// The code is sent as bindCode, with the member id as text.
		param.put("bindCode", code);
		doRequest(ApiEnum.BIND_BABYWEI2, param, callback, null);
	}

	public static void updateSim(Callback callback, long holderId, String sim) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		// The holder id is sent as text and the sim as given.
		param.put("sim", sim);
		doRequest(ApiEnum.UPDATE_SIM, param, callback, null);
	}

	public static void getDeviceQRCodeInfo(Callback callback, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		// Only the holder id is sent, to GET_QR_CODE_2.
		doRequest(ApiEnum.GET_QR_CODE_2, param, callback, null);
	}

	public static HttpHandler sendChatMsg(Callback callback, ChatMsgBean msg) {
		Map<String, Object> param = new HashMap<String, Object>();
		// from goes out as memberId and to as holderId. msgType and msgTime are converted to text,
		// and the handler is returned.
		param.put("memberId", msg.getFrom());
		param.put("holderId", msg.getTo());
		param.put("msgType", String.valueOf(msg.getMsgType()));
		param.put("msg", msg.getMsg());
		param.put("msgTime", String.valueOf(msg.getMsgTime()));
		return doRequest(ApiEnum.SEND_CHAT_MSG, param, callback, null);
	}

	public static HttpHandler sendChatMsg2(Callback callback, ChatMsgBean msg) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Reads the same bean as sendChatMsg, but to is sent as friendId, msgType and msgTime go
		// in unconverted, and type is fixed at "0".
		param.put("memberId", msg.getFrom());
		param.put("friendId", msg.getTo());
		param.put("msgType", msg.getMsgType());
		param.put("msg", msg.getMsg());
		param.put("type", "0");
		param.put("msgTime", msg.getMsgTime());
		return doRequest(ApiEnum.SEND_CHAT_MSG2, param, callback, null);
	}

	public static void getChatList(Callback callback, long memberId, long holderId, long msgId, int msgCount,
			int dataFlag) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		// messageId goes in as a boxed Long while rows and dataFlag are text. msgCount is the
		// value sent as rows.
		param.put("messageId", msgId);
		param.put("rows", String.valueOf(msgCount));
		param.put("dataFlag", String.valueOf(dataFlag));
		doRequest(ApiEnum.GET_CHAT_LIST, param, callback, null);
	}

	public static void getChatList2(Callback callback, long memberId, long holderId, long msgId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// holderId is sent as friendId with type fixed at "0", matching sendChatMsg2.
		param.put("friendId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		param.put("type", "0");
		param.put("messageId", msgId);
		doRequest(ApiEnum.GET_CHAT_LIST2, param, callback, null);
	}

	public static void createHolderAlarm(Callback callback, Long memberId, Long holderId, AlarmInfoBean alarm) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", memberId);
		param.put("holderId", holderId);
		param.put("alarmName", alarm.getAlarmName());
		param.put("alarmTime", alarm.getAlarmTime());
		param.put("alarmTimeStr", alarm.getAlarmTimeStr());
		// repeatFlag is derived. It is "0" only when the repeat expression equals "0000000"
		// exactly, and "1" otherwise, so "0100000" gives "1" and a null expression also gives "1".
		param.put("repeatFlag", "0000000".equals(alarm.getRepeatExpression()) ? "0" : "1");
		param.put("repeatExpression", alarm.getRepeatExpression());
		param.put("status", alarm.getStatus());
		// The alarm bean is the tag, and memberId and holderId go in as boxed Longs.
		doRequest(ApiEnum.HOLDERALARM_CREATE, param, callback, alarm);
	}

	public static void updateHolderAlarm(Callback callback, Long memberId, Long holderId, AlarmInfoBean alarm) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", memberId);
		param.put("holderId", holderId);
		// Sends the same fields and repeatFlag rule as createHolderAlarm, plus alarmId to pick the
		// alarm.
		param.put("alarmId", alarm.getAlarmId());
		param.put("alarmName", alarm.getAlarmName());
		param.put("alarmTime", alarm.getAlarmTime());
		param.put("alarmTimeStr", alarm.getAlarmTimeStr());
		param.put("repeatFlag", "0000000".equals(alarm.getRepeatExpression()) ? "0" : "1");
		param.put("repeatExpression", alarm.getRepeatExpression());
		param.put("status", alarm.getStatus());
		doRequest(ApiEnum.HOLDERALARM_UPDATE, param, callback, alarm);
	}

	public static void holderAlarmGet(Callback callback, Long memberId, Long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		// Both ids go out as text. String.valueOf on a null Long gives "null".
		doRequest(ApiEnum.HOLDERALARM_GET, param, callback, null);
	}

	public static void holderAlarmDelete(Callback callback, Long memberId, Long holderId, Long alarmId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		// alarmId picks the alarm. All three Longs are converted with String.valueOf.
		param.put("alarmId", String.valueOf(alarmId));
		doRequest(ApiEnum.HOLDERALARM_DELETE, param, callback, null);
	}

	public static void holderAlarmUpdateStatus(Callback callback, Long memberId, Long holderId, Long alarmId, Boolean status) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		param.put("alarmId", String.valueOf(alarmId));
		// status is sent as "true" or "false".
		param.put("status", String.valueOf(status));
		doRequest(ApiEnum.HOLDERALARM_UPDATESTATUS, param, callback, null);
	}

	public static void getHolderWiFiList(Callback callback, Long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// holderId goes in as a boxed Long, not as text.
		param.put("holderId", holderId);
		doRequest(ApiEnum.GET_HOLDER_WIFI_LIST, param, callback, null);
	}

	public static void addHolderWiFi(Callback callback, Long holderId, WiFiInfo wiFi) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", holderId);
		param.put("ssid", wiFi.getSsid());
		param.put("password", wiFi.getPassword());
		// The WiFiInfo is the tag. No wifiId is sent, unlike update and delete.
		doRequest(ApiEnum.ADD_HOLDER_WIFI, param, callback, wiFi);
	}

	public static void updateHolderWiFi(Callback callback, Long holderId, WiFiInfo wiFi) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", holderId);
		// wifiId picks the entry. ssid and password are sent as the bean holds them.
		param.put("wifiId", wiFi.getWifiId());
		param.put("ssid", wiFi.getSsid());
		param.put("password", wiFi.getPassword());
		doRequest(ApiEnum.UPDATE_HOLDER_WIFI, param, callback, wiFi);
	}

	public static void deleteHolderWiFi(Callback callback, Long holderId, WiFiInfo wiFi) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", holderId);
		// Only holderId and wifiId are sent, and the bean is the tag.
		param.put("wifiId", wiFi.getWifiId());
		doRequest(ApiEnum.DELETE_HOLDER_WIFI, param, callback, wiFi);
	}

	public static void getCurriculum(Callback callback, HolderBean holder) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", holder.getHolderId());
		// Only the holder id is sent, and the whole holder bean is the tag.
		doRequest(ApiEnum.GET_CURRICULUM, param, callback, holder);
	}

	public static void setCurriculum(Callback callback, Curriculum curriculum) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", curriculum.getHolderId());
		// Each of w1 to w5 is converted with JsonUtil.objectToArray. If one conversion throws, the
		// rest are skipped, the trace is printed, and the request still goes out with the keys
		// already put.
		try {
			param.put("w1", JsonUtil.objectToArray(curriculum.getW1()));
			param.put("w2", JsonUtil.objectToArray(curriculum.getW2()));
			param.put("w3", JsonUtil.objectToArray(curriculum.getW3()));
			param.put("w4", JsonUtil.objectToArray(curriculum.getW4()));
			param.put("w5", JsonUtil.objectToArray(curriculum.getW5()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		doRequest(ApiEnum.SET_CURRICULUM, param, callback, curriculum);
	}

	public static void sendCmdRmon(Callback callback, Long holderId, Long memberId, String phone,
			Object tag) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", holderId);
		param.put("memberId", memberId);
		// phone is sent as given, and the ids as boxed Longs.
		param.put("phone", phone);
		doRequest(ApiEnum.CMD_RMON, param, callback, tag);
	}

	public static void sendCmdTakePic(Callback callback, Long holderId, Long memberId, Object tag) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", holderId);
		param.put("memberId", memberId);
		// Sends only the two ids, with the caller's tag passed through.
		doRequest(ApiEnum.CMD_TAKE_PIC, param, callback, tag);
	}

	public static HttpHandler setHolderDisbaleInClass(Callback callback, long memberId, long holderId, String startTime,
			String endTime, String repeat, boolean status) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		// startTime and endTime go out as amSec and pmSec. status is sent as text and is also the
		// tag, boxed to a Boolean.
		param.put("amSec", startTime);
		param.put("pmSec", endTime);
		param.put("repeatExpression", repeat);
		param.put("status", String.valueOf(status));
		return doRequest(ApiEnum.SET_DISABLE_IN_CLASS, param, callback, status);
	}

	public static HttpHandler getHodlerDisableInClass(Callback callback, long memberId, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		return doRequest(ApiEnum.GET_DISABLE_IN_CLASS, param, callback, null);
	}

	public static HttpHandler setHolderCareTimeRange(Callback callback, long memberId, long holderId, String startTime,
			String endTime, String repeat, int frequency, boolean status) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		param.put("amSec", startTime);
		param.put("pmSec", endTime);
		param.put("repeatExpression", repeat);
		// Sends the same fields as setHolderDisbaleInClass plus frequency as text, and also uses
		// status as the tag.
		param.put("frequency", String.valueOf(frequency));
		param.put("status", String.valueOf(status));
		return doRequest(ApiEnum.SET_CARE_TIME_RANGE, param, callback, status);
	}

	public static HttpHandler getHodlerCareTimeRange(Callback callback, long memberId, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Both ids are sent as text, and the handler is returned.
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		return doRequest(ApiEnum.GET_CARE_TIME_RANGE, param, callback, null);
	}

	public static HttpHandler getHolderParams(Callback callback, long memberId, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		// Both ids are sent as text, and the handler is returned.
		return doRequest(ApiEnum.GET_DEVICE_PARAMS, param, callback, null);
	}

	public static HttpHandler getTimeZoneList(Callback callback, long memberId, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		// Both ids are sent as text, and the handler is returned.
		param.put("holderId", String.valueOf(holderId));
		return doRequest(ApiEnum.GET_TIMEZONE_LIST, param, callback, null);
	}

	public static HttpHandler setHolderParam(Callback callback, long memberId, long holderId, int cmdId, boolean status,
			Object tag) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		// cmdId is sent as itemFlag and status as itemVal, "true" or "false". The caller's tag is
		// passed through.
		param.put("itemFlag", String.valueOf(cmdId));
		param.put("itemVal", String.valueOf(status));
		return doRequest(ApiEnum.SET_DEVICE_PARAM, param, callback, tag);
	}

	public static HttpHandler getBaby2MainData(Callback callback, long memberId, long holderId, String currentDate) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		param.put("currentDate", currentDate);
		// currentDate is sent as given, and the boxed holderId is the tag.
		return doRequest(ApiEnum.BABY2_GET_MAIN, param, callback, holderId);
	}

	public static HttpHandler getBaby2LastLoc(Callback callback, long memberId, long holderId, int flag) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		// flag goes in as a boxed Integer under locationPriority, and holderId is the tag.
		param.put("locationPriority", flag);
		return doRequest(ApiEnum.BABY2_GET_LAST_LOC, param, callback, holderId);
	}

	public static void oauth2TokenLogin(Callback callback, String client_id, String client_secret, String username,
			String password, String version, String lang, String timezone, int pushMode) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("client_id", client_id);
		param.put("client_secret", client_secret);
		// grant_type is fixed at "password". packageName is read from App.appContext, so App must
		// be set up before this call.
		param.put("grant_type", "password");
		param.put("username", username);
		param.put("password", password);
		param.put("version", version);
		param.put("lang", lang);
		param.put("timezone", timezone);
		param.put("packageName", App.appContext.getPackageName());
		param.put("pushMode", pushMode);
		// The info log line carries client_id, username, version, lang and timezone. password and
		// client_secret are not in it.
		Log.i("test", "client_id:" + client_id + "---mUsername:" + username + "---version:"
				+ version + "---lang:" + lang + "---timezone:" + timezone);
		doRequest(ApiEnum.OAUTH2_LOGIN, param, callback, null);
	}

	public static void getQiNiuToken(Callback callback) {
		HashMap<String, Object> param = new HashMap<String, Object>();
		// Sends an empty map, because this endpoint takes no fields.
		doRequest(ApiEnum.GET_QINIU_TOKEN, param, callback, null);
	}

	public static void sendFile(Callback callback, File file, String qiNiuToken) {
		Map<String, Object> param = new HashMap<String, Object>();
		// The File object itself goes in the map, with the token under upToken. How doRequest
		// sends a File value is decided in BaseApi.
		param.put("file", file);
		param.put("upToken", qiNiuToken);
		doRequest(ApiEnum.SEND_CHAT_FILE, param, callback, null);
	}

	public static void getBabyPictureList(Callback callback, long memberId, long holderId, String fromDate,
			int viewFlag, int day) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", memberId);
		param.put("holderId", holderId);
		// String.valueOf returns the String unchanged, and a null fromDate becomes "null". The ids
		// go in as boxed Longs.
		param.put("fromDate", String.valueOf(fromDate));
		param.put("viewFlag", String.valueOf(viewFlag));
		param.put("day", String.valueOf(day));
		doRequest(ApiEnum.GET_BABY_PICTURE_LIST, param, callback, null);
	}

	public static void getRecommend(Callback callback, long memberId, long holderId, long lastTimMillis) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", memberId);
		param.put("holderId", holderId);
		// lastTimMillis is sent as lastViewTime, as a boxed Long.
		param.put("lastViewTime", lastTimMillis);
		doRequest(ApiEnum.GET_RECOMMEND, param, callback, null);
	}

	public static void getPaiPaiList(Callback callback, long memberId, long holderId, String paiPaiId, int viewFlag,
			int page, int rows) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", "" + memberId);
		// A holderId of 0 sends no holderId key at all. memberId is always sent as text.
		if (holderId != 0) {
			param.put("holderId", holderId);
		}
		param.put("paipaiId", paiPaiId);
		param.put("viewFlag", viewFlag);
		param.put("page", "" + page);
		param.put("rows", "" + rows);
		doRequest(ApiEnum.GET_PAIPAI_LIST, param, callback, null);
	}

	public static void getBabyZoneList(Callback callback, long memberId, String paiPaiId, int page, int rows) {
		Map<String, Object> param = new HashMap<String, Object>();
		// memberId goes in as a boxed Long here, while page and rows are converted by string
		// append.
		param.put("memberId", memberId);
		param.put("paipaiId", paiPaiId);
		param.put("page", "" + page);
		param.put("rows", "" + rows);
		doRequest(ApiEnum.GET_BABY_ZONE_LIST, param, callback, null);
	}

	public static void getPaiPaiShowTopList(Callback callback, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Only the member id is sent, as a boxed Long.
		param.put("memberId", memberId);
		doRequest(ApiEnum.GET_PAIPAI_SHOW_TOP_LIST, param, callback, null);
	}

	public static void getDayMorePicture(Callback callback, long memberId, long holderId, long fromTime) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		param.put("fromTime", String.valueOf(fromTime));
		// rows is fixed at 9. fromTime is sent as text.
		param.put("rows", String.valueOf(9));
		doRequest(ApiEnum.GET_BABY_DAY_MORE_PICTURE, param, callback, null);
	}

	public static void shareToPaipai(Callback callback, long memberId, long holderId, String fileIds, String shareTitle,
			String shareDesc) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		// fileIds, shareTitle and shareDesc are sent as given.
		param.put("fileIds", fileIds);
		param.put("shareTitle", shareTitle);
		param.put("shareDesc", shareDesc);
		doRequest(ApiEnum.SHARE_TO_PAIPAI, param, callback, null);
	}

	public static void favorDayPicture(Callback callback, long memberId, long holderId, String day) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		// day is a String sent as given.
		param.put("day", day);
		doRequest(ApiEnum.FAVOR_DAY_PICTURE, param, callback, null);
	}

	public static void deleteBabyPicture(Callback callback, long memberId, long holderId, String fileIds) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		// fileIds is sent as given, in one string.
		param.put("fileIds", fileIds);
		doRequest(ApiEnum.DELETE_BABY_PICTURE, param, callback, null);
	}

	public static void viewSinglePicture(Callback callback, long memberId, String PaiPaiId, String fileId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		// PaiPaiId is already a String, so String.valueOf only changes a null into "null".
		param.put("paipaiId", String.valueOf(PaiPaiId));
		param.put("fileId", fileId);
		doRequest(ApiEnum.VIEW_SINGLE_PICTURE, param, callback, null);
	}

	public static void favorShowPicture(Callback callback, long memberId, String PaiPaiId, String fileId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		// The picture is picked by paipaiId and fileId, both sent as given.
		param.put("paipaiId", PaiPaiId);
		param.put("fileId", fileId);
		doRequest(ApiEnum.FAVOR_SHOW_PICTURE, param, callback, null);
	}

	public static void getBabyCenterTop(Callback callback, long memberId, String paipaiId, String fileId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		// Sends the same three fields as favorShowPicture, to BABY_CENTER_TOP.
		param.put("paipaiId", paipaiId);
		param.put("fileId", fileId);
		doRequest(ApiEnum.BABY_CENTER_TOP, param, callback, null);
	}

	public static void deletePaiPaiPicture(Callback callback, long memberId, long PaiPaiId, String fileId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		// PaiPaiId is a long here and is converted to text, unlike the String taken by
		// viewSinglePicture.
		param.put("paipaiId", String.valueOf(PaiPaiId));
		param.put("fileId", fileId);
		doRequest(ApiEnum.DELETE_PAIPAI_PICTURE, param, callback, null);
	}

	public static void sendVideoCallTime(Callback callback, long holderId, long memberId, long startTime, long endTime,
			int type) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		// startTime, endTime and type are all sent as text of the numbers given.
		param.put("startTime", String.valueOf(startTime));
		param.put("endTime", String.valueOf(endTime));
		param.put("type", String.valueOf(type));
		doRequest(ApiEnum.SEND_VIDEO_RECORD, param, callback, null);
	}

	public static void getSportData(Callback callback, long holderId, String currentDate) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		// currentDate is sent as given, with only the holder id.
		param.put("currentDate", currentDate);
		doRequest(ApiEnum.GET_SPORT_DATA, param, callback, null);
	}

	public static void getHisSportData(Callback callback, long memberId, long holderId, String hisDate) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		// hisDate is sent as given.
		param.put("hisDate", hisDate);
		doRequest(ApiEnum.GET_HIS_SPORT_DATA, param, callback, null);
	}

	public static void getSportGoal(Callback callback, long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Only the holder id is sent.
		param.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_SPORT_GOAL, param, callback, null);
	}

	public static void updateSportGoal(Callback callback, long holderId, int steps) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("planValue", String.valueOf(steps));
		// prize is sent as an empty string. steps goes out as planValue and is also the tag, boxed
		// to an Integer.
		param.put("prize", "");
		doRequest(ApiEnum.UPDATE_SPORT_GOAL, param, callback, steps);
	}

	public static void sportCount(Callback callback, long memberId, long holderId, int type, String fromDate, String toDate) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		param.put("type", String.valueOf(type));
		param.put("fromDate", fromDate);
		param.put("toDate", toDate);
		// type is sent as text and also passed, boxed, as the tag.
		doRequest(ApiEnum.SPORT_COUNT, param, callback, type);
	}

	/**
	 * The same count is sent as both "size" and "count". "direction" is the boolean in text
	 * form, "true" or "false".
	 */
	public static HttpHandler getPushMessageList(Callback callback, long holderId, boolean direction, long messageId,
			int count, String mobile) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("direction", String.valueOf(direction));
		param.put("size", String.valueOf(count));
		param.put("count", String.valueOf(count));
		param.put("mobile", mobile);
		// messageId replaces the first offset used by the older overload, and the endpoint is
		// GET_PUSH_MESSAGE_NEW. holderId is the tag, as before.
		param.put("messageId", String.valueOf(messageId));
		return doRequest(ApiEnum.GET_PUSH_MESSAGE_NEW, param, callback, holderId);
	}

	public static void holderVolumeGet(Callback callback, Long holderId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Only the holder id is sent.
		param.put("holderId", String.valueOf(holderId));
		doRequest(ApiEnum.GET_VOLUME_LIST, param, callback, null);
	}

	public static void holderVolumeDelete(Callback callback, Long memberId, Long holderId, Long id) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		// id picks the volume entry. All three Longs are converted with String.valueOf.
		param.put("id", String.valueOf(id));
		doRequest(ApiEnum.DELETE_VOLUME, param, callback, null);
	}

	public static void holderVolumeUpdateStatus(Callback callback, Long memberId, Long holderId, Long id, Boolean status) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", String.valueOf(memberId));
		param.put("holderId", String.valueOf(holderId));
		param.put("id", String.valueOf(id));
		// Goes to CLOSE_VOLUME for either status value. status is sent as "true" or "false".
		param.put("status", String.valueOf(status));
		doRequest(ApiEnum.CLOSE_VOLUME, param, callback, null);
	}

	public static void createHolderVolume(Callback callback, Long memberId, Long holderId, VolumeInfoBean volume) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", memberId);
		param.put("holderId", holderId);
		// The volume value is sent as volumeNum and isStatus as a boxed Boolean. The bean is the
		// tag.
		param.put("volumeNum", volume.getVolumeValue());
		param.put("startTime", volume.getStartTime());
		param.put("endTime", volume.getEndTime());
		param.put("repeatExpression", volume.getRepeatExpression());
		param.put("status", volume.isStatus());
		doRequest(ApiEnum.ADD_VOLUME, param, callback, volume);
	}

	public static void updateHolderVolume(Callback callback, Long memberId, Long holderId, VolumeInfoBean volume) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("memberId", memberId);
		param.put("holderId", holderId);
		// id comes from getVolumeId. status is not sent here; only holderVolumeUpdateStatus
		// carries it.
		param.put("id", volume.getVolumeId());
		param.put("startTime", volume.getStartTime());
		param.put("endTime", volume.getEndTime());
		param.put("volumeNum", volume.getVolumeValue());
		param.put("repeatExpression", volume.getRepeatExpression());
		doRequest(ApiEnum.UPDATE_VOLUME, param, callback, volume);
	}

	public static void sendVideoRequest(Callback callback, long holderId, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		// version is the boxed Integer 3 on every call.
		param.put("version", 3);
		doRequest(ApiEnum.SEND_VIDEO_REQUEST, param, callback, null);
	}

	public static void SendVoiceChannleInvite(Callback callback, long holderId, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		// Sends the same fields as sendVideoRequest, including version 3, to
		// INVITE_JOIN_VOICECHANNLE.
		param.put("version", 3);
		doRequest(ApiEnum.INVITE_JOIN_VOICECHANNLE, param, callback, null);
	}

	public static void RemoteShutDown(Callback callback, long holderId, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Sends only the two ids as text.
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		doRequest(ApiEnum.REMOTE_SHUTDOWN, param, callback, null);
	}

	public static HttpHandler getLatestThreeMessage(Callback callback, long holderId, long memberId) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("memberId", String.valueOf(memberId));
		// Both ids are sent as text, with holderId as the tag and the handler returned.
		return doRequest(ApiEnum.GET_UNDELETE_MESSAGE, param, callback, holderId);
	}

	public static void postFCMRegistId(Callback callback, long memberId, String packageName, String fcmRegId,
			int service_GOOGLE, String appVersion, int type_android, String systemVersion, String deviceName) {
		Map<String, Object> param = new HashMap<String, Object>();
		// fcmRegId goes out as regId, and the two int codes as regType and sysType. The system
		// version and device name are sent as phoneVersion and phoneType.
		param.put("memberId", memberId);
		param.put("packageName", packageName);
		param.put("regId", fcmRegId);
		param.put("regType", service_GOOGLE);
		param.put("appVersion", appVersion);
		param.put("sysType", type_android);
		param.put("phoneVersion", systemVersion);
		param.put("phoneType", deviceName);
		doRequest(ApiEnum.POST_fCM_REGISTID, param, callback, null);
	}

	/**
	 * mobile and currentGroup are accepted but not put in the request. Only holderId, messageId,
	 * direction and size are sent.
	 */
	public static HttpHandler getSMSMessageList(Callback callback, long holderId, boolean direction, long messageId, int size,
			String mobile, int currentGroup) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("holderId", String.valueOf(holderId));
		param.put("messageId", String.valueOf(messageId));
		param.put("direction", String.valueOf(direction));
		param.put("size", String.valueOf(size));
		// The handler is returned, and the boxed holderId is the tag.
		return doRequest(ApiEnum.GET_PUSH_SMS_NEW, param, callback, holderId);
	}

	public static HttpHandler deleteSMSMessage(Callback callback, long holderId, long messageId) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Both ids are sent as text. holderId is the tag and the handler is returned.
		param.put("holderId", String.valueOf(holderId));
		param.put("messageId", String.valueOf(messageId));
		return doRequest(ApiEnum.DELETE_SMS_MESSAGE, param, callback, holderId);
	}

	/**
	 * Builds an upload key of the form avatar/<date>/<uuid>.<ext>. The date is today as yyyyMMdd,
	 * and a new random UUID on each call keeps two uploads of the same file apart.
	 */
	public static String generateAvatarObjectKey(String avatar) {
		String namePatternString = "avatar/%s/%s.%s";
		// The extension is everything after the last dot, so "/sdcard/a.b/p.jpg" gives "jpg". With
		// no dot, lastIndexOf gives -1, so the whole path becomes the extension.
		String extension = avatar.substring(avatar.lastIndexOf(".") + 1);
		return String.format(namePatternString, Utility.long2DateString(System.currentTimeMillis(), "yyyyMMdd"),
				UUID.randomUUID(), extension);
	}
}
