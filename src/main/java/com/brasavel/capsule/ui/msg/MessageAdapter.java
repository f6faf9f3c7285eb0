/*
 * Binds a list of PushMessageData to message rows, picking an icon, text and agree/refuse button
 * state from each message's type and state, and handles row taps, long presses and the buttons
 * inside rows. Deletes and agree/refuse actions go out through SWHttpApi, and their results come
 * back to the shared ApiCallback. That callback updates DBAdapter and the in-memory list, then
 * sends empty message 0 to the caller's Handler so the owner refreshes. Voice rows share one
 * MediaPlayer: currentPlayFlag holds the position being played and adPlaying its animation. Audio
 * comes from a local Voice folder or is downloaded first, with playback starting in onSuccess.
 */
package com.brasavel.capsule.ui.msg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.FileApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.capsule.ui.map.GoogleMapView;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.LocationFrequenyDialog;
import com.brasavel.widget.ProgressHUD;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends BaseAdapter implements
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	/**
	 * Supplied by the caller through updateList and indexed by row position; a successful delete
	 * removes entries from this same list object.
	 */
	private List<PushMessageData> lists;
	private Context mContext;
	/**
	 * Animation of the row most recently started; it is stopped before another voice row starts,
	 * on completion, and on playback errors.
	 */
	private AnimationDrawable adPlaying;
	private User user;
	/**
	 * Position of the row whose voice is loaded in mediaPlayer, or -1 for none; getView uses it so
	 * a recycled row still shows the play animation.
	 */
	private int currentPlayFlag = -1;
	/**
	 * Supplies the name used by getName and the nickname extra passed to the photo screen.
	 */
	private HolderBean mHolder;
	private BaseApi.Callback mApiCallback;
	/**
	 * Every state change here (read flag, delete, agree/refuse, playback end) sends empty message
	 * 0 to this handler; the owner is expected to refresh the list.
	 */
	private Handler mHandler;
	private MediaPlayer mediaPlayer;
	/**
	 * Set by playRecord and read by ApiCallback.onSuccess once a download finishes, so only the
	 * most recently requested voice path is kept.
	 */
	private String localPath;
	private AdapterDataSetChangedListener dataSetChangedListener;

	public interface AdapterDataSetChangedListener {
		void dataSetChanged();
	}

	/**
	 * The user is read once here and used for the type 4 ownership check; the type 5 branch reads
	 * App.getUser again on each bind.
	 */
	public MessageAdapter(Context mContext, Handler mHandler) {
		super();
		this.mContext = mContext;
		this.mediaPlayer = new MediaPlayer();
		this.user = App.getUser(mContext);
		this.mApiCallback = new ApiCallback();
		this.mHandler = mHandler;
	}

	/**
	 * Stores the caller's list and holder as given; it does not call notifyDataSetChanged, so the
	 * caller triggers the redraw.
	 */
	public void updateList(List<PushMessageData> lists, HolderBean hBean) {
		this.lists = lists;
		this.mHolder = hBean;
	}

	public void setAdapterDataSetChangedListener(
			AdapterDataSetChangedListener l) {
		this.dataSetChangedListener = l;
	}

	@Override
	public int getCount() {
		// A list not yet set counts as empty, so the ListView can attach before updateList is
		// called.
		if (lists == null) {
			return 0;
		}
		return lists.size();
	}

	@Override
	public PushMessageData getItem(int position) {
		// Positions past the end return null instead of throwing; getView then returns the row
		// unfilled.
		if (lists != null && position < lists.size()) {
			return lists.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int postion, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listitem_message, null);
			holder = new ViewHolder();
			holder.bindToView(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The position is stored before the null check so the holder's click handler always reads
		// the item now bound to this row.
		holder.postion = postion;
		PushMessageData data = getItem(postion);
		if (data == null) {
			return convertView;
		}
		String date = data.getDate();
		// Falls back to getDatatime when getDate is empty; setTextView shows the app name if both
		// are null.
		if (TextUtils.isEmpty(date)) {
			date = data.getDatatime();
		}
		setTextView(holder.timeTv, date);
		// setType first resets visibility for the recycled row; the branches below then set the
		// icon and text, and types 4 and 5 turn the button area on again.
		holder.setType(data.getType());

		if (data.getType() == 14) {
			holder.typeImg.setImageResource(R.drawable.message_sos_icon);
			holder.contentTv.setText(checkMsg(data));
		} else if(data.getType() == 52){
			holder.typeImg.setImageResource(R.drawable.icon_fun_block_rmon_pic);
			holder.contentTv.setText(checkMsg(data));
		} else if (data.getType() == 53) {
			holder.typeImg.setImageResource(R.drawable.message_falloff_icon);
			holder.contentTv.setText(checkMsg(data));
		} else if (data.getType() == 13) {
			// Type 13 sets no text because setType hides the text view and shows the record area
			// instead.
			holder.typeImg.setImageResource(R.drawable.message_record_icon);
		} else if (data.getType() == 12) {
			holder.typeImg.setImageResource(R.drawable.message_location_icon);
			holder.contentTv.setText(checkMsg(data));
		} else if (data.getType() == 25) {
			holder.typeImg.setImageResource(R.drawable.message_call_icon);
			holder.contentTv.setText(checkMsg(data));
		} else if (data.getType() == 26) {
			holder.typeImg.setImageResource(R.drawable.message_poweroff_icon);
			holder.contentTv.setText(checkMsg(data));
		} else if (data.getType() == 27) {
			holder.typeImg.setImageResource(R.drawable.message_friend_icon);
			holder.contentTv.setText(checkMsg(data));
		} else if (data.getType() == 17) {
			holder.typeImg.setImageResource(R.drawable.message_electic_icon);
			// The holder name is formatted into the resource string, and any server message is
			// placed above it on its own line.
			String msg = String.format(Locale.getDefault(), mContext.getString(R.string.message_electricity_shortage), getName());
			holder.contentTv.setText(data.getMsg() != null ? data.getMsg() + "\n" + msg : msg);
		} else if (data.getType() == 15) {
			holder.typeImg.setImageResource(R.drawable.message_secrity_icon);
			String msg = String.format(mContext.getResources().getString(
					R.string.message_Beyond_the_fence), getName());
			// Unlike type 17, a non-null server message replaces the formatted text entirely.
			holder.contentTv.setText(data.getMsg() != null ? data.getMsg() : msg);
		} else if (data.getType() == 20 || data.getType() == 24) {
			if (data.getType() == 20) {
				holder.typeImg.setImageResource(R.drawable.message_nomove_icon);
			} else {
				holder.typeImg.setImageResource(R.drawable.message_move_icon);
			}
			holder.contentTv.setText(checkMsg(data));
		}else if (data.getType()==21) {
			holder.typeImg.setImageResource(R.drawable.message_money_icon);
			holder.contentTv.setText(checkMsg(data));
		}else if (data.getType()==28) {
			holder.typeImg.setImageResource(R.drawable.message_important_notice);
			holder.contentTv.setText(checkMsg(data));
		} else {
			if (data.getType() == 19 || data.getType() == 1) {// 系统消息/推送消息
				holder.typeImg
						.setImageResource(R.drawable.message_system_icon);
				holder.contentTv.setText(checkMsg(data));
			} else {// 文本消息/其他推送消息
				// Other message types hide the arrow and the record area here as well, because
				// setType's default case does not cover the buttons that types 4 and 5 show.
				holder.rightImg.setVisibility(View.GONE);
				holder.typeImg
						.setImageResource(R.drawable.message_system_icon);
				holder.recordView.setVisibility(View.GONE);
				// Type 4 text differs depending on whether getMemberId matches the current user.
				// In both cases the name falls back to the IMEI when it is empty.
				if (data.getType() == 4) {// 申请关注
					if (data.getMemberId() == user.getId()) {
						if (!StringUtil.isEmpty(data.getName())) {
							holder.contentTv
									.setText(String
											.format(mContext
													.getString(R.string.message_apply_attention),
													data.getName()));
						} else {
							holder.contentTv
							.setText(String
									.format(mContext
											.getString(R.string.message_apply_attention),
											data.getImei()));
						}
						// In this branch a pending request (0) shows no buttons, while a decided
						// one shows a single disabled button labelled with the outcome.
						switch (data.getState()) {// 申请关注处理状态：1:已通过；0:等待处理；-1:已拒绝
						case 1:
							holder.btnLayout.setVisibility(View.VISIBLE);
							holder.btnAgree.setVisibility(View.VISIBLE);
							holder.btnRefuse.setVisibility(View.GONE);
							holder.btnAgree
									.setText(R.string.has_agreed);
							holder.btnAgree.setEnabled(false);
							holder.btnRefuse.setEnabled(false);
							break;
						case 0:
							holder.btnLayout.setVisibility(View.GONE);
							break;
						case -1:
							holder.btnLayout.setVisibility(View.VISIBLE);
							holder.btnAgree.setVisibility(View.GONE);
							holder.btnRefuse.setVisibility(View.VISIBLE);
							holder.btnRefuse
									.setText(R.string.has_refuse);
							holder.btnAgree.setEnabled(false);
							holder.btnRefuse.setEnabled(false);
							break;
						default:
							break;
						}

					} else {
						if (!StringUtil.isEmpty(data.getName())) {
							holder.contentTv.setText(String.format(mContext
									.getString(R.string.message_apply_attention_byphone),
									data.getMemberMobile(),
									data.getName()));
						} else {
							holder.contentTv.setText(String.format(mContext
									.getString(R.string.message_apply_attention_byphone),
									data.getMemberMobile(),
									data.getImei()));
						}
						// In this branch the buttons are shown for every state. For example, state
						// 1 shows a disabled "agreed" button and replaces the text with the agreed
						// wording, while state 0 enables both buttons so the holder's onClick can
						// send passApply or refuseApply.
						holder.btnLayout.setVisibility(View.VISIBLE);// 申请处理
						switch (data.getState()) {
						case 1:// 已通过
							holder.btnAgree.setVisibility(View.VISIBLE);
							holder.btnRefuse.setVisibility(View.GONE);
							holder.btnAgree
									.setText(R.string.has_agreed);
							holder.btnAgree.setEnabled(false);
							holder.btnRefuse.setEnabled(false);
							if (!StringUtil.isEmpty(data.getName())) {
								holder.contentTv.setText(String.format(mContext
										.getString(R.string.message_apply_attention_byphone_agree),
										data.getMemberMobile(),
										data.getName()));
							} else {
								holder.contentTv.setText(String.format(mContext
										.getString(R.string.message_apply_attention_byphone_agree),
										data.getMemberMobile(),
										data.getImei()));
							}
							break;

						case -1:// 已拒绝
							holder.btnAgree.setVisibility(View.GONE);
							holder.btnRefuse.setVisibility(View.VISIBLE);
							holder.btnRefuse
									.setText(R.string.has_refuse);
							holder.btnAgree.setEnabled(false);
							holder.btnRefuse.setEnabled(false);
							break;

						case 0:// 等待处理
							if (data.getMemberId() == user.getId()) {
								holder.btnAgree.setVisibility(View.VISIBLE);
								holder.btnRefuse.setVisibility(View.VISIBLE);
								holder.btnAgree
										.setText(R.string.agree);
								holder.btnRefuse
										.setText(R.string.refuse);
							} else {
								holder.btnAgree.setVisibility(View.VISIBLE);
								holder.btnRefuse.setVisibility(View.VISIBLE);
								holder.btnAgree
										.setText(R.string.agree);
								holder.btnRefuse
										.setText(R.string.refuse);
							}
							holder.btnAgree.setEnabled(true);
							holder.btnRefuse.setEnabled(true);
							break;
						}
					}
				} else if (data.getType() == 5) {
					String msg = "";
					// When the message's adminId is the current user, the text shows both mobiles
					// and no buttons appear; otherwise an empty admin mobile falls back to the
					// name or IMEI.
					if (data.getAdminId() == App.getUser(mContext).getId()) {
						msg = String
								.format(mContext
										.getString(R.string.message_phone_apply_other_attention),
										CommonUtils
												.respaceJtoA(data.getAdminMobile()),
										CommonUtils
												.respaceJtoA(data.getMemberMobile()),
										!StringUtil.isEmpty(data.getName()) ? data
												.getName() : data.getImei());
						holder.btnLayout.setVisibility(View.GONE);
					} else {
						String nickName = TextUtils.isEmpty(data.getName()) ? data
								.getImei() : data.getName();
						String adminMobile = TextUtils.isEmpty(data
								.getAdminMobile()) ? nickName : CommonUtils
								.respaceJtoA(data.getAdminMobile());
						msg = String
								.format(mContext
										.getString(R.string.message_phone_apply_attention),
										adminMobile, nickName);
						holder.btnLayout.setVisibility(View.VISIBLE);// 申请处理
						// Same state rule as type 4 without ownership: pending hides the buttons,
						// and a decided state shows one disabled button labelled with the outcome.
						switch (data.getState()) {// 电话关注申请处理状态：1:已通过；0:等待处理；-1:已拒绝
						case 1:
							holder.btnAgree.setVisibility(View.VISIBLE);
							holder.btnRefuse.setVisibility(View.GONE);
							holder.btnAgree
									.setText(R.string.has_agreed);
							holder.btnAgree.setEnabled(false);
							holder.btnRefuse.setEnabled(false);
							break;
						case 0:
							holder.btnLayout.setVisibility(View.GONE);
							break;
						case -1:
							holder.btnAgree.setVisibility(View.GONE);
							holder.btnRefuse.setVisibility(View.VISIBLE);
							holder.btnRefuse
									.setText(R.string.has_refuse);
							holder.btnAgree.setEnabled(false);
							holder.btnRefuse.setEnabled(false);
							break;
						default:
							break;
						}
					}
					// The text is set once after both paths have built msg, so an empty msg blanks
					// the row.
					holder.contentTv.setText(msg);
				} else {
					holder.contentTv.setText(checkMsg(data));
				}
			}
		}
		// Only the first row switches the top divider on.
		if (postion == 0) {
			holder.topLine.setVisibility(View.VISIBLE);
		}
		// Keeps the voice animation tied to currentPlayFlag across recycling: the animation runs
		// only while the player is playing, and otherwise it is shown stopped.
		if (currentPlayFlag == postion) {
			holder.recordImg.setImageResource(R.drawable.record_play);
			adPlaying = (AnimationDrawable) holder.recordImg.getDrawable();
			if (mediaPlayer.isPlaying()) {
				adPlaying.start();
			} else {
				adPlaying.stop();
			}
		} else {
			holder.recordImg.setImageResource(R.drawable.record_play_normal);
		}
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PushMessageData data = getItem(position);
		if (data.getType() == 52) {
			Intent i = new Intent(mContext, PhotoViewActivity.class);
			i.putExtra("url", data.getFullTapUrl());
			i.putExtra("date", data.getDate());
			i.putExtra("imei", data.getImei());
			i.putExtra("nickname", mHolder.getHolderName());
			mContext.startActivity(i);
		} else {
			if (data.getType() == 1 && !StringUtil.isEmpty(data.getFullTapUrl())) {
				Intent in = new Intent();
				in.setClass(mContext, WebViewActivity.class);
				in.putExtra("url", data.getFullTapUrl());
				in.putExtra("title", data.getRemark());
				mContext.startActivity(in);
				return;
			}
			if (!data.hasDetail()) {
				return;
			}
			// Coordinates are scaled to integer microdegrees; for example "113.5" becomes
			// 113500000. Unparsable text defaults to 0.0, so either coordinate equal to 0 counts
			// as missing.
			int lngE6 = (int) (StringUtil.toDouble(data.getLongitude(), 0.0) * 1000000);
			int latE6 = (int) (StringUtil.toDouble(data.getLatitude(), 0.0) * 1000000);
			if (lngE6 != 0 && latE6 != 0) {
				Intent intent = new Intent(mContext,
						PushMsgDetailMapActivity.class);
				intent.putExtra("messagedata", data);
				mContext.startActivity(intent);
			} else {
				ToastUtil.show(mContext, mContext.getResources().getString(R.string.coordinate_info));
			}
		}
		// The database and the in-memory object are both updated so the row redraws as read
		// without reloading, and the handler message asks the owner to refresh.
		if (data.getIsRead() == 0) {
			DBAdapter.updateIsRead(mContext, data);
			data.setIsRead(1);
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true consumes the long press, so onItemClick does not also fire for the same
		// gesture.
		showDeleteDialog(position);
		return true;
	}

	@Override
	public synchronized void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (dataSetChangedListener != null) {
			dataSetChangedListener.dataSetChanged();
		}
	}

	private void showDeleteDialog(final int position) {

		LayoutInflater factory = ((Activity) mContext).getLayoutInflater();
		final View textEntryView = factory.inflate(
				R.layout.dialog_message_delete, null);

		Button btn_cancel = (Button) textEntryView.findViewById(R.id.btn_cancel);
		Button btn_ok = (Button) textEntryView.findViewById(R.id.btn_ok);

		final LocationFrequenyDialog dialong = new LocationFrequenyDialog(mContext,R.style.dw_dialog,textEntryView);
		final PushMessageData data = lists.get(position);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialong.dismiss();
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialong.dismiss();
				if (lists == null) {
					return;
				}
				if (lists.size() < position + 1 || position < 0) {
					return;
				}
				// The progress dialog stays open until ApiCallback dismisses it on success or
				// failure.
				ProgressHUD.showProgress(mContext, R.string.zzsc);
				if (data.isPushMsg()) {
					SWHttpApi.delPushMessage(mApiCallback, data);
				} else {
					SWHttpApi.delSystemMsgList(mApiCallback, data);
				}
			}

		});
		dialong.show();

	}

	private class ApiCallback extends BaseApi.SampleCallback {
		/**
		 * Receives the results of the delete and agree/refuse requests, plus voice downloads in
		 * onSuccess; list and database changes happen only when success is true.
		 */
		@Override
		public void onApiResult(boolean success, String msg,
				ApiEnum apiEnum, ReturnBean<?> res, Object extra) {
			LogUtils.e("suc:" + success + ",result:" + res);
			switch (apiEnum) {
			case DEL_PUSH_MESSAGE:
			case DEL_SYSMSG:
				if (success) {
					PushMessageData data = (PushMessageData) extra;
					// The message is removed from storage by message ID and from the list by
					// object, then the owner is asked to refresh.
					DBAdapter.deletePushData(mContext, data.getMessageId());
					lists.remove(data);
					mHandler.sendEmptyMessage(0);
					ProgressHUD.dismissProgress(mContext);
				} else {
					// Uses the server's message when there is a response, and the default failure
					// text otherwise.
					if (res != null) {
						ProgressHUD.dismissProgress(mContext, false,
								res.getMessage());
					} else {
						ProgressHUD.dismissProgress(mContext, false,
								R.string.progress_dialog_msg_failed_default);
					}
				}
				break;
			case AGREE_REFUSE:
			case PASS_APPLY:
				// A PASS_APPLY result stores state 1, and any other result reaching this case
				// stores -1. The database and the object are both updated so getView renders the
				// disabled outcome button.
				PushMessageData data = (PushMessageData) extra;
				if (success) {
					ProgressHUD.dismissProgress(mContext, true,
							R.string.message_operation_success);
					DBAdapter.updatePushDataState(mContext,
							data.getMessageId(),
							apiEnum == ApiEnum.PASS_APPLY ? 1 : -1);
					data.setState(apiEnum == ApiEnum.PASS_APPLY ? 1 : -1);
					mHandler.sendEmptyMessage(0);
				} else {
					ProgressHUD.dismissProgress(mContext, false,
							R.string.message_operation_failed);
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onSuccess(Object res, ApiEnum apiEnum, Object extra) {
			// A finished download is played from localPath, which playRecord set just before
			// requesting it; playRecord has already reset the player. Other successes go to the
			// base class.
			if (apiEnum == ApiEnum.DOWNLOAD_FILE) {

				try {
					mediaPlayer.setDataSource(localPath);
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (Exception e2) {
					e2.printStackTrace();
					Log.e("消息界面", "语音加载异常 : " + e2.toString());
					ToastFileEorrer();
				}

			} else {
				super.onSuccess(res, apiEnum, extra);
			}
		}

	};

	/**
	 * One holder per inflated row, also acting as the click listener for its buttons and record
	 * icon; postion is rebound on each getView.
	 */
	public class ViewHolder implements View.OnClickListener {
		ImageView recordImg;
		TextView contentTv;
		Button btnAgree;
		Button btnRefuse;
		TextView timeTv;
		ImageView typeImg;
		ImageView rightImg;
		View topLine;
		View bottomLine;
		View btnLayout;
		View recordView;
		int postion;

		/**
		 * Must run once when the row is inflated: it caches the child views and registers this
		 * holder as their click listener.
		 */
		public void bindToView(View convertView) {
			topLine = convertView.findViewById(R.id.topLine);
			bottomLine = convertView.findViewById(R.id.bottomLine);
			recordView = convertView
					.findViewById(R.id.list_msg_layout_sound);
			btnLayout = convertView.findViewById(R.id.list_msg_layout_btn);
			typeImg = (ImageView) convertView
					.findViewById(R.id.iv_message_type);
			recordImg = (ImageView) convertView
					.findViewById(R.id.list_msg_iv_record);
			rightImg = (ImageView) convertView.findViewById(R.id.iv_right);
			timeTv = (TextView) convertView.findViewById(R.id.tv_time_one);
			contentTv = (TextView) convertView.findViewById(R.id.tv_content);
			btnAgree = (Button) convertView.findViewById(R.id.list_msg_btn_accept);
			btnRefuse = (Button) convertView
					.findViewById(R.id.list_msg_btn_refuse);
			btnAgree.setOnClickListener(this);
			btnRefuse.setOnClickListener(this);
			recordImg.setOnClickListener(this);
		}

		public void setType(int type) {
			// Resets the four switchable areas for a recycled row. The listed alert types show the
			// arrow, 13 shows the record area instead of text, and 52 and all other types show
			// text only. Buttons for types 4 and 5 are enabled later in getView.
			switch (type) {
			case 14:// sos
			case 12:// 位置上报
			case 15:// 出围栏
			case 25:// 呼叫
			case 26:// 关机
			case 17:// 电量不足
			case 20:
			case 24:
				btnLayout.setVisibility(View.GONE);
				rightImg.setVisibility(View.VISIBLE);
				recordView.setVisibility(View.GONE);
				contentTv.setVisibility(View.VISIBLE);
				break;
			case 13:// 语音
				rightImg.setVisibility(View.GONE);
				btnLayout.setVisibility(View.GONE);
				recordView.setVisibility(View.VISIBLE);
				contentTv.setVisibility(View.GONE);
				break;
			case 52:// 照片
				rightImg.setVisibility(View.GONE);
				btnLayout.setVisibility(View.GONE);
				recordView.setVisibility(View.GONE);
				contentTv.setVisibility(View.VISIBLE);
				break;
			default:
				rightImg.setVisibility(View.GONE);
				btnLayout.setVisibility(View.GONE);
				recordView.setVisibility(View.GONE);
				contentTv.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onClick(View v) {
			// Reads the item at the row's current position, which getView stores on every bind.
			PushMessageData data = lists.get(postion);

			Log.e("消息界面", "data ===== " + data);
			switch (v.getId()) {
			case R.id.list_msg_btn_accept:
				LogUtils.e("memberid:" + String.valueOf(data.getMemberId())
						+ "****imei:" + data.getImei() + "*****messageId"
						+ String.valueOf(data.getMessageId()));
				// Progress stays until ApiCallback reports the PASS_APPLY or refuse result.
				ProgressHUD.showProgress(mContext, R.string.loading);
				SWHttpApi.passApply(mApiCallback, data);
				break;
			case R.id.list_msg_btn_refuse:
				ProgressHUD.showProgress(mContext, R.string.loading);
				SWHttpApi.refuseApply(mApiCallback, data);
				break;
			case R.id.list_msg_iv_record:
				LogUtils.e("isPlay:" + String.valueOf(adPlaying));
				// Any running animation is stopped first. Tapping the current row pauses it,
				// leaving the animation stopped, or resumes it with the animation restarted.
				// Tapping another row makes it current, starts the animation and completion
				// listener, then loads the audio.
				if (adPlaying != null) {
					adPlaying.stop();
				}
				if (currentPlayFlag == postion) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					} else {
						mediaPlayer.start();
						recordImg.setImageResource(R.drawable.record_play);
						adPlaying = (AnimationDrawable) recordImg
								.getDrawable();
						adPlaying.start();

						// The completion listener is set again on resume; on completion it clears
						// currentPlayFlag and asks the owner to redraw rows idle.
						mediaPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										currentPlayFlag = -1;
										adPlaying.stop();
										mHandler.sendEmptyMessage(0);
									}
								});
					}
				} else {
					currentPlayFlag = postion;
					recordImg.setImageResource(R.drawable.record_play);
					adPlaying = (AnimationDrawable) recordImg.getDrawable();
					adPlaying.start();

					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									currentPlayFlag = -1;
									adPlaying.stop();
									mHandler.sendEmptyMessage(0);
								}
							});
					// A false return means loading threw; the error toast also stops the
					// animation.
					if (!playRecord(data, recordImg)) {
						ToastFileEorrer();
					}
				}
				break;
			}
		}
	}

	/**
	 * Stops only a playing player and leaves currentPlayFlag unchanged; resetCurrentPlayFlag
	 * clears it separately.
	 */
	public void stopPlay() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	/**
	 * 播放语音
	 * 
	 * @return 成功或失败
	 */
	private boolean playRecord(PushMessageData data, ImageView imageView) {
		// The file name is the last URL segment; for example ".../v/abc.amr" gives "abc.amr" under
		// the app directory's Voice folder. The player is reset before a new source is set. A
		// cached file plays at once; otherwise a download is requested and playback starts in
		// ApiCallback.onSuccess. Returns true when playback started or the download was requested.
		Log.e("消息界面", "PushMessageData " + data);
		try {

			String fullURL = data.getFullTapUrl();
			Log.e("消息界面", "fullURL=========== " + fullURL);
			if (StringUtil.isEmpty(fullURL)) {
				ToastUtil.show(mContext,
						mContext.getString(R.string.message_download_failed));
				adPlaying.stop();
				imageView.setImageResource(R.drawable.record_play_normal);
			}
			String fileName = fullURL.substring(fullURL.lastIndexOf("/") + 1,
					fullURL.length());

			localPath = CommonUtils.getDir(mContext) + "Voice/" + fileName;
			mediaPlayer.reset();
			File localFile = new File(localPath);
			if (localFile.exists()) {
				mediaPlayer.setDataSource(localPath);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} else {
				FileApi.downloadFile(mApiCallback, fullURL, localPath);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			imageView.setImageResource(R.drawable.record_play_normal);
			return false;
		}
	}

	/**
	 * Splits the value at the first space into date and time. The time is cut at its last colon,
	 * so "08:30:15" becomes "08:30", while a colon at index 1 or none at all leaves it empty. A
	 * getDay result of 0 or 1 selects the today or yesterday label; otherwise the second and third
	 * dash fields are shown. Null shows the app name, and a value without a space shows a blank.
	 */
	public void setTextView(TextView textView, String dateTimeResult) {
		if (dateTimeResult == null) {
			textView.setText(mContext.getString(R.string.app_name));
			return;
		}
		String dateTimeb[] = dateTimeResult.split(" ");
		if (dateTimeb.length > 1) {
			long dateDifferenceResult = CommonUtils.getDay(dateTimeb[0]);
			String Date = "";
			int daoyinhao = dateTimeb[1].lastIndexOf(":") - 1;
			if (daoyinhao > 0) {
				Date = dateTimeb[1].substring(0,
						dateTimeb[1].lastIndexOf(":"));
			}

			// 今天
			if (dateDifferenceResult == 0) {
				textView.setText(" "
						+ mContext.getString(R.string.home_today) + "\r\n"
						+ Date);
			} else if (dateDifferenceResult == 1)// 昨天
			{
				textView.setText(" "
						+ mContext.getString(R.string.home_yestoday) + "\r\n"
						+ Date);
			} else {// 不是今天和昨天的话，显示日期
				String date[] = dateTimeb[0].split("-");
				if (date.length > 2) {
					textView.setText(date[1] + "-" + date[2] + "\r\n" + Date);
				} else {
					textView.setText(dateTimeb[0] + "\r\n" + Date);
				}
			}
		} else {
			textView.setText(" ");
		}
	}

	/**
	 * 获取地址信息
	 * 
	 * @param data
	 */
	private String checkAddress(PushMessageData data) {
		// Empty values and the literal "null" count as missing. A missing address starts a reverse
		// lookup whose result goes only to the database, and this call returns the placeholder
		// text.
		if (!StringUtil.isEmpty(data.getAddress())
				&& !data.getAddress().equals("null")) {
			return data.getAddress();
		} else {
			queryAddress(mContext, data.getLatitude(), data.getLongitude(), data);
			return mContext.getString(R.string.message_jiexi_adress);
		}
	}

	private String checkMsg(PushMessageData data) {
		// Prefers the remark, then the message, treating the literal "null" as missing; returns ""
		// when neither is usable.
		if (!StringUtil.isEmpty(data.getRemark())
				&& !data.getRemark().equals("null")) {
			return data.getRemark();
		} else if (!StringUtil.isEmpty(data.getMsg())
				&& !data.getMsg().equals("null")) {
			return data.getMsg();
		}
		return "";
	}

	private void queryAddress(final Context ctx, String lat, String lng,
			final PushMessageData data) {
		// Only a successful lookup is written back to the database; the start callback does
		// nothing.
		MapInterface.AddressCallback cb = new MapInterface.AddressCallback() {
			@Override
			public void onGetAddress(double latitude, double longitude,
					final boolean isSuc, final String address) {
				if (isSuc) {
					DBAdapter.updateMessageAdress(ctx, address, data);
				}
			}

			@Override
			public void onGetAddressStart(double latitude, double longitude) {
			}
		};
		// Unparsable coordinates become 0.0 before the lookup.
		GoogleMapView.reverseLatLng(ctx, new LatLng(StringUtil.toDouble(lat, 0.0),
				StringUtil.toDouble(lng, 0.0)), cb);
	}

	/**
	 * Shows the playback error toast and stops the current animation; callers set adPlaying before
	 * reaching here.
	 */
	private void ToastFileEorrer() {
		ToastUtil.show(mContext, mContext.getString(R.string.paly_erreor));
		Log.e("ToastFileEorrer", "729 ");
		adPlaying.stop();
	}

	public void resetCurrentPlayFlag() {
		this.currentPlayFlag = -1;
	}

	/**
	 * Returns "" until updateList supplies a holder, so the formatted alerts then show no name.
	 */
	private String getName() {
		if (mHolder != null) {
			return mHolder.getHolderName();
		}
		return "";
	}

}
