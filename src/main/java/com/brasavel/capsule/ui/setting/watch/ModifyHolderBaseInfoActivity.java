/*
 * Shows one holder's basic profile (avatar, name, phone, sex, birthday, height, weight, grade,
 * relation) and lets an admin edit it and send it back to the server. onCreate reads the
 * HolderBean from the intent, fills the views from it and asks the server for the holder's detail.
 * When GET_HOLDER_DETAIL returns, holderDetailBean is set, merged into the local database record
 * and shown. Pickers, the date window, the relation screen and photo capture write into the views
 * or holderDetailBean and set isChanged. The save button copies the view text into
 * holderDetailBean and uploads it; on success the result is copied to currentHolder, stored in the
 * database and the screen closes. Most pickers open only once holderDetailBean has loaded, because
 * isAdmin() reads it.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.PictureActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.SexChooseActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.FileLogger;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ChooseDialog;
import com.brasavel.widget.DateWindow;
import com.brasavel.widget.ProgressHUD;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself as the callback for its own SWHttpApi calls, as the listener for the title save
 * button, and as the text watcher for the name and phone fields.
 */
public class ModifyHolderBaseInfoActivity extends PictureActivity implements BaseApi.Callback, View.OnClickListener,
        TextWatcher {

    public static final String EXTRA_HOLDER_DETAIL_MONITORID = "extra_monitor_id";
    public static final String EXTRA_HOLDER_DETAIL_HOLDERID = "extra_holder_id";
    /**
     * This key and EXTRA_HOLDERDETAIL_BEAN carry the holder and its detail to RelationActivity
     * from onClick.
     */
    public static final String EXTRA_HOLDERBEAN = "holderbean";
    public static final String EXTRA_HOLDER_DETAIL_IMEI = "extra_imei";
    public static final String EXTRA_HOLDERDETAIL_BEAN = "holder_detailbean";
    /**
     * These keys are written by onSaveInstanceState together with the holder id, monitor id and
     * photo path.
     */
    public static final String SAVE_INSTANCE_HOLDERID = "instance_holder_id";
    public static final String SAVE_INSTANCE_MONITORID = "instance_monitor_id";
    public static final String SAVE_INSTANCE_IMAGE_PATH = "save_instance_image_path";
    /**
     * Request code for RelationActivity; its result is handled in onActivityResult.
     */
    public static final int REQUEST_RELATION = 2001;

    @ViewInject(R.id.layout_content)
    private LinearLayout layoutContent;
    @ViewInject(R.id.avatar)
    private ImageView avatarView;
    @ViewInject(R.id.ic_avatar)
    private ImageView ic_avatar;
    @ViewInject(R.id.ic_name)
    private ImageView ic_name;
    @ViewInject(R.id.icBirthday)
    private View icBirthday;
    @ViewInject(R.id.icGrade)
    private View icGrade;
    @ViewInject(R.id.icHeight)
    private View icHeight;
    @ViewInject(R.id.icSex)
    private View icSex;
    @ViewInject(R.id.ic_relationship)
    private ImageView ic_relationship;
    @ViewInject(R.id.icWeight)
    private View icWeight;
    @ViewInject(R.id.ll_height)
    private LinearLayout ll_height;
    @ViewInject(R.id.ll_grade)
    private LinearLayout ll_grade;
    @ViewInject(R.id.ll_weight)
    private LinearLayout ll_weight;

    @ViewInject(R.id.tv_relation)
    private TextView tv_relation;
    @ViewInject(R.id.tv_sex)
    private TextView tv_Sex;

    private DateWindow dateWin;
    @ViewInject(R.id.tv_height)
    private TextView tv_height;
    @ViewInject(R.id.tv_weight)
    private TextView tv_weight;
    @ViewInject(R.id.name)
    private EditText ed_name;
    @ViewInject(R.id.phone_number)
    private EditText etPhoneNumber;
    @ViewInject(R.id.ll_relationship)
    private LinearLayout ll_relationship;
    @ViewInject(R.id.layout_man)
    private View layoutMan;
    @ViewInject(R.id.layout_femail)
    private View layoutFemail;
    @ViewInject(R.id.tv_grade)
    private TextView tv_grade;
    @ViewInject(R.id.birthday)
    private TextView tv_birthday;

    /**
     * Stays null until GET_HOLDER_DETAIL succeeds; isAdmin() returns false and save() returns
     * early while it is null, so the pickers and upload do nothing before then.
     */
    private HolderDetailBean holderDetailBean;
    /**
     * Set by any user edit, including typing in the name or phone field; while false the save
     * button returns without doing anything.
     */
    private boolean isChanged;
    /**
     * Current sex as a dialog index: 0 for maleUnit, 1 for femalelUnit, -1 when the label matches
     * neither.
     */
    private int sexInt;
    /**
     * Starts as the intent's holder and is replaced by the database record once the detail loads.
     */
    private HolderBean currentHolder = null;
    /**
     * Localised sex labels; dialog results and tv_Sex text are compared against them to map back
     * to "male" or "woman".
     */
    private String maleUnit;
    private String femalelUnit;
    private long holderId;
    private long monitorId;
    /**
     * Suffixes appended to height and weight for display; save() strips them off again before
     * sending.
     */
    private String heightHint;
    private String weightHint;
    private String deviceType;

    private MyChooseDialog myChooseDialog = null;

    private String mCurrentPhotoPath;
    /**
     * A stored literal "null" string is treated the same as a missing value by the text setters.
     */
    private String nullValue = "null";

    public static final int REQUEST_CHOOSE_SEX = 11;
    public static final int REQUEST_QR = 2002;

    /**
     * Routes a picked value to its view and, for grade and sex, to holderDetailBean as well.
     */
    class MyChooseDialog extends ChooseDialog {

        public MyChooseDialog(Context context, int type) {
            super(context, type);
        }

        // type: 1 height, 2 weight, 4 grade, 5 sex
        @Override
        protected void onResult(int type, String value, int index) {
            switch (type) {
                case 2:
                    // Example: "35 kg" becomes "35". Height and weight are written only to the
                    // views; save() reads them back from there.
                    String weight = value.replace(" kg", "");
                    tv_weight.setText(weight);
                    isChanged = true;
                    break;
                case 1:
                    String height = value.replace(" cm", "");
                    tv_height.setText(height);
                    isChanged = true;
                    break;
                case 4:
                    tv_grade.setText(value);
                    // Grade is stored as the picked index, e.g. the third entry gives "2";
                    // setGradeText maps a digit string back to its label.
                    holderDetailBean.setGrade(String.valueOf(index));
                    isChanged = true;
                    break;
                case 5:
                    tv_Sex.setText(value);
                    // A value equal to neither label still falls back to "male".
                    if (maleUnit.equals(value)) {
                        holderDetailBean.setGender("male");
                    } else if (femalelUnit.equals(value)) {
                        holderDetailBean.setGender("woman");
                    }else{
                        holderDetailBean.setGender("male");
                    }
                    isChanged = true;
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_holder_settings, R.string.detail_jbxx, true);
        ViewUtils.inject(this);
        // initData finishes the activity when the intent has no holder; the early return then
        // skips initView, which dereferences currentHolder.
        initData();
        if (currentHolder == null) {
            return;
        }
        initView();
        getHolderDetail();
    }


    private void initView() {
        switchParticularDeviceType(deviceType);
        // The save button and enabled fields follow the intent holder's isAdmin flag, while the
        // pickers in onClick check holderDetailBean.isAdmin() instead.
        switchToParticularPerssion(deviceType, currentHolder.getIsAdmin());
        // The name field gets its watcher through setNameText, called from showCacheViewText.
        etPhoneNumber.addTextChangedListener(this);
        dateWin = new DateWindow(this, DateWindow.BIRTHDAY_YEAR_VALUE);
        dateWin.setDataListener(new DateWindow.DataListener() {

            @Override
            public void setData(final String date) {
                // A future date shows a toast and stores nothing; a date that fails to parse skips
                // the check and is stored as given.
                if (!TextUtils.isEmpty(date)) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        long chooseDate = sdf.parse(date).getTime();
                        long currentTime = System.currentTimeMillis();
                        if (chooseDate > currentTime) {
                            ToastUtil.show(ModifyHolderBaseInfoActivity.this, R.string.birthday_after_today);
                            return;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // This runs only after birthday_button opened the window, which requires
                    // holderDetailBean to be loaded. save() later reads tv_birthday again.
                    holderDetailBean.setBirthday(date);
                    tv_birthday.setText(date);
                    isChanged = true;
                }
            }
        });
        // Cached values appear at once, before the server detail arrives; dateWin must already
        // exist because showCacheViewText calls dateWin.setDate.
        showCacheViewText(currentHolder);
    }

    private void initData() {
        currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (currentHolder == null) {
            finish();
            return;
        }
        // Views are already injected at this point, so the phone field can be filled before
        // initView runs.
        setPhoneText(currentHolder.getSim());
        maleUnit = getResources().getString(R.string.add_capsule_m);
        femalelUnit = getResources().getString(R.string.add_capsule_w);
        heightHint = getResources().getString(R.string.hight_hint);
        weightHint = getResources().getString(R.string.weight_hint);
        // An id of 0 here makes getHolderDetail skip the server request.
        monitorId = currentHolder.getMonitorId();
        holderId = currentHolder.getHolderId();
        deviceType = currentHolder.getDevicetype();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The phone field is filled from the holder on resume only while it is still empty, with
        // the text watcher detached so isChanged is not set.
        if (etPhoneNumber.getText().length() == 0) {
            setPhoneText(currentHolder.getSim());
        }
    }

    /**
     * The default avatar depends on sex: none gives the generic image, isBoy the boy image and
     * otherwise the girl image, used while or instead of the full avatar loading.
     */
    private void showCacheViewText(HolderBean bean) {
        if (bean == null)
            return;
        setSexText(bean.getSex());
        int defaultAvatar = R.drawable.avatar_1_def;
        if (bean.getSex() == null) {
            defaultAvatar = R.drawable.avatar_1_def;
        } else {
            if (bean.isBoy()) {
                defaultAvatar = R.drawable.avatar_1_holder_boy;
            } else {
                defaultAvatar = R.drawable.avatar_1_holder_girl;
            }
        }
        GlideUtil.showImage(this, bean != null ? bean.getFullAvatar() : "", avatarView, defaultAvatar);
        setHeightText(bean.getHeight());
        setWeightText(bean.getWeight());
        setNameText(bean.getHolderName());
        setGradeText(bean.getGrade());
        setBirthDayText(bean.getBirthday());
        // Presets the date window to the stored birthday so it opens on that date.
        dateWin.setDate(bean.getBirthday());
        setRelationshipText(bean.getRelation());
    }

    /**
     * Same filling as showCacheViewText but from a HolderDetailBean, which draws its own avatar.
     */
    private void showViewText(HolderDetailBean bean) {

        setSexText(bean.getGender());
        bean.showHeadOnImageView(this, avatarView);
        setHeightText(bean.getHeight());
        setWeightText(bean.getWeight());
        setNameText(bean.getName());
        setGradeText(bean.getGrade());
        setBirthDayText(bean.getBirthday());
        dateWin.setDate(bean.getBirthday());
        setRelationshipText(bean.getRelation());
    }


    /**
     * Admin value 1 shows the save button (mode 3) wired to onClick; any other value removes it,
     * hides the row arrows and disables the name and phone fields.
     */
    private void switchToParticularPerssion(String deviceType, int isAdmin) {
        if (isAdmin == 1) {
            setTitleRightMode(3, R.string.save, this);
        } else {
            setTitleRightMode(0, 0, null);
            hideArrowSymbol();
        }
        ed_name.setEnabled(isAdmin == 1 ? true : false);
        ed_name.setClickable(isAdmin == 1 ? true : false);
        etPhoneNumber.setEnabled(isAdmin == 1 ? true : false);
        etPhoneNumber.setClickable(isAdmin == 1 ? true : false);
    }

    private void hideArrowSymbol() {
        ic_avatar.setVisibility(View.INVISIBLE);
        ic_name.setVisibility(View.INVISIBLE);
        icBirthday.setVisibility(View.INVISIBLE);
        icGrade.setVisibility(View.INVISIBLE);
        icHeight.setVisibility(View.INVISIBLE);
        icSex.setVisibility(View.INVISIBLE);
        icWeight.setVisibility(View.INVISIBLE);
    }


    /**
     * The watcher is detached while text is set from code so loading does not mark the form
     * changed; an empty name leaves the field's text as it is.
     */
    private void setNameText(String name) {
        if (!TextUtils.isEmpty(name)) {
            ed_name.removeTextChangedListener(this);
            ed_name.setText(name);
            ed_name.addTextChangedListener(this);
        } else {
            ed_name.removeTextChangedListener(this);
            ed_name.addTextChangedListener(this);
        }
    }

    /**
     * An invalid or "null" phone leaves the field untouched; otherwise the text is set with the
     * watcher detached, so isChanged stays false.
     */
    private void setPhoneText(String phone) {
        if (!StringUtil.isValid(phone) || nullValue.equals(phone)) {
            etPhoneNumber.removeTextChangedListener(this);
            etPhoneNumber.addTextChangedListener(this);
        } else {
            etPhoneNumber.removeTextChangedListener(this);
            etPhoneNumber.setText(phone);
            etPhoneNumber.addTextChangedListener(this);
        }
    }

    /**
     * Example: "120" shows as "120" followed by heightHint. A missing value keeps whatever text
     * the view already has.
     */
    private void setHeightText(String height) {
        if (StringUtil.isValid(height) && !nullValue.equals(height)) {
            tv_height.setText(height + heightHint);
        }

    }

    private void setWeightText(String weight) {
        if (StringUtil.isValid(weight) && !nullValue.equals(weight)) {
            tv_weight.setText(weight + weightHint);
        }
    }

    /**
     * A digit-only grade indexes add_capsule_grade, e.g. "3" shows strGrade[3]; an out-of-range
     * index changes nothing, and a digit string beyond int range makes Integer.valueOf throw. Any
     * other text is shown verbatim.
     */
    private void setGradeText(String grade) {
        if (StringUtil.isValid(grade) && !nullValue.equals(grade)) {
            Pattern p = Pattern.compile("[\\d]+");
            Matcher m = p.matcher(grade);
            String[] strGrade = getResources().getStringArray(R.array.add_capsule_grade);
            if (m.matches()) {
                int number = Integer.valueOf(grade);
                if (number >= 0 && number < strGrade.length) {
                    tv_grade.setText(strGrade[number]);
                }
            } else {
                if (!TextUtils.isEmpty(grade)) {
                    tv_grade.setText(grade);
                } else {
                    tv_grade.setText(strGrade[0]);
                }
            }

        }
    }

    /**
     * Maps the server values "male" and "woman" to the localised labels; any other or missing
     * value blanks the field.
     */
    private void setSexText(String sex) {
        if (!StringUtil.isValid(sex) || nullValue.equals(sex)) {
            tv_Sex.setText("");
        } else {
            if ("male".equals(sex)) {
                tv_Sex.setText(maleUnit);
            } else if ("woman".equals(sex)) {
                tv_Sex.setText(femalelUnit);
            } else {
                tv_Sex.setText("");
            }
        }
    }

    private void setBirthDayText(String birthday) {
        if (StringUtil.isValid(birthday) && !nullValue.equals(birthday)) {
            tv_birthday.setText(birthday);
        }
    }

    /**
     * Digit-only relations are indexes into add_capsule_relation, e.g. "1" shows strRelation[1];
     * other text is shown as it is.
     */
    private void setRelationshipText(String relation) {
        if (StringUtil.isValid(relation) && !nullValue.equals(relation)) {

            Pattern p = Pattern.compile("[\\d]+");
            Matcher m = p.matcher(relation);
            if (m.matches()) {
                setIndexRelationshipText(Integer.valueOf(relation));
            } else {
                tv_relation.setText(relation);
            }
        }
    }

    private void setIndexRelationshipText(int index) {
        String[] strRelation = getResources().getStringArray(R.array.add_capsule_relation);
        if (index >= 0 && index < strRelation.length) {
            tv_relation.setText(strRelation[index]);
        }

    }

    /**
     * Linear search over the relation labels; the first equal label wins and -1 means no match.
     */
    private int getRelationshipIndex(String relation) {
        int index = -1;
        String[] strRelation = getResources().getStringArray(R.array.add_capsule_relation);
        for (int i = 0; i < strRelation.length; i++) {
            if (strRelation[i].equals(relation)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Based on the server detail, not the intent holder, so it stays false until GET_HOLDER_DETAIL
     * succeeds.
     */
    private boolean isAdmin() {
        return holderDetailBean != null && holderDetailBean.isAdmin();
    }

    @Override
    protected void onDestroy() {
        // Closes the popup first so its window is not left attached to a destroyed activity.
        if (dateWin != null && dateWin.isShowing()) {
            dateWin.dismiss();
        }
        super.onDestroy();
    }

    @Override
    @OnClick({R.id.act_abs_btn_right, R.id.act_abs_btn_left, R.id.ll_avatar, R.id.layout_Sex,
            R.id.ll_weight, R.id.ll_grade, R.id.ll_height,
            R.id.ll_relationship, R.id.ll_grade, R.id.birthday_button, R.id.name_button})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.act_abs_btn_right:
                // An unchanged form is ignored silently; the phone is checked before the name, so
                // only the first empty field is reported.
                if (!isChanged) {
                    return;
                }

                if (StringUtil.isEmpty(etPhoneNumber.getText().toString())) {
                    ToastUtil.show(this, R.string.set_capsuleinfo_sim_hint, Toast.LENGTH_LONG);
                    return;
                }

                if (StringUtil.isEmpty(ed_name.getText().toString())) {
                    ToastUtil.show(this, R.string.name_null_value_remide, Toast.LENGTH_LONG);
                    return;
                }

                save();
                break;
            case R.id.act_abs_btn_left:
                // Hides the soft keyboard before leaving so it does not stay open over the
                // previous screen.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                onBackPressed();
                break;
            case R.id.birthday_button:
                if (isAdmin()) {
                    dateWin.show(holderDetailBean.getBirthday());
                }
                break;
            case R.id.layout_Sex:
                if (isAdmin()) {
                    new Intent(this, SexChooseActivity.class);
                    // Example: tv_Sex showing maleUnit gives 0, so the dialog opens with the male
                    // option selected.
                    if (maleUnit.equals(tv_Sex.getText().toString())) {
                        sexInt = 0;
                    } else if (femalelUnit.equals(tv_Sex.getText().toString())) {
                        sexInt = 1;
                    }else{
                    	sexInt = -1;
                    }
                    myChooseDialog = new MyChooseDialog(this, 5);
                    myChooseDialog.show();
                    // The current choice is set after show(), as for the height, weight and grade
                    // dialogs below.
                    myChooseDialog.setCurrent(sexInt);
                }
                break;

            case R.id.ll_height:
                if (isAdmin()) {
                    myChooseDialog = new MyChooseDialog(this, 1);
                    myChooseDialog.show();
                    myChooseDialog.setCurrent(tv_height.getText().toString());
                }
                break;

            case R.id.ll_weight:
                if (isAdmin()) {
                    myChooseDialog = new MyChooseDialog(this, 2);
                    myChooseDialog.show();
                    myChooseDialog.setWeightCurrent(tv_weight.getText().toString());
                }
                break;
            case R.id.ll_grade:
                if (isAdmin()) {
                    myChooseDialog = new MyChooseDialog(this, 4);
                    myChooseDialog.show();
                    myChooseDialog.setGradeCurrent(tv_grade.getText().toString());
                }
                break;
            case R.id.ll_relationship:
                // Opens without an admin check, but need_save is true only for an admin holder.
                // The row is set to GONE in switchParticularDeviceType, so this runs only if that
                // visibility changes.
                Intent intent = new Intent(this, RelationActivity.class);
                intent.putExtra(EXTRA_HOLDERDETAIL_BEAN, holderDetailBean);
                intent.putExtra(EXTRA_HOLDERBEAN, currentHolder);
                intent.putExtra("need_save", currentHolder == null ? false : (currentHolder.getIsAdmin() == 1));
                intent.putExtra("relation", currentHolder.getRelation());
                startActivityForResult(intent, REQUEST_RELATION);
                break;
            case R.id.ll_avatar:
                if (isAdmin()) {
                    showPopupMenu();
                }
                break;
            case R.id.name_button:
                // Places the cursor before the last character, e.g. a 5-character name gets
                // selection 4.
                if (ed_name.getText().length() > 0) {
                    ed_name.setSelection(ed_name.getText().length() - 1);
                }
                break;
        }
    }


    @Override
    public void handleTakePicture(String mCurrentPhotoPath) {
        this.mCurrentPhotoPath = mCurrentPhotoPath;
        GlideUtil.showImage(this, this.mCurrentPhotoPath, avatarView, R.drawable.head_iamge_bg);
        isChanged = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, so backing out of a picker never sets isChanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_RELATION:
                // A missing extra gives -1, which is stored as "-1" in both beans while the label
                // stays unchanged because it is out of range.
                int relationShip = data.getIntExtra("relation", -1);
                currentHolder.setRelation(String.valueOf(relationShip));
                holderDetailBean.setRelation(currentHolder.getRelation());
                String[] strRelation = getResources().getStringArray(R.array.add_capsule_relation);
                if (relationShip >= 0 && relationShip < strRelation.length) {
                    tv_relation.setText(strRelation[relationShip]);
                }
                isChanged = true;
                break;
            case REQUEST_CHOOSE_SEX:
                if (data == null) {
                    return;
                }
                // Only 0 and 1 change the text and gender; any other value still sets isChanged.
                sexInt = data.getIntExtra("sex_result", -1);
                if (sexInt == 0) {
                    tv_Sex.setText(maleUnit);
                    holderDetailBean.setGender("male");
                } else if (sexInt == 1) {
                    tv_Sex.setText(femalelUnit);
                    holderDetailBean.setGender("woman");
                }
                isChanged = true;
                break;
            default:
                break;
        }
    }

    /**
     * Height, weight, name, phone and birthday are read back from the views because the dialogs
     * and text fields write only there. The avatar is null unless a photo was taken.
     */
    private void save() {
        if (holderDetailBean == null) {
            return;
        }
        String birthday = tv_birthday.getText().toString();
        String name = ed_name.getText().toString().trim();
        holderDetailBean.setBirthday(birthday);
        holderDetailBean.setName(name);
        // Example: "120" plus heightHint becomes "120"; a view never filled keeps whatever text it
        // shows.
        holderDetailBean.setHeight(tv_height.getText().toString().replace(heightHint, ""));
        holderDetailBean.setWeight(tv_weight.getText().toString().replace(weightHint, ""));
        holderDetailBean.setMonitorId(monitorId);
        holderDetailBean.setAvatar(mCurrentPhotoPath);
        holderDetailBean.setSim(etPhoneNumber.getText().toString());
        FileLogger.e("path:" + mCurrentPhotoPath);
        // The request runs asynchronously; progress and the outcome arrive in onStart and
        // onApiResult.
        SWHttpApi.updateHolderDetail(this, holderDetailBean);
    }

    /**
     * The height, weight and grade rows are shown and the relationship row hidden for every device
     * type; the parameter is not consulted.
     */
    private void switchParticularDeviceType(String deviceType) {
        ll_height.setVisibility(View.VISIBLE);
        ll_weight.setVisibility(View.VISIBLE);
        ll_grade.setVisibility(View.VISIBLE);
        ll_relationship.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(SAVE_INSTANCE_MONITORID, monitorId);
        outState.putLong(SAVE_INSTANCE_HOLDERID, holderId);
        outState.putString(SAVE_INSTANCE_IMAGE_PATH, mCurrentPhotoPath);
    }

    private void getHolderDetail() {
        // The detail request is skipped if either id is 0, leaving holderDetailBean null and
        // editing disabled.
        if (holderId != 0 && monitorId != 0) {
            SWHttpApi.getHolderDetail(this, monitorId, holderId);
        }
    }

    @Override
    public void onStart(ApiEnum api, Object extra) {
        switch (api) {
            case UPDATE_HOLDER_INFO:
                ProgressHUD.showProgress(this, R.string.processing);
                break;
            default:
                ProgressHUD.showProgress(this, R.string.loading);
                break;
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum api, final ReturnBean<?> obj, Object extra) {
        // On failure the progress dialog closes with an error message and no state changes.
        if (!success) {
            switch (api) {
                case UPDATE_HOLDER_INFO:
                    ProgressHUD.dismissProgress(this, false, getResources().getString(R.string.submit_failure));
                    break;
                default:
                    ProgressHUD.dismissProgress(this, false, R.string.progress_dialog_msg_failed_default);
                    break;
            }
            return;
        } else {
            ProgressHUD.dismissProgress(this);
        }
        switch (api) {
            case UPDATE_HOLDER_INFO:
                // The server returns the new avatar URL; an empty one keeps the holder's existing
                // full avatar.
                String avatar = (String) obj.getObject();
                if (holderDetailBean == null)
                    return;
                // The detail is merged into currentHolder and persisted before closing, so other
                // screens reading the database see the edit.
                holderDetailBean.setDeviceType(deviceType);
                holderDetailBean.copyTo(currentHolder);
                if (!TextUtils.isEmpty(avatar)) {
                    currentHolder.setFullAvatar(avatar);
                }
                DBAdapter.updateHolder(this, currentHolder);
                ToastUtil.show(this, getResources().getString(R.string.submit_succeed));
                finish();
                break;

            case GET_HOLDER_DETAIL:
                // From here on isAdmin() reflects this detail. If the database has no record for
                // the holder id, the view is refilled from the intent's holder.
                holderDetailBean = (HolderDetailBean) obj.getObject();
                if (holderDetailBean == null) {
                    return;
                }
                HolderBean bean = DBAdapter.getHolderById(this, holderDetailBean.getHolderId());
                if (bean != null) {
                    holderDetailBean.copyTo(bean);
                    currentHolder = bean;
                    DBAdapter.updateHolder(this, currentHolder);
                }
                showCacheViewText(currentHolder);
                break;
            // Removes the current holder locally, wipes all local data when none remain, then
            // refreshes the list; GET_HOLDER_LIST decides where to go next.
            case CANCEL_FOLLOW:
                DBAdapter.delHolder(this, DBAdapter.getCurrentHolder(this));
                List<HolderBean> beans = DBAdapter.getHolders(this);
                if (beans.size() == 0) {
                    DBAdapter.delAllData(this);
                }
                SWHttpApi.getHolderList(this, App.getUser(this).getId());
                Toast.makeText(this, getResources().getString(R.string.cancel_succeed), Toast.LENGTH_SHORT).show();
                break;
            case GET_HOLDER_LIST:
                List<HolderBean> resultlist = (List<HolderBean>) obj.getObject();
                // An empty list opens the add-capsule screen with going back disabled; otherwise
                // the main tabs open. Both clear the task above that screen and this screen
                // finishes.
                if (resultlist.size() == 0) {
                    Intent intent = new Intent(this, AddCapsuleActivity.class);
                    intent.putExtra(AddCapsuleActivity.EXTRA_CAN_GO_BACK, false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, MainTabActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
                break;
            // Same local cleanup and list refresh as CANCEL_FOLLOW, without the toast.
            case UNBOUND_DEVICE:
                DBAdapter.delHolder(this, DBAdapter.getCurrentHolder(this));
                List<HolderBean> list = DBAdapter.getHolders(this);
                if (list.size() == 0) {
                    DBAdapter.delAllData(this);
                }

                SWHttpApi.getHolderList(this, App.getUser(this).getId());
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        isChanged = true;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }
}
