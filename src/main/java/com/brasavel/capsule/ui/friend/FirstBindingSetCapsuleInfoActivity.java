/*
 * Collects a new holder's profile (name, phone, birthday, height, weight, sex, grade, avatar) for
 * the holder id passed in the extras, checks the required fields, and sends it with
 * SWHttpApi.addHolderInfo. A successful result starts a 15-second timer that fetches the user's
 * holder list, and initHolder stores that list and opens the main screen once the new id shows up.
 * After the ninth poll it stops waiting and opens the main screen anyway. The poll count, the
 * timer task and the success flag are shared between the timer callback, getHolderOne and
 * initHolder, and back is ignored so the user cannot leave in the middle.
 */
package com.brasavel.capsule.ui.friend;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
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
import com.brasavel.capsule.ui.setting.watch.RelationActivity;
import com.brasavel.utils.EditTextUtils;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ChooseDialog;
import com.brasavel.widget.DateWindow;
import com.brasavel.widget.ProgressHUD;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * before add the watch 
 * set the watch info
 * when uploaded, polls the holder list until the new holder shows up
 */
public class FirstBindingSetCapsuleInfoActivity extends PictureActivity{

    @ViewInject(R.id.name)
	private EditText etName;
    
    @ViewInject(R.id.phone)
	private EditText etPhone;
    
    /**
     * Set by initHolder when the fetched list holds holderId, and cleared again right after the
     * main screen is started.
     */
    private boolean isAddSuccess = false;

    private static final int REQUEST_SEX= 1000;
    
	/**
	 * Gender code sent to the server, only ever "male" or "woman"; the sex picker maps its labels
	 * onto these two.
	 */
	private String sex = "male";
	@ViewInject(R.id.tv_height)
	private TextView ed_height;

	@ViewInject(R.id.tv_weight)
	private TextView ed_weight;
	
	/**
	 * Each dialog's type number picks the matching branch in MyChooseDialog.onResult.
	 */
	private MyChooseDialog heightDialog,sexDialog,weightDialog,gradeDialog;

	@ViewInject(R.id.ll_height)
	private LinearLayout ll_height;

	@ViewInject(R.id.ll_weight)
	private LinearLayout ll_weight;
	
	@ViewInject(R.id.tv_grade)
	private TextView tv_grade;
	@ViewInject(R.id.ll_grade)
	private LinearLayout ll_grade;
 
	@ViewInject(R.id.tv_relation)
	private TextView tv_relation;
	@ViewInject(R.id.ll_relationship)
	private LinearLayout rl_relation;

	/**
	 * Label arrays indexed by relationflag and gradeflag, so the stored indices must stay within
	 * these resource arrays.
	 */
	String[] relation;
    String[] grade;
	
	/**
	 * Localized sex labels, compared with the picker's chosen text to derive the sex code.
	 */
	private String femalelUnit,maleUnit;

