/*
 * Shows and edits per-device settings for a watch holder passed in the intent, choosing which rows
 * appear from the device type. The holder is re-read from the database on every resume. For K8
 * devices a HolderSetting is fetched from the server, and once it arrives it takes precedence over
 * the holder for the timezone and checkbox states. Checkbox taps go through
 * SuperTextViewCheckboxClickListener to setHolderParam with a tag holding the row index and the
 * opposite state, and onApiResult uses that tag to restore the box on failure or store the new
 * value on success. Time-range rows open a child screen whose boolean comes back through
 * onActivityResult, and the timezone row opens a dialog fed by a list cached in Hawk and refreshed
 * from the server.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.orhanobut.hawk.Hawk;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderSetting;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.TimeZone;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ChooseDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.textview.SuperTextView;

import java.util.List;

public class WatchSettingActivity extends BaseActivity {

    /**
     * Request codes for the two time-range screens; onActivityResult uses them to pick which row
     * and which HolderSetting flag the returned boolean updates.
     */
    public static final int REQUEST_CLASS = 1;
    public static final int REQUEST_SPECIAL = 2;
    /**
     * Intent extra key under which those screens return whether their time range is on.
     */
    public static final String EXTRA_BOOLEAN = "bool";
    @ViewInject(R.id.stvSpecialTime)
    private SuperTextView stvSpecialTime;
    @ViewInject(R.id.stvAutomaticAnswer)
    private SuperTextView stvAutomaticAnswer;
    @ViewInject(R.id.stvFallOffReminder)
    private SuperTextView stvFallOffReminder;
    @ViewInject(R.id.stvRefuseUnkown)
    private SuperTextView stvRefuseUnkown;
    @ViewInject(R.id.stvDisableInClass)
    private SuperTextView stvDisableInClass;
    @ViewInject(R.id.stvSavePower4Emergency)
    private SuperTextView stvSavePower4Emergency;
    @ViewInject(R.id.watch_language_setting)
    private SuperTextView stvLanguageSetting;
    @ViewInject(R.id.stvReportCallLocation)
    private SuperTextView stvReportCallLocation;
    @ViewInject(R.id.stvShutdownReportLocation)
    private SuperTextView stvShutdownReportLocation;
    /**
     * One shared listener, attached to every checkbox row by setCheckState, that sends the device
     * parameter request.
     */
    private SuperTextViewCheckboxClickListener onSuperTextViewClickListener;
    /**
     * Holder id taken from the intent holder; initViewContent only reloads from the database when
     * it is positive.
     */
    private long mHolderId;
    private HolderBean mHolderBean;
    @ViewInject(R.id.stvLocationMode)
    private SuperTextView stvLocationMode;
    @ViewInject(R.id.stvSceneMode)
    private SuperTextView stvSceneMode;
    @ViewInject(R.id.stvMotionReminder)
    private SuperTextView stvMotionReminder;
    @ViewInject(R.id.gen1Layout)
    private View gen1Layout;
    @ViewInject(R.id.gen2Layout)
    private View gen2Layout;
    @ViewInject(R.id.stvForbidvideo)
    private SuperTextView mForVider;
    @ViewInject(R.id.stvTimezone)
    private SuperTextView stvTimezone;
    /**
     * Server-side settings, null until a GET_DEVICE_PARAMS response arrives, and that request is
     * only made for K8 devices; while null, the rows fall back to the holder's own fields.
     */
    private HolderSetting mHolderSetting;
    private ChooseDialog mTimeZoneDialog;
    /**
     * Timezone choices, loaded from the Hawk cache at start and replaced by the server list; null
     * if neither has supplied one yet.
     */
    private List<TimeZone> mTimeZoneList;
    /**
     * Timezone shown or just picked in the dialog, in the full form sent to the server;
     * splitTimeZone derives the short label from it.
     */
    private String mTimeZone;
    private User currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_watch_setting, R.string.watch_setting, true);
        ViewUtils.inject(this);
        // Without a user no request can be sent, so the screen returns to login; without a holder
        // it simply closes.
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        if (currentUser == null) {
            App.exitToLogin(this);
            return;
        }
        mHolderBean = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (mHolderBean == null) {
            finish();
            return;
        }
        mHolderId = mHolderBean.getHolderId();

        mTimeZoneDialog = new TimeZoneDialog(this);
        // The cached list lets the timezone dialog open before the server list arrives.
        mTimeZoneList = readTimeZone();
        onSuperTextViewClickListener = new SuperTextViewCheckboxClickListener();
        // Only K8 devices fetch a HolderSetting; for other devices mHolderSetting stays null and
        // the rows read the holder.
        if (App.isBabyK8(mHolderBean.getDevicetype())) {
            SWHttpApi.getHolderParams(this, currentUser.getId(), mHolderId);
        }
        // The timezone list is requested for every device type, and a successful result is cached
        // by saveTimeZone.
        SWHttpApi.getTimeZoneList(this, currentUser.getId(), mHolderId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds on every resume, so the rows reflect the holder as it is stored in the database
        // at that moment.
        initViewContent();
    }

    /**
     * Reloads the holder, then sets label texts, row visibility, divider margins and checkbox
     * states. It runs on each resume and again when GET_DEVICE_PARAMS arrives, so each step has to
     * be safe to repeat.
     */
    private void initViewContent() {
        if (mHolderId > 0) {
            // If the database has no row for this id, the holder becomes null and nothing is
            // bound.
            mHolderBean = DBAdapter.getHolderById(this, mHolderId);
        }
        if (mHolderBean == null) {
            return;
        }
        // A loaded HolderSetting wins over the timezone stored on the holder.
        if (mHolderSetting != null) {
            mTimeZone = mHolderSetting.getTimeZone();
            stvTimezone.setRightString(splitTimeZone(mHolderSetting.getTimeZone()));
        } else {
            mTimeZone = mHolderBean.getTimeZone();
            stvTimezone.setRightString(splitTimeZone(mHolderBean.getTimeZone()));
        }
        stvTimezone.setVisibility(App.isAndroidDevice(mHolderBean.getDevicetype()) ? View.GONE : View.VISIBLE);
        // K8 shows the refuse-unknown row, hides the other optional rows handled here along with
        // gen1Layout, and then sets the divider margins on those rows.
        if (App.isBabyK8(mHolderBean.getDevicetype())) {
            stvReportCallLocation.setVisibility(View.GONE);
            stvSavePower4Emergency.setVisibility(View.GONE);
            stvShutdownReportLocation.setVisibility(View.GONE);
            gen1Layout.setVisibility(View.GONE);
            stvRefuseUnkown.setVisibility(View.VISIBLE);
            stvLanguageSetting.setVisibility(View.GONE);
            stvFallOffReminder.setVisibility(View.GONE);
            stvSpecialTime.setVisibility(View.GONE);
            stvAutomaticAnswer.setVisibility(View.GONE);
            stvReportCallLocation.setMargin(0, ScreenUtils.dpToPxInt(this, 15), 0, 0);
            stvReportCallLocation.setTopLineMargin(0);
            stvReportCallLocation.setBothLineMargin(10);
            stvSavePower4Emergency.setBottomLineMargin(10);
            stvShutdownReportLocation.setMargin(0, 0, 0, 0);
            stvShutdownReportLocation.setTopLineMargin(10);
            stvShutdownReportLocation.setBothLineMargin(0);

            // Until the settings arrive, the refuse-unknown box keeps whatever state it already
            // had.
            if (mHolderSetting != null) {
                setCheckState(stvRefuseUnkown, mHolderSetting.isRefusePhone());
            }
        } else if (App.isGen2(mHolderBean.getDevicetype())) {
            // Gen2 devices hide gen1Layout and show each optional row by model, recording every
            // shown row as a bit.
            gen1Layout.setVisibility(View.GONE);
            // bit flags of the optional rows that are shown, used to pick which row gets the edge margins
            int visibleCount = 0;
            if (DeviceType.DEVICE_TYPE_Q50.equals(mHolderBean.getDevicetype())) {
                stvShutdownReportLocation.setVisibility(View.GONE);
                stvRefuseUnkown.setVisibility(View.GONE);
            } else {
                // Bit 0 (value 1) covers the refuse-unknown and shutdown-location rows, which are
                // shown for every Gen2 model except Q50.
                visibleCount = visibleCount | 1 << 0;
                stvShutdownReportLocation.setVisibility(View.VISIBLE);
                stvRefuseUnkown.setVisibility(View.VISIBLE);
            }
            if (App.isBabyK7(mHolderBean.getDevicetype())) {
                // Bit 1 (value 2) is the fall-off reminder, shown for K7 only.
                visibleCount = visibleCount | 1 << 1;
                stvFallOffReminder.setVisibility(View.VISIBLE);
            } else {
                stvFallOffReminder.setVisibility(View.GONE);
            }

            if (App.isBabyK5(mHolderBean.getDevicetype())) {
                // Bit 2 (value 4) is the in-class row, shown for K5 only.
                visibleCount = visibleCount | 1 << 2;
                stvDisableInClass.setVisibility(View.VISIBLE);
            } else {
                stvDisableInClass.setVisibility(View.GONE);
            }

            if (App.hasConcernTime(mHolderBean.getDevicetype()) && !App.isBabyK7(mHolderBean.getDevicetype()) && !DeviceType.DEVICE_TYPE_STUDENTCARD.equals(mHolderBean.getDevicetype()) && !DeviceType.DEVICE_TYPE_K1_WIFI.equals(mHolderBean.getDevicetype())) {
                // Bit 4 (value 16) is set before bit 3 below; only the resulting number decides
                // the switch case, not the order the bits are set in.
                visibleCount = visibleCount | 1 << 4;
                stvSpecialTime.setVisibility(View.VISIBLE);
            } else {
                stvSpecialTime.setVisibility(View.GONE);
            }

            if (mHolderBean.isAdmin() && App.hasVolume(mHolderBean.getDevicetype())) {
                // Bit 3 (value 8) is the language row, shown only to an admin on a device with
                // volume support.
                visibleCount = visibleCount | 1 << 3;
                stvLanguageSetting.setVisibility(View.VISIBLE);
            } else {
                stvLanguageSetting.setVisibility(View.GONE);
            }


            // Each case names one exact set of shown rows. A lone row gets a 15dp top margin and
            // no inset divider lines, and in the listed groups one row loses its bottom line
            // margin. For example, a K7 that is not Q50 with nothing else shown gives 1|2 = 3, so
            // the fall-off row loses its bottom margin. Any combination not listed, such as 5,
            // leaves the margins as they are.
            switch (visibleCount) {
                case 0:
                    break;
                case 1:
                    stvRefuseUnkown.setBottomLineMargin(0);
                    break;
                case 2:
                    stvFallOffReminder.setMargin(0, ScreenUtils.dpToPxInt(this, 15), 0, 0);
                    stvFallOffReminder.setBothLineMargin(0);
                    break;
                case 3:
                    stvFallOffReminder.setBottomLineMargin(0);
                    break;
                case 4:
                    stvDisableInClass.setMargin(0, ScreenUtils.dpToPxInt(this, 15), 0, 0);
                    stvDisableInClass.setBothLineMargin(0);
                    break;
                case 7:
                    stvDisableInClass.setBottomLineMargin(0);
                    break;
                case 8:
                    stvLanguageSetting.setBottomLineMargin(0);
                    break;
                case 15:
                    stvLanguageSetting.setBottomLineMargin(0);
                    break;
                case 16:
                    stvSpecialTime.setMargin(0, ScreenUtils.dpToPxInt(this, 15), 0, 0);
                    stvSpecialTime.setBothLineMargin(0);
                    break;
                case 23:
                    stvSpecialTime.setBottomLineMargin(0);
                    break;
                case 32:
                    stvSpecialTime.setBottomLineMargin(0);
                    break;
            }

            // Boxes are set through setCheckState so that binding them sends no requests; rows
            // that open a second screen show opened or closed text instead of a box.
            if (mHolderSetting != null) {
                setCheckState(stvAutomaticAnswer, mHolderSetting.isAnswer());
                setCheckState(stvReportCallLocation, mHolderSetting.isCallLocation());
                setCheckState(stvSavePower4Emergency, mHolderSetting.isElectricProtect());
                setCheckState(stvShutdownReportLocation, mHolderSetting.isPowerOffLocation());
                setCheckState(stvRefuseUnkown, mHolderSetting.isRefusePhone());

                setCheckState(stvFallOffReminder, mHolderSetting.isDeviceOffAlarm());

                setCheckState(stvLanguageSetting, mHolderSetting.isLanguageFlag());
                stvDisableInClass.setRightString(mHolderSetting.isClassTimeProtect() ? getString(R.string.opened) : getString(R.string.cloased));
                stvSpecialTime.setRightString(mHolderSetting.isConcernTimeProtect() ? getString(R.string.opened) : getString(R.string.cloased));
            } else {
                // Without settings, only auto answer has a source, which is the holder's own
                // field.
                setCheckState(stvAutomaticAnswer, mHolderBean.isAutoAnswer());
            }
        }

    }

    /**
     * Detaches the shared listener while the box is set, so a state set from code never reaches
     * onRightChoeckBoxClick and never calls setHolderParam; the listener goes back on afterwards.
     * The clickable toggle ends with the box clickable, whatever state it was in before.
     */
    private void setCheckState(SuperTextView stv, boolean state) {
        stv.setRightCheckboxIsClickable(false);
        stv.setOnSuperTextViewClickListener(null);
        stv.setRightCheckboxIsClickable(true);
        stv.setCbChecked(state);
        stv.setOnSuperTextViewClickListener(onSuperTextViewClickListener);
    }

    /**
     * Maps the holder's frequency values 0 to 4 onto mode labels; any other value, such as 5 or
     * -1, shows the normal mode, the same as 1.
     */
    private String getLocationModeStr(HolderBean holderBean) {
        int mode = holderBean.getFrequency();
        switch (mode) {
            case 0:
                return getString(R.string.freq_model_save);
            case 1:
                return getString(R.string.freq_model_normal);
            case 2:
                return getString(R.string.freq_model_high);
            case 3:
                return getString(R.string.freq_model_track);
            case 4:
                return getString(R.string.freq_model_jsave);
            default:
                return getString(R.string.freq_model_normal);
        }
    }

    /**
     * Scene labels indexed by audio type minus one; see the SET_AUDIO_TYPE branch.
     */
    private String[] getSceneItems() {
        return getResources().getStringArray(R.array.scene_mode);
    }

    /**
     * Returns the text between the first "(" and the final character: "Tokyo (GMT+09:00)" gives
     * "GMT+09:00". Null or empty input gives "". Without a "(" indexOf is -1, so the start is 0
     * and only the last character is dropped.
     */
    private String splitTimeZone(String timezone) {
        if (StringUtil.isEmpty(timezone)) return "";
        return timezone.substring(timezone.indexOf("(") + 1, timezone.length() - 1);
    }

    /**
     * Caches the list as JSON in Hawk under timeZoneList, so the next onCreate can offer it before
     * the server answers.
     */
    private void saveTimeZone(List<TimeZone> timeZoneList) {
        Hawk.put("timeZoneList", JsonUtil.toJson(timeZoneList));
    }

    /**
     * Returns null when nothing is cached or the stored string is empty, which leaves
     * mTimeZoneList null until GET_TIMEZONE_LIST succeeds.
     */
    private List<TimeZone> readTimeZone() {
        String timeZoneJson = Hawk.get("timeZoneList", null);
        if (!TextUtils.isEmpty(timeZoneJson)) {
            return JsonUtil.toBean(timeZoneJson, new TypeToken<List<TimeZone>>() {
            }.getType());
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child screen that does not return RESULT_OK changes nothing; a missing boolean extra
        // counts as off.
        if (resultCode != RESULT_OK) return;
        boolean b = data.getBooleanExtra(EXTRA_BOOLEAN, false);
        if (requestCode == REQUEST_CLASS) {
            // The setting copy is kept in step so that a later rebind from it shows the same text;
            // without a setting, only the label changes.
            if (mHolderSetting != null) {
                mHolderSetting.setClassTimeProtect(b);
            }
            stvDisableInClass.setRightString(b ? getString(R.string.opened) : getString(R.string.cloased));
        } else if (requestCode == REQUEST_SPECIAL) {
            if (mHolderSetting != null) {
                mHolderSetting.setConcernTimeProtect(b);
            }
            stvSpecialTime.setRightString(b ? getString(R.string.opened) : getString(R.string.cloased));
        }
    }

    @OnClick({
            R.id.stvLocationMode,
            R.id.stvSceneMode,
            R.id.stvMotionReminder,
            R.id.stvDisableInClass,
            R.id.stvSpecialTime,
            R.id.stvTimezone
    })
    public void onClick(View v) {
        // Both time-range rows open the same screen, told apart by the type extra (0 for in-class,
        // 1 for special time) and by the request code that routes the result back.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.stvDisableInClass:
                intent = new Intent(WatchSettingActivity.this, WatchSetTimeRangeActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("current_holder", mHolderBean);
                startActivityForResult(intent, REQUEST_CLASS);
                break;
            case R.id.stvSpecialTime:
                intent = new Intent(WatchSettingActivity.this, WatchSetTimeRangeActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("current_holder", mHolderBean);
                startActivityForResult(intent, REQUEST_SPECIAL);
                break;
            case R.id.stvMotionReminder:
                intent = new Intent(v.getContext(), SportRemindActivity.class);
                intent.putExtra("current_holder", mHolderBean);
                startActivity(intent);
                break;
            case R.id.stvSceneMode:
                intent = new Intent(v.getContext(), SceneModeActivity.class);
                intent.putExtra("current_holder", mHolderBean);
                startActivity(intent);
                break;
            case R.id.stvLocationMode:
                intent = new Intent(v.getContext(), LocationModeActivity.class);
                intent.putExtra("current_holder", mHolderBean);
                intent.putExtra("current_user", currentUser);
                startActivity(intent);
                break;
            case R.id.stvTimezone:
                // Opens the picker at the current zone; the list may still be null if neither the
                // cache nor the server has supplied one.
                mTimeZoneDialog.show(mTimeZone, mTimeZoneList);
                break;
        }
    }

    @Override
    public void onStart(ApiEnum requestCode, Object tag) {
        // Only the three device-parameter requests show a progress indicator; timezone requests
        // start without one.
        if (isFinishing()) return;
        switch (requestCode) {
            case SET_DEVICE_PARAM:
            case SET_AUDIO_TYPE:
            case GET_DEVICE_PARAMS:
                ProgressHUD.showProgress(this, R.string.sos_seting);
                break;
        }
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum requestCode, ReturnBean<?> ret, Object tag) {
        // For SET_DEVICE_PARAM the tag is the pair built by the checkbox listener: the row index
        // and the opposite of the value sent. On failure the box is put back to that state through
        // setCheckState, so the revert sends nothing.
        if (isFinishing()) return;
        if (!success) {
            if (requestCode == ApiEnum.SET_DEVICE_PARAM) {
                Pair<Integer, Boolean> pair = (Pair<Integer, Boolean>) tag;
                if (pair != null) {
                    switch (pair.first) {
                        case 0:
                            setCheckState(stvAutomaticAnswer, pair.second);
                            break;
                        case 1:
                            setCheckState(stvReportCallLocation, pair.second);
                            break;
                        case 2:
                            setCheckState(stvSavePower4Emergency, pair.second);
                            break;
                        case 3:
                            setCheckState(stvShutdownReportLocation, pair.second);
                            break;
                        case 4:
                            setCheckState(stvRefuseUnkown, pair.second);
                            break;
                        case 5:
                            setCheckState(stvFallOffReminder, pair.second);
                            break;
                        case 6:
                            setCheckState(stvLanguageSetting, pair.second);
                            break;
                    }
                }
            }
            // The timezone list is fetched without a progress indicator, so its failure shows no
            // message.
            if (requestCode != ApiEnum.GET_TIMEZONE_LIST) {
                ProgressHUD.dismissProgress(this, false, R.string.message_operation_failed);
            }
            return;
        }
        switch (requestCode) {
            case SET_DEVICE_PARAM:
                ProgressHUD.dismissProgress(this);
                // pair.second is the opposite of the value sent, so its negation is what the
                // device was set to; for example, unchecking a box sends false with tag (i, true),
                // and false is stored.
                Pair<Integer, Boolean> pair = (Pair<Integer, Boolean>) tag;
                if (pair != null) {
                    switch (pair.first) {
                        case 0:
                            if (mHolderSetting != null) {
                                mHolderSetting.setAnswer(!pair.second);
                            } else {
                                // Without a HolderSetting, auto answer is kept on the holder as an
                                // int, 0 meaning on (see HolderBean.isAutoAnswer). A previous state
                                // of true means the box is now off, which is stored as 1; the holder
                                // is saved so the rebind in onResume shows the new state.
                                mHolderBean.setAnswer(pair.second ? 1 : 0);
                                DBAdapter.updateHolder(this, mHolderBean);
                            }
                            break;
                        case 1:
                            // These rows only update the setting copy; without one, nothing is
                            // stored, and a rebind leaves the box as the user left it.
                            if (mHolderSetting != null)
                                mHolderSetting.setCallLocation(!pair.second);
                            break;
                        case 2:
                            if (mHolderSetting != null)
                                mHolderSetting.setElectricProtect(!pair.second);
                            break;
                        case 3:
                            if (mHolderSetting != null)
                                mHolderSetting.setPowerOffLocation(!pair.second);
                            break;
                        case 4:
                            if (mHolderSetting != null)
                                mHolderSetting.setRefusePhone(!pair.second);
                            break;
                        case 5:
                            if (mHolderSetting != null)
                                mHolderSetting.setDeviceOffAlarm(!pair.second);
                            break;
                        case 6:
                            if (mHolderSetting != null)
                                mHolderSetting.setLanguageFlag(!pair.second);
                            break;
                    }
                }
                break;
            case SET_AUDIO_TYPE:
                ProgressHUD.dismissProgress(this);
                // The audio type is converted with 1 as the fallback passed to StringUtil.toInt,
                // then shifted down by one to index scene_mode, so "3" picks the third label.
                stvSceneMode.setRightString(getSceneItems()[StringUtil.toInt(mHolderBean.getAduiotype(), 1) - 1]);
                DBAdapter.updateHolder(this, mHolderBean);
                break;
            case GET_DEVICE_PARAMS:
                // Storing the setting before rebinding lets initViewContent read the server values
                // for the timezone and the checkboxes.
                mHolderSetting = (HolderSetting) ret.getObject();
                initViewContent();
                ProgressHUD.dismissProgress(this);
                break;
            case SET_TIME_ZONE:
                // mTimeZone was set by the dialog before the request, so it holds the chosen zone;
                // saving it on the holder lets the next onResume reload still show it when no
                // setting is loaded.
                stvTimezone.setRightString(splitTimeZone(mTimeZone));
                mHolderBean.setTimeZone(mTimeZone);
                DBAdapter.updateHolder(this, mHolderBean);
                ProgressHUD.dismissProgress(this);
                break;
            case GET_TIMEZONE_LIST:
                List<TimeZone> temp = (List<TimeZone>) ret.getObject();
                // A null result keeps the earlier list, whether cached or not, instead of clearing
                // it.
                if (temp != null) {
                    mTimeZoneList = temp;
                    saveTimeZone(mTimeZoneList);
                }
                break;
        }
    }

    /**
     * Timezone picker built on ChooseDialog; its result goes straight to the server.
     */
    class TimeZoneDialog extends ChooseDialog {

        public TimeZoneDialog(Context context) {
            super(context, 3);
        }

        @Override
        protected void onResult(int position, String unit, int dialogStyle) {
            // The pick is stored before the request so that the SET_TIME_ZONE success branch can
            // label and save it; the request also carries the holder's monitor id.
            mTimeZone = unit;
            if (mHolderBean != null) {
                SWHttpApi.setTimeZone(WatchSettingActivity.this, mHolderBean.getHolderId(), mHolderBean.getMonitorId(), mTimeZone);
            }
        }
    }

    /**
     * Maps a tapped row to the parameter index used by the server call and by onApiResult: 1 to 6
     * for the listed rows, and 0 for any other row, which is how stvAutomaticAnswer gets its
     * index.
     */
    class SuperTextViewCheckboxClickListener extends SuperTextView.OnSuperTextViewClickListener {
        @Override
        public void onRightChoeckBoxClick(SuperTextView superTextView) {
            int i = 0;
            boolean isChecked = superTextView.getCbisChecked();
            int id = superTextView.getId();
            switch (id) {
                case R.id.stvReportCallLocation:
                    i = 1;
                    break;
                case R.id.stvSavePower4Emergency:
                    i = 2;
                    break;
                case R.id.stvShutdownReportLocation:
                    i = 3;
                    break;
                case R.id.stvRefuseUnkown:
                    i = 4;
                    break;
                case R.id.stvFallOffReminder:
                    i = 5;
                    break;
                case R.id.watch_language_setting:
                    i = 6;
                    break;
            }
            // Sends the box's current state and tags the call with the index and the opposite
            // state, which onApiResult restores if the call fails.
            SWHttpApi.setHolderParam(WatchSettingActivity.this, currentUser.getId(), mHolderId, i, isChecked, new Pair<>(i, !isChecked));
        }
    }
}