	/**
	 * Id of the holder being set up; Bundle.getLong gives 0 if the extra is absent, and polling
	 * waits for this id in the server's list.
	 */
	private long holderId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_add_capsule_info, R.string.add_capsule_info,true);
		ViewUtils.inject(this);
		hideLeftBtn();
		Bundle extras = getIntent().getExtras();
		holderId = extras.getLong("holderId");
		deviceType = extras.getInt("deviceType");
		watchImei = extras.getString("phone_imei");
		
		Resources res = this.getResources();
        relation = res.getStringArray(R.array.add_capsule_relation);
        grade = res.getStringArray(R.array.add_capsule_grade);
        
        maleUnit = getResources().getString(R.string.add_capsule_m);
		femalelUnit = getResources().getString(R.string.add_capsule_w);
		
		heightHint = res.getString(R.string.hight_hint);
		weightHint = res.getString(R.string.weight_hint);

		initDialog();
		
		ll_height.setVisibility(View.VISIBLE);
		ll_weight.setVisibility(View.VISIBLE);
		ll_grade.setVisibility(View.VISIBLE);
		// The relation row is hidden, so relationflag keeps its default 0 unless a relation result
		// comes back, and that value is what uploadInfo sends.
		rl_relation.setVisibility(View.GONE);
 
		// The screen starts on the first grade label and the male label, matching gradeflag 0 and
		// sex "male".
		tv_grade.setText(grade[0]);
		sexTV.setText(maleUnit);
	}

	
	private String heightHint;
	
	private String weightHint;
	private void initDialog() {
		// dialog types: 1 height, 5 sex, 2 weight, 4 grade
		heightDialog = new MyChooseDialog(this, 1);
		sexDialog = new MyChooseDialog(this, 5);
		weightDialog = new MyChooseDialog(this, 2);
		gradeDialog = new MyChooseDialog(this, 4);
		dateWin = new DateWindow(this, DateWindow.BIRTHDAY_YEAR_VALUE);
		dateWin.setDataListener(new DateWindow.DataListener() {
			@Override
			public void setData(String date) {
				// A future birthday is refused with a toast and the text is left unchanged; a date
				// that fails to parse is still written into the field.
				if (!TextUtils.isEmpty(date)) {
					try {
						//check the client birthday is after today
						SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
						Date d = sf.parse(date);
						if(d.getTime()>System.currentTimeMillis()){
							//the birthday is after today ,show the error
							ToastUtil.show(FirstBindingSetCapsuleInfoActivity.this, R.string.birthday_after_today);
							return;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					} 
					tvBirthday.setText(date);
				}
			}
		});
	}

	private TimerTask getHolderTask;
	
	private  int relationflag,sexInt;
	 
	private  int gradeflag=0;
	
	private void ShowGradeDialog(){ 
		new AlertDialog.Builder(this)
		.setTitle(R.string.add_capsule_grade)
		.setItems(grade, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				tv_grade.setText(grade[which]); 
				gradeflag = which;
			} 
		}) 
		.setNegativeButton(R.string.cancel, null) 
		.create() 
		.show(); 
	}
	
	@Override
	protected void onResume() {
		super.onResume(); 
		// Name is capped at 16 characters; the limits are set again on every resume.
		EditTextUtils.limitInput(etName, 16);
		EditTextUtils.limitInput(etPhone);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the task stops further polls from running after the activity is gone.
		if(getHolderTask!=null){
			getHolderTask.cancel();
			getHolderTask = null;
		}
	}
	
	@OnClick({R.id.AddInfo_FinishBtn, R.id.birthday_button, 2131296264, R.id.ll_grade, R.id.ll_relationship,
		R.id.ll_avatar, R.id.ll_height, R.id.ll_weight, R.id.layout_Sex})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.AddInfo_FinishBtn:
			uploadInfo();
			break;
		case R.id.layout_Sex:
			//go sex choose	
			Intent intent = new Intent(this,SexChooseActivity.class);
			// Turns the sex code into the picker index, 0 for male and 1 for woman, with any other
			// value falling back to 0.
			if ("male".equals(sex)) {
				sexInt = 0;
			}else if("woman".equals(sex)){
				sexInt = 1;
			}else{
				sexInt = 0;
			}
			sexDialog.show();
			sexDialog.setCurrent(sexInt);
			break;
		case R.id.birthday_button:
			dateWin.show(tvBirthday.getText().toString());
			break;
		case R.id.ll_avatar:
			showPopupMenu();
			break;
		case R.id.ll_relationship:
			Intent intent2 = new Intent(this,RelationActivity.class);
			intent2.putExtra("relation", relationflag);
			intent2.putExtra("need_save", false);
			startActivityForResult(intent2, BABY_RELATION);
			break;
		case R.id.ll_height:
			heightDialog.setCurrent(ed_height.getText().toString());
			heightDialog.show();
			break;
		case R.id.ll_weight:
			weightDialog.setCurrent(ed_weight.getText().toString());
			weightDialog.show();
			break;
		case R.id.ll_grade:
			// With no grade shown the picker starts at index 0; otherwise it is positioned by the
			// current label.
			if(StringUtil.isEmpty(tv_grade.getText().toString())){
				gradeDialog.setCurrent(0);
			}else{
				gradeDialog.setCurrent(tv_grade.getText().toString());				
			} 
			gradeDialog.show();
			
			break;
		}
	}
	
	/**
	 * upload the data to the server
	 */
	private void uploadInfo() {
		String name = etName.getText().toString();
		String birthday = tvBirthday.getText().toString();
		String phone = etPhone.getText().toString();
		// Fields are checked in order and only the first empty one gets a toast; the phone field
		// is not required.
		if (name.trim().length() <= 0) {
			ToastUtil.show(this, getResources().getString(R.string.add_capsule_nickname_hint));
			return;
		}
		if (birthday.trim().length() <= 0) {
			ToastUtil.show(this, getResources().getString(R.string.add_capsule_birthday_hint));
			return;
		}
		if (ed_height.getText().toString().equals("")) {
			ToastUtil.show(this, getResources().getString(R.string.add_capsule_height_hint));
			return; 
		}
		if (ed_weight.getText().toString().equals("")) {
			ToastUtil.show(this, getResources().getString(R.string.add_capsule_weight_hint));
			return; 
		}
		
		ProgressHUD.showProgress(this, R.string.add_capsule_adding);
		// The hint text is removed from the displayed height and weight so only the number is
		// sent.
		String height = ed_height.getText().toString().replace(heightHint, "");
		String weight =  ed_weight.getText().toString().replace(weightHint, "");
		
		HolderDetailBean bean = new HolderDetailBean();
		bean.setHolderId(holderId);
		bean.setName(name);
		bean.setBirthday(birthday);
		bean.setHeight(height);
		bean.setSim(phone); 
		bean.setWeight(weight);
		bean.setGender(sex);
		// Grade and relation go out as index strings, e.g. gradeflag 2 becomes "2";
		// mCurrentPhotoPath is null when no avatar was chosen.
		bean.setGrade(gradeflag+"");
		bean.setRelation(relationflag+"");
		
		SWHttpApi.addHolderInfo(this, bean,mCurrentPhotoPath);
	}
	
	private Timer getHolderTimer;
	int deviceType = 0;
	String watchImei="";
	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiEnum,
			ReturnBean<?> retBean, Object obj) {
		// Success starts polling for the new holder, and failure replaces the progress overlay
		// with the failure message.
		if (success) {
			StartTimer();
		}else{
			ProgressHUD.dismissProgress(this,false, getString(R.string.add_capsule_info_failure));
		}
	}
	private void initHolder(List<HolderBean> list) {
		for (int i = 0; i < list.size(); i++) {
			try {
				// A match marks success and cancels the task so no further polls are scheduled.
				if (list.get(i).getHolderId()==holderId) {
					isAddSuccess = true;
					if(getHolderTask!=null){
						getHolderTask.cancel();
						getHolderTask = null;
                    }
				}

				// The whole list is saved on every pass of the loop, and the current holder is
				// then set again from the stored one.
				DBAdapter.saveHolders(this, list);
				if (DBAdapter.getHolders(this).size()!=0) {
					DBAdapter.setCurrentHolder(this, DBAdapter.getCurrentHolder(this));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (isAddSuccess) {
			ProgressHUD.dismissProgress(this);
			if (list.size()>0) {
				// The last holder in the list becomes current before the main screen opens.
				DBAdapter.setCurrentHolder(this, list.get(list.size()-1));
			}
			isAddSuccess = false;
			LogUtils.i("添加设备成功");
			App.startMain(this,true);
		}
		LogUtils.d("第"+timeCount+"次刷新");
		// On the ninth poll (timeCount 9) the task is cancelled and the main screen opens even
		// without a match.
		if (timeCount>8) {
			if(getHolderTask!=null){
				getHolderTask.cancel();
				getHolderTask = null;
			}
			ProgressHUD.dismissProgress(this);
			App.startMain(this,true);
		}
		
		 
	}
	@ViewInject(R.id.tv_sex)
	private TextView sexTV;
	private void showStartTimeDialog(final TextView textview){
		final Calendar ca = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month,int dayOfMonth) {
				// Month from the picker is zero-based and is padded to two digits before the date
				// is built as year-month-day.
				String mm = String.valueOf(month);
				String dd = String.valueOf(dayOfMonth);
				if(month<10){
					mm = String.format("0%d", month+1);
				} 
				if(month+1>=10){
					mm = String.format("%d", month + 1);
				}
				if(dayOfMonth<10){
					dd = String.format("0%d", dayOfMonth);
				}
				String date = String.format("%d-%s-%s", year,mm,dd);
				textview.setText(date);
			}
		}, ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DATE));
		dialog.show();
	}
	private static final int BABY_RELATION=115;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The relation index returned by RelationActivity is stored and shown from the relation
		// array.
		if (requestCode == BABY_RELATION) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				int relation_Index = bundle.getInt("relation");
				relationflag=relation_Index;
				tv_relation.setText(relation[relation_Index]);
			}
		}else if (requestCode == REQUEST_SEX) {
    		  if (data == null) {
    		   return;
    		  }
    		  // Only 0 (male) and 1 (woman) change the sex; -1 or any other value leaves it
    		  // unchanged.
    		  sexInt = data.getIntExtra("sex_result", -1);
    		  if (sexInt == 0) {
    			  sexTV.setText(getResources().getString(R.string.add_capsule_m));
    			  sex = "male";
    	   	  }else if (sexInt==1) {
    		   	  sexTV.setText(getResources().getString(R.string.add_capsule_w));
    		   	  sex = "woman";
    	   	  }
    	}
		// The avatar is redrawn after any returned result whenever a photo path is set.
		if(mCurrentPhotoPath!=null){
			GlideUtil.showImage(this, mCurrentPhotoPath, headImage,R.drawable.avatar_1_holder_girl);
		}
	}
	@Override
	public void handleTakePicture(String picturePath) {
		// The stored path is the one uploadInfo sends with the profile.
		mCurrentPhotoPath = picturePath;
		if(mCurrentPhotoPath!=null){
			GlideUtil.showImage(this, mCurrentPhotoPath, headImage,R.drawable.avatar_1_holder_girl);
		}
	}
	@ViewInject(R.id.avatar)
	private ImageView headImage;
	@ViewInject(R.id.birthday)
	private TextView tvBirthday;
	private String mCurrentPhotoPath;

	/**
	 * 计时总次数
	 */
	private int timeCount = 0;
	private DateWindow dateWin;

	private void StartTimer(){
		/**刷新设备 15s刷新一次 */
		ProgressHUD.showProgress(this, R.string.get_holder_capsule);
		getHolderTimer = new Timer(true);
		// Any earlier task is cancelled first so two polling tasks never run together.
		if(getHolderTask!=null){
			getHolderTask.cancel();
		}
		getHolderTask = new TimerTask() {
			@Override
			public void run() {
				// Each tick moves to the UI thread, so timeCount, the views and the dialogs are
				// only touched there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LogUtils.i("刷新设备"+timeCount+"次");
						timeCount++;
						getHolderOne(FirstBindingSetCapsuleInfoActivity.this);
					}
				});
			}
		};
		LogUtils.i("15s后刷新设备");
		getHolderTimer.schedule(getHolderTask, 0, 15*1000);
	}
	
	public void getHolderOne(Context context){
		// On the last poll the task is cancelled, but this final request is still sent and its
		// result decides the exit.
		if (timeCount>8) {
			if(getHolderTask!=null){
				getHolderTask.cancel();
				getHolderTask = null;
			}
		}
		SWHttpApi.getHolderList(new BaseApi.Callback() {
			@Override
			public void onSuccess(Object result, ApiEnum api, Object obj) {
				ReturnBean<List<HolderBean>> retBean = (ReturnBean<List<HolderBean>>) result;
				// Only code "1" carries a list for initHolder; any other code is ignored until the
				// ninth poll, when the main tab is opened with CLEAR_TOP and this screen finishes.
				if ("1".equals(retBean.getCode())) {
					List<HolderBean> list = retBean.getObject();
					initHolder(list);
				}else{
					if (timeCount>8) {
						ProgressHUD.dismissProgress(FirstBindingSetCapsuleInfoActivity.this);
						Intent intent = new Intent(FirstBindingSetCapsuleInfoActivity.this,MainTabActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}
			}

			@Override
			public void onFailure(HttpException e, ApiEnum api, Object obj) { 
				// Failed requests are ignored until the ninth poll, so the next tick simply tries
				// again.
				if (timeCount>8) {
					ProgressHUD.dismissProgress(FirstBindingSetCapsuleInfoActivity.this);
					App.startMain(FirstBindingSetCapsuleInfoActivity.this,true);
				}
			}
		}, App.getUser(context).getId()); 
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored for this whole screen, including while polling.
		return;
	}
	
	class MyChooseDialog extends ChooseDialog {
		public MyChooseDialog(Context context, int type) {
			super(context, type);
		}

		@Override
		protected void onResult(int type, String value, int positionIndex) {
			switch (type) {
			case 1: // height
				// Unit suffixes are stripped after trimming, e.g. " 170cm " becomes "170" and
				// "55kg" becomes "55".
				String temp_h = value.trim();
				String h = temp_h.replace("cm", "");
				ed_height.setText(h);
				break;
			case 2: // weight
				String temp = value.trim();
				String num = temp.replace("kg", "");
				ed_weight.setText(num);
				break;
			case 5: // sex
				sexTV.setText(value);
				// The chosen label is mapped to the sex code, and any label other than the woman
				// label gives "male".
				if (maleUnit.equals(value)) {
					sex = "male";
		   	  	}else if (femalelUnit.equals(value)) {
		   	  		sex = "woman";
		   	  	}else{
		   	  		sex = "male";
		   	  	}
				break;
			case 4: // grade
				tv_grade.setText(value);
 				// The grade's position index, not its label, is what uploadInfo sends.
 				gradeflag = positionIndex;
				break;
			default:
				break;
			}
		}
	}
	
	 
}
